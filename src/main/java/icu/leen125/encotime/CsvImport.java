/*
 * Imports CSV files that the app exported earlier, restoring wear sessions, per-app usage and
 * battery readings into Db. run first reads every Uri and sorts its rows by header text into three
 * lists, then writes sessions, then apps, then battery readings. Sessions must go first, because
 * their earliest start and latest end set the time range over which app totals are spread. Each
 * write is preceded by an exists check, so importing the same file twice adds nothing new.
 */
package icu.leen125.encotime;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CsvImport {
    /**
     * Outcome of one import: counts of rows written per kind, rows skipped, the names of
     * recognised files, the first problem found (diag), and err, which is set only when nothing at
     * all was imported.
     */
    public static class Result {
        public int sessions;
        public int apps;
        public int battery;
        public int skipped;
        public String err;
        public String diag;
        public final List<String> files = new ArrayList<String>();
    }

    /**
     * Parsing uses the device's default time zone, and the parsed form is shared by date() for
     * every file.
     */
    private static final SimpleDateFormat DATE =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static Result run(Context ctx, List<Uri> uris) {
        Result r = new Result();
        Context app = ctx.getApplicationContext();
        Db db = Db.get(app);

        List<String[]> appRows = new ArrayList<String[]>();
        List<String[]> sessionRows = new ArrayList<String[]>();
        List<String[]> battRows = new ArrayList<String[]>();
        long minStart = Long.MAX_VALUE, maxEnd = 0;

        for (Uri uri : uris) {
            String name = displayName(app, uri);
            try {
                List<String[]> rows = read(app, uri);
                if (rows.isEmpty()) {
                    r.skipped++;
                    continue;
                }
                // read drops blank lines, so the header is the first non-blank line. Cells are
                // joined with a trailing comma, and the kind is chosen by which marker text the
                // joined header contains, tested in this order.
                String[] header = rows.get(0);
                StringBuilder head = new StringBuilder();
                for (String h : header) head.append(h).append(',');
                String hs = head.toString();
                String kind;
                if (hs.contains("佩戴秒")) {
                    kind = "会话";
                    r.files.add(name + "（" + kind + "）");
                    for (int j = 1; j < rows.size(); j++) {
                        String[] row = rows.get(j);
                        // Session rows need at least seven cells; columns 2 and 3 are the start
                        // and end times. Rows with an unparsable start or an end before the start
                        // are dropped here, so the write loop can trust them.
                        if (row.length < 7) { r.skipped++; continue; }
                        long start = date(row[2]), end = date(row[3]);
                        if (start <= 0 || end < start) { r.skipped++; continue; }
                        minStart = Math.min(minStart, start);
                        maxEnd = Math.max(maxEnd, end);
                        sessionRows.add(row);
                    }
                } else if (hs.contains("时长秒")) {
                    kind = "按 App";
                    r.files.add(name + "（" + kind + "）");
                    for (int j = 1; j < rows.size(); j++) appRows.add(rows.get(j));
                } else if (hs.contains("电量")) {
                    kind = "电量";
                    r.files.add(name + "（" + kind + "）");
                    for (int j = 1; j < rows.size(); j++) battRows.add(rows.get(j));
                } else {
                    r.skipped++;
                    // Only the first unrecognised header or read failure is kept, so it can be
                    // appended to err later.
                    if (r.diag == null) {
                        r.diag = name + " 的表头是「" + hs + "」";
                    }
                }
            } catch (Throwable t) {
                r.skipped++;
                if (r.diag == null) {
                    r.diag = name + " 读取失败：" + t.getMessage();
                }
            }
        }

        // 优先导入佩戴会话。
        for (String[] row : sessionRows) {
            long start = date(row[2]), end = date(row[3]);
            // A blank MAC becomes a fixed placeholder, and a blank column 0 falls back to that
            // MAC. Columns 5 and 6 (play and other) are in seconds, so they are multiplied by
            // 1000 to get milliseconds.
            String mac = empty(row[1]) ? "__import__" : row[1];
            long play = num(row[5]) * 1000, other = num(row[6]) * 1000;
            int backfill = row.length > 7 && "补录".equals(row[7]) ? 1 : 0;
            if (db.sessionExists(mac, start, end)) continue;
            db.restoreSession(empty(row[0]) ? mac : row[0], mac,
                    start, end, play, other, backfill);
            r.sessions++;
        }

        // 没有会话时，以最近 30 天作为 App 数据的时间范围。
        long now = System.currentTimeMillis();
        // minStart is still at its sentinel only when no valid session row was found.
        if (minStart == Long.MAX_VALUE) {
            minStart = now - 30L * 86400000L;
            maxEnd = now;
        }
        // The range is at least one day, so a single short session still spreads its apps over a
        // full day.
        long span = Math.max(86400000L, maxEnd - minStart);

        // 把每个 App 的总时长均分成若干段，平铺在该时间范围内。
        for (String[] row : appRows) {
            if (row.length < 5) { r.skipped++; continue; }
            String pkg = empty(row[0]) ? "__imported_app__" : row[0];
            String label = row.length > 1 ? row[1] : pkg;
            String category = row.length > 2 ? row[2] : "other";
            // Export writes the kind as Ui.kindLabel's label; turn it back into the kind.
            for (String k : new String[]{"music", "video", "short", "game", "call", "other"})
                if (Ui.kindLabel(k).equals(category)) category = k;
            long totalMs = num(row[3]) * 1000;
            if (totalMs <= 0) continue;
            // The piece count from column 4 is clamped to 1..500, which avoids dividing by zero
            // and bounds the number of inserts. For example, 3600 s in 4 pieces with a one-day
            // span gives 900000 ms pieces starting at minStart plus 0, 21600000, 43200000 and
            // 64800000 ms. Any remainder of the division is dropped.
            int pieces = (int) Math.min(500, Math.max(1, num(row[4])));
            boolean guessed = row.length > 5 && "推测".equals(row[5]);
            // Each piece lasts at least one second, even when the total is smaller than the piece
            // count.
            long pieceMs = Math.max(1000, totalMs / pieces);
            for (int i = 0; i < pieces; i++) {
                long start = minStart + (span * i) / pieces;
                long end = start + pieceMs;
                if (db.appExists(pkg, start, end)) continue;
                db.restoreApp(pkg, label, category, start, end, guessed);
                r.apps++;
            }
        }

        for (String[] row : battRows) {
            if (row.length < 3) { r.skipped++; continue; }
            String mac = row[0];
            long time = date(row[1]);
            int pct = (int) num(row[2]);
            // An unparsable time or a level outside 0..100 is dropped without counting as skipped.
            if (time <= 0 || pct < 0 || pct > 100) continue;
            if (db.battExists(mac, time)) continue;
            db.batt(mac, pct, time);
            r.battery++;
        }

        if (r.sessions + r.apps + r.battery == 0 && r.err == null) {
            r.err = "没有识别到可导入的数据。请选择以前导出的 *-sessions.csv / *-apps.csv / *-battery.csv。";
            if (r.diag != null) r.err += "\n" + r.diag;
        }
        return r;
    }

    /**
     * Returns one cell array per non-blank line. A quoted cell cannot span lines, because lines
     * are split before split() sees them.
     */
    private static List<String[]> read(Context c, Uri uri) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        InputStream in = c.getContentResolver().openInputStream(uri);
        if (in == null) throw new IllegalStateException("打不开文件");
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // A leading UTF-8 byte-order mark is stripped so it does not end up in the first
                // header cell.
                if (line.length() > 0 && line.charAt(0) == 0xFEFF) {
                    line = line.substring(1);
                }
                if (line.trim().length() == 0) continue;
                rows.add(split(line));
            }
        } finally {
            // Closing the reader also closes the stream. The stream is closed directly only when
            // the reader was never built.
            if (br != null) br.close(); else in.close();
        }
        return rows;
    }

    /** Parses one line of the restricted CSV written by this app. */
    private static String[] split(String line) {
        List<String> cells = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cur.append(ch);
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                cells.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        cells.add(cur.toString());
        return cells.toArray(new String[0]);
    }

    /**
     * Prefers the provider's display name, then the Uri's last path segment, then the literal CSV.
     * Any query failure is ignored.
     */
    private static String displayName(Context c, Uri uri) {
        String name = null;
        try {
            Cursor cursor = c.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) name = cursor.getString(index);
                }
            } finally { cursor.close(); }
        } catch (Throwable ignored) {}
        if (name == null || name.length() == 0) name = uri.getLastPathSegment();
        return name != null ? name : "CSV";
    }

    /**
     * Both date() and num() return 0 for null or unparsable input. Callers treat 0 as invalid for
     * times, and as nothing for amounts.
     */
    private static long date(String value) {
        if (value == null) return 0;
        try { return DATE.parse(value.trim()).getTime(); }
        catch (Throwable t) { return 0; }
    }

    private static long num(String value) {
        if (value == null) return 0;
        try { return Long.parseLong(value.trim()); }
        catch (Throwable t) { return 0; }
    }

    private static boolean empty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
