/*
 * Static helpers used by the screens and the service: an accent colour set by init, dp conversion,
 * short and long duration strings, local-midnight day boundaries, proportional splitting of a
 * session's play and other time across a window, kind labels and colours, and window inset
 * handling. Everything is stateless except accent, which kindColor reads for the music kind, so
 * init has to run before colours are taken for the value from resources to apply.
 */
package icu.leen125.encotime;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/** 统一样式：色板、dp 换算、时长文案、应用分类标签。 */
public class Ui {

    /**
     * This default applies until init overwrites it.
     */
    public static int accent = 0xff12a150;

    /** 从资源读取 accent；OnePlus 上改用另一种强调色。 */
    public static void init(Context c) {
        accent = c.getColor(R.color.accent);
        // On devices matching the manufacturer check, a fixed colour replaces the resource value.
        if (isOnePlus()) accent = 0xffd9303a;
    }

    public static boolean isOnePlus() {
        // Lower-casing with Locale.US avoids locale-specific case rules, such as the Turkish
        // dotted and dotless i.
        String m = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(java.util.Locale.US);
        return m.contains("oneplus");
    }

    public static float dp(Context c, float dp) {
        // Multiplies by the display density; at density 3, 8dp gives 24px.
        return dp * c.getResources().getDisplayMetrics().density;
    }

    public static String dur(long ms) {
        // Negative values become 0 and sub-second remainders are dropped.
        long s = ms < 0 ? 0 : ms / 1000;
        long h = s / 3600, m = (s % 3600) / 60;
        // For 3,725,000ms: s=3725, h=1, m=2, which gives "1h02m". Values from 1s to 59s give
        // "<1m".
        if (h > 0) return String.format(java.util.Locale.US, "%dh%02dm", h, m);
        if (m > 0) return m + "m";
        if (s > 0) return "<1m";
        return "0m";
    }

    /** 长格式时长文案：有小时时显示"X 小时 Y 分"，否则"Y 分钟" */
    public static String durLong(long ms) {
        long s = ms < 0 ? 0 : ms / 1000;
        long h = s / 3600, m = (s % 3600) / 60;
        // Minutes are not zero-padded here. For 3,725,000ms the result is "1 小时 2 分", and anything
        // under one minute gives "0 分钟".
        if (h > 0) return h + " 小时 " + m + " 分";
        return m + " 分钟";
    }

    /** 本地零点 +deltaDays（用于日边界） */
    public static long dayStart(long now, int deltaDays) {
        // Uses the default time zone, so boundaries follow the device's local midnight.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        // The day is added after truncating to midnight, and Calendar carries it across month and
        // year ends.
        c.add(java.util.Calendar.DAY_OF_YEAR, deltaDays);
        return c.getTimeInMillis();
    }

    /** 两区间重叠毫秒（用于把会话按本地零点切片） */
    public static long overlap(long s1, long e1, long s2, long e2) {
        long s = Math.max(s1, s2), e = Math.min(e1, e2);
        // Disjoint or touching intervals give 0, never a negative value.
        return e > s ? e - s : 0;
    }

    /** 会话在 [winS,winE) 内的音频毫秒：把整段 play 按时间重叠比例分摊到该窗口。 */
    public static long playIn(Session s, long winS, long winE) {
        return part(s, winS, winE, s.play);
    }

    /** 会话在 [winS,winE) 内的"非音频"毫秒：other 按时间重叠比例分摊（与 playIn 同口径）。 */
    public static long otherIn(Session s, long winS, long winE) {
        return part(s, winS, winE, s.other);
    }

    // 按时间重叠比例分摊 total（play 或 other），分母为 connected()，结果不超过 total；
    // connected 或 total 不为正时直接返回 0，避免除零
    private static long part(Session s, long winS, long winE, long total) {
        // The share is taken relative to the connected duration, not the raw start-to-end span.
        long conn = s.connected();
        if (conn <= 0 || total <= 0) return 0;
        long ov = overlap(s.start, s.end, winS, winE);
        if (ov <= 0) return 0;
        // The computation is done in double to avoid long overflow. With total=600,000,
        // ov=1,800,000 and conn=3,600,000, the result is 300,000. The min caps cases where the
        // overlap exceeds conn.
        return (long) Math.min(total, (double) total * ov / conn);
    }

    /**
     * Null or unknown kinds fall back to the "other" label. kindColor follows the same fallback.
     */
    public static String kindLabel(String k) {
        if ("music".equals(k)) return "音乐";
        if ("video".equals(k)) return "视频";
        if ("short".equals(k)) return "短视频";
        if ("game".equals(k)) return "游戏";
        if ("call".equals(k)) return "通话";
        return "其他";
    }

    public static int kindColor(String k) {
        if ("music".equals(k)) return accent;
        if ("video".equals(k)) return 0xff3c7dff;
        if ("short".equals(k)) return 0xfff2504b;
        if ("game".equals(k)) return 0xff8b5cf6;
        if ("call".equals(k)) return 0xff12b76a;
        return 0xff9aa1ac;
    }

    /**
     * A negative percentage, meaning no reading, shows as "--".
     */
    public static String pct(int pct) {
        return pct < 0 ? "--" : pct + "%";
    }

    /** 边到边：setDecorFitsSystemWindows(false)，用 insets 把 root 的 padding 推到 systemBars（API 33+ 含 cutout）。 */
    public static void applyEdgeToEdge(android.app.Activity a, final View root) {
        // Does nothing below API 30 (R) or when there is no root view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || root == null) return;
        Window w = a.getWindow();
        w.setDecorFitsSystemWindows(false);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 33) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            w.setAttributes(lp);
        }
        // Captures the original padding once, so repeated inset passes add to the base value
        // rather than piling up.
        final int pl = root.getPaddingLeft(), pt = root.getPaddingTop();
        final int pr = root.getPaddingRight(), pb = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets i) {
                int types = WindowInsets.Type.systemBars();
                if (Build.VERSION.SDK_INT >= 33) types |= WindowInsets.Type.displayCutout();
                Insets sb = i.getInsets(types);
                v.setPadding(pl + sb.left, pt + sb.top, pr + sb.right, pb + sb.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return i;   // 原样透传 insets
            }
        });
    }

    /** 对话框统一使用 Dialog 主题。 */
    public static AlertDialog.Builder dialog(Context c) {
        return new AlertDialog.Builder(c, R.style.Dialog);
    }
}
