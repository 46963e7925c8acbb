/*
 * Checks the about screen end to end. The settings row on the main screen starts AboutActivity,
 * which is then built from that same intent. The test then checks the version line, the site row's
 * VIEW intent, the toast fallback when no browser can take a link, the technical-notes dialog and
 * finishing on back.
 */
package icu.leen125.encotime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The about screen, opened from the settings row. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsVersionOpensLinksAndDialogsAndGoesBack() throws Exception {
        // Drops any open Db instance so the main screen starts from an empty store.
        Env.reset();
        MainActivity main = Env.launch().get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.row_about).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, AboutActivity.class), open.getComponent());

        // Built from the captured intent, so the screen receives exactly what the settings row
        // sent.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        assertEquals("版本 2.6 · 不含任何第三方库", Env.text(a, R.id.tv_version));

        a.findViewById(R.id.row_site).performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.encotime.example", site.getDataString());

        // From here on, starting an activity that nothing resolves throws instead of being
        // recorded, so this click has to end in the toast.
        shadowOf(a.getApplication()).checkActivities(true);   // no browser installed
        a.findViewById(R.id.tv_beian).performClick();
        assertEquals("没有可用的浏览器。地址：https://beian.miit.gov.cn/", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.row_tech).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("技术说明", shadowOf(d).getTitle().toString());
        // Only the minimum SDK mention is checked, so the rest of the text can change without
        // breaking this test.
        assertTrue(shadowOf(d).getMessage().toString().contains("minSdk 26"));

        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
    }
}
