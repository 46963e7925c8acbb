/*
 * Drives TrackService the way the app does and checks what it records in Db and shows in its
 * notification. A2DP connection broadcasts open and close sessions per device, and a shadow A2DP
 * proxy holds the list of connected devices the service reads. Ticks of looper time let the poller
 * add play time, per-app totals and battery readings, and let a periodic check open or close
 * sessions the broadcasts never mentioned. A stop intent ends the service and closes its open
 * session. A boot broadcast starts the service only while recording is enabled and
 * BLUETOOTH_CONNECT is granted.
 */
package icu.leen125.encotime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** TrackService as the app starts it, driven by the phone's broadcasts and the poller. */
@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {
    private Application app;
    private Db db;
    private BluetoothAdapter adapter;
    private ShadowBluetoothA2dp a2dp;

    @Before
    public void setUp() throws Exception {
        app = Env.reset();
        db = Db.get(app);
        // Granted for every test; the boot test denies it again to show that the service then
        // stays off.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // BluetoothA2dp has no public constructor, so a shadow instance is made and registered as
        // the adapter's A2DP proxy; devices added through its shadow are the ones the service sees
        // as connected.
        BluetoothA2dp proxy = Shadow.newInstanceOf(BluetoothA2dp.class);
        a2dp = Shadow.extract(proxy);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy);
    }

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        return d;
    }

    /**
     * The device extra is added only when there is a device, so the null case can test a broadcast
     * without one; idling the looper delivers it to receivers before returning.
     */
    private void broadcast(BluetoothDevice d, int state) {
        Intent i = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state);
        if (d != null) i.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
        app.sendBroadcast(i);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the poller run for a while of looper time, with real time passing between ticks. */
    private static void run(long seconds) throws InterruptedException {
        // Steps of 5 s: run(130) makes 26 ticks covering 130 s, and run(400) makes 80. The 2 ms
        // sleep lets the wall clock move between ticks.
        for (long s = 0; s < seconds; s += 5) {
            Thread.sleep(2);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
    }

    private String notification() {
        // Reads the text of the notification posted under NOTI_ID; if nothing is posted,
        // getNotification returns null and this throws.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(TrackService.NOTI_ID);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Checks that TrackService.start asked to start TrackService, then builds the service from
     * that same intent and delivers the first start command with start id 1.
     */
    private ServiceController<TrackService> startAsTheAppDoes() {
        TrackService.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, TrackService.class), started.getComponent());
        return Robolectric.buildService(TrackService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void recordsSessionsPlayAppsAndBatteryFromBroadcastsAndTicks() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MediaWatcher.class).flattenToString());
        MediaController mc = new MediaController(app, new MediaSession(app, "t").getSessionToken());
        shadowOf(mc).setPackageName("com.spotify.music");
        shadowOf(mc).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(mc).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(mc);

        ServiceController<TrackService> sc = startAsTheAppDoes();
        assertEquals("等耳机连上就自动开始记", notification());

        BluetoothDevice buds = device("00:11:22:33:44:55", "Buds");
        shadowOf(buds).setBatteryLevel(75);
        // The device is listed as connected before the broadcast, so the proxy and the broadcast
        // agree.
        a2dp.addDevice(buds, BluetoothProfile.STATE_CONNECTED);
        broadcast(null, BluetoothProfile.STATE_CONNECTED);   // no device: nothing happens
        assertTrue(db.all().isEmpty());
        broadcast(buds, BluetoothProfile.STATE_CONNECTED);
        Session s = db.all().get(0);
        assertEquals("00:11:22:33:44:55", s.mac);
        assertEquals("Buds", s.name);
        assertTrue(s.open);
        assertEquals("已连接 · 还没开始放音", notification());

        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
        run(130);
        s = db.all().get(0);
        assertTrue(s.play > 0);
        // The range from 0 to Long.MAX_VALUE/4 covers every stored time, so exactly one app,
        // Spotify, must have been counted.
        assertEquals(1, db.appAgg(0, Long.MAX_VALUE / 4).size());
        assertEquals("com.spotify.music", db.appAgg(0, Long.MAX_VALUE / 4).get(0).pkg);
        assertTrue(notification(), notification().startsWith("在听 Song · com.spotify.music · 本次 "));
        // 75 is the level set on the device before connecting, read during the ticks.
        assertEquals(75, db.lastBatt(buds.getAddress()));

        // A level-changed broadcast with 60 replaces the last stored reading for this MAC.
        Intent level = new Intent(Battery.ACTION_BATTERY_LEVEL_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, buds).putExtra(Battery.EXTRA_BATTERY_LEVEL, 60);
        app.sendBroadcast(level);
        ShadowLooper.idleMainLooper();
        assertEquals(60, db.lastBatt(buds.getAddress()));

        // The device is removed from the proxy first, so the disconnect broadcast is not
        // contradicted by the proxy's list.
        a2dp.removeDevice(buds);
        broadcast(buds, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(db.all().get(0).open);
        assertEquals("等耳机连上就自动开始记", notification());

        // a device the proxy lists without a broadcast is opened by the check, and closed once gone
        BluetoothDevice quiet = device("66:77:88:99:AA:BB", "Quiet");
        a2dp.addDevice(quiet, BluetoothProfile.STATE_CONNECTED);
        run(400);
        // openId gives a positive id while a session is open and -1 once it is closed.
        assertTrue(db.openId(quiet.getAddress()) > 0);
        a2dp.removeDevice(quiet);
        run(400);
        assertEquals(-1, db.openId(quiet.getAddress()));

        // Reconnecting leaves an open session for the stop to close; ACTION_STOP arrives as start
        // id 2, the service stops itself, and destroy closes the session.
        broadcast(buds, BluetoothProfile.STATE_CONNECTED);
        sc.withIntent(new Intent(TrackService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        assertEquals(-1, db.openId(buds.getAddress()));
    }

    /**
     * Idling after the broadcast lets the boot receiver run before the test checks for a started
     * service.
     */
    private void boot(Intent boot) {
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootStartsTheServiceOnlyWhenRecordingAndPermitted() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        boot(boot);
        // getNextStartedService removes the intent it returns, so each later null refers only to
        // the boot that comes just before it.
        assertEquals(new ComponentName(app, TrackService.class), shadowOf(app).getNextStartedService().getComponent());

        Prefs.setEnabled(app, false);
        boot(boot);
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.setEnabled(app, true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        boot(boot);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
