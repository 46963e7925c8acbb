/*
 * Main screen of a headphone-usage tracker. onCreate binds views and actions, starts TrackService
 * when recording is enabled, and opens the tab saved in Prefs. After that, every state change
 * funnels into refresh(), which reads the shared Prefs flags, rewrites status and settings labels,
 * loads all Session rows from Db once, and hands that list to the renderer of the visible tab
 * only. Slow work (root probing, calibration, root setup, CSV import) runs on plain threads and
 * returns through runOnUiThread before touching views or calling refresh(). Import either scans
 * downloads for grouped backup files or takes picked documents, then asks whether to append or
 * replace.
 */
package icu.leen125.encotime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 主界面。Tab：总览 / 统计 / App / 设备 / 设置。 */
public class MainActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQ_PERM = 10;
    /**
     * Request code for the document picker; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int REQ_IMPORT = 11;

    // 一天的毫秒数
    private static final long DAY = 86_400_000L;

    // 统计周期
    private static final int WEEK = 0, MONTH = 1;

    /**
     * Indexes into tabs and pages; this order must match the id arrays in bindViews, since index i
     * of each array is paired.
     */
    private static final int TAB_OVERVIEW = 0, TAB_STATS = 1, TAB_APPS = 2, TAB_DEVICES = 3, TAB_SETTINGS = 4;

    /**
     * Shared Db instance taken in onCreate; every renderer and the import, calibration-undo and
     * clear actions go through it.
     */
    private Db db;
    /**
     * Visible tab, kept in 0..4 by switchTab and also read by the swipe handler to pick the
     * neighbouring tab.
     */
    private int tab = TAB_OVERVIEW;
    /**
     * Stats period: 0 is WEEK, 1 is MONTH, and any other value is handled as the whole year;
     * refresh() reloads it from Prefs each time.
     */
    private int range;

    private ScrollView scroller;
    private final TextView[] tabs = new TextView[5];
    /**
     * pages[i] is the container shown when tabs[i] is selected; switchTab hides all the others.
     */
    private final View[] pages = new View[5];

    // 概览
    private TextView tvAllTotal, tvAllAvg, tvAllLongest, tvAllStreak;
    /**
     * Today's worn time and its split into time played by this phone and the remainder.
     */
    private TextView tvWorn, tvVListen, tvVRest;
    /**
     * Two weighted views forming the split bar; setBar resizes them through LinearLayout weights.
     */
    private View listenFill, listenRest;

    /**
     * Header status views; text, button label and dot tint are rewritten on every refresh().
     */
    private TextView tvMode, tvHint, btnToggle;
    private View dot;
    /**
     * Root availability, written only on the UI thread by checkRootAsync and false until the first
     * probe finishes.
     */
    private boolean rootOk;

    // 统计
    private final TextView[] rangeTabs = new TextView[3];
    /**
     * Stats page values; their labels change with the selected period in renderStats.
     */
    private TextView tvStatsRange, tvStatsTotal, tvStatsAvg, tvStatsBest, tvStatsDelta;
    private TextView tvStatsAvgLab, tvStatsBestLab, tvStatsDeltaLab;
    private TextView tvStatsLegend;
    /**
     * Receives one value per bucket plus labels and the highlighted index from renderStats.
     */
    private BarChart chartStats;

    // App
    private LinearLayout llApps;
    /**
     * Shown instead of rows when today has no app usage.
     */
    private TextView tvAppsEmpty;

    private LinearLayout llDevices, llSessions;
    /**
     * Empty labels shown when there are no devices or no sessions.
     */
    private TextView tvDevicesEmpty, tvSessionsEmpty;

    /**
     * Battery history chart for battChartMac; renderBattChart checks it for null before use.
     */
    private BatteryChart chartBatt;
    private TextView tvBattChartLabel;
    // 当前在曲线里看的设备 mac；null 表示自动选第一个
    private String battChartMac;

    /**
     * Settings subtitles; refresh() writes most of them, while tvPrecisionSub is set by
     * checkRootAsync and tvImportSub by runImport.
     */
    private TextView tvNotifSub, tvUsageSub, tvPrecisionSub, tvBatterySub, tvNote, tvRootSub, tvCalibSub, tvImportSub;

    /**
     * Setup order matters: Ui.init runs before any Ui helper, views are bound before styling and
     * listeners touch them, and switchTab at the end triggers the first refresh() once db and
     * every view exist. The first-run flag is stored before the intro dialog appears, so the intro
     * is offered only once.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        OppoDiagnostics.init(this);
        setContentView(R.layout.activity_main);
        Ui.applyEdgeToEdge(this, findViewById(R.id.root_main));
        db = Db.get(this);
        bindViews();
        styleBrand();
        bindActions();
        requestPerms();

        // Tracking is restarted on each creation when left enabled; the header toggle and the
        // permission result handler are the other places that start it.
        if (Prefs.enabled(this)) TrackService.start(this);
        if (!Prefs.firstRunDone(this)) {
            Prefs.setFirstRunDone(this);
            showIntro();
        }
        switchTab(Prefs.tab(this));
    }

    /**
     * Redraws on every return to the foreground so background records and changes made in system
     * settings appear, and reprobes root, which is how granting root elsewhere updates the
     * precision label.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        checkRootAsync();
        // 距上次校准超过十五分钟就在后台跑一次，不卡主线程
        if (System.currentTimeMillis() - Prefs.calibAt(this) > 15 * 60_000) {
            // Calibration runs at most once per 15 minutes (900,000 ms after Prefs.calibAt); the
            // callback is wrapped in runOnUiThread so refresh() touches views on the UI thread
            // whichever thread Calibrate.runAsync uses.
            Calibrate.runAsync(this, new Runnable() {
                @Override public void run() { runOnUiThread(new Runnable() {
                    @Override public void run() { refresh(); }
                }); }
            });
        }
    }

    /**
     * Looks up each view once; the field types must match the layout's widget types, and the tab,
     * page and range arrays are filled in index order so their entries line up.
     */
    private void bindViews() {
        scroller = findViewById(R.id.scroller);
        int[] tids = {R.id.tab_0, R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4};
        for (int i = 0; i < 5; i++) tabs[i] = findViewById(tids[i]);
        int[] pids = {R.id.page_overview, R.id.page_stats, R.id.page_apps, R.id.page_devices, R.id.page_settings};
        for (int i = 0; i < 5; i++) pages[i] = findViewById(pids[i]);
        int[] rids = {R.id.st_0, R.id.st_1, R.id.st_2};
        for (int i = 0; i < 3; i++) rangeTabs[i] = findViewById(rids[i]);

        dot = findViewById(R.id.dot);
        tvMode = findViewById(R.id.tv_mode);
        tvHint = findViewById(R.id.tv_hint);
        btnToggle = findViewById(R.id.btn_toggle);

        tvWorn = findViewById(R.id.tv_worn);
        tvVListen = findViewById(R.id.tv_v_listen);
        tvVRest = findViewById(R.id.tv_v_rest);
        listenFill = findViewById(R.id.listen_fill);
        listenRest = findViewById(R.id.listen_rest);
        tvAllTotal = findViewById(R.id.tv_all_total);
        tvAllAvg = findViewById(R.id.tv_all_avg);
        tvAllLongest = findViewById(R.id.tv_all_longest);
        tvAllStreak = findViewById(R.id.tv_all_streak);

        tvStatsRange = findViewById(R.id.tv_stats_range);
        tvStatsTotal = findViewById(R.id.tv_stats_total);
        tvStatsAvg = findViewById(R.id.tv_stats_avg);
        tvStatsBest = findViewById(R.id.tv_stats_best);
        tvStatsDelta = findViewById(R.id.tv_stats_delta);
        tvStatsAvgLab = findViewById(R.id.tv_stats_avg_lab);
        tvStatsBestLab = findViewById(R.id.tv_stats_best_lab);
        tvStatsDeltaLab = findViewById(R.id.tv_stats_delta_lab);
        tvStatsLegend = findViewById(R.id.tv_stats_legend);
        chartStats = findViewById(R.id.chart_stats);

        llApps = findViewById(R.id.ll_apps);
        tvAppsEmpty = findViewById(R.id.tv_apps_empty);

        llDevices = findViewById(R.id.ll_devices);
        llSessions = findViewById(R.id.ll_sessions);
        tvDevicesEmpty = findViewById(R.id.tv_devices_empty);
        tvSessionsEmpty = findViewById(R.id.tv_sessions_empty);
        chartBatt = findViewById(R.id.chart_batt);
        tvBattChartLabel = findViewById(R.id.tv_batt_chart_label);

        tvNotifSub = findViewById(R.id.tv_notif_sub);
        tvUsageSub = findViewById(R.id.tv_usage_sub);
        tvPrecisionSub = findViewById(R.id.tv_precision_sub);
        tvBatterySub = findViewById(R.id.tv_battery_sub);
        tvNote = findViewById(R.id.tv_note);
        tvRootSub = findViewById(R.id.tv_root_sub);
        tvCalibSub = findViewById(R.id.tv_calib_sub);
        tvImportSub = findViewById(R.id.tv_import_sub);

        ((TextView) findViewById(R.id.tv_footer)).setText(
                "v2.6 · 一副耳机一个数 · 本机在听 = 这台手机放的部分 · 数据只在本机");
    }

    private void styleBrand() {
        dot.getBackground().setTint(Ui.accent);
        btnToggle.setTextColor(Ui.accent);

        GradientDrawable r = new GradientDrawable();
        // Keeps the accent RGB and replaces the alpha byte with 0x1F (about 12% opacity), giving a
        // faint accent tint behind the toggle text.
        r.setColor((Ui.accent & 0x00FFFFFF) | 0x1F000000);
        r.setCornerRadius(Ui.dp(this, 100f));
        btnToggle.setBackground(r);
    }

    /**
     * Draws a tab or range chip as selected (accent fill at alpha 0x26, accent bold text) or plain
     * (transparent, gray normal text); a new drawable per call keeps chips from sharing background
     * state.
     */
    private void stylePill(TextView t, boolean selected) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(Ui.dp(this, 100f));
        g.setColor(selected ? (Ui.accent & 0x00FFFFFF) | 0x26000000 : 0x00000000);
        t.setBackground(g);
        t.setTextColor(selected ? Ui.accent : 0xFF6E7480);
        t.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void bindActions() {
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { switchTab(idx); }
            });
        }
        // Range chips store the choice in Prefs before refresh(), because refresh() reads range
        // back from Prefs and would otherwise undo the click.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            rangeTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    range = idx;
                    Prefs.setStatsRange(MainActivity.this, idx);
                    refresh();
                }
            });
        }
        // Flips the stored enabled flag and stops or starts TrackService according to the old
        // value; refresh() then redraws the header text and dot colour.
        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean on = Prefs.enabled(MainActivity.this);
                Prefs.setEnabled(MainActivity.this, !on);
                if (on) TrackService.stop(MainActivity.this);
                else TrackService.start(MainActivity.this);
                refresh();
            }
        });
        findViewById(R.id.row_notif).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openListenerSettings(); }
        });
        findViewById(R.id.row_usage).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openUsageSettings(); }
        });
        findViewById(R.id.row_root).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showRootDialog(); }
        });
        findViewById(R.id.row_calib).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showCalibDialog(); }
        });
        findViewById(R.id.row_precision).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showPrecisionDialog(); }
        });
        findViewById(R.id.row_battery).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestIgnoreBattery(); }
        });
        findViewById(R.id.row_import).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmImport(); }
        });
        findViewById(R.id.row_export).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doExport(); }
        });
        findViewById(R.id.row_clear).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmClear(); }
        });
        findViewById(R.id.row_about).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent it = new Intent(MainActivity.this, AboutActivity.class);
                // Falls back to a plain startActivity whenever OppoAnim.startSeamless returns
                // false.
                if (!OppoAnim.startSeamless(MainActivity.this, v, it)) startActivity(it);
            }
        });

        enableTabSwipe();
    }

    // 左右滑动切换 Tab。
    // 监听加在 ScrollView 上：记下 ACTION_DOWN 的位置，
    // 在 ACTION_UP 判定是否构成一次水平滑动，是才吞掉这次事件。
    private void enableTabSwipe() {
        // Holds the ACTION_DOWN coordinates in an array so the anonymous listener can update them
        // between events.
        final float[] down = new float[2];
        scroller.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    down[0] = e.getX(); down[1] = e.getY();
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    float dx = e.getX() - down[0], dy = e.getY() - down[1];
                    // A swipe needs more than 60 px of horizontal travel and at least 1.5 times as
                    // much horizontal as vertical; e.g. dx = -100, dy = 40 passes (100 > 60 and
                    // 100 > 60) and moves to the next tab, while dx = -100, dy = 80 fails (100 <
                    // 120) and stays a scroll.
                    if (Math.abs(dx) > 60 && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        int next = tab + (dx < 0 ? 1 : -1);
                        if (next >= 0 && next < 5) switchTab(next);
                        // A qualifying swipe is consumed even on the first or last tab, where next
                        // is out of range and nothing switches.
                        return true;
                    }
                }
                // All other events return false so the ScrollView keeps scrolling and child clicks
                // still fire.
                return false;
            }
        });
    }

    /**
     * Clamps to 0..4 so a stale stored value still opens a valid page, persists the choice for the
     * next launch, shows only that page and restyles every chip.
     */
    private void switchTab(int t) {
        tab = Math.max(0, Math.min(4, t));
        Prefs.setTab(this, tab);
        for (int i = 0; i < 5; i++) {
            pages[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
            stylePill(tabs[i], i == tab);
        }
        // Scroll resets so the new page starts at its top.
        scroller.scrollTo(0, 0);
        // Only the newly visible page is drawn; hidden pages are not updated until they are shown
        // again.
        refresh();
    }

    /**
     * Central redraw: header, settings subtitles and the calibration note are updated on every
     * call whatever the tab, then only the visible tab's renderer runs, so the settings tab gets
     * nothing beyond these shared labels.
     */
    private void refresh() {
        // Re-reads the period so the chip styling and renderStats always agree with the stored
        // value.
        range = Prefs.statsRange(this);
        for (int i = 0; i < 3; i++) stylePill(rangeTabs[i], i == range);

        boolean on = Prefs.enabled(this);
        boolean hasListener = NowPlaying.hasAccess(this);
        tvMode.setText(on ? "正在记录" : "已暂停");
        // Uses rootOk as last probed; onResume calls refresh() before checkRootAsync finishes, so
        // a changed root state reaches this hint on a later refresh().
        tvHint.setText(on
                ? (rootOk ? "精确模式" : "标准模式") + " · " + (hasListener ? "按 App 归因" : "采样 15 秒")
                : "点右侧按钮继续记录");
        btnToggle.setText(on ? "暂停" : "开始");
        dot.getBackground().setTint(on ? Ui.accent : 0xFFB9BEC7);

        tvNotifSub.setText(hasListener ? "已授权 · 能识别是哪个 App 在放"
                                   : "未授权 · 只能知道在播，不知道是谁");
        tvUsageSub.setText(SystemUsage.hasAccess(this)
                ? "已授权 · 没给通知权限时用它兜底"
                : "未授权 · 点这里开启「使用情况访问」");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A null PowerManager is read as not exempt from battery optimization.
        boolean wl = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        tvBatterySub.setText(wl ? "已关闭电池优化，后台更稳"
                                : "关闭电池优化，避免被 ColorOS 杀掉");
        tvRootSub.setText(rootOk ? "已 root · 点一下把权限全配好"
                                 : "没有 root · 点这里看手动步骤");
        tvCalibSub.setText(calibText());

        // The full session list is read once per refresh and shared by whichever renderers run.
        List<Session> all = db.all();
        long now = System.currentTimeMillis();

        // 今天里补录的部分单独标出来
        long calibToday = db.calibMs(Ui.dayStart(now, 0), now);
        // The calibrated-time sentence is appended only when today's calibrated milliseconds are
        // positive.
        tvNote.setText("其余 = 戴着没放，或声音在另一台设备上。本机看不到那一侧，所以不拆，一起算进总时长。"
                + (calibToday > 0 ? "\n今天其中 " + Ui.dur(calibToday)
                        + " 是补录（被系统杀掉后用系统数据推算的，设置里能撤）。" : ""));

        // The devices tab draws both the device list and the recent sessions from the same list.
        if (tab == TAB_OVERVIEW) renderOverview(all, now);
        else if (tab == TAB_STATS) renderStats(all, now);
        else if (tab == TAB_APPS) renderApps(now);
        else if (tab == TAB_DEVICES) { renderDevices(all, now); renderSessions(all, now); }
    }

    // —— 总览 ——
    private void renderOverview(List<Session> all, long now) {
        // Today is the window [todayStart, todayStart + DAY) from Ui.dayStart(now, 0).
        long todayStart = Ui.dayStart(now, 0), todayEnd = todayStart + DAY;

        // 今天
        long worn = 0, listen = 0;
        // Milliseconds worn per day keyed by day-start time, gathered over all sessions for the
        // active-day count and the streak.
        HashMap<Long, Long> byDay = new HashMap<Long, Long>();
        for (Session s : all) {
            worn += Ui.overlap(s.start, s.end, todayStart, todayEnd);
            // listen comes from Ui.playIn for today's window, while worn is the whole connected
            // overlap, so listen is the played part of worn.
            listen += Ui.playIn(s, todayStart, todayEnd);

            // 按天累加，供全部累计的「活跃天数 / 连续天数」
            long ds = Ui.dayStart(s.start, 0);
            // Visits every day the session touches, including the day its end falls in; e.g. a
            // session from 23:30 to 00:40 adds 30 min to the first day and 40 min to the next, and
            // days with zero overlap are skipped.
            for (long d = ds; d <= Ui.dayStart(s.end, 0); d += DAY) {
                long o = Ui.overlap(s.start, s.end, d, d + DAY);
                if (o > 0) {
                    Long c = byDay.get(d);
                    byDay.put(d, c == null ? o : c + o);
                }
            }
        }
        tvWorn.setText(Ui.dur(worn));
        tvVListen.setText(Ui.dur(listen));
        // Clamped at zero so a listen total larger than worn never shows a negative remainder.
        long rest = Math.max(0, worn - listen);
        tvVRest.setText(Ui.dur(rest));
        // Bar ratio is listen / worn; with nothing worn today the bar is drawn empty.
        setBar(listenFill, listenRest, worn > 0 ? (float) listen / worn : 0);

        // 全部累计
        long total = 0, longest = 0;
        // All-time total and longest session come from Session.connected(), not from the per-day
        // sums.
        for (Session s : all) { total += s.connected(); longest = Math.max(longest, s.connected()); }

        long first = Long.MAX_VALUE;
        int days = 0;
        for (Map.Entry<Long, Long> e : byDay.entrySet()) {
            first = Math.min(first, e.getKey());
            // Only days with more than 5 minutes (300,000 ms) count as active; the all-time
            // average divides total by this count and shows "0m" when it is zero.
            if (e.getValue() > 5 * 60_000) days++;
        }

        long streak = 0, d = todayStart;
        Long todayMs = byDay.get(d);
        // Today having under a minute does not break the streak; counting simply starts from
        // yesterday.
        if (todayMs == null || todayMs < 60_000) d -= DAY; // 今天还没戴就从昨天算
        for (int i = 0; i < 3650; i++) {
            Long v = byDay.get(d);
            // Stops at the first day with no entry or at most 60,000 ms; e.g. today 0, yesterday
            // 20 min, the day before 10 min, then nothing, gives a streak of 2. The loop is capped
            // at 3650 days.
            if (v == null || v <= 60_000) break;
            streak++; d -= DAY;
        }

        tvAllTotal.setText(Ui.dur(total));
        tvAllAvg.setText(days > 0 ? Ui.dur(total / days) : "0m");
        tvAllLongest.setText(Ui.dur(longest));
        tvAllStreak.setText(streak + " 天");
    }

    /**
     * Splits a horizontal LinearLayout between fill and rest by weight with zero width; both views
     * need LinearLayout.LayoutParams or the casts throw.
     */
    private static void setBar(View fill, View rest, float ratio) {
        // Any positive ratio is drawn at least 2% and at most 100% wide; e.g. 0.005 becomes 0.02
        // with rest 0.98, while 0 gives fill weight 0.001 and rest 1.
        float r = ratio <= 0 ? 0 : Math.max(0.02f, Math.min(1f, ratio));
        LinearLayout.LayoutParams fp = (LinearLayout.LayoutParams) fill.getLayoutParams();
        // Weights never go below 0.001, so neither view is left with zero weight.
        fp.width = 0; fp.weight = Math.max(0.001f, r); fill.setLayoutParams(fp);
        LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) rest.getLayoutParams();
        rp.width = 0; rp.weight = Math.max(0.001f, 1 - r); rest.setLayoutParams(rp);
    }

    // —— 统计 ——
    private static long periodStart(long now, int range) {
        // Returns local midnight at the start of the current week, month or year, using the
        // default Calendar time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        if (range == WEEK) {
            // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so (dow + 5) % 7 is days since Monday:
            // Monday 0, Wednesday 2, Sunday 6.
            int dow = c.get(Calendar.DAY_OF_WEEK);
            c.add(Calendar.DAY_OF_YEAR, -((dow + 5) % 7)); // 周一起算
        } else if (range == MONTH) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            // Any range other than WEEK or MONTH means January 1 of the current year.
            c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.MONTH, 0);
        }
        return c.getTimeInMillis();
    }

    /**
     * Fills one bucket per day (week, month) or per month (year) with connected time, then
     * compares the period so far with the same stretch of the previous period.
     */
    private void renderStats(List<Session> all, long now) {
        long start = periodStart(now, range);
        long elapsed = now - start;                        // 截至现在，不是整周整月 —— 算日均不能拿没到的天当分母
        long prevLen = Math.max(1, elapsed);               // 上一周期取同样长的一段，才有可比性
        // The previous window is the same span from the previous period's start, ending no later
        // than start; e.g. on Wednesday 10:00 it runs from last Monday 00:00 to last Wednesday 10:00.
        long prevStart = periodStart(start - 1, range);
        long prevEnd = Math.min(start, prevStart + prevLen);

        int buckets;
        String[] labels;
        if (range == WEEK) { buckets = 7; labels = new String[]{"一", "二", "三", "四", "五", "六", "日"}; }
        else if (range == MONTH) {
            buckets = daysInMonth(now);
            labels = new String[buckets];
            for (int i = 0; i < buckets; i++) labels[i] = String.valueOf(i + 1);
        } else { buckets = 12; labels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"}; }

        // Buckets after now get zero, which the chart shows as empty slots.
        long[] cur = new long[buckets];
        long total = 0, best = 0;
        for (int i = 0; i < buckets; i++) {
            long a, b;
            if (range == WEEK || range == MONTH) {
                // Day buckets step by a fixed DAY from start, so bucket i is day i + 1 of the week
                // or month.
                a = start + i * DAY; b = a + DAY;
            } else {
                // Year buckets use real month boundaries; monthStart(now, 12) rolls into next
                // January to close December.
                a = monthStart(now, i); b = monthStart(now, i + 1);
            }
            cur[i] = connectedIn(all, a, b);
            total += cur[i]; best = Math.max(best, cur[i]);
        }

        // 高亮「现在」所在那一格
        int todayIdx = (range == WEEK) ? todayIndex(start, now)
                : (range == MONTH) ? (int) Math.max(0, elapsed / DAY)
                : Calendar.getInstance().get(Calendar.MONTH);

        // Only the previous window's total is needed, so it is not split into buckets.
        long prevTotal = connectedIn(all, prevStart, prevEnd);

        // Whole days elapsed plus one counts today; e.g. Wednesday 10:00 gives 2 + 1 = 3, and this
        // is the divisor in year view too.
        int n = (int) (prevLen / DAY) + 1;                 // 截至今天已过的天数，作日均的分母
        // Patterns use Locale.US with the Chinese unit characters as literals, so only the numeric
        // fields are formatted.
        SimpleDateFormat df = new SimpleDateFormat("M月d日", Locale.US);
        if (range == WEEK) {
            tvStatsRange.setText("本周 · " + df.format(new Date(start)) + " - " + df.format(new Date(now)));
            tvStatsBestLab.setText("最高一天");
            tvStatsDeltaLab.setText("较上周同期");
            tvStatsLegend.setText("深色柱是今天。周一到周日，按佩戴时长算。");
        } else if (range == MONTH) {
            SimpleDateFormat mm = new SimpleDateFormat("yyyy 年 M 月", Locale.US);
            tvStatsRange.setText(mm.format(new Date(now)) + " · 截至今天");
            tvStatsBestLab.setText("最高一天");
            tvStatsDeltaLab.setText("较上月同期");
            tvStatsLegend.setText("深色柱是今天。横轴是几号，没到的日子是空槽。");
        } else {
            SimpleDateFormat yy = new SimpleDateFormat("yyyy 年", Locale.US);
            tvStatsRange.setText(yy.format(new Date(now)) + " · 截至今天");
            tvStatsBestLab.setText("最高一月");
            tvStatsDeltaLab.setText("较去年同期");
            tvStatsLegend.setText("深色柱是本月。横轴是月份，没到的月份是空槽。");
        }

        tvStatsTotal.setText(Ui.dur(total));
        // Divides by elapsed days, not by bucket count; e.g. 6 h over 3 days shows 2 h even though
        // the week has 7 buckets.
        long avg = total / Math.max(1, n);
        tvStatsAvg.setText(Ui.dur(avg));
        tvStatsAvgLab.setText("日均");
        tvStatsBest.setText(Ui.dur(best));

        int green = 0xFF12B76A;
        // With no previous time the delta reads "新增" in green when there is current time,
        // otherwise a dash in the neutral ink colour; this branch also avoids dividing by zero.
        if (prevTotal <= 0) {
            tvStatsDelta.setText(total > 0 ? "新增" : "—");
            tvStatsDelta.setTextColor(total > 0 ? green : getColor(R.color.ink2));
        } else {
            // Rounded whole-number change; e.g. 300 min now against 200 min before gives
            // round(50.0) = 50, shown as "＋50%" in green, with full-width plus and minus signs.
            long pct = Math.round(100.0 * (total - prevTotal) / prevTotal);
            tvStatsDelta.setText((pct >= 0 ? "＋" : "－") + Math.abs(pct) + "%");
            tvStatsDelta.setTextColor(pct > 0 ? green : (pct < 0 ? getColor(R.color.danger) : getColor(R.color.ink2)));
        }

        // Calibrated time from period start to now is appended after the period-specific legend
        // text is set.
        long calibRange = db.calibMs(start, now);
        if (calibRange > 0) {
            tvStatsLegend.setText(tvStatsLegend.getText() + " 其中补录 " + Ui.dur(calibRange) + "。");
        }
        chartStats.setData(cur, labels, todayIdx);
    }

    /**
     * Real length of the current month, e.g. 28 or 29 for February, so month view has exactly one
     * label per day.
     */
    private static int daysInMonth(long now) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Local midnight on day 1 of the given month in now's year.
     */
    private static long monthStart(long now, int month) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
        c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.MONTH, month); // 允许越界自动进位到下一年
        return c.getTimeInMillis();
    }

    /**
     * Clamped to 0..6 so the index always points at one of the 7 week buckets.
     */
    private static int todayIndex(long weekStart, long now) {
        long d = (now - weekStart) / DAY;
        return (int) Math.max(0, Math.min(6, d));
    }

    /**
     * Sums Ui.overlap of every session with [a, b); it runs once per bucket, so cost grows with
     * sessions times buckets.
     */
    private static long connectedIn(List<Session> all, long a, long b) {
        long sum = 0;
        for (Session s : all) sum += Ui.overlap(s.start, s.end, a, b);
        return sum;
    }

    // —— App ——
    private void renderApps(long now) {
        // Today's usage aggregated by db.appAgg; the first 8 rows are drawn in the order the query
        // returns them.
        long start = Ui.dayStart(now, 0);
        List<AppUsage> rows = db.appAgg(start, start + DAY);
        llApps.removeAllViews();
        // An empty day clears the list and shows only the empty label.
        if (rows.isEmpty()) { tvAppsEmpty.setVisibility(View.VISIBLE); return; }
        tvAppsEmpty.setVisibility(View.GONE);

        LayoutInflater inf = LayoutInflater.from(this);
        // maxMs starts at 1 so bar ratios never divide by zero; totalMs covers every row, not only
        // the eight drawn, and is the base of each row's percentage.
        long totalMs = 0, maxMs = 1;
        for (AppUsage a : rows) { totalMs += a.ms; maxMs = Math.max(maxMs, a.ms); }

        int limit = Math.min(8, rows.size());
        for (int i = 0; i < limit; i++) {
            AppUsage a = rows.get(i);
            View v = inf.inflate(R.layout.item_app, llApps, false);
            ((TextView) v.findViewById(R.id.tv_name)).setText(a.label);
            ((TextView) v.findViewById(R.id.tv_dur)).setText(Ui.dur(a.ms));
            ((TextView) v.findViewById(R.id.tv_sub)).setText(
                    Ui.kindLabel(a.kind) + " · " + a.pct(totalMs) + "% · " + a.segs + " 次"
                            + (a.guessed ? " · 推测" : ""));
            v.findViewById(R.id.dot).getBackground().setTint(Ui.kindColor(a.kind));
            // Bars are relative to the largest app, so the top app fills its row.
            setBar(v.findViewById(R.id.fill), v.findViewById(R.id.rest), (float) a.ms / maxMs);
            v.findViewById(R.id.fill).getBackground().setTint(Ui.kindColor(a.kind));
            llApps.addView(v);
        }
    }

    // —— 设备 ——
    private void renderDevices(List<Session> all, long now) {
        // Groups sessions by mac into Dev totals, sorts by all-time total, draws one row per
        // device, then draws the battery chart for the selected device.
        long todayStart = Ui.dayStart(now, 0), todayEnd = todayStart + DAY;
        // Insertion-ordered map, so devices with equal totals keep first-seen order through the
        // stable sort.
        LinkedHashMap<String, Dev> devs = new LinkedHashMap<String, Dev>();
        for (Session s : all) {
            Dev d = devs.get(s.mac);
            if (d == null) { d = new Dev(); d.mac = s.mac; devs.put(s.mac, d); }
            // Each session overwrites the name, so the last session in list order decides it; a
            // null name falls back to the mac when drawn.
            d.name = s.name; d.total += s.connected();
            d.today += Ui.overlap(s.start, s.end, todayStart, todayEnd);
            d.count += 1;
        }
        // Sorted by all-time total, largest first.
        ArrayList<Dev> list = new ArrayList<Dev>(devs.values());
        Collections.sort(list, new Comparator<Dev>() {
            public int compare(Dev x, Dev y) { return Long.compare(y.total, x.total); }
        });

        llDevices.removeAllViews();
        if (list.isEmpty()) {
            tvDevicesEmpty.setVisibility(View.VISIBLE);
            battChartMac = null;
            renderBattChart();
            return;
        }
        tvDevicesEmpty.setVisibility(View.GONE);

        // maxV starts at 1 to keep ratios defined when every total is zero.
        long maxV = 1;
        for (Dev d : list) maxV = Math.max(maxV, d.total);

        // 默认看第一个设备的电量曲线；之前点过就保持，设备没了就退回第一个
        if (battChartMac == null || !containsMac(list, battChartMac)) {
            // Starts from the device with the largest total, then switches to the first device in
            // sorted order that has a battery reading (lastBatt >= 0).
            battChartMac = list.get(0).mac;
            // 优先选有电量记录的设备里最常用的那个
            for (Dev d : list) if (db.lastBatt(d.mac) >= 0) { battChartMac = d.mac; break; }
        }

        LayoutInflater inf = LayoutInflater.from(this);
        for (final Dev d : list) {
            View v = inf.inflate(R.layout.item_device, llDevices, false);
            ((TextView) v.findViewById(R.id.tv_name)).setText(d.name == null ? d.mac : d.name);
            ((TextView) v.findViewById(R.id.tv_total)).setText(Ui.dur(d.total));
            setBar(v.findViewById(R.id.fill), v.findViewById(R.id.rest), (float) d.total / maxV);
            v.findViewById(R.id.fill).getBackground().setTint(Ui.accent);

            StringBuilder sub = new StringBuilder();
            sub.append("今天 ").append(Ui.dur(d.today)).append(" · 共 ").append(d.count).append(" 次");
            // A negative lastBatt counts as no reading and adds nothing to the subtitle.
            int batt = db.lastBatt(d.mac);
            if (batt >= 0) {
                sub.append(" · 电量 ").append(batt).append('%');
                // 超过 6 小时算旧数据，给个标记，别看上去像实时的
                if (System.currentTimeMillis() - db.lastBattAt(d.mac) > 6 * 3_600_000L)
                    sub.append("（较旧）");
            }
            // Marks the row whose battery history is shown under the list.
            if (d.mac.equals(battChartMac)) sub.append(" · 曲线见下");
            ((TextView) v.findViewById(R.id.tv_sub)).setText(sub.toString());

            v.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    battChartMac = d.mac;
                    // A click re-reads all sessions and rebuilds only the device list and chart,
                    // not the session list.
                    renderDevices(db.all(), System.currentTimeMillis());
                }
            });
            llDevices.addView(v);
        }

        // The chart is drawn after the loop, once battChartMac is settled.
        renderBattChart();
    }

    private boolean containsMac(List<Dev> list, String mac) {
        for (Dev d : list) if (d.mac.equals(mac)) return true;
        return false;
    }

    /**
     * Draws the battery series for battChartMac; with no device it clears the chart with a 0..1
     * time range.
     */
    private void renderBattChart() {
        if (chartBatt == null) return;
        if (battChartMac == null) {
            tvBattChartLabel.setText("没有设备");
            chartBatt.setData(null, 0L, 1L);
            return;
        }
        // 名字从会话里拿，纯展示用
        String name = battChartMac;
        // Uses the first session with this mac and a non-null name; the mac itself is shown when
        // none has one.
        for (Session s : db.all()) {
            if (battChartMac.equals(s.mac) && s.name != null) { name = s.name; break; }
        }

        // 默认 7 天；7 天内不到两个读数就退到全部历史，别给一张空图
        long now = System.currentTimeMillis();
        // Ui.dayStart(now, -6) through now covers today plus the six days before it.
        long from = Ui.dayStart(now, -6);
        List<Db.BattPoint> series = db.battSeries(battChartMac, from);
        String span = "最近 7 天";
        // Fewer than two points cannot form a line, so full history is tried; if it also has fewer
        // than two, the seven-day series and label stay.
        if (series.size() < 2) {
            List<Db.BattPoint> all = db.battSeriesAll(battChartMac);
            if (all.size() >= 2) {
                series = all;
                from = all.get(0).ts;
                long to = all.get(all.size() - 1).ts;
                // With full history the axis runs from first to last reading; if both share a
                // timestamp, the end becomes start + 1 so the span stays positive.
                now = to > from ? to : from + 1;
                span = "全部历史";
            }
        }

        tvBattChartLabel.setText(name + " · " + span + " BLE 电量读数（点设备切换）");
        chartBatt.setData(series, from, now);
    }

    /**
     * Lists the 10 newest sessions, newest first, by walking db.all() from its end, which relies
     * on that list running oldest to newest.
     */
    private void renderSessions(List<Session> all, long now) {
        llSessions.removeAllViews();
        if (all.isEmpty()) { tvSessionsEmpty.setVisibility(View.VISIBLE); return; }
        tvSessionsEmpty.setVisibility(View.GONE);

        long todayStart = Ui.dayStart(now, 0);
        SimpleDateFormat today = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat other = new SimpleDateFormat("MM-dd HH:mm", Locale.US);

        LayoutInflater inf = LayoutInflater.from(this);
        int shown = 0;
        for (int i = all.size() - 1; i >= 0 && shown < 10; i--, shown++) {
            Session s = all.get(i);
            View v = inf.inflate(R.layout.item_session, llSessions, false);
            // Sessions that started today show only the time; older ones add month and day.
            String ts = s.start >= todayStart
                    ? today.format(new Date(s.start)) : other.format(new Date(s.start));
            ((TextView) v.findViewById(R.id.tv_time)).setText(ts);

            String dev = s.name == null ? s.mac : s.name;
            // Sessions that were not mostly playing are tagged as worn only.
            if (!s.mostlyPlaying()) dev += " · 仅佩戴";
            ((TextView) v.findViewById(R.id.tv_name)).setText(dev);
            ((TextView) v.findViewById(R.id.tv_dur)).setText(Ui.dur(s.connected()));
            llSessions.addView(v);
        }
    }

    // —— 动作 ——
    private void openListenerSettings() {
        // Existing access ends with a toast; otherwise the listener settings screen is opened by
        // its action string.
        if (NowPlaying.hasAccess(this)) {
            Toast.makeText(this, "已经有通知使用权了", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any failure to start it, such as no activity for the action, falls back to a toast with
        // manual steps.
        try { startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); }
        catch (Throwable t) {
            Toast.makeText(this, "请到 设置 → 通知与状态栏 → 通知使用权 里手动打开", Toast.LENGTH_LONG).show();
        }
    }

    private void openUsageSettings() {
        if (SystemUsage.hasAccess(this)) {
            Toast.makeText(this, "已经授权了", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] actions = {
                Settings.ACTION_USAGE_ACCESS_SETTINGS,
        };
        // The first action that starts returns at once; each failure is swallowed and the next one
        // is tried.
        for (String a : actions) {
            try { startActivity(new Intent(a)); return; } catch (Throwable ignored) { }
        }
        // If no listed action opens, general settings open with a search hint; if even that fails,
        // only the manual path is shown.
        try {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
            Toast.makeText(this, "在设置里搜「使用情况访问」", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(this, "请到 设置 → 应用 → 特殊权限 → 使用情况访问 手动开启", Toast.LENGTH_LONG).show();
        }
    }

    private void checkRootAsync() {
        new Thread(new Runnable() {
            @Override public void run() {
                // Shell.canRoot runs on this worker thread, off the UI thread.
                final boolean root = new Shell().canRoot();
                // The label shows enabled only when root exists and Prefs.precise is set.
                final boolean precise = root && Prefs.precise(MainActivity.this);
                // rootOk and the label are written on the UI thread; refresh() is not called here,
                // so the header hint picks up rootOk on a later refresh().
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        rootOk = root;
                        tvPrecisionSub.setText(precise ? "已启用 · 可直接读系统播放状态"
                                : "未检测到 root · 用系统播放状态兜底");
                    }
                });
            }
        }).start();
    }

    /**
     * The recheck button probes root on its own thread only for the toast, then reruns refresh()
     * and checkRootAsync(), and rootOk changes only through the latter.
     */
    private void showPrecisionDialog() {
        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle("精确模式");
        b.setMessage("标准模式用系统的「是否正在放音」标志判断，遇到某些播放器会出现连着耳机但计数不动。\n\n"
                + "精确模式通过 su 直接读 dumpsys，判断更准，也不受播放器适配影响。\n\n"
                + "前提：Magisk / KernelSU 已给本应用授予 root。授予后回到这一页会自动重新检测。");
        b.setPositiveButton("重新检测", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                new Thread(new Runnable() {
                    @Override public void run() {
                        final boolean ok = new Shell().canRoot();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(MainActivity.this,
                                        ok ? "已检测到 root，精确模式生效" : "仍然没有 root 权限",
                                        Toast.LENGTH_SHORT).show();
                                refresh();
                                checkRootAsync();
                            }
                        });
                    }
                }).start();
            }
        });
        b.setNegativeButton("关闭", null);
        b.show();
    }

    /**
     * Checks in order: calibration disabled, usage access missing, no calibrated segments, then
     * the segment count; the last-run time appears only in the last two cases.
     */
    private String calibText() {
        int n = db.calibCount();
        long at = Prefs.calibAt(this);
        String last = at > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(at)) : "还没跑过";
        if (!Prefs.calib(this)) return "已关闭 · 不会自动补录，点这里打开";
        if (!SystemUsage.hasAccess(this)) return "缺「使用情况访问」，补录拿不到数据";
        if (n == 0) return "上次校准 " + last + " · 没有空洞";
        return "已补 " + n + " 段 · 上次校准 " + last;
    }

    private void showRootDialog() {
        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle("Root 一键配置");
        b.setMessage("用 su 把下面这些一条命令做完，都是对「自己」的授权，不动系统分区：\n\n"
                + "· 通知使用权（按 App 统计的前提）\n"
                + "· 使用情况访问（补录校准的数据源）\n"
                + "· 通知 / 蓝牙运行时权限\n"
                + "· Doze 白名单 + 待机分组，降低被 ColorOS 杀掉的机会\n\n"
                + "结果会逐条实测：颜色 ROM 上 su 命令有时返回成功却没真授权，\n"
                + "那种情况会标红，仍需去系统设置里手动打开一次。\n"
                + "没有 root 的话，这几步在系统设置里手动点也能达到同样效果。");
        b.setPositiveButton("执行", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { doRootSetup(); }
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    /**
     * Root.setup runs on a worker thread; each returned Step becomes a ✓ or ✗ line with name and
     * detail in one dialog, after which root state and labels are read again.
     */
    private void doRootSetup() {
        Toast.makeText(this, "正在执行…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                final List<Root.Step> steps = Root.setup(MainActivity.this);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        StringBuilder sb = new StringBuilder();
                        for (Root.Step s : steps) {
                            sb.append(s.ok ? "✓ " : "✗ ").append(s.name)
                              .append(" — ").append(s.detail).append('\n');
                        }
                        AlertDialog.Builder b = Ui.dialog(MainActivity.this);
                        b.setTitle("执行结果");
                        b.setMessage(sb.toString().trim());
                        b.setPositiveButton("知道了", null);
                        b.show();
                        checkRootAsync();
                        refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * The message embeds calibText() as it stands when opened. The positive button always turns
     * calibration on and runs it; undo appears only when calibrated segments exist; the negative
     * button turns calibration off when it is on, otherwise just closes.
     */
    private void showCalibDialog() {
        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle("补录校准");
        b.setMessage("服务被系统杀掉、或者手机重启的那段时间，会话之间会留一个洞。"
                + "这个功能拿系统「使用情况」里的两条事件把洞填回去：熄屏的时刻、熄屏时前台是哪个 App。\n\n"
                + "只有「熄屏 ≥ 8 分钟且前台是音乐/视频类」才补 —— 屏幕亮着、在聊微信的那种洞一律不补，"
                + "因为那时候耳机有没有在放根本不知道。\n\n"
                + "补出来的段标「补录」，可以整批撤销。\n\n"
                + "现在：" + calibText());
        b.setPositiveButton(Prefs.calib(this) ? "立即校准" : "开启补录",
                new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                Prefs.setCalib(MainActivity.this, true);
                runCalibNow();
            }
        });
        if (db.calibCount() > 0) {
            b.setNeutralButton("撤销补录", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    db.deleteCalib();
                    refresh();
                    Toast.makeText(MainActivity.this, "补录已全部清掉", Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (Prefs.calib(this)) {
            b.setNegativeButton("关掉补录", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    Prefs.setCalib(MainActivity.this, false);
                    refresh();
                    Toast.makeText(MainActivity.this, "已关闭，不再自动补录", Toast.LENGTH_SHORT).show();
                }
            });
        } else b.setNegativeButton("取消", null);
        b.show();
    }

    private void runCalibNow() {
        Toast.makeText(this, "正在比对系统数据…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                // Calibrate.run is called synchronously on this worker thread, and refresh()
                // follows on the UI thread before the toast.
                final Calibrate.Result r = Calibrate.run(MainActivity.this);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        refresh();
                        // Message priority: error text, then the added count with its duration,
                        // then the result's note, then a default.
                        String msg = r.err != null ? r.err
                                : (r.added > 0 ? "补了 " + r.added + " 段，共 " + Ui.dur(r.ms)
                                               : (r.note != null ? r.note : "没有可补的"));
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Fallback chain: already exempt shows a toast; otherwise the per-app exemption request; if
     * that cannot start, the general optimization list; if that fails too, a toast.
     */
    @SuppressLint("BatteryLife")
    private void requestIgnoreBattery() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Toast.makeText(this, "已经是允许后台运行了", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            it.setData(Uri.parse("package:" + getPackageName()));
            startActivity(it);
        } catch (Throwable t) {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable t2) { Toast.makeText(this, "请在系统设置里手动允许后台运行", Toast.LENGTH_LONG).show(); }
        }
    }

    private void doExport() {
        try {
            // Export runs on the UI thread and the returned path is shown; any Throwable becomes a
            // failure toast with its message.
            String p = Export.toCsv(this);
            Toast.makeText(this, "已导出：" + p, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(this, "导出失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void confirmImport() {
        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle("导入 CSV 备份");
        b.setMessage("推荐：扫描「下载」目录里本应用导出的备份，一次选一整组。\n\n"
                + "如果备份在其他位置，也可以自己用文件管理器选。\n\n"
                + "追加：保留现有数据，只补不存在的记录。\n"
                + "覆盖：先清空本机数据，再完整还原。");
        b.setPositiveButton("扫描备份", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { scanAndPickBackup(); }
        });
        b.setNeutralButton("文件管理器", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { pickImport(); }
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    /**
     * One backup set: files sharing a stamp, plus flags recording which of the sessions, apps and
     * battery parts were found.
     */
    private static class BackupGroup {
        String stamp;
        String label;
        boolean hasSessions, hasApps, hasBattery;
        final List<Uri> uris = new ArrayList<Uri>();
    }

    private void scanAndPickBackup() {
        // No sets found offers the file picker instead; otherwise each set is listed with its
        // label and parts, and the chosen set's URIs go to confirmReplace.
        final List<BackupGroup> groups = scanBackupGroups();
        if (groups.isEmpty()) {
            AlertDialog.Builder b = Ui.dialog(this);
            b.setTitle("没找到备份");
            b.setMessage("「下载」目录里没有本应用导出的 enco-time-*.csv。\n"
                    + "请用文件管理器找到备份文件后再导入。");
            b.setPositiveButton("文件管理器", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { pickImport(); }
            });
            b.setNegativeButton("取消", null);
            b.show();
            return;
        }
        String[] labels = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            BackupGroup g = groups.get(i);
            StringBuilder sb = new StringBuilder().append(g.label).append(" · ");
            if (g.hasSessions) sb.append("会话 ");
            if (g.hasApps) sb.append("App ");
            if (g.hasBattery) sb.append("电量");
            labels[i] = sb.toString();
        }
        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle("选择备份（" + groups.size() + " 组）");
        b.setItems(labels, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                confirmReplace(groups.get(w).uris);
            }
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    /**
     * On API 29+ it queries MediaStore Downloads for names like enco-time-%.csv, newest first;
     * older versions list the app's external files dir, or the internal one, newest first. Either
     * way the map keeps first-insertion order, so sets appear in the order of their newest file.
     */
    private List<BackupGroup> scanBackupGroups() {
        LinkedHashMap<String, BackupGroup> map = new LinkedHashMap<String, BackupGroup>();

        if (Build.VERSION.SDK_INT >= 29) {
            String[] projection = {
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME
            };
            String sel = MediaStore.Downloads.DISPLAY_NAME + " LIKE ?";
            String[] args = {"enco-time-%.csv"};
            Cursor c = null;
            try {
                c = getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        projection, sel, args,
                        MediaStore.Downloads.DATE_ADDED + " DESC");
                if (c != null) {
                    while (c.moveToNext()) {
                        String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
                        long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Downloads._ID));
                        Uri u = ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                        // Each matching row becomes a content URI built from its _ID.
                        addBackupFile(map, name, u);
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                // The cursor is closed in finally; a failed query leaves whatever was collected
                // before it.
                if (c != null) c.close();
            }
        } else {
            File dir = getExternalFilesDir(null);
            if (dir == null) dir = getFilesDir();
            File[] files = dir != null ? dir.listFiles() : null;
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override public int compare(File a, File b) {
                        return Long.compare(b.lastModified(), a.lastModified());
                    }
                });
                // Every file in the directory is offered, and addBackupFile drops those whose
                // names do not match.
                for (File f : files) addBackupFile(map, f.getName(), Uri.fromFile(f));
            }
        }
        return new ArrayList<BackupGroup>(map.values());
    }

    private void addBackupFile(Map<String, BackupGroup> map, String name, Uri uri) {
        // The name must start with enco-time- and end with .csv; the middle is split at its last
        // '-', so enco-time-<stamp>-sessions.csv gives stamp <stamp> and kind sessions, and a
        // stamp may itself contain '-'.
        if (name == null || !name.startsWith("enco-time-") || !name.endsWith(".csv")) return;
        String body = name.substring("enco-time-".length(), name.length() - ".csv".length());
        int sep = body.lastIndexOf('-');
        // A body with no '-' or only a leading '-' has no stamp, so the file is ignored.
        if (sep <= 0) return;
        String stamp = body.substring(0, sep);
        String kind = body.substring(sep + 1);
        // The first file of a stamp creates its group and display label.
        BackupGroup g = map.get(stamp);
        if (g == null) {
            g = new BackupGroup();
            g.stamp = stamp;
            g.label = formatStamp(stamp);
            map.put(stamp, g);
        }
        // The URI is added even for an unknown kind; only the three known kinds set a flag.
        g.uris.add(uri);
        if ("sessions".equals(kind)) g.hasSessions = true;
        else if ("apps".equals(kind)) g.hasApps = true;
        else if ("battery".equals(kind)) g.hasBattery = true;
    }

    /**
     * Only a 13-character stamp is reformatted: characters 0–3, 4–5 and 6–7 joined by '-',
     * character 8 dropped, then 9–10 and 11–12 joined by ':'; other lengths are returned unchanged
     * and null stays null.
     */
    private String formatStamp(String stamp) {
        if (stamp == null || stamp.length() != 13) return stamp;
        return stamp.substring(0, 4) + "-" + stamp.substring(4, 6) + "-" + stamp.substring(6, 8)
                + " " + stamp.substring(9, 11) + ":" + stamp.substring(11, 13);
    }

    /**
     * Append calls runImport with replace=false; replace passes true, which clears the database
     * before importing.
     */
    private void confirmReplace(final List<Uri> uris) {
        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle("导入方式");
        b.setMessage("已选择 " + uris.size() + " 个文件。\n\n"
                + "追加：保留现有数据，只补不存在的记录。\n"
                + "覆盖：先清空本机数据，再完整还原。");
        b.setPositiveButton("追加", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { runImport(uris, false); }
        });
        b.setNeutralButton("覆盖", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { runImport(uris, true); }
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    private void pickImport() {
        try {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted, and EXTRA_ALLOW_MULTIPLE lets several files come back in
            // ClipData.
            it.setType("*/*");
            it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(it,
                    "选择 CSV 备份（如文件是灰的，请切换类型为“全部”）"), REQ_IMPORT);
        } catch (Throwable t) {
            Toast.makeText(this, "打不开文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful result of the import request that carries data continues.
        if (req != REQ_IMPORT || res != RESULT_OK || data == null) return;

        final List<Uri> uris = new ArrayList<Uri>();
        try {
            // Only the read and write grant bits of the returned intent are kept and passed to
            // grantUri.
            int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Multi-select results arrive in ClipData; a single pick may arrive only through
            // getData().
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    grantUri(u, flags);
                    uris.add(u);
                }
            } else if (data.getData() != null) {
                Uri u = data.getData();
                grantUri(u, flags);
                uris.add(u);
            }
        } catch (Throwable t) {
            Toast.makeText(this, "读取所选文件失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty selection ends without a message.
        if (uris.isEmpty()) return;
        confirmReplace(uris);
    }

    // 只持久化读权限
    private void grantUri(Uri u, int mask) {
        // Only the read bit is persisted; if taking it fails, the error is ignored and the import
        // uses the grant it already has.
        int read = mask & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if (read != 0) {
            try {
                getContentResolver().takePersistableUriPermission(u, read);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs on a worker thread, and CsvImport gets the application context rather than the
     * activity; in replace mode db.clearAll() runs first, then CsvImport.run reads every URI.
     */
    private void runImport(final List<Uri> uris, final boolean replace) {
        Toast.makeText(this, "正在导入…", Toast.LENGTH_SHORT).show();
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The clear happens before any file is read, and a later Throwable from
                    // CsvImport only leads to the failure toast.
                    if (replace) db.clearAll();
                    final CsvImport.Result r = CsvImport.run(app, uris);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            refresh();
                            // The import subtitle is updated from the result counts even when
                            // r.err is set, while the dialog shows r.err in place of the counts.
                            String sub = "上次导入 · 会话 " + r.sessions
                                    + " / App " + r.apps + " / 电量 " + r.battery;
                            if (r.skipped > 0) sub += " · 跳过 " + r.skipped;
                            tvImportSub.setText(sub);
                            AlertDialog.Builder b = Ui.dialog(MainActivity.this);
                            b.setTitle("导入完成");
                            b.setMessage(r.err != null ? r.err
                                    : "会话 " + r.sessions + " 段\n"
                                    + "按 App " + r.apps + " 行\n"
                                    + "电量 " + r.battery + " 条"
                                    + (r.skipped > 0 ? "\n跳过/无法识别 " + r.skipped + " 份" : "")
                                    + "\n\n识别到：" + join(r.files));
                            b.setPositiveButton("知道了", null);
                            b.show();
                        }
                    });
                } catch (Throwable t) {
                    // A Throwable without a message gets a generic text; the toast is posted to
                    // the UI thread.
                    final String msg = t.getMessage() != null ? t.getMessage() : "导入失败";
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(MainActivity.this, "导入失败：" + msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Joins names with the ideographic comma; null or an empty list gives "无".
     */
    private static String join(List<String> xs) {
        if (xs == null || xs.isEmpty()) return "无";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xs.size(); i++) {
            if (i > 0) sb.append("、");
            sb.append(xs.get(i));
        }
        return sb.toString();
    }

    private void confirmClear() {
        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle("清空所有记录？");
        b.setMessage("会话、按 App 统计、电量曲线都会一起清掉，没法恢复。");
        b.setPositiveButton("清空", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // Clearing runs on the UI thread, and the screen is redrawn right after.
                db.clearAll(); refresh();
                Toast.makeText(MainActivity.this, "已清空", Toast.LENGTH_SHORT).show();
            }
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    /**
     * Shown from onCreate only on first run; the neutral button opens notification listener
     * settings.
     */
    private void showIntro() {
        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle("EncoTime 2.6");
        b.setMessage("ColorOS 不记耳机用了多久，这个应用自己记：戴了多久、在听什么、哪台 App。\n\n"
                + "想按 App 分开统计，还得给一次「通知使用权」"
                + "（设置 → 通知与状态栏 → 通知使用权 → EncoTime）。不给也能用，只是只能知道「在放」而不知道「在放什么」。\n\n"
                + "第一次用建议顺手把「后台保活」点一下，不然系统会在你睡觉时把它清掉。");
        b.setPositiveButton("开始", null);
        b.setNeutralButton("去授权", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { openListenerSettings(); }
        });
        b.show();
    }

    private void requestPerms() {
        List<String> need = new ArrayList<String>();
        // BLUETOOTH_CONNECT is a runtime permission from API 31 and POST_NOTIFICATIONS from API
        // 33, so each is requested only on those versions and only when missing; with an empty
        // list nothing is requested.
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!need.isEmpty())
            requestPermissions(need.toArray(new String[0]), REQ_PERM);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        if (req == REQ_PERM) {
            // TrackService is started again whenever tracking is enabled, whatever the grant
            // results, and labels are redrawn.
            if (Prefs.enabled(this)) TrackService.start(this);
            refresh();
        }
    }

    /**
     * Per-device aggregate built in renderDevices: last seen name, all-time connected total,
     * today's overlap and session count.
     */
    private static class Dev { String mac, name; long total, today; int count; }
}
