/*
 * Stands where the vendor's optional diagnostics SDK would: without it, low battery is read from
 * the phone's own battery level and power-save mode. init keeps the application context for
 * lowBattery, which answers false until init has run.
 */
package icu.leen125.encotime;

import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;

/** 状态监测：缺 ObrainKit 时降级为系统电量 / 省电模式。 */
public class OppoDiagnostics {

    private static Context app;

    public static void init(Context c) { app = c.getApplicationContext(); }

    /** 电量 ≤ 20% 或省电模式开着。 */
    public static boolean lowBattery() {
        if (app == null) return false;
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isPowerSaveMode()) return true;
            BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
            int level = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return level >= 0 && level <= 20;
        } catch (Throwable t) { return false; }
    }
}
