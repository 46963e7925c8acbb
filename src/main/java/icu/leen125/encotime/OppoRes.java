/*
 * Stands where the vendor's optional system-resource service would: without it, high load is read
 * from the system's thermal status and low-memory flag.
 */
package icu.leen125.encotime;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/** 系统资源：缺资源服务时降级为温控状态 / 低内存。 */
public class OppoRes {

    public static boolean highLoad(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= 29 && pm != null
                    && pm.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE) return true;
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.lowMemory;
        } catch (Throwable t) { return false; }
    }
}
