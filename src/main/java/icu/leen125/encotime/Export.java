/*
 * Exports the whole database as three UTF-8 CSV files that share one timestamp prefix. The files
 * hold sessions from Db.all, per-package app totals from Db.appAgg over a very wide window, and
 * raw battery readings queried directly. Each file starts with a byte-order mark and Chinese
 * headers. write saves through MediaStore Downloads on API 29 and up, and to the app's external
 * files directory otherwise. toCsv returns one display path with a wildcard that covers the three
 * files.
 */
package icu.leen125.encotime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Export {

    public static String toCsv(Context c) throws Exception {
        Db db = Db.get(c);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Minute resolution: exports started within the same minute use the same base name.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
        StringBuilder sessions = new StringBuilder("\ufeff设备,MAC,开始,结束,佩戴秒,播放秒,副机秒,来源\n");
        for (Session s : db.all()) {
            // Only name goes through csv quoting; mac is written as is.
            sessions.append(csv(s.name)).append(',').append(s.mac).append(',')
                    .append(f.format(new Date(s.start))).append(',')
                    .append(f.format(new Date(s.end))).append(',')
                    .append(s.connected() / 1000).append(',')
                    .append(s.play / 1000).append(',')
                    .append(s.other / 1000).append(',')
                    .append(s.calib() ? "补录" : "实测").append('\n');
        }
        StringBuilder apps = new StringBuilder("\ufeff包名,应用,分类,时长秒,段数,推测\n");
        // The window from 0 to Long.MAX_VALUE / 4 is wider than any stored time, so appAgg counts
        // every segment of positive length in full.
        for (AppUsage u : db.appAgg(0, Long.MAX_VALUE / 4)) {
            apps.append(u.pkg).append(',').append(csv(u.label)).append(',')
                    .append(Ui.kindLabel(u.kind)).append(',')
                    .append(u.ms / 1000).append(',').append(u.segs).append(',')
                    .append(u.guessed ? "推测" : "实测").append('\n');
        }
        StringBuilder batt = new StringBuilder("\ufeffMAC,时间,电量\n");
        Cursor bc = db.getReadableDatabase().rawQuery(
                "SELECT mac,ts,pct FROM batt ORDER BY ts ASC", null);
        while (bc.moveToNext()) {
            batt.append(bc.getString(0)).append(',')
                    .append(f.format(new Date(bc.getLong(1)))).append(',')
                    .append(bc.getInt(2)).append('\n');
        }
        bc.close();
        String base = "enco-time-" + stamp;
        String p1 = write(c, base + "-sessions.csv", sessions.toString());
        write(c, base + "-apps.csv", apps.toString());
        write(c, base + "-battery.csv", batt.toString());
        // Keeps everything in the first file's path up to the last '/': on API 29 and up that
        // gives "下载/" + base + "-*.csv", otherwise the absolute directory path.
        return p1.substring(0, p1.lastIndexOf('/') + 1) + base + "-*.csv";
    }

    private static String write(Context c, String name, String content) throws Exception {
        byte[] data = content.getBytes("UTF-8");
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "text/csv");
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri u = c.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            // A null Uri from the resolver means no Downloads entry was created, so the export
            // stops with an exception.
            if (u == null) {
                throw new IllegalStateException("无法创建文件");
            }
            OutputStream os = c.getContentResolver().openOutputStream(u);
            if (os == null) {
                throw new IllegalStateException("无法写入文件");
            }
            try { os.write(data); } finally { os.close(); }
            return "下载/" + name;
        } else {
            // getExternalFilesDir returns null when shared storage is unavailable; internal
            // storage is then used instead.
            File dir = c.getExternalFilesDir(null);
            if (dir == null) {
                dir = c.getFilesDir();
            }
            File f = new File(dir, name);
            FileOutputStream os = new FileOutputStream(f);
            try { os.write(data); } finally { os.close(); }
            return f.getAbsolutePath();
        }
    }

    /**
     * A field that holds a comma or a double quote is wrapped in quotes, with inner quotes
     * doubled: a"b,c becomes "a""b,c". null becomes an empty field.
     */
    private static String csv(String s) {
        if (s == null) {
            return "";
        }
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
