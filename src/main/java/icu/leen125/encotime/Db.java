/*
 * Keeps a single shared SQLite store with three tables: session rows that track connection spans
 * per mac, appplay rows that track continuous app-use segments, and batt rows of timestamped
 * percent readings. Live tracking calls start, then touch again and again to push end forward and
 * add play/other time, then close. closeStale ends rows whose end is older than a cutoff, and
 * openId finds the newest still-open row for a mac. backfill and restoreSession insert rows that
 * are already closed, and the *Exists methods let callers skip rows already present by exact key
 * match. Readers clip stored spans to a query window, so overlap tests use end>from AND start<to
 * throughout.
 */
package icu.leen125.encotime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class Db extends SQLiteOpenHelper {

    private static final String NAME = "enco.db";
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade with the stored version, so onCreate
     * must also build every column that the upgrade steps add.
     */
    private static final int VERSION = 4;
    /**
     * Shared instance handed out by get, created lazily under the class lock.
     */
    private static Db inst;

    /**
     * Synchronized so that two threads calling at the same time cannot build two helpers; the
     * application context is kept so the singleton holds no Activity.
     */
    public static synchronized Db get(Context c) {
        if (inst == null) {
            inst = new Db(c.getApplicationContext());
        }
        return inst;
    }

    private Db(Context c) {
        super(c, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the full current schema, including other and src, so onUpgrade never
        // runs for them. open defaults to 1 and src to 0, which matches a live session.
        db.execSQL("CREATE TABLE session("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mac TEXT NOT NULL,"
                + "name TEXT,"
                + "start INTEGER NOT NULL,"
                + "end INTEGER NOT NULL,"
                + "play INTEGER NOT NULL DEFAULT 0,"
                + "other INTEGER NOT NULL DEFAULT 0,"
                + "open INTEGER NOT NULL DEFAULT 1,"
                + "src INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_session_start ON session(start)");
        db.execSQL("CREATE INDEX idx_session_mac ON session(mac)");
        // createExtra uses IF NOT EXISTS everywhere, so onUpgrade can call it again on a database
        // that already has these tables.
        createExtra(db);
    }

    private void createExtra(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS appplay("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mac TEXT,"
                + "pkg TEXT,"
                + "label TEXT,"
                + "kind TEXT,"
                + "guess INTEGER NOT NULL DEFAULT 0,"
                + "first INTEGER NOT NULL,"
                + "last INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_app_last ON appplay(last)");
        db.execSQL("CREATE TABLE IF NOT EXISTS batt("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mac TEXT NOT NULL,"
                + "ts INTEGER NOT NULL,"
                + "pct INTEGER NOT NULL)");
        // Composite index serves per-mac lookups ordered by ts, as in lastBatt, battSeries,
        // lastBattAt and battDrop.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_batt ON batt(mac, ts)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Each ALTER is wrapped because the column or table may not be in the expected state, and
        // a failure is swallowed so the later steps still run. For oldV=1 all three blocks run:
        // src and other are added to session, the guess ALTER fails if appplay does not exist yet,
        // and createExtra then creates appplay with guess already in it.
        if (oldV < 4) {
            try { db.execSQL("ALTER TABLE session ADD COLUMN src INTEGER NOT NULL DEFAULT 0"); }
            catch (Throwable ignored) { }
        }
        if (oldV < 3) {
            try { db.execSQL("ALTER TABLE appplay ADD COLUMN guess INTEGER NOT NULL DEFAULT 0"); }
            catch (Throwable ignored) { }
            createExtra(db);
        }
        if (oldV < 2) {
            try { db.execSQL("ALTER TABLE session ADD COLUMN other INTEGER NOT NULL DEFAULT 0"); }
            catch (Throwable ignored) { }
            createExtra(db);
        }
    }

    /**
     * Opens a live session with end equal to start, so its span is zero until touch moves end.
     * Returns the new row id, or -1 if the insert fails; callers pass this id to touch and close.
     */
    public long start(String mac, String name, long at) {
        ContentValues v = new ContentValues();
        v.put("mac", mac);
        v.put("name", name);
        v.put("start", at);
        v.put("end", at);
        v.put("play", 0);
        v.put("other", 0);
        v.put("open", 1);
        v.put("src", 0);
        return getWritableDatabase().insert("session", null, v);
    }

    /**
     * Moves end to at and adds the deltas to play and other. Negative deltas are clamped to 0:
     * touch(id, t, 5, -3) adds 5 to play and 0 to other. When neither delta is positive, only end
     * is written.
     */
    public void touch(long id, long at, long playAdd, long otherAdd) {
        if (playAdd > 0 || otherAdd > 0) {
            getWritableDatabase().execSQL(
                    "UPDATE session SET end=?, play=play+?, other=other+? WHERE _id=?",
                    new Object[]{at, Math.max(0, playAdd), Math.max(0, otherAdd), id});
        } else {
            getWritableDatabase().execSQL(
                    "UPDATE session SET end=? WHERE _id=?",
                    new Object[]{at, id});
        }
    }

    /**
     * Clearing open removes the row from openId and closeStale; end is set to the close time.
     */
    public void close(long id, long at) {
        getWritableDatabase().execSQL(
                "UPDATE session SET end=?, open=0 WHERE _id=?",
                new Object[]{at, id});
    }

    /**
     * cutoff is an absolute timestamp, not a duration: every open row whose end is before it is
     * marked closed, and its end is left unchanged.
     */
    public void closeStale(long cutoff) {
        getWritableDatabase().execSQL(
                "UPDATE session SET open=0 WHERE open=1 AND end<?",
                new Object[]{cutoff});
    }

    /**
     * True if any session overlaps the open interval (from, to). A row that only touches an
     * endpoint, such as end==from, does not count.
     */
    public boolean covered(long from, long to) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id FROM session WHERE end>? AND start<? LIMIT 1",
                new String[]{String.valueOf(from), String.valueOf(to)});
        boolean any = c.moveToFirst();
        c.close();
        return any;
    }

    /**
     * Inserts a closed row with src=1, the marker that calibMs, calibCount and deleteCalib select
     * on. other is always 0 here.
     */
    public void backfill(String mac, String name, long start, long end, long playMs) {
        ContentValues v = new ContentValues();
        v.put("mac", mac);
        v.put("name", name);
        v.put("start", start);
        v.put("end", end);
        v.put("play", Math.max(0, playMs));
        v.put("other", 0);
        v.put("open", 0);
        v.put("src", 1);
        getWritableDatabase().insert("session", null, v);
    }

    /**
     * Sums only the part of each src=1 session that falls inside the window. Example: a row
     * 100..500 with window 300..1000 adds min(500,1000)-max(100,300)=200 ms.
     */
    public long calibMs(long from, long to) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT start,end FROM session WHERE src=1 AND end>? AND start<?",
                new String[]{String.valueOf(from), String.valueOf(to)});
        long total = 0;
        while (c.moveToNext()) {
            total += Math.max(0, Math.min(c.getLong(1), to) - Math.max(c.getLong(0), from));
        }
        c.close();
        return total;
    }

    public int calibCount() {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM session WHERE src=1", null);
        int n = 0;
        if (c.moveToFirst()) {
            n = c.getInt(0);
        }
        c.close();
        return n;
    }

    public void deleteCalib() {
        getWritableDatabase().execSQL("DELETE FROM session WHERE src=1");
        getWritableDatabase().delete("appplay", "mac=?", new String[]{"__calib__"});
    }

    /**
     * Empties all three tables; the schema stays.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM session");
        db.execSQL("DELETE FROM appplay");
        db.execSQL("DELETE FROM batt");
    }

    /**
     * Duplicate test needs an exact match on mac, start and end together.
     */
    public boolean sessionExists(String mac, long start, long end) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id FROM session WHERE mac=? AND start=? AND end=? LIMIT 1",
                new String[]{mac, String.valueOf(start), String.valueOf(end)});
        boolean any = c.moveToFirst();
        c.close();
        return any;
    }

    /**
     * Restored rows are always closed. Any src other than 1 is stored as 0, so src=2 becomes 0,
     * and a negative play or other becomes 0.
     */
    public void restoreSession(String name, String mac, long start, long end,
                               long play, long other, int src) {
        ContentValues v = new ContentValues();
        v.put("mac", mac);
        v.put("name", name);
        v.put("start", start);
        v.put("end", end);
        v.put("play", Math.max(0, play));
        v.put("other", Math.max(0, other));
        v.put("open", 0);
        v.put("src", src == 1 ? 1 : 0);
        getWritableDatabase().insert("session", null, v);
    }

    public boolean appExists(String pkg, long first, long last) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id FROM appplay WHERE pkg=? AND first=? AND last=? LIMIT 1",
                new String[]{pkg, String.valueOf(first), String.valueOf(last)});
        boolean any = c.moveToFirst();
        c.close();
        return any;
    }

    /**
     * Imported app rows get the fixed mac value "__import__". appSeg only continues a segment for
     * the same mac, so a live call with a device mac starts a new row rather than extending these.
     */
    public void restoreApp(String pkg, String label, String kind, long first, long last,
                           boolean guess) {
        ContentValues v = new ContentValues();
        v.put("mac", "__import__");
        v.put("pkg", pkg);
        v.put("label", label);
        v.put("kind", kind);
        v.put("guess", guess ? 1 : 0);
        v.put("first", first);
        v.put("last", last);
        getWritableDatabase().insert("appplay", null, v);
    }

    public boolean battExists(String mac, long ts) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id FROM batt WHERE mac=? AND ts=? LIMIT 1",
                new String[]{mac, String.valueOf(ts)});
        boolean any = c.moveToFirst();
        c.close();
        return any;
    }

    /**
     * Returns the newest open session for mac by start, or -1 when there is none, the same value
     * start returns on failure.
     */
    public long openId(String mac) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id FROM session WHERE mac=? AND open=1 ORDER BY start DESC LIMIT 1",
                new String[]{mac});
        long id = -1;
        if (c.moveToFirst()) {
            id = c.getLong(0);
        }
        c.close();
        return id;
    }

    /**
     * Returns sessions whose end is at or after since, newest start first. src is not selected
     * here, so read sets src to 0 for these rows.
     */
    public List<Session> list(long since, int limit) {
        List<Session> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id,mac,name,start,end,play,other,open FROM session "
                        + "WHERE end>=? ORDER BY start DESC LIMIT " + limit,
                new String[]{String.valueOf(since)});
        while (c.moveToNext()) {
            out.add(read(c));
        }
        c.close();
        return out;
    }

    /**
     * Selects src as a ninth column, so read fills it in; rows come oldest first.
     */
    public List<Session> all() {
        List<Session> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id,mac,name,start,end,play,other,open,src FROM session "
                        + "ORDER BY start ASC", null);
        while (c.moveToNext()) {
            out.add(read(c));
        }
        c.close();
        return out;
    }

    /**
     * Column order must match the SELECT lists in list and all. Index 8 is read only when the
     * query has a ninth column.
     */
    private Session read(Cursor c) {
        Session s = new Session();
        s.id = c.getLong(0);
        s.mac = c.getString(1);
        s.name = c.getString(2);
        s.start = c.getLong(3);
        s.end = c.getLong(4);
        s.play = c.getLong(5);
        s.other = c.getLong(6);
        s.open = c.getInt(7) == 1;
        s.src = c.getColumnCount() > 8 ? c.getInt(8) : 0;
        return s;
    }

    /**
     * Records that pkg was seen at time at. If the latest row for the same mac and pkg has a last
     * no more than contGap ms earlier, that row's last moves to at and its label, kind and guess
     * are overwritten. Otherwise a new single-instant segment with first=last=at is inserted.
     * Example: with last=10000 and contGap=5000, at=14000 extends the row and at=16000 starts a
     * new one. A null pkg records nothing.
     */
    public void appSeg(String mac, String pkg, String label, String kind,
                       long at, long contGap, boolean guess) {
        if (pkg == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        long id = -1;
        long last = 0;
        Cursor c = db.rawQuery(
                "SELECT _id,last FROM appplay WHERE mac=? AND pkg=? "
                        + "ORDER BY last DESC LIMIT 1",
                new String[]{mac, pkg});
        if (c.moveToFirst()) {
            id = c.getLong(0);
            last = c.getLong(1);
        }
        c.close();
        // When no row was found, id stays -1 and the insert branch runs.
        if (id > 0 && at - last <= contGap) {
            db.execSQL(
                    "UPDATE appplay SET last=?, label=?, kind=?, guess=? WHERE _id=?",
                    new Object[]{at, label, kind, guess ? 1 : 0, id});
        } else {
            ContentValues v = new ContentValues();
            v.put("mac", mac);
            v.put("pkg", pkg);
            v.put("label", label);
            v.put("kind", kind);
            v.put("guess", guess ? 1 : 0);
            v.put("first", at);
            v.put("last", at);
            db.insert("appplay", null, v);
        }
    }

    /**
     * Builds per-package totals over a window, sorted by total time, longest first. Rows come
     * newest-last first, so kind is taken from the newest segment. label is overwritten by every
     * later non-null label, so it ends up as the label of the oldest segment that has one.
     */
    public List<AppUsage> appAgg(long from, long to) {
        List<AppUsage> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT pkg,label,kind,first,last,guess FROM appplay "
                        + "WHERE last>? AND first<? ORDER BY last DESC",
                new String[]{String.valueOf(from), String.valueOf(to)});
        LinkedHashMap<String, AppUsage> map = new LinkedHashMap<>();
        while (c.moveToNext()) {
            String pkg = c.getString(0);
            String label = c.getString(1);
            String kind = c.getString(2);
            long first = c.getLong(3);
            long last = c.getLong(4);
            boolean guess = c.getInt(5) == 1;
            long s = Math.max(first, from);
            long e = Math.min(last, to);
            // Example: first=100, last=400 with window 200..1000 gives s=200, e=400, ms=200. A
            // single-instant segment has ms 0 and is skipped.
            long ms = e - s;
            if (ms <= 0) {
                continue;
            }
            AppUsage u = map.get(pkg);
            if (u == null) {
                u = new AppUsage();
                u.pkg = pkg;
                u.label = label;
                u.kind = kind;
                map.put(pkg, u);
            }
            u.ms += ms;
            u.segs++;
            // One guessed segment marks the whole package as guessed.
            if (guess) {
                u.guessed = true;
            }
            if (label != null) {
                u.label = label;
            }
        }
        c.close();
        out.addAll(map.values());
        // The sort is stable, so packages with equal totals keep their map order, most recent
        // first.
        Collections.sort(out, new Comparator<AppUsage>() {
            @Override
            public int compare(AppUsage a, AppUsage b) {
                return Long.compare(b.ms, a.ms);
            }
        });
        return out;
    }

    /**
     * Readings outside 0..100, such as -1, are dropped without being stored.
     */
    public void batt(String mac, int pct, long at) {
        if (pct < 0 || pct > 100) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("mac", mac);
        v.put("ts", at);
        v.put("pct", pct);
        getWritableDatabase().insert("batt", null, v);
    }

    /**
     * Returns -1 when mac has no readings.
     */
    public int lastBatt(String mac) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT pct FROM batt WHERE mac=? ORDER BY ts DESC LIMIT 1",
                new String[]{mac});
        int pct = -1;
        if (c.moveToFirst()) {
            pct = c.getInt(0);
        }
        c.close();
        return pct;
    }

    public List<BattPoint> battSeries(String mac, long since) {
        List<BattPoint> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts,pct FROM batt WHERE mac=? AND ts>=? ORDER BY ts ASC",
                new String[]{mac, String.valueOf(since)});
        while (c.moveToNext()) {
            out.add(new BattPoint(c.getLong(0), c.getInt(1)));
        }
        c.close();
        return out;
    }

    public List<BattPoint> battSeriesAll(String mac) {
        return battSeries(mac, 0);
    }

    /**
     * Returns 0 when mac has no readings.
     */
    public long lastBattAt(String mac) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts FROM batt WHERE mac=? ORDER BY ts DESC LIMIT 1",
                new String[]{mac});
        long ts = 0;
        if (c.moveToFirst()) {
            ts = c.getLong(0);
        }
        c.close();
        return ts;
    }

    /**
     * Drop is the first reading minus the last reading since from, in ts order; readings in
     * between are ignored. A rise, such as charging, gives a negative difference, which is clamped
     * to 0. Example: 80,75,90 gives 80-90=-10, so 0; 80,60 gives 20. With no rows, first stays -1
     * and the result is 0.
     */
    public int battDrop(String mac, long from) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT pct FROM batt WHERE mac=? AND ts>=? ORDER BY ts ASC",
                new String[]{mac, String.valueOf(from)});
        int first = -1;
        int last = -1;
        while (c.moveToNext()) {
            int v = c.getInt(0);
            if (first < 0) {
                first = v;
            }
            last = v;
        }
        c.close();
        if (first < 0 || last < 0) {
            return 0;
        }
        return Math.max(0, first - last);
    }

    /**
     * Immutable reading returned by battSeries.
     */
    public static class BattPoint {
        public final long ts;
        public final int pct;
        public BattPoint(long ts, int pct) { this.ts = ts; this.pct = pct; }
    }
}
