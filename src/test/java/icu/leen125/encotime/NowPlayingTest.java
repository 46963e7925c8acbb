/*
 * Checks how NowPlaying.query decides what is playing, with Robolectric shadows in place of the
 * phone's services. When the enabled-listener setting names MediaWatcher, it reads the active
 * media sessions and picks the one in the playing state. Without that access, it reports the most
 * recent foreground app from usage events and marks the answer as guessed. Files written under
 * Env.su override both paths, and classify maps package names onto fixed kinds.
 */
package icu.leen125.encotime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;

/** What plays, from media sessions, usage stats, or the root media-session dump. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the Application that Env.reset hands back, so sessions, events and
        // files from earlier tests do not carry over.
        app = Env.reset();
    }

    /**
     * Registers a package whose nonLocalizedLabel is the label NowPlaying should report; the
     * "Spotify" asserted in the first test comes only from here.
     */
    private void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * Builds a controller at position 0 and speed 1 whose title is always pkg plus " song", then
     * adds it to the shadow MediaSessionManager so it appears among the active sessions.
     */
    private void session(String pkg, int state) {
        MediaController mc = new MediaController(app, new MediaSession(app, pkg).getSessionToken());
        shadowOf(mc).setPackageName(pkg);
        shadowOf(mc).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        shadowOf(mc).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, pkg + " song").build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(mc);
    }

    @Test
    public void withListenerAccessThePlayingSessionNamesTheApp() {
        // The flattened MediaWatcher component in this secure setting is what grants listener
        // access here; without it, sessions are not read.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MediaWatcher.class).flattenToString());
        install("com.spotify.music", "Spotify");
        // The paused session is added first, so query must choose by playback state rather than by
        // list order.
        session("com.google.android.youtube", PlaybackState.STATE_PAUSED);
        session("com.spotify.music", PlaybackState.STATE_PLAYING);
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);

        NowPlaying np = NowPlaying.query(app);
        assertTrue(np.playing);
        assertEquals("com.spotify.music", np.pkg);
        assertEquals("Spotify", np.label);
        assertEquals("com.spotify.music song", np.title);
        assertEquals("music", np.kind);
        // The answer came from a real session, so it is not marked as guessed.
        assertFalse(np.guessed);
    }

    @Test
    public void withoutAccessTheForegroundAppIsGuessed() {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        // YouTube came forward 120 s ago and this app 60 s ago; the expected answer is YouTube, so
        // the app's own package is passed over even though it is more recent.
        shadowOf(usm).addEvent("com.google.android.youtube", now - 120_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent(app.getPackageName(), now - 60_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        session("com.spotify.music", PlaybackState.STATE_PLAYING);   // not readable without access
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);

        NowPlaying np = NowPlaying.query(app);
        assertTrue(np.playing);
        assertEquals("com.google.android.youtube", np.pkg);
        // The kind follows classify on the guessed package, not the Spotify session.
        assertEquals("video", np.kind);
        assertTrue(np.guessed);
    }

    @Test
    public void nothingPlayingGivesPlayingFalse() {
        // With no sessions, no usage events and no music active, nothing is reported and pkg stays
        // null.
        NowPlaying np = NowPlaying.query(app);
        assertFalse(np.playing);
        assertNull(np.pkg);
    }

    @Test
    public void preciseModeReadsThePlayStateFromTheRootDump() throws Exception {
        // A package name written to the "playing" file is enough for query to report playback.
        try (FileWriter w = new FileWriter(Env.su("playing"))) { w.write("com.spotify.music\n"); }
        assertTrue(NowPlaying.query(app).playing);

        // Once "no-root" exists, query reports nothing playing even though the "playing" file is
        // still there.
        Env.su("no-root").createNewFile();
        assertFalse(NowPlaying.query(app).playing);
    }

    @Test
    public void classifySortsPackagesIntoTheKindsTheScreensKnow() {
        // Packages fall into music, video, short, game and call; unknown names and null both give
        // "other".
        assertEquals("music", NowPlaying.classify("com.netease.cloudmusic"));
        assertEquals("music", NowPlaying.classify("com.google.android.apps.youtube.music"));
        assertEquals("video", NowPlaying.classify("tv.danmaku.bili"));
        assertEquals("short", NowPlaying.classify("com.ss.android.ugc.aweme"));
        assertEquals("game", NowPlaying.classify("com.tencent.tmgp.sgame"));
        assertEquals("call", NowPlaying.classify("com.android.incallui"));
        assertEquals("other", NowPlaying.classify("com.tencent.mm"));
        assertEquals("other", NowPlaying.classify(null));
    }
}
