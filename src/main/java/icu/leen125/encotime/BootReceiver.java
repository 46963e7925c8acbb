/*
 * Starts the foreground tracking service when the broadcast arrives, but only if tracking is
 * enabled and, on API 31+, BLUETOOTH_CONNECT is granted. Any start failure is swallowed.
 */
package icu.leen125.encotime;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/** 开机后自动重启监听服务。 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        if (!Prefs.enabled(c)) return;
        if (Build.VERSION.SDK_INT >= 31
                && c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            c.startForegroundService(new Intent(c, TrackService.class));
        } catch (Throwable ignored) {
        }
    }
}
