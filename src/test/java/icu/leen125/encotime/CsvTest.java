/*
 * Checks CSV export and import against a Downloads provider registered for each test. Export
 * writes three UTF-8 files, for sessions, apps and battery, each beginning with a byte-order mark.
 * Import can start from a scan of Downloads or from the document picker. Appending skips rows that
 * are already stored, while replacing clears the store first. Files whose header matches no known
 * table are counted as skipped, and when a file is picked alone its header is quoted.
 */
package icu.leen125.encotime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import downloads.DownloadsProvider;

/** Export to Downloads and import back, by scan or by the file picker. */
@RunWith(RobolectricTestRunner.class)
public class CsvTest {
    private static final long M = 60_000L;
    private Application app;
    private Db db;
    private long t;

    @Before
    public void setUp() throws Exception {
        app = Env.reset();
        db = Db.get(app);
        // Registers the provider under its authority, so the MediaStore.Downloads queries, inserts
        // and streams below all go to it.
        Robolectric.setupContentProvider(DownloadsProvider.class, DownloadsProvider.AUTHORITY);
        // Cut to whole seconds so that times written out at second precision compare equal after
        // the round trip.
        t = System.currentTimeMillis() / 1000 * 1000;
        // calibAt set to now keeps resume from starting a backfill that would add rows.
        Prefs.setCalibAt(app, t);
        Prefs.setTab(app, 4);
    }

    private void seed() {
        // A device name containing a comma checks the CSV quoting, as the export expects "Buds,
        // Pro" in quotes.
        long id = db.start("AA:BB", "Buds, Pro", t - 180 * M);
        // Worn from t - 180 to t - 120 min gives 3600 s, with 20 min of play (1200 s) and 5 min of
        // other time (300 s).
        db.touch(id, t - 120 * M, 20 * M, 5 * M);
        db.close(id, t - 120 * M);
        // A 30-minute fill with 30 minutes of play exports as 1800,1800,0 and is marked as
        // backfill.
        db.backfill("AA:BB", "Buds, Pro", t - 90 * M, t - 60 * M, 30 * M);
        db.appSeg("AA:BB", "com.spotify.music", "Spotify", "music", t - 170 * M, 0, false);
        db.appSeg("AA:BB", "com.spotify.music", "Spotify", "music", t - 160 * M, 11 * M, false);
        // The video rows span 5 minutes between their timestamps, although 6 are passed in, and
        // the export expects 300 s from one segment. The guessed flag is written as the guess
        // mark.
        db.appSeg("AA:BB", "com.google.android.youtube", "YouTube", "video", t - 150 * M, 0, true);
        db.appSeg("AA:BB", "com.google.android.youtube", "YouTube", "video", t - 145 * M, 6 * M, true);
        // Two readings here become the "2 条" battery count on import.
        db.batt("AA:BB", 80, t - 170 * M);
        db.batt("AA:BB", 70, t - 130 * M);
    }

    /**
     * Sorted by _id, so display names come back in the order the files were inserted.
     */
    private List<String> downloads() {
        List<String> names = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, null, null, "_id");
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)));
        c.close();
        return names;
    }

    private String read(Uri u) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(u)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    private Uri put(String name, String text) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        Uri u = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        try (OutputStream os = app.getContentResolver().openOutputStream(u)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return u;
    }

    /** Waits for the import's result dialog and returns its message. */
    private static String result() throws InterruptedException {
        return Env.awaitDialog("导入完成");
    }

    private void importScanned(Activity a, int how) throws InterruptedException {
        a.findViewById(R.id.row_import).performClick();
        AlertDialog list = Env.press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(list).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        Env.press(how);
    }

    @Test
    public void exportWritesThreeUtf8CsvFilesToDownloads() throws Exception {
        seed();
        MainActivity a = Env.launch().get();
        a.findViewById(R.id.row_export).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast names the files by a shared prefix, with * standing for the table name, and
        // base is cut out of it.
        assertTrue(toast, toast.startsWith("已导出：下载/enco-time-") && toast.endsWith("-*.csv"));
        String base = toast.substring("已导出：下载/".length(), toast.length() - "*.csv".length());
        assertEquals(List.of(base + "sessions.csv", base + "apps.csv", base + "battery.csv"), downloads());

        // Ids 1 and 2 are the first inserts into the empty provider, which are the sessions file
        // and then the apps file.
        String[] sessions = read(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")).split("\n");
        // The header row begins with a byte-order mark ahead of the column names.
        assertEquals("\ufeff设备,MAC,开始,结束,佩戴秒,播放秒,副机秒,来源", sessions[0]);
        assertTrue(sessions[1], sessions[1].startsWith("\"Buds, Pro\",AA:BB,"));
        assertTrue(sessions[1], sessions[1].endsWith(",3600,1200,300,实测"));
        assertTrue(sessions[2], sessions[2].endsWith(",1800,1800,0,补录"));
        String apps = read(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2"));
        assertTrue(apps, apps.contains("\ncom.google.android.youtube,YouTube,视频,300,1,推测\n"));
    }

    @Test
    public void importBringsAnExportedSetBackWithoutDuplicates() throws Exception {
        seed();
        List<Session> sessions = db.all();
        List<AppUsage> apps = db.appAgg(0, Long.MAX_VALUE / 4);
        List<Db.BattPoint> batt = db.battSeriesAll("AA:BB");
        MainActivity a = Env.launch().get();
        a.findViewById(R.id.row_export).performClick();
        // Empties the store after exporting, so the import has to bring every row back.
        db.clearAll();

        a.findViewById(R.id.row_import).performClick();
        // The positive button scans Downloads and lists one entry per export set, each ending with
        // the tables found.
        AlertDialog list = Env.press(DialogInterface.BUTTON_POSITIVE);
        CharSequence[] items = shadowOf(list).getItems();
        assertEquals(1, items.length);
        assertTrue(items[0].toString(), items[0].toString().endsWith(" · 会话 App 电量"));
        shadowOf(list).clickOnItem(0);
        // Idling lets the follow-up dialog appear, where positive appends and neutral replaces.
        ShadowLooper.idleMainLooper();
        Env.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(result().startsWith("会话 2 段\n按 App 2 行\n电量 2 条"));

        List<Session> back = db.all();
        assertEquals(sessions.size(), back.size());
        for (int i = 0; i < back.size(); i++) {
            Session s = sessions.get(i), b = back.get(i);
            // Compared through joined fields so that row ids, which the import assigns anew, are
            // left out.
            assertEquals(s.mac + s.name + s.start + s.end + s.play + s.other + s.src,
                    b.mac + b.name + b.start + b.end + b.play + b.other + b.src);
        }
        List<AppUsage> appsBack = db.appAgg(0, Long.MAX_VALUE / 4);
        assertEquals(apps.size(), appsBack.size());
        for (int i = 0; i < apps.size(); i++) {
            AppUsage u = apps.get(i), b = appsBack.get(i);
            assertEquals(u.pkg + u.label + u.kind + u.ms + u.guessed, b.pkg + b.label + b.kind + b.ms + b.guessed);
        }
        List<Db.BattPoint> battBack = db.battSeriesAll("AA:BB");
        assertEquals(batt.size(), battBack.size());
        for (int i = 0; i < batt.size(); i++) {
            assertEquals(batt.get(i).ts + ":" + batt.get(i).pct, battBack.get(i).ts + ":" + battBack.get(i).pct);
        }

        // A second append of the same set finds every row present: counts stay at 2 and the
        // segment count is unchanged.
        importScanned(a, DialogInterface.BUTTON_POSITIVE);   // append again: nothing new
        result();
        assertEquals(2, db.all().size());
        assertEquals(2, db.battSeriesAll("AA:BB").size());
        assertEquals(apps.get(0).segs, db.appAgg(0, Long.MAX_VALUE / 4).get(0).segs);

        // An open session that only the replace path's clearing can remove.
        db.start("ZZ", "Other", t);
        importScanned(a, DialogInterface.BUTTON_NEUTRAL);    // replace: cleared first
        assertTrue(result().startsWith("会话 2 段"));
        // -1 means no open session remains for that MAC.
        assertEquals(-1, db.openId("ZZ"));
        assertEquals(2, db.all().size());
    }

    @Test
    public void pickedFilesImportAndAnUnknownHeaderIsReported() throws Exception {
        // A battery file with the header the import knows, with times written as date and time.
        Uri batt = put("backup-battery.csv", "\ufeffMAC,时间,电量\nAA:BB,2026-12-01 10:00:00,55\n");
        // A header that matches no table, so this file counts as skipped.
        Uri notes = put("notes.csv", "foo,bar\n1,2\n");
        MainActivity a = Env.launch().get();

        pick(a, batt, notes);
        assertTrue(result().contains("电量 1 条\n跳过/无法识别 1 份"));
        assertEquals(55, db.lastBatt("AA:BB"));
        // The settings row keeps a summary of the last import.
        assertEquals("上次导入 · 会话 0 / App 0 / 电量 1 · 跳过 1", Env.text(a, R.id.tv_import_sub));

        pick(a, notes);
        // When picked alone, the unknown file is named and the header that failed to match is
        // quoted.
        assertTrue(result().endsWith("\nnotes.csv 的表头是「foo,bar,」"));
    }

    private static void pick(MainActivity a, Uri... uris) {
        a.findViewById(R.id.row_import).performClick();
        // Neutral opens the document picker instead of scanning.
        Env.press(DialogInterface.BUTTON_NEUTRAL);
        // The import starts a chooser, and the ACTION_OPEN_DOCUMENT request sits inside it as its
        // extra intent.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Intent picked = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A multi-file pick comes back as ClipData: the first uri starts the clip and the rest are
        // added as items.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        picked.setClipData(clip);
        // The result is delivered against the chooser intent that was started, so it matches the
        // pending request.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
        // Confirms the import from the dialog that follows the pick.
        Env.press(DialogInterface.BUTTON_POSITIVE);
    }
}
