/*
 * Tells what this phone is playing right now. playing comes from the system's music-active flag,
 * or in precise mode (root) from the media session dump. The app comes from the playing media
 * session when MediaWatcher has notification-listener access, else from the last foreground app in
 * usage stats, which is marked guessed. classify sorts a package into the kinds that Ui and
 * Calibrate know: music, video, short, game, call or other.
 */
package icu.leen125.encotime;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;

/** 当前在放什么：是否在放、哪个 App、标题、分类。 */
public class NowPlaying {
    public boolean playing;
    public String pkg;
    public String label;
    public String kind;
    public String title;
    public boolean guessed; // true = 来自使用记录的前台 App

    /** MediaWatcher 是否拿到了通知使用权。 */
    public static boolean hasAccess(Context c) {
        try {
            String on = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
            return on != null && on.contains(new ComponentName(c, MediaWatcher.class).flattenToString());
        } catch (Throwable t) { return false; }
    }

    public static NowPlaying query(Context c) {
        NowPlaying np = new NowPlaying();
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        np.playing = am != null && am.isMusicActive();
        // 精确模式：标志没亮时再用 root 读一次 media_session
        // Shell.run gives null without root, which dumpSaysPlaying reads as not playing.
        if (!np.playing && Prefs.precise(c))
            np.playing = Shell.dumpSaysPlaying(new Shell().run("dumpsys media_session"));
        if (!np.playing) return np;

        if (hasAccess(c)) {
            try {
                MediaSessionManager msm = (MediaSessionManager) c.getSystemService(Context.MEDIA_SESSION_SERVICE);
                for (MediaController mc : msm.getActiveSessions(new ComponentName(c, MediaWatcher.class))) {
                    PlaybackState st = mc.getPlaybackState();
                    if (st == null || st.getState() != PlaybackState.STATE_PLAYING) continue;
                    np.pkg = mc.getPackageName();
                    MediaMetadata md = mc.getMetadata();
                    if (md != null) np.title = md.getString(MediaMetadata.METADATA_KEY_TITLE);
                    break;
                }
            } catch (Throwable ignored) {}
        }
        if (np.pkg == null) {
            np.pkg = SystemUsage.foreground(c);
            np.guessed = np.pkg != null;
        }
        if (np.pkg != null) {
            np.label = Calibrate.label(c, np.pkg);
            np.kind = classify(np.pkg);
        }
        return np;
    }

    /** 按包名归类。 */
    public static String classify(String pkg) {
        if (pkg == null) return "other";
        String p = pkg.toLowerCase(java.util.Locale.US);
        if (has(p, "incallui", "dialer", "telecom", "voip")) return "call";
        if (has(p, "aweme", "tiktok", "kuaishou", "gifmaker", "shorts")) return "short";
        if (has(p, "music", "kugou", "kuwo", "spotify", "ximalaya", "podcast", "audio", "radio")) return "music";
        if (has(p, "video", "youtube", "bilibili", "danmaku", "iqiyi", "youku", "qqlive", "netflix", "mgtv")) return "video";
        if (has(p, "game", "tmgp", "mihoyo", "hoyoverse", "netease.g")) return "game";
        return "other";
    }

    private static boolean has(String p, String... words) {
        for (String w : words) if (p.contains(w)) return true;
        return false;
    }
}
