/*
 * Runs the root setup through MainActivity's UI and checks its per-step report, then removes root
 * and checks the precision recheck. Root.sniff summarises root state as text, and the test
 * compares it before setup, after setup and after root is lost. Files under Env.su control whether
 * su works and receive the settings the setup writes.
 */
package icu.leen125.encotime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** Root setup and the precision recheck, on the stand-in su. */
@RunWith(RobolectricTestRunner.class)
public class RootTest {

    /**
     * Taps the root row, confirms the dialog that opens, then waits for the result dialog with
     * this title and returns its message; the press must follow the click because the click is
     * what opens the dialog.
     */
    private static String runSetup(MainActivity a) throws InterruptedException {
        a.findViewById(R.id.row_root).performClick();
        Env.press(DialogInterface.BUTTON_POSITIVE);
        return Env.awaitDialog("执行结果");
    }

    @Test
    public void setupReportsEachGrantAndTheRecheckFollowsRoot() throws Exception {
        Application app = Env.reset();
        // Tab index 4 is stored before launch; tab_4 is the tab tapped again after the recheck.
        Prefs.setCalibAt(app, System.currentTimeMillis());
        Prefs.setTab(app, 4);
        MainActivity a = Env.launch().get();
        Env.waitUntil(() -> "已启用 · 可直接读系统播放状态".equals(Env.text(a, R.id.tv_precision_sub)));
        assertEquals("已 root · 还没配置", Root.sniff(app));

        String[] lines = runSetup(a).split("\n");
        // Seven report lines: notification access reports a failure, usage access runs, and the
        // remaining five steps succeed.
        assertEquals(7, lines.length);
        assertTrue(lines[0], lines[0].startsWith("✗ 通知使用权 — su 跑了但系统没认"));
        assertEquals("✓ 使用情况访问 — 已执行", lines[1]);
        for (int i = 2; i < 7; i++) assertTrue(lines[i], lines[i].startsWith("✓ "));
        // The listener setting was still written through su as package/package.MediaWatcher, even
        // though the first line reports that the system did not take it.
        String listeners = Files.readString(Env.su("settings/secure.enabled_notification_listeners").toPath()).trim();
        assertEquals(app.getPackageName() + "/" + app.getPackageName() + ".MediaWatcher", listeners);
        assertEquals("已 root · 后台白名单已加", Root.sniff(app));

        // With "no-root" present, the precision row's confirm leads to a toast and a new subtitle
        // once the recheck finds no root.
        Env.su("no-root").createNewFile();
        a.findViewById(R.id.row_precision).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Env.waitUntil(() -> "仍然没有 root 权限".equals(ShadowToast.getTextOfLatestToast()));
        Env.waitUntil(() -> "未检测到 root · 用系统播放状态兜底".equals(Env.text(a, R.id.tv_precision_sub)));
        a.findViewById(R.id.tab_4).performClick();   // the next redraw takes the new root state
        assertEquals("没有 root · 点这里看手动步骤", Env.text(a, R.id.tv_root_sub));

        // Without root, setup stops after a single line instead of running the seven steps.
        assertEquals("✗ root — su 不可用", runSetup(a));
        assertEquals("未检测到 root", Root.sniff(app));
    }
}
