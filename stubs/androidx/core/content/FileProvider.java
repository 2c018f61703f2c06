// Stand-in for the support library's file provider, outside code not served by Maven Central.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves files from the app's cache directory as content:// URIs, read-only:
 * {@code <cache>/updates/a.apk} becomes {@code content://<authority>/updates/a.apk}.
 */
public class FileProvider extends ContentProvider {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * The content URI for {@code file}, which must lie inside a cache folder that the provider's
     * {@code android.support.FILE_PROVIDER_PATHS} resource names with a {@code <cache-path>}.
     *
     * @throws IllegalArgumentException when no named folder holds the file
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file).getPath();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser paths = info == null ? null : info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        if (paths == null) {
            throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
        }
        try {
            for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
                // Only <cache-path> entries are read; the library also accepts other roots, such
                // as <files-path>.
                if (type != XmlPullParser.START_TAG || !"cache-path".equals(paths.getName())) {
                    continue;
                }
                String rootPath = canonical(new File(context.getCacheDir(), paths.getAttributeValue(null, "path"))).getPath();
                if (path.startsWith(rootPath + File.separator)) {
                    Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(paths.getAttributeValue(null, "name"));
                    for (String segment : path.substring(rootPath.length() + 1).split(File.separator)) {
                        if (!segment.isEmpty()) {
                            builder.appendPath(segment);
                        }
                    }
                    return builder.build();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read the provider's paths", e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the file behind {@code uri} for reading; write modes are refused. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The library also opens files for writing, with modes such as "w"; this stub refuses
        // every mode but "r".
        if (mode != null && !"r".equals(mode)) {
            throw new SecurityException("Read-only provider, mode not allowed: " + mode);
        }
        File file = fileFor(uri);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The library takes the type from MimeTypeMap by extension; here only .apk gets a type of
        // its own.
        String name = uri.getLastPathSegment();
        if (name != null && name.toLowerCase(java.util.Locale.ROOT).endsWith(".apk")) {
            return APK_TYPE;
        }
        return "application/octet-stream";
    }

    /** Answers the display name and size of the file, as openers ask for them. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = fileFor(uri);
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        // Unknown projection columns stay in the row with null values, whereas the library drops
        // them.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's delete removes the file and answers 1 or 0; this stub throws.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    /** The cache-directory file named by {@code uri}; refuses paths that escape the cache dir. */
    private File fileFor(Uri uri) {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Provider not attached");
        }
        File root = canonical(context.getCacheDir());
        List<String> segments = uri.getPathSegments();
        File file = root;
        // The root name is read as a folder under the cache dir, while the library maps it to its
        // configured root.
        for (String segment : segments) {
            file = new File(file, segment);
        }
        file = canonical(file);
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new SecurityException("Resolved path is outside the cache directory: " + uri);
        }
        return file;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve " + file, e);
        }
    }
}
