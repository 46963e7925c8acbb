/*
 * Stand-in for the phone's MediaStore Downloads provider (content://media/external/downloads),
 * which Robolectric lacks. It is not the phone's: rows live in an in-memory SQLite table and each
 * row's file in the app's files folder. insert makes the row and an empty file, the returned uri
 * opens for reading and writing, and queries take the caller's projection, selection, arguments
 * and sort order. The host registers it under the authority "media".
 */
package downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DownloadsProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, date_added INTEGER)");
        return true;
    }

    private File file(long id) {
        File dir = new File(getContext().getFilesDir(), "Download");
        dir.mkdirs();
        return new File(dir, String.valueOf(id));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = db.insert("downloads", null, v);
        try {
            if (id < 0 || !file(id).createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPathSegments().size() > 2) {
            selection = "_id=?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query("downloads", projection, selection, args, null, null, sort);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(ContentUris.parseId(uri));
        if (!f.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
