/*
 * Checks the order in which Battery.read looks for a headset level. A level the system already
 * knows is reported at once, and no GATT connection is made. Without one, a GATT connection is
 * opened and the level comes from the battery service. An adapter that is off, a missing service,
 * or no answer before the timeout each report -1. Each read here is expected to deliver one value
 * to the callback.
 */
package icu.leen125.encotime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The headset's battery, from the system first, else the BLE Battery Service. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    /**
     * Collects every value the callback delivers, in order, so a second delivery from the same
     * read would show up as an extra element.
     */
    private final List<Integer> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = Env.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
    }

    private void read() {
        Battery.read(app, MAC, got::add);
    }

    private BluetoothGattService batteryService(byte level) {
        BluetoothGattService svc = new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The level is the first byte. The trailing 9 lets the test check that only that byte is
        // used, since 57 is expected.
        ch.setValue(new byte[]{level, 9});
        svc.addCharacteristic(ch);
        return svc;
    }

    @Test
    public void systemLevelComesFirst() {
        shadowOf(device).setBatteryLevel(64);
        read();
        assertEquals(List.of(64), got);
        // An empty GATT list shows that the system level cut the BLE path short.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void withoutSystemLevelTheGattBatteryServiceIsRead() {
        read();
        // read() has to run first, because the GATT object exists only after Battery has
        // connected. The service must be added before the connection change starts discovery.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(batteryService((byte) 57));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of(57), got);
        // Idling well past the timeout adds nothing, so the pending timeout was removed once the
        // level arrived.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);   // the timeout was cancelled
        assertEquals(List.of(57), got);
    }

    @Test
    public void adapterOffNoServiceOrTimeoutGiveMinusOne() {
        shadowOf(adapter).setEnabled(false);
        read();
        assertEquals(List.of(-1), got);

        shadowOf(adapter).setEnabled(true);
        read();
        // Connecting with no service added means discovery finds nothing, which gives -1.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of(-1, -1), got);

        read();
        // Nothing arrives after 11 seconds and -1 arrives after 2 more, so the timeout falls
        // between 11 and 13 seconds after the read.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(2, got.size());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of(-1, -1, -1), got);
    }
}
