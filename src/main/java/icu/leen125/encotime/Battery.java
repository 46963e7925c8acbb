/*
 * Reads a Bluetooth headset's battery percentage and reports it exactly once through Cb. read
 * first asks the platform's getBatteryLevel through reflection. If that gives nothing, it opens an
 * LE GATT connection, discovers services, reads the battery level characteristic and reports its
 * first byte. A Job holds the connection, a 12-second main-looper timeout and a done flag.
 * Whichever of result, error, disconnect or timeout comes first delivers the value, and later ones
 * only release the connection. Every failure reports -1.
 */
package icu.leen125.encotime;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** 读耳机电量。先取系统记录的电量；取不到再走 BLE Battery Service(0x180F)。 */
public class Battery {

    /**
     * Called at most once per read. On the GATT path it runs on a GATT callback thread, or on the
     * main thread when the timeout fires.
     */
    public interface Cb { void onPct(int pct); }   // -1 表示读不到

    // 与系统 BluetoothDevice.ACTION_BATTERY_LEVEL_CHANGED 同名
    public static final String ACTION_BATTERY_LEVEL_CHANGED =
            "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED";
    public static final String EXTRA_BATTERY_LEVEL =
            "android.bluetooth.device.extra.BATTERY_LEVEL";

    private static final UUID BATTERY_SERVICE =
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC =
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Milliseconds allowed for the whole GATT path, counted from when connectGatt returns.
     */
    private static final long TIMEOUT = 12000;

    /**
     * Reflection lets this compile even where getBatteryLevel is not public API. Any exception or
     * non-Integer result gives -1, and read treats any negative value as no reading.
     */
    public static int systemLevel(BluetoothDevice d) {
        try {
            Object level = BluetoothDevice.class.getMethod("getBatteryLevel").invoke(d);
            if (level instanceof Integer) return (Integer) level;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    public static void read(Context ctx, String mac, Cb cb) {
        Job job = new Job(cb);
        BluetoothDevice d;
        try {
            BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter ad = mgr == null ? null : mgr.getAdapter();
            // A missing or disabled adapter ends at once. getRemoteDevice throws on a malformed
            // address, which the catch below turns into -1.
            if (ad == null || !ad.isEnabled()) { cb.onPct(-1); return; }
            d = ad.getRemoteDevice(mac);
        } catch (Throwable t) {
            cb.onPct(-1);
            return;
        }
        if (d == null) { cb.onPct(-1); return; }

        int sys = systemLevel(d);
        // A valid system reading skips the GATT path entirely, so no connection is opened.
        if (sys >= 0) { cb.onPct(sys); return; }

        BluetoothGattCallback cli = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int st, int ns) {
                if (ns == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        // When discoverServices returns false, no onServicesDiscovered will
                        // follow, so the job has to end here.
                        if (!g.discoverServices()) job.finish(-1);
                    } catch (Throwable t) {
                        job.finish(-1);
                    }
                } else if (ns == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect before any read ends the job with -1. After a result has been
                    // delivered, the done flag makes this a no-op for the callback.
                    job.finish(-1);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int st) {
                try {
                    BluetoothGattService svc = g.getService(BATTERY_SERVICE);
                    if (svc == null) { job.finish(-1); return; }
                    BluetoothGattCharacteristic ch =
                            svc.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
                    // A queued read completes in one of the onCharacteristicRead overloads below,
                    // which end the job.
                    if (ch == null || !g.readCharacteristic(ch)) job.finish(-1);
                } catch (Throwable t) {
                    job.finish(-1);
                }
            }

            // The pre-API-33 overload; it takes the value from the characteristic object instead
            // of a parameter.
            @SuppressWarnings("deprecation")
            @Override
            public void onCharacteristicRead(BluetoothGatt g,
                                             BluetoothGattCharacteristic ch, int st) {
                byte[] v = null;
                try { v = ch.getValue(); } catch (Throwable ignored) {}
                // Only the first byte is used, masked to 0..255. For example, a byte of -56 is
                // reported as 200 rather than a negative percentage.
                job.finish(st == BluetoothGatt.GATT_SUCCESS && v != null && v.length > 0
                        ? (v[0] & 0xFF) : -1);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g,
                                             BluetoothGattCharacteristic ch,
                                             byte[] value, int st) {
                job.finish(st == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0
                        ? (value[0] & 0xFF) : -1);
            }
        };

        try {
            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE even
            // for dual-mode devices.
            job.gatt = d.connectGatt(ctx, false, cli,
                    BluetoothDevice.TRANSPORT_LE);
        } catch (Throwable t) {
            cb.onPct(-1);
            return;
        }
        if (job.gatt == null) { cb.onPct(-1); return; }
        // The timeout is armed only after a non-null gatt is stored, so finish can always close
        // the connection.
        job.handler.postDelayed(job.timeout, TIMEOUT);
    }

    /**
     * State for one read. finish is the single exit point for every outcome.
     */
    private static final class Job {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Cb cb;
        BluetoothGatt gatt;
        /**
         * Guarded by the Job monitor, because finish can run on both GATT callback threads and the
         * main-looper timeout.
         */
        boolean done;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                finish(-1);
            }
        };

        Job(Cb cb) {
            this.cb = cb;
        }

        void finish(int pct) {
            boolean wasDone;
            synchronized (this) {
                wasDone = done;
                done = true;
            }
            // 即使已回调过，也要释放连接
            handler.removeCallbacks(timeout);
            try {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
            } catch (Throwable ignored) {
            }
            // Clearing gatt makes later finish calls skip disconnect and close.
            gatt = null;
            if (!wasDone) {
                // Exceptions from the callback are swallowed so they cannot escape into the GATT
                // thread or the handler.
                try { cb.onPct(pct); } catch (Throwable ignored) {
                }
            }
        }
    }
}
