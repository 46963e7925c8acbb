/*
 * Drives MainActivity as the launcher opens it, over rows written straight through Db. Covers
 * start-up permissions, the intro dialog and the service start; tab changes by tap and swipe, and
 * the numbers on the overview, stats, apps and devices pages. Also covers the record toggle, the
 * permission rows and clearing all data. setUp resets the store and sets calibAt to now, so no
 * launch in these tests starts a backfill.
 */
package icu.leen125.encotime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

/** The main screen as the launcher opens it, on data stored through Db. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final long H = 3_600_000L, M = 60_000L;
    /**
     * Ordered by tab index, so entry i is the page that tab_i shows.
     */
    private static final int[] PAGES = {R.id.page_overview, R.id.page_stats, R.id.page_apps,
            R.id.page_devices, R.id.page_settings};

    private Application app;
    private Db db;
    private long now, today;

    @Before
    public void setUp() throws Exception {
        app = Env.reset();
        db = Db.get(app);
        now = System.currentTimeMillis();
        // Start of the current day. Negative offsets give earlier days, as the tests below use.
        today = Ui.dayStart(now, 0);
        Prefs.setCalibAt(app, now);
    }

    /**
     * Writes a closed session with the given play time and no other time.
     */
    private void session(String mac, String name, long start, long end, long play) {
        long id = db.start(mac, name, start);
        db.touch(id, end, play, 0);
        db.close(id, end);
    }

    private void assertPage(MainActivity a, int shown) {
        // Every page except the chosen one must be GONE, so two pages showing at once would fail.
        for (int i = 0; i < 5; i++) {
            assertEquals("page " + i, i == shown ? View.VISIBLE : View.GONE,
                    a.findViewById(PAGES[i]).getVisibility());
        }
    }

    @Test
    public void openShowsLastTabIntroOnceAsksPermissionsAndStartsService() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Tab 3 is stored before launch, so the devices page opens first.
        Prefs.setTab(app, 3);
        MainActivity a = Env.launch().get();
        assertEquals("正在记录", Env.text(a, R.id.tv_mode));
        assertEquals("暂停", Env.text(a, R.id.btn_toggle));
        assertEquals("设置", Env.text(a, R.id.tab_4));
        assertPage(a, 3);
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        assertEquals("EncoTime 2.6", shadowOf(intro).getTitle().toString());
        // Bluetooth is already granted, so only the notification permission is requested.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(new ComponentName(app, TrackService.class),
                shadowOf(app).getNextStartedService().getComponent());

        intro.dismiss();
        // A second launch shows no new intro, because the latest dialog is still the first one.
        Env.launch();
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutBluetoothPermissionServiceWaitsForTheGrant() {
        MainActivity a = Env.launch().get();
        // Without the Bluetooth grant both permissions are requested and the service waits.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The grant's result callback is what starts the service.
        a.onRequestPermissionsResult(10, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{0});
        assertEquals(new ComponentName(app, TrackService.class),
                shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void tabsAndSwipesShowOnePageAndTheChoiceIsKept() {
        MainActivity a = Env.launch().get();
        assertPage(a, 0);
        a.findViewById(R.id.tab_1).performClick();
        assertPage(a, 1);
        assertEquals(1, Prefs.tab(app));

        View s = a.findViewById(R.id.scroller);
        // Leftward move of 200 px with 20 px of vertical drift counts as a swipe to the next tab.
        swipe(s, 300, 100, 100, 120);
        assertPage(a, 2);
        // dx 100 against dy 200.
        swipe(s, 300, 100, 200, 300);   // mostly vertical: a scroll, not a swipe
        assertPage(a, 2);
        // A rightward swipe goes back to the previous tab.
        swipe(s, 100, 100, 300, 100);
        assertPage(a, 1);

        // A new launch reopens the tab that the last swipe stored.
        assertPage(Env.launch().get(), 1);
    }

    private static void swipe(View v, float x0, float y0, float x1, float y1) {
        // Only a down and an up event, 10 ms apart, so the gesture is judged on its two end
        // points.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void overviewShowsTodayAndAllTimeFromStoredSessions() {
        // Today has 1h worn with 30m of play, giving 30m listening, 30m rest and a fill weight of
        // 0.5. Over all time, 60 + 40 + 20 min gives 2h00m, or 40m across three days. The streak
        // counts today and yesterday, since the day three back is not joined to them.
        session("A", "Buds", today + H, today + 2 * H, 30 * M);
        long yesterday = Ui.dayStart(now, -1);
        session("A", "Buds", yesterday + H, yesterday + H + 40 * M, 0);
        long threeAgo = Ui.dayStart(now, -3);
        session("A", "Buds", threeAgo + H, threeAgo + H + 20 * M, 0);

        MainActivity a = Env.launch().get();
        assertEquals("1h00m", Env.text(a, R.id.tv_worn));
        assertEquals("30m", Env.text(a, R.id.tv_v_listen));
        assertEquals("30m", Env.text(a, R.id.tv_v_rest));
        assertEquals(0.5f, ((LinearLayout.LayoutParams) a.findViewById(R.id.listen_fill).getLayoutParams()).weight, 0.001f);
        assertEquals("2h00m", Env.text(a, R.id.tv_all_total));
        assertEquals("40m", Env.text(a, R.id.tv_all_avg));
        assertEquals("1h00m", Env.text(a, R.id.tv_all_longest));
        assertEquals("2 天", Env.text(a, R.id.tv_all_streak));
    }

    @Test
    public void statsMonthComparesWithTheSameStretchOfLastMonthAndHighlightsToday() throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The first of this month; len is at most an hour and at most a quarter of the month so
        // far, so both sessions end before now.
        long start = c.getTimeInMillis(), len = Math.min(H, (now - start) / 4);
        c.add(Calendar.MONTH, -1);
        long prev = c.getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        // Last month's same stretch holds one len, while this month holds a measured len plus a
        // backfilled len, giving +100%.
        session("A", "Buds", prev, prev + len, 0);
        session("A", "Buds", start, start + len, 0);
        db.backfill("A", "Buds", start + len, start + 2 * len, len);

        MainActivity a = Env.launch().get();
        a.findViewById(R.id.tab_1).performClick();
        a.findViewById(R.id.st_1).performClick();
        assertEquals(1, Prefs.statsRange(app));
        assertEquals(Ui.dur(2 * len), Env.text(a, R.id.tv_stats_total));
        assertEquals("较上月同期", Env.text(a, R.id.tv_stats_delta_lab));
        assertEquals("＋100%", Env.text(a, R.id.tv_stats_delta));
        // A rise is shown in this fixed color.
        assertEquals(0xFF12B76A, ((android.widget.TextView) a.findViewById(R.id.tv_stats_delta)).getCurrentTextColor());
        assertTrue(Env.text(a, R.id.tv_stats_legend).endsWith(" 其中补录 " + Ui.dur(len) + "。"));
        BarChart chart = a.findViewById(R.id.chart_stats);
        // One bar per day of this month, with today's index highlighted.
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), ((long[]) field(chart, "data")).length);
        assertEquals((int) ((now - start) / Env.DAY), field(chart, "highlight"));

        // Only last month's session remains, so this month's 0 gives −100% in the danger color.
        db.clearAll();
        session("A", "Buds", prev, prev + len, 0);
        // Tapping the range again redraws it from the changed store.
        a.findViewById(R.id.st_1).performClick();
        assertEquals("－100%", Env.text(a, R.id.tv_stats_delta));
        assertEquals(a.getColor(R.color.danger), ((android.widget.TextView) a.findViewById(R.id.tv_stats_delta)).getCurrentTextColor());
    }

    /**
     * Reads a private field of the chart.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void appsListTodaysAppsWithKindShareAndGuessMark() {
        Prefs.setTab(app, 2);
        MainActivity a = Env.launch().get();
        // The empty-list label shows before any app rows exist.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_apps_empty).getVisibility());

        // A music app with 30 minutes and a video app with 10 minutes, the span between each pair
        // of timestamps, give 40 minutes: 75% and 25%. The second bar's weight is 10/30, relative
        // to the top app rather than to the total.
        db.appSeg("A", "com.spotify.music", "Spotify", "music", today + H, 0, false);
        db.appSeg("A", "com.spotify.music", "Spotify", "music", today + H + 30 * M, 31 * M, false);
        db.appSeg("A", "com.google.android.youtube", "YouTube", "video", today + 3 * H, 0, true);
        db.appSeg("A", "com.google.android.youtube", "YouTube", "video", today + 3 * H + 10 * M, 11 * M, true);
        // Tapping the tab redraws the page from the new rows.
        a.findViewById(R.id.tab_2).performClick();

        assertEquals(View.GONE, a.findViewById(R.id.tv_apps_empty).getVisibility());
        LinearLayout list = a.findViewById(R.id.ll_apps);
        assertEquals(2, list.getChildCount());
        View top = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Spotify", Env.text(top, R.id.tv_name));
        assertEquals("30m", Env.text(top, R.id.tv_dur));
        assertEquals("音乐 · 75% · 1 次", Env.text(top, R.id.tv_sub));
        assertEquals("视频 · 25% · 1 次 · 推测", Env.text(second, R.id.tv_sub));
        assertEquals(1f / 3, ((LinearLayout.LayoutParams) second.findViewById(R.id.fill).getLayoutParams()).weight, 0.001f);
    }

    @Test
    public void devicesByTotalWithBatteryChartAndTenNewestSessions() {
        // AA gets 1h today plus 2h yesterday, 3h in all. BB gets ten 3-minute sessions, which puts
        // it second.
        session("AA", "Buds A", today + H, today + 2 * H, 0);
        session("AA", "Buds A", Ui.dayStart(now, -1) + H, Ui.dayStart(now, -1) + 3 * H, 0);
        for (int i = 0; i < 10; i++) {
            long d = Ui.dayStart(now, -2 - i);
            session("BB", "Buds B", d + H, d + H + 3 * M, 0);
        }
        // AA's newest reading of 80 is shown. BB's only reading, 7 hours old, is marked as older.
        db.batt("AA", 60, now - 2 * H);
        db.batt("AA", 80, now - H);
        db.batt("BB", 50, now - 7 * H);
        Prefs.setTab(app, 3);
        MainActivity a = Env.launch().get();

        LinearLayout devs = a.findViewById(R.id.ll_devices);
        assertEquals(2, devs.getChildCount());
        assertEquals("Buds A", Env.text(devs.getChildAt(0), R.id.tv_name));
        assertEquals("3h00m", Env.text(devs.getChildAt(0), R.id.tv_total));
        assertEquals("今天 1h00m · 共 2 次 · 电量 80% · 曲线见下", Env.text(devs.getChildAt(0), R.id.tv_sub));
        assertEquals("今天 0m · 共 10 次 · 电量 50%（较旧）", Env.text(devs.getChildAt(1), R.id.tv_sub));
        assertEquals("Buds A · 最近 7 天 BLE 电量读数（点设备切换）", Env.text(a, R.id.tv_batt_chart_label));

        devs.getChildAt(1).performClick();
        assertTrue(Env.text(a, R.id.tv_batt_chart_label).startsWith("Buds B · "));
        assertTrue(Env.text(devs.getChildAt(1), R.id.tv_sub).endsWith(" · 曲线见下"));

        LinearLayout sessions = a.findViewById(R.id.ll_sessions);
        assertEquals(10, sessions.getChildCount());
        // Twelve sessions exist, but the list holds the newest ten. AA's session today comes first
        // and, with no play time, is labelled as worn only.
        assertEquals("Buds A · 仅佩戴", Env.text(sessions.getChildAt(0), R.id.tv_name));
    }

    @Test
    public void headerTogglePausesAndResumesRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity a = Env.launch().get();
        // Clears the launch's own service start, so the toggle's start is the next one recorded.
        shadowOf(app).clearStartedServices();

        a.findViewById(R.id.btn_toggle).performClick();
        assertFalse(Prefs.enabled(app));
        assertEquals("已暂停", Env.text(a, R.id.tv_mode));
        assertEquals("开始", Env.text(a, R.id.btn_toggle));
        // Pausing also stops the service.
        assertEquals(new ComponentName(app, TrackService.class), shadowOf(app).getNextStoppedService().getComponent());

        a.findViewById(R.id.btn_toggle).performClick();
        assertTrue(Prefs.enabled(app));
        assertEquals("正在记录", Env.text(a, R.id.tv_mode));
        assertEquals(new ComponentName(app, TrackService.class), shadowOf(app).getNextStartedService().getComponent());

        // A third press pauses again. Neither it nor a launch while paused starts the service.
        a.findViewById(R.id.btn_toggle).performClick();
        assertNull("paused: the next launch starts nothing", shadowOf(app).getNextStartedService());
        Env.launch();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void permissionRowsOpenTheSystemScreenOrSayItIsGranted() {
        // Usage access is denied, so the usage row opens the system screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity a = Env.launch().get();
        shadowOf(a).clearNextStartedActivities();

        a.findViewById(R.id.row_notif).performClick();
        // The notification row opens the listener settings screen by its action string.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.row_usage).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.row_battery).performClick();
        Intent battery = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());

        // NowPlaying.hasAccess looks for this component's flattened name in this setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MediaWatcher.class).flattenToString());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        a.findViewById(R.id.row_notif).performClick();
        assertEquals("已经有通知使用权了", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.row_usage).performClick();
        assertEquals("已经授权了", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.row_battery).performClick();
        assertEquals("已经是允许后台运行了", ShadowToast.getTextOfLatestToast());
        // With every permission granted, the rows only toast and start no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void clearAllEmptiesTheThreeTablesAndRedraws() {
        // One row in each of the three tables.
        session("A", "Buds", today + H, today + 2 * H, 0);
        db.appSeg("A", "com.spotify.music", "Spotify", "music", today + H, 0, false);
        db.batt("A", 70, now);
        MainActivity a = Env.launch().get();
        assertEquals("1h00m", Env.text(a, R.id.tv_all_total));
        a.findViewById(R.id.tab_3).performClick();
        assertTrue(Env.text(a, R.id.tv_batt_chart_label).startsWith("Buds · "));

        a.findViewById(R.id.row_clear).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("清空所有记录？", shadowOf(d).getTitle().toString());
        // The negative button cancels, so the session stays.
        Env.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db.all().size());
        a.findViewById(R.id.row_clear).performClick();
        Env.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(db.all().isEmpty());
        assertEquals(-1, db.lastBatt("A"));
        // Counts the appplay rows directly.
        assertEquals(0, count("appplay"));
        // The devices page is redrawn at once and shows no device.
        assertEquals("没有设备", Env.text(a, R.id.tv_batt_chart_label));
        a.findViewById(R.id.tab_0).performClick();
        assertEquals("0m", Env.text(a, R.id.tv_all_total));
        assertEquals("已清空", ShadowToast.getTextOfLatestToast());
    }

    private int count(String table) {
        // The table name is joined into the SQL, and only fixed names are passed here.
        android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
