/*
 * Keeps the app's few settings in one SharedPreferences file: whether recording is on, whether the
 * intro was shown, the last tab and stats range, whether backfill is on and when it last ran, and
 * precise mode. Recording, backfill and precise mode are on until turned off.
 */
package icu.leen125.encotime;

import android.content.Context;
import android.content.SharedPreferences;

/** 设置项。 */
public class Prefs {

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("enco", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) { return sp(c).getBoolean("enabled", true); }

    public static void setEnabled(Context c, boolean on) { sp(c).edit().putBoolean("enabled", on).apply(); }

    public static boolean firstRunDone(Context c) { return sp(c).getBoolean("first_run_done", false); }

    public static void setFirstRunDone(Context c) { sp(c).edit().putBoolean("first_run_done", true).apply(); }

    public static int tab(Context c) { return sp(c).getInt("tab", 0); }

    public static void setTab(Context c, int tab) { sp(c).edit().putInt("tab", tab).apply(); }

    public static int statsRange(Context c) { return sp(c).getInt("stats_range", 0); }

    public static void setStatsRange(Context c, int range) { sp(c).edit().putInt("stats_range", range).apply(); }

    public static boolean calib(Context c) { return sp(c).getBoolean("calib", true); }

    public static void setCalib(Context c, boolean on) { sp(c).edit().putBoolean("calib", on).apply(); }

    public static long calibAt(Context c) { return sp(c).getLong("calib_at", 0); }

    public static void setCalibAt(Context c, long at) { sp(c).edit().putLong("calib_at", at).apply(); }

    // 精确模式：有 root 时读 dumpsys media_session
    public static boolean precise(Context c) { return sp(c).getBoolean("precise", true); }
}
