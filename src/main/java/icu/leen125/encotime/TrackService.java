/*
 * Runs as a foreground service that turns A2DP connect and disconnect broadcasts into database
 * sessions keyed by device MAC. It also stores battery levels from broadcasts and from
 * rate-limited reads, and adds up play time while a device is connected. A self-rescheduling
 * poller on the main-looper handler drives the work. Each tick measures the elapsed time, writes
 * play deltas and app segments for every active session, periodically checks the active map
 * against the A2DP proxy's connected list, and starts battery reads. The maps active, sessPlay and
 * lastName share MAC keys, and the ongoing notification is rebuilt from them after each change.
 */
package icu.leen125.encotime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 前台服务：
 * 1) 监听 A2DP 连接状态与 BATTERY_LEVEL_CHANGED 广播 -> 会话开/关 + 电量；
 * 2) 连接期间定期采集设备电量；
 * 3) 有会话时按自适应间隔轮询并记录播放时长与应用分段，无会话时放慢轮询。
 */
public class TrackService extends Service {

    /**
     * Serves as the notification channel id. NOTI_ID is used both by startForeground and by
     * notify, so each refresh replaces the same notification instead of adding one.
     */
    public static final String CHANNEL = "track";
    public static final int NOTI_ID = 1001;
    /**
     * When onStartCommand receives an intent with this action, it stops the service instead of
     * keeping it sticky.
     */
    public static final String ACTION_STOP = "icu.leen125.encotime.STOP";

    // 轮询节奏：低电量或高负载时间隔翻倍
    private static final long POLL_BUSY = 15_000L;   // 15s：有会话时轮询
    /**
     * Replaces POLL_BUSY on ticks where the low-battery or high-load check is true.
     */
    private static final long POLL_BUSY_SLOW = 30_000L;
    private static final long POLL_IDLE = 60_000L;   // 1min：无会话
    /**
     * Battery reads are triggered in ticks, not time: 20 ticks × 15s = 300s normally, and 40 × 30s
     * = 1200s when slowed.
     */
    private static final int BATT_EVERY = 20;        // 每 20 个 tick 采电量（约 5min；放慢时约 20min）
    private static final int BATT_EVERY_SLOW = 40;
    /**
     * Holds the wall-clock time of the previous tick or connect. Each tick's play delta is
     * measured from it.
     */
    private long lastTick;

    private Db db;
    private BluetoothAdapter adapter;
    private BluetoothProfile a2dp;
    private Shell shell;
    private int tick;
    private BroadcastReceiver receiver;

    /**
     * All delayed work goes through this handler: the poller, calibration and post-connect battery
     * reads. This lets onDestroy cancel everything with one null-token call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // mac -> sessionId
    private final HashMap<String, Long> active = new HashMap<>();
    // 上次发起电量采样的时刻（全局限频）
    private long lastBattAt;
    /**
     * Is true while a Battery.read is outstanding and is cleared only in its callback, so at most
     * one read runs at a time.
     */
    private boolean battBusy;
    /**
     * Maps a MAC to the time of its last failed read. Entries are cleared on any real reading,
     * whether it comes from a broadcast or from a read.
     */
    private final HashMap<String, Long> battFail = new HashMap<>();  // mac->最近一次失败时刻（防狂试）
    // Set in onDestroy, so a battery read that answers later stores its reading but posts no notification.
    private boolean destroyed;
    // Set while a proxy request is taken and not yet closed.
    private boolean profileRequested;

    @Override
    public void onCreate() {
        super.onCreate();
        db = Db.get(this);
        shell = new Shell();
        OppoDiagnostics.init(this);
        // 启动时先闭合超过 10 分钟未更新的遗留会话
        db.closeStale(System.currentTimeMillis() - 10 * 60_000L);
        // Tries to enter the foreground before the Bluetooth setup. If that fails or the
        // permission is missing, the service stops itself.
        startForegroundSafely();
        registerReceiverSafely();

        BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Without a Bluetooth manager the adapter stays null, and openProfile and the check
        // against connected devices then do nothing.
        adapter = bm != null ? bm.getAdapter() : null;
        openProfile();

        // 启动约 25s 后在后台跑一次校准
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Calibrate.runAsync(TrackService.this, null);
            }
        }, 25_000);

        lastTick = System.currentTimeMillis();
        // Sets lastTick to the creation time, so the first tick 2.5s later measures its delta from
        // service start.
        handler.postDelayed(poller, 2_500);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A null intent, which comes from a sticky restart, falls through to START_STICKY.
        if (i != null && ACTION_STOP.equals(i.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY：被系统回收后以 null intent 重启
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the poller and pending runnables before closing sessions, so no tick writes to a
        // session id after it is closed.
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
        long now = System.currentTimeMillis();
        // Gives every open session the same end time, and continues closing the others if one
        // close throws.
        for (Long id : new ArrayList<>(active.values())) {
            try { db.close(id, now); } catch (Throwable ignore) {}
        }
        active.clear();
        try { if (receiver != null) unregisterReceiver(receiver); } catch (Throwable ignore) {}
        closeProfile();
        super.onDestroy();
    }

    // ---------- 广播：A2DP 连接/断开 + 电量 ----------

    private void registerReceiverSafely() {
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // Swallows any exception so a malformed broadcast never reaches the receiver
                // framework.
                try { handle(intent); } catch (Throwable ignore) {}
            }
        };
        IntentFilter f = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        f.addAction(Battery.ACTION_BATTERY_LEVEL_CHANGED);
        try { registerReceiver(receiver, f); } catch (Throwable ignore) {}
    }

    private void handle(Intent intent) {
        final String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only fully connected and fully disconnected states act. Connecting, disconnecting,
            // or a missing extra (-1) are ignored.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            if (d == null) return;
            String mac = d.getAddress();
            if (state == BluetoothProfile.STATE_CONNECTED) onConnected(mac, nameOf(d));
            else if (state == BluetoothProfile.STATE_DISCONNECTED) onDisconnected(mac);
        } else if (Battery.ACTION_BATTERY_LEVEL_CHANGED.equals(action)) {
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int pct = intent.getIntExtra(Battery.EXTRA_BATTERY_LEVEL, -1);
            // A missing level extra gives -1 and is dropped, so only readings of 0 or more are
            // stored.
            if (d != null && pct >= 0) {
                String mac = d.getAddress();
                try { db.batt(mac, pct, System.currentTimeMillis()); } catch (Throwable ignore) {}
                battFail.remove(mac);   // 收到真值，解除失败退避
            }
        }
    }

    private String nameOf(BluetoothDevice d) {
        // Falls back to the MAC when the name is null or empty, or when getName throws.
        try { String n = d.getName(); return (n != null && n.length() > 0) ? n : d.getAddress(); }
        catch (Throwable t) { return d.getAddress(); }
    }

    private void onConnected(final String mac, String name) {
        // Repeated calls are a no-op, because syncConnected calls this for every live device on
        // each check.
        if (active.containsKey(mac)) return;
        long now = System.currentTimeMillis();
        long id = db.openId(mac);
        // A non-positive id from openId is treated as "no open session", so a new one is started.
        // Otherwise the database's open session for this MAC continues.
        if (id <= 0) id = db.start(mac, name, now);
        active.put(mac, id);
        // The in-memory play counter restarts at 0 even when an existing session is reused, so the
        // notification shows only play time seen by this service instance.
        sessPlay.put(mac, 0L);
        lastName.put(mac, name);
        // Resets the shared tick baseline, so the next delta runs from this connect rather than
        // from the previous tick.
        lastTick = now;
        refreshNotification(now);
        // 连上后延迟几秒再采一次电量
        handler.postDelayed(new Runnable() { public void run() { sampleBattery(mac); } }, 3_000);
    }

    private void onDisconnected(String mac) {
        // An unknown MAC closes nothing, but the notification is still refreshed.
        Long id = active.remove(mac);
        long now = System.currentTimeMillis();
        if (id != null) db.close(id, now);
        sessPlay.remove(mac);
        refreshNotification(now);
    }

    // ---------- 轮询：tick 自适应节奏 ----------

    private final HashMap<String, Long> sessPlay = new HashMap<>();  // mac -> 本次会话累计播放毫秒
    /**
     * Holds the display name per MAC, written on connect.
     */
    private final HashMap<String, String> lastName = new HashMap<>();  // mac -> 设备名
    /**
     * Holds the text shown in the notification while something plays, and is empty otherwise.
     */
    private String lastPlaying = "";  // 最近抓到的发声应用名（给 notif 文案用）
    /** Whether the last tick found something playing, so a paused session's text does not say it plays. */
    private boolean playingNow;

    private final Runnable poller = new Runnable() {
        // A tick that throws skips its own rescheduling, so this catch re-posts at the idle
        // interval to keep the loop alive.
        @Override public void run() { try { tick(); } catch (Throwable t) { handler.postDelayed(poller, POLL_IDLE); } }
    };

    private void tick() {
        long now = System.currentTimeMillis();
        // 真实经过时长，封顶 1min，避免把挂起期都记成在播放
        long deltaMs = now - lastTick;
        // A clock that moved backwards counts as zero play.
        if (deltaMs < 0) deltaMs = 0;
        // Caps the delta at 60s: after a 10-minute suspend, for example, at most 60s is credited.
        if (deltaMs > POLL_IDLE) deltaMs = POLL_IDLE;
        lastTick = now;
        tick++;
        // 低电量或高负载时放慢轮询
        boolean busy = OppoDiagnostics.lowBattery() || OppoRes.highLoad(this);
        // When the low-battery or high-load check is true, the poll interval becomes 30s and the
        // battery period becomes 40 ticks.
        long poll = busy ? POLL_BUSY_SLOW : POLL_BUSY;
        int battEvery = busy ? BATT_EVERY_SLOW : BATT_EVERY;
        // 每 6 个 tick 对账一次已连设备，收掉漏收断开广播的会话
        if (tick % 6 == 0) syncConnected();

        // Every 6th tick first checks the active sessions against the connected devices. The
        // now-playing query runs only while at least one session is active.
        if (!active.isEmpty()) {
            NowPlaying np = NowPlaying.query(this);
            final boolean playing = np.playing;
            // 每 tick 增量写库：会话时长 + 当前发声应用分段
            for (java.util.Map.Entry<String, Long> e : active.entrySet()) {
                String mac = e.getKey();
                long id = e.getValue();
                try {
                    // The same delta is credited to every active session. Play is added only when
                    // something is playing, and the fourth argument is always 0 here.
                    db.touch(id, now, playing ? deltaMs : 0, 0);
                    if (playing && np.pkg != null) {
                        // Passes three poll intervals, which is 45s normally or 90s when slowed.
                        db.appSeg(mac, np.pkg, np.label, np.kind, now, poll * 3, np.guessed);
                    }
                } catch (Throwable ignore) {}
                // A missing counter is treated as 0 before deltaMs is added.
                if (playing) sessPlay.put(mac, (sessPlay.get(mac) == null ? 0 : sessPlay.get(mac)) + deltaMs);
            }
            playingNow = playing;
            if (playing) {
                // lastPlaying 仅给 notif 显示"正在播放的应用"
                lastPlaying = np.label != null ? np.label : "";
                // When a title exists, the text becomes "title · label"; otherwise it is just the
                // label.
                if (np.title != null && np.title.length() > 0) lastPlaying = np.title + " · " + lastPlaying;
            } else {
                lastPlaying = "";
            }
            // 刷新通知栏文案
            if (tick % 4 == 0) refreshNotification(now);
        }

        if (tick % battEvery == 0) {
            // Only the first device in this loop can start a read, because the global 60s limit
            // set by that call makes the later calls return early.
            for (String mac : new ArrayList<>(active.keySet())) sampleBattery(mac);
        }
        // 无会话时放慢主循环；有会话用自适应轮询间隔
        handler.postDelayed(poller, active.isEmpty() ? POLL_IDLE : poll);
    }

    // ---------- 电量采样（同一时刻只跑一个）----------

    private void sampleBattery(final String mac) {
        // 限频：全局至多每 60s 一次，失败过的设备退避 5min
        long now = System.currentTimeMillis();
        // Skips the read when one is already in flight or when any read started within the last
        // 60s, whichever device it was for.
        if (battBusy || now - lastBattAt < 60_000) return;
        Long last = battFail.get(mac);
        // A device whose last read failed is retried only after 5 minutes.
        if (last != null && now - last < 5 * 60_000L) return;
        // The limit is stamped before the read starts, so a failed read also counts against the
        // 60s window.
        lastBattAt = now;
        battBusy = true;
        Battery.read(this, mac, new Battery.Cb() {
            @Override public void onPct(int pct) {
                battBusy = false;
                // A negative percentage is treated as a failure and only starts the backoff;
                // nothing is stored.
                if (pct < 0) { battFail.put(mac, System.currentTimeMillis()); return; }  // 记录失败时刻以便退避
                battFail.remove(mac);
                try { db.batt(mac, pct, System.currentTimeMillis()); } catch (Throwable ignore) {}
                if (!destroyed) refreshNotification(System.currentTimeMillis());   // 通知栏更新到新电量
            }
        });
    }

    // 对账当前真实已连 A2DP 设备：补上漏收的连接，收掉漏收断开广播的会话
    private void syncConnected() {
        // Without a proxy it only requests one and returns. The listener calls this method again
        // once the proxy connects.
        if (a2dp == null) { openProfile(); return; }
        try {
            List<BluetoothDevice> live = a2dp.getConnectedDevices();
            java.util.HashSet<String> liveSet = new java.util.HashSet<>();
            for (BluetoothDevice d : live) {
                liveSet.add(d.getAddress());
                // Connected devices that were not yet tracked open sessions here, which covers
                // connect broadcasts that were missed.
                onConnected(d.getAddress(), nameOf(d));
            }
            // 该断未断 -> 按正常 disconnect 收尾
            for (String mac : new ArrayList<>(active.keySet())) {
                // Walks a copy of the keys, because onDisconnected removes entries from active.
                if (!liveSet.contains(mac)) onDisconnected(mac);
            }
        } catch (Throwable ignore) {}
    }

    // ---------- A2DP Profile & 前台服务 ----------

    private void openProfile() {
        // Does nothing when no adapter is available.
        // A request that was taken stays until closeProfile, so ticks while Bluetooth is off ask
        // for no further proxies.
        if (adapter == null || profileRequested) return;
        try {
            profileRequested = adapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Stores the proxy and checks connected devices at once, so sessions for
                    // devices already connected at startup open without waiting for a tick.
                    a2dp = proxy;
                    // 拿到 proxy 立刻对齐已连设备
                    syncConnected();
                }
                // The same proxy connects again when Bluetooth comes back, so no new one is asked for.
                @Override public void onServiceDisconnected(int profile) { a2dp = null; }
            }, BluetoothProfile.A2DP);
        } catch (Throwable ignore) {}
    }

    private void closeProfile() {
        try {
            if (adapter != null && a2dp != null) adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        } catch (Throwable ignore) {}
        // Cleared even if closing throws, so the proxy is never reused after close.
        a2dp = null;
        profileRequested = false;
    }

    private void startForegroundSafely() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once, with minimum importance, no badge, no sound and no
        // vibration.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "EncoTime 记录",
                    NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
        // From API 31 on, reading Bluetooth devices needs BLUETOOTH_CONNECT, so the service stops
        // before entering the foreground.
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            // 无蓝牙连接授权时直接结束自身
            stopSelf();
            return;
        }
        try {
            startForeground(NOTI_ID, buildNotification());
        } catch (Throwable t) {
            stopSelf();
        }
    }

    private Notification buildNotification() {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is needed for PendingIntents
        // from API 31 on.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // 通知栏显示当前在听的应用 + 各会话中最长的本次播放时长
        long sessTotal = 0;
        // Takes the longest single-device play total, not the sum. With two devices at 5m and 12m,
        // the text shows 12m.
        for (Long v : sessPlay.values()) sessTotal = Math.max(sessTotal, v == null ? 0 : v);
        String text;
        // Picks one of three texts: no device connected, a play total above 0 (with what plays, or
        // just connected while paused), or connected with nothing played yet.
        if (active.isEmpty()) {
            text = "等耳机连上就自动开始记";
        } else if (sessTotal > 0) {
            String head = !playingNow ? "已连接" : lastPlaying.length() > 0 ? "在听 " + lastPlaying : "正在播放";
            text = head + " · 本次 " + Ui.dur(sessTotal);
        } else {
            text = "已连接 · 还没开始放音";
        }
        return new Notification.Builder(this, CHANNEL)
                .setContentTitle("EncoTime")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(pi)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }

    private void refreshNotification(long now) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting under NOTI_ID replaces the foreground notification in place.
            if (nm != null) nm.notify(NOTI_ID, buildNotification());
        } catch (Throwable ignore) {}
    }

    // 以前台服务启动；Android 12+ 需先有蓝牙连接授权
    public static void start(Context c) {
        // Applies the same permission check as startForegroundSafely, so the service is not
        // started when it would stop at once.
        if (Build.VERSION.SDK_INT >= 31
                && c.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) return;
        try { c.startForegroundService(new Intent(c, TrackService.class)); } catch (Throwable ignore) {}
    }

    public static void stop(Context c) {
        try { c.stopService(new Intent(c, TrackService.class)); } catch (Throwable ignore) {}
    }

    /**
     * Binding is not supported; clients only start and stop the service.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
