/*
 * Checks backfill from screen-off spans. Two recorded sessions leave a gap from t0 to t0 + 120
 * min, and usage events place three screen-off spans inside it, each after a different app came to
 * the front. Only the first span, which follows a music package, becomes a session. The launch's
 * resume runs the first fill. The settings row's dialog then undoes it, runs it again on demand,
 * and finally turns backfill off.
 */
package icu.leen125.encotime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Backfill from screen-off spans, on resume and from the settings row's dialog. */
@RunWith(RobolectricTestRunner.class)
public class CalibrateTest {
    private static final long M = 60_000L;

    @Test
    public void gapsFillFromScreenOffSpansOfAudioAppsAndCanBeUndoneOrTurnedOff() throws Exception {
        Application app = Env.reset();
        Db db = Db.get(app);
        // Six hours back keeps the recorded sessions, the gap and all the events in the past.
        long t0 = System.currentTimeMillis() - 6 * 60 * M;
        long id = db.start("AA", "Buds", t0 - 60 * M);
        db.close(id, t0);
        id = db.start("AA", "Buds", t0 + 120 * M);
        db.close(id, t0 + 180 * M);

        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        shadowOf(usm).addEvent("com.spotify.music", t0 + 5 * M, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent("android", t0 + 10 * M, UsageEvents.Event.SCREEN_NON_INTERACTIVE);
        shadowOf(usm).addEvent("android", t0 + 40 * M, UsageEvents.Event.SCREEN_INTERACTIVE);
        shadowOf(usm).addEvent("com.tencent.mm", t0 + 50 * M, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent("android", t0 + 55 * M, UsageEvents.Event.SCREEN_NON_INTERACTIVE);
        shadowOf(usm).addEvent("android", t0 + 80 * M, UsageEvents.Event.SCREEN_INTERACTIVE);
        shadowOf(usm).addEvent("com.google.android.youtube", t0 + 85 * M, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent("android", t0 + 90 * M, UsageEvents.Event.SCREEN_NON_INTERACTIVE);
        shadowOf(usm).addEvent("android", t0 + 95 * M, UsageEvents.Event.SCREEN_INTERACTIVE);

        Prefs.setTab(app, 4);
        // Tab 4 opens the settings page that holds the backfill row.
        MainActivity a = Env.launch().get();   // calibAt is 0: resume runs the backfill
        // The fill runs off the main thread, so the test polls the count rather than asserting
        // right away.
        Env.waitUntil(() -> db.calibCount() == 1);
        // With three sessions, the filled one sits between the two recorded ones whichever way
        // all() orders them.
        Session filled = db.all().get(1);
        assertTrue(filled.calib());
        assertEquals(t0 + 10 * M, filled.start);
        assertEquals(t0 + 40 * M, filled.end);
        // A range from 0 to a bound far past any timestamp takes every app row.
        List<AppUsage> apps = db.appAgg(0, Long.MAX_VALUE / 4);
        assertEquals(1, apps.size());
        assertEquals("com.spotify.music", apps.get(0).pkg);
        // The app row is marked guessed because it came from usage history, not from a playing
        // media session.
        assertTrue(apps.get(0).guessed);

        a.findViewById(R.id.row_calib).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("撤销补录", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        Env.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, db.calibCount());
        // Undo removes the app time that the fill added, not only the session.
        assertTrue("the backfill's app time goes too", db.appAgg(0, Long.MAX_VALUE / 4).isEmpty());
        assertEquals("补录已全部清掉", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.row_calib).performClick();
        assertEquals("立即校准", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Env.press(DialogInterface.BUTTON_POSITIVE);
        // One span from t0 + 10 to t0 + 40 min gives one segment of 30m.
        Env.waitUntil(() -> "补了 1 段，共 30m".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, db.calibCount());

        a.findViewById(R.id.row_calib).performClick();
        Env.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Prefs.calib(app));
        assertEquals("已关闭 · 不会自动补录，点这里打开", Env.text(a, R.id.tv_calib_sub));
        // With the switch off, run reports an error and fills nothing.
        assertEquals("补录开关是关的", Calibrate.run(app).err);
    }
}
