/*
 * Shared helpers for the Robolectric tests. reset closes and drops the Db singleton and empties
 * the target/su folder, launch builds MainActivity from the launcher intent, and the waiting
 * helpers idle the main looper while background threads finish.
 */
package icu.leen125.encotime;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a fresh store and stand-in state per test, the launcher's start, waiting on threads. */
final class Env {
    static final long DAY = 86_400_000L;

    static Application reset() throws Exception {
        // The field is read and set through reflection. The old instance is closed before it is
        // nulled, so the next Db.get opens a fresh store.
        Field f = Db.class.getDeclaredField("inst");
        f.setAccessible(true);
        if (f.get(null) != null) ((Db) f.get(null)).close();
        f.set(null, null);
        // Deleted and recreated so that no file from an earlier test remains in the su folder.
        rm(new File("target/su"));
        new File("target/su").mkdirs();
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in su's state folder. */
    static File su(String name) { return new File("target/su", name); }

    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent gives MainActivity the same intent it would get on a device.
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    static void waitUntil(BooleanSupplier ok) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about 5 seconds, idling each round so that
        // callbacks posted from background threads run.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // A last idle and check, so a condition met during the final sleep still passes.
        ShadowLooper.idleMainLooper();
        if (!ok.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Presses a button of the newest dialog and returns the dialog that is newest then. */
    static android.app.AlertDialog press(int which) {
        // Idling after the click lets any dialog that the click opens become the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog with this title, closes it and returns its message. */
    static String awaitDialog(String title) throws InterruptedException {
        // String.valueOf turns a null title into "null" rather than failing the comparison.
        waitUntil(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(android.view.View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    private static void rm(File f) {
        File[] kids = f.listFiles();
        // Children are removed first, because File.delete does not remove a directory that still
        // has files.
        if (kids != null) for (File k : kids) rm(k);
        f.delete();
    }
}
