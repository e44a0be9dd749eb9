/*
 * Serves the downloaded update from the cache's updates folder to the package installer, which
 * gets a read grant on the content:// URI; nothing else is reachable through it.
 */
package app.caltetor.call;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Only reads are served. Each URI is mapped back to a file in the app cache's updates folder.
 */
public class UpdateFileProvider extends ContentProvider {
    public static final String AUTHORITY = "app.caltetor.call.updates";

    public static Uri uriFor(File apk) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(apk.getName()).build();
    }

    /**
     * The last segment arrives already decoded. It is refused if it is null, contains "/", or
     * starts with ".", or if it is not an existing regular file. For example, "..%2Fshared_prefs"
     * decodes to "../shared_prefs" and is refused on both name checks.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File f = new File(new File(getContext().getCacheDir(), "updates"), name == null ? "" : name);
        if (name == null || name.contains("/") || name.startsWith(".") || !f.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the descriptor is always read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        // An unknown name gives a null cursor instead of an exception.
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // One row with the display name and byte size, which is what callers reading
        // OpenableColumns expect.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    /**
     * Writes through the provider are refused.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
