/*
 * The start: the host's part under Robolectric, and no more. It puts the stand-in su back to its
 * default, rooted state (whatever ran before), registers the Downloads stand-in,
 * opens the app as the launcher would, taps each tab in turn, saves a PNG of each screen under
 * target/screens/ and prints the text the screen shows. Run it with the README's start command;
 * surefire's default includes leave it out of the test run.
 */
package icu.leen125.encotime;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import downloads.DownloadsProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Env.reset();   // the stand-in su starts from its default state, rooted
        Robolectric.setupContentProvider(DownloadsProvider.class, DownloadsProvider.AUTHORITY);
        Activity a = Env.launch().get();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        if (intro != null && intro.isShowing()) {
            System.out.println("[dialog] " + org.robolectric.Shadows.shadowOf(intro).getTitle()
                    + "\n" + org.robolectric.Shadows.shadowOf(intro).getMessage());
            intro.dismiss();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        int[] tabs = {R.id.tab_0, R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4};
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i]).performClick();
            ShadowLooper.idleMainLooper();
            View root = a.getWindow().getDecorView();
            System.out.println("\n== tab " + i + " ==");
            print(root);
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            File f = new File(dir, "tab" + i + ".png");
            try (FileOutputStream os = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("[screen] " + f.getPath());
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
