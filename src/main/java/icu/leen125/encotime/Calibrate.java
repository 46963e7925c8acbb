/*
 * Fills holes between recorded listening sessions from the last three days, using system usage
 * events. run sorts the sessions and takes each uncovered gap of 8 minutes to 4 hours. For each
 * gap it asks segments for screen-off spans whose foreground app classifies as music, video or
 * short video. Each returned span of at least 8 minutes that is not already covered is stored as a
 * backfilled session, under the device of the session before the gap. segments also writes per-app
 * segment rows as it goes. runAsync runs all of this on a new thread.
 */
package icu.leen125.encotime;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 用系统使用统计补录漏记时长。 */
public class Calibrate {

    /**
     * added counts backfilled segments and ms sums their length. note holds the user-facing
     * summary. err is set instead of note when run stops before looking at any gaps.
     */
    public static class Result {
        public int added;
        public long ms;
        public String note;
        public String err;
    }

    private static final long LOOK_BACK = 3 * 24 * 3600_000L;
    private static final long MIN_GAP = 8 * 60_000L;
    private static final long MAX_GAP = 4 * 3600_000L;
    private static final long MIN_SEG = 8 * 60_000L;   // 最短一段 8 分钟
    private static final long MERGE = 10 * 60_000L;        // 补出来的段，间隔<10min 合并

    public static void runAsync(Context ctx, final Runnable then) {
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try { Calibrate.run(app); } catch (Throwable ignored) {}
                // then runs on the worker thread even if run threw, so any UI work must be posted
                // from it.
                if (then != null) then.run();
            }
        }).start();
    }

    public static Result run(Context ctx) {
        Result r = new Result();
        Db db = Db.get(ctx);
        long now = System.currentTimeMillis();
        // The attempt time is stored before the checks, so a run that is skipped still updates it.
        Prefs.setCalibAt(ctx, now);
        if (!Prefs.calib(ctx)) { r.err = "补录开关是关的"; return r; }
        if (!SystemUsage.hasAccess(ctx)) { r.err = "缺少「使用情况访问」，补录拿不到系统数据"; return r; }

        List<Session> sess = db.list(now - LOOK_BACK, 600);
        // At least two sessions are needed before any gap between them can exist.
        if (sess.size() < 2) { r.note = "记录还太少，暂时没有可补的洞"; return r; }
        // After sorting by start, each neighbouring pair defines one gap measured from prev.end.
        // Overlapping sessions give a negative gap, which fails MIN_GAP and is skipped.
        Collections.sort(sess, new Comparator<Session>() {
            public int compare(Session a, Session b) { return Long.compare(a.start, b.start); }
        });

        for (int i = 1; i < sess.size(); i++) {
            Session prev = sess.get(i - 1), next = sess.get(i);
            long gap = next.start - prev.end;
            // Example: prev ends at 12:00 and next starts at 12:30, so the 30-minute gap is
            // examined. A 5-minute or 5-hour gap is skipped.
            if (gap < MIN_GAP || gap > MAX_GAP) continue;
            if (db.covered(prev.end, next.start)) continue;

            List<long[]> segs = segments(ctx, prev.end, next.start);
            for (long[] s : segs) {
                long segDur = s[1] - s[0];
                if (segDur < MIN_SEG) continue;
                if (db.covered(s[0], s[1])) continue;
                // The backfilled session takes its device identity from the session before the
                // gap.
                db.backfill(prev.mac, prev.name, s[0], s[1], segDur);
                r.added++; r.ms += segDur;
            }
        }
        if (r.added == 0) r.note = "这段时间没有值得补的";
        else r.note = "补了 " + r.added + " 段，共 " + Ui.dur(r.ms);
        return r;
    }

    /**
     * Rebuilds screen-off spans from usage events and tags each with the app that was last in the
     * foreground when the screen went off. Spans are clipped to [t0, t1], filtered and merged, and
     * also written as per-app segments.
     */
    private static List<long[]> segments(Context ctx, long t0, long t1) {
        List<long[]> out = new ArrayList<long[]>();
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return out;
        UsageEvents ev;
        // The query starts 6 hours early so that the foreground app, and any screen-off already in
        // progress at t0, are known. Spans are clipped to the window later.
        try { ev = usm.queryEvents(t0 - 6 * 3600_000L, t1); } catch (Throwable t) { return out; }
        if (ev == null) return out;

        String self = ctx.getPackageName();
        UsageEvents.Event e = new UsageEvents.Event();
        // playStart < 0 means no screen-off span is open. lastFgTs tracks the newest foreground
        // event seen so far.
        long playStart = -1, lastFgTs = 0;
        List<long[]> audioSpans = new ArrayList<long[]>();
        List<String> audioPkgs = new ArrayList<String>();
        String curPkg = null;

        while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            int type = e.getEventType(); long ts = e.getTimeStamp();

            if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) {   // 熄屏，记下当时的前台应用
                if (playStart < 0) {
                    playStart = ts;
                    // audioPkgs grows in step with audioSpans, one entry per opened span, so index
                    // i pairs a span with its app. curPkg may still be null here.
                    audioPkgs.add(curPkg);
                }
            } else if (type == UsageEvents.Event.SCREEN_INTERACTIVE) {   // 亮屏，结束一段
                if (playStart >= 0) { audioSpans.add(new long[]{playStart, ts}); playStart = -1; }
            } else if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                String pk = e.getPackageName();
                if (pk == null || pk.equals(self) || pk.equals("com.android.systemui")
                        || pk.equals("android")) continue;
                // A foreground event replaces the current app only if its timestamp is not older,
                // so out-of-order events are ignored.
                if (ts >= lastFgTs) { curPkg = pk; lastFgTs = ts; }
            }
        }
        // A span still open when the events run out is closed at t1.
        if (playStart >= 0) audioSpans.add(new long[]{playStart, t1});

        // 按时间归并：与上一段相隔不到 MERGE 的并入上一段，沿用上一段的包名
        List<long[]> merged = new ArrayList<long[]>();
        List<String> pkgForMerged = new ArrayList<String>();
        for (int i = 0; i < audioSpans.size(); i++) {
            // Example: a span from 05:50 to 06:20 with t0 = 06:00 becomes 06:00–06:20, which is 20
            // minutes and is kept.
            long s = Math.max(audioSpans.get(i)[0], t0), en = Math.min(audioSpans.get(i)[1], t1);
            if (en - s < MIN_SEG) continue;
            String pkg = (i < audioPkgs.size()) ? audioPkgs.get(i) : null;
            if (!audioish(pkg)) continue;                   // 只算音乐/视频/短视频类应用
            // Example: kept spans 10:00–10:20 and 10:25–10:40 are 5 minutes apart, below MERGE, so
            // they become 10:00–10:40 under the first span's app.
            if (!merged.isEmpty() && s - merged.get(merged.size() - 1)[1] < MERGE) {
                merged.get(merged.size() - 1)[1] = en;
            } else { merged.add(new long[]{s, en}); pkgForMerged.add(pkg); }
        }
        // 每个补出的段按 app 写进分段记录
        Db db = Db.get(ctx);
        for (int i = 0; i < merged.size(); i++) {
            long s = merged.get(i)[0], en = merged.get(i)[1];
            String pk = i < pkgForMerged.size() ? pkgForMerged.get(i) : null;
            if (pk == null) continue;
            String cat = NowPlaying.classify(pk);
            String label = label(ctx, pk);
            // Each merged span is written as two app-segment rows under the "__calib__" key: one
            // at the start with length 1, and one at the end with length en - s + 1.
            db.appSeg("__calib__", pk, label, cat, s, 1L, true);
            db.appSeg("__calib__", pk, label, cat, en, (en - s + 1L), true);
        }

        out.addAll(merged);
        return out;
    }

    private static boolean audioish(String pk) {
        if (pk == null) return false;
        String c = NowPlaying.classify(pk);
        // Only the music, video and short categories count; a null package never does.
        return "music".equals(c) || "video".equals(c) || "short".equals(c);
    }

    static String label(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // Falls back to the package name when the label is missing or empty, or when the
            // lookup throws, for example for an app that is not installed.
            CharSequence n = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            if (n != null && n.length() > 0) return n.toString();
        } catch (Throwable ignored) {}
        return pkg;
    }

    // 今天已补计入的总时长（仅数据库，不触网）
    public static long calibToday(Context ctx) {
        long now = System.currentTimeMillis();
        // Sums the backfilled time from the day start Ui.dayStart gives for offset 0 up to now.
        return Db.get(ctx).calibMs(Ui.dayStart(now, 0), now);
    }
}
