/*
 * Stand-in for the device's MediaStore, which Robolectric lacks: a content provider for the
 * "media" authority that keeps inserted rows in memory and their files in a temporary folder.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private long last;

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return null; }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.put(++last, new ContentValues(values));
        return ContentUris.withAppendedId(uri, last);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    /** One row, with every column it was given. */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return null;
        String[] columns = row.keySet().toArray(new String[0]);
        MatrixCursor c = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
        c.addRow(values);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        try {
            File f = file(uri);
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            throw new java.io.FileNotFoundException(e.getMessage());
        }
    }

    /** Where the item's bytes are kept. */
    public File file(Uri uri) throws IOException {
        return new File(getContext().getCacheDir(), "media/" + ContentUris.parseId(uri));
    }
}
