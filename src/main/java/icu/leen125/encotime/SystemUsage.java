/*
 * Reads usage data to decide whether usage access is granted and which other app came to the
 * foreground most recently. hasAccess trusts the app-op mode and only probes with a real query
 * when the mode is DEFAULT. foreground walks recent foreground events, filtering out this app,
 * system packages and the home app, which is resolved once and cached in static fields shared by
 * all calls. Every exception turns into false or null.
 */
package icu.leen125.encotime;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/** Foreground app via UsageStatsManager. Needs the app-ops "Usage access"
 *  special access. */
public class SystemUsage {

    public static boolean hasAccess(Context c) {
        try {
            AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            if (ops == null) return false;
            int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), c.getPackageName());
            if (mode == AppOpsManager.MODE_ALLOWED) return true;
            // Any mode other than ALLOWED or DEFAULT, such as ignored or errored, means no access.
            if (mode != AppOpsManager.MODE_DEFAULT) return false;
            // fall back: DEFAULT counts as granted if a query returns data
            UsageStatsManager u = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            if (u == null) return false;
            long now = System.currentTimeMillis();
            // Queries the last 24 hours (86,400,000 ms); a non-empty result is taken as proof of
            // access.
            List<UsageStats> l = u.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, now - 86400000L, now);
            return l != null && !l.isEmpty();
        } catch (Throwable t) { return false; }
    }

    /** Package that most recently moved to the foreground in the last 20 minutes
     *  (excluding this app, the launcher, systemui and android), or null. */
    public static String foreground(Context c) {
        try {
            UsageStatsManager u = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            if (u == null) return null;
            long now = System.currentTimeMillis();
            // 20 × 60 × 1000 = 1,200,000 ms back from now.
            UsageEvents e = u.queryEvents(now - 20 * 60 * 1000L, now);
            if (e == null) return null;
            String self = c.getPackageName();
            String launcher = launcher(c);
            // One Event object is reused and overwritten by each getNextEvent call.
            String fg = null; long ft = 0; UsageEvents.Event ev = new UsageEvents.Event();
            while (e.hasNextEvent()) {
                e.getNextEvent(ev);
                if (ev.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) continue;
                String p = ev.getPackageName();
                if (p == null || p.equals(self) || p.equals("com.android.systemui") || p.equals("android")) continue;
                if (launcher != null && p.equals(launcher)) continue;
                // Using >= means that among equal timestamps the later event in the stream wins;
                // ft starting at 0 lets the first kept event through.
                if (ev.getTimeStamp() >= ft) { ft = ev.getTimeStamp(); fg = p; }
            }
            return fg;
        } catch (Throwable t) { return null; }
    }

    private static String launcher;
    private static boolean launcherDone;
    /**
     * launcherDone is set before the lookup, so a failed or empty resolution is never retried;
     * launcher then stays null and foreground skips the home-app filter.
     */
    private static String launcher(Context c) {
        if (launcherDone) return launcher;
        launcherDone = true;
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo r = c.getPackageManager().resolveActivity(home, 0);
            if (r != null && r.activityInfo != null) launcher = r.activityInfo.packageName;
        } catch (Throwable t) { /* ignore */ }
        return launcher;
    }
}
