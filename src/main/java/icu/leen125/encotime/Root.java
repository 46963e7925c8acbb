/*
 * Uses a root shell to grant this app its own special accesses and permissions, returning one Step
 * per attempt so the caller can show what worked. setup first tries to enable the MediaWatcher
 * notification listener in up to three escalating ways, checking NowPlaying.hasAccess after each,
 * then runs the remaining grants through run(). sniff only reports whether root works and whether
 * the package already appears in the deviceidle whitelist. Each call builds a fresh Shell, so the
 * su probe repeats on every call.
 */
package icu.leen125.encotime;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Root {

    /**
     * Result of one setup attempt: a display name, whether it succeeded, and a human-readable
     * detail.
     */
    public static class Step {
        public String name; public boolean ok; public String detail;
        Step(String n, boolean o, String d) { name = n; ok = o; detail = d; }
    }

    public static List<Step> setup(Context c) {
        String pkg = c.getPackageName();
        Shell sh = new Shell();
        List<Step> out = new ArrayList<Step>();
        // Without root, the list holds this single failed step and no command is attempted.
        if (!sh.canRoot()) { out.add(new Step("root", false, "su 不可用")); return out; }

        // grant the notification listener through `cmd notification` first
        String full = pkg + "/" + pkg + ".MediaWatcher";
        sh.runCode("cmd notification allow_listener " + full);
        if (!NowPlaying.hasAccess(c))
            sh.runCode("cmd notification allow_listener --user 0 " + full);
        // fallback: append to the secure settings field directly
        if (!NowPlaying.hasAccess(c)) {
            String cur = sh.run("settings get secure enabled_notification_listeners");
            // An empty setting or the literal text "null" makes the component the only entry;
            // otherwise it is appended with ':' as separator, e.g. "a/a.X" becomes
            // "a/a.X:pkg/pkg.MediaWatcher".
            String nv = (cur == null || cur.trim().isEmpty() || "null".equals(cur.trim()))
                    ? full : cur.trim() + ":" + full;
            sh.runCode("settings put secure enabled_notification_listeners " + nv);
        }
        // The final check runs after a 600 ms pause, and only that check decides ok; an interrupt
        // just skips the rest of the wait.
        try { Thread.sleep(600); } catch (InterruptedException ignored) {}
        boolean lok = NowPlaying.hasAccess(c);
        out.add(new Step("通知使用权", lok,
                lok ? "已授权 · 能按 App 归因"
                    : "su 跑了但系统没认；请到 设置 → 通知与状态栏 → 通知使用权 手动打开"));

        run(sh, out, "使用情况访问", "cmd appops set " + pkg + " GET_USAGE_STATS allow");
        run(sh, out, "通知权限", "pm grant " + pkg + " android.permission.POST_NOTIFICATIONS");
        run(sh, out, "蓝牙权限", "pm grant " + pkg + " android.permission.BLUETOOTH_CONNECT");
        run(sh, out, "后台白名单", "dumpsys deviceidle whitelist +" + pkg);
        run(sh, out, "后台运行", "cmd appops set " + pkg + " RUN_ANY_IN_BACKGROUND allow");
        run(sh, out, "待机分组", "am set-standby-bucket " + pkg + " active");
        return out;
    }

    private static void run(Shell sh, List<Step> out, String name, String cmd) {
        int code = sh.runCode(cmd);
        // Exit code 0 is success; negative means runCode returned -1 (no root or an exception);
        // any positive code is shown in the detail.
        String detail = code == 0 ? "已执行" : code < 0 ? "被拒绝或超时" : "退出码 " + code + "（这条命令在你的 ROM 上可能不支持）";
        out.add(new Step(name, code == 0, detail));
    }

    public static String sniff(Context c) {
        Shell sh = new Shell();
        if (!sh.canRoot()) return "未检测到 root";
        String wl = sh.run("dumpsys deviceidle whitelist");
        boolean white = wl != null && wl.contains(c.getPackageName());
        return white ? "已 root · 后台白名单已加" : "已 root · 还没配置";
    }
}
