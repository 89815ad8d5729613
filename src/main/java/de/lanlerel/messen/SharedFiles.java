package de.lanlerel.messen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * The app's own content provider. Under de.lanlerel.messen.files it serves the app's private files
 * read-only to the apps they are shared with; under de.lanlerel.messen.photos it lets the camera
 * app write the capture files of PhotoCaptureFiles.
 */
public final class SharedFiles extends ContentProvider {
    private static final String FILES = "de.lanlerel.messen.files";
    private static final String PHOTOS = "de.lanlerel.messen.photos";

    /** The content URI of a file in the app's private files folder. */
    public static Uri getContentUri(Context context, File file) {
        try {
            String root = context.getFilesDir().getCanonicalPath() + File.separator;
            String path = file.getCanonicalPath();
            if (path.startsWith(root)) {
                return new Uri.Builder().scheme("content").authority(FILES)
                        .path(path.substring(root.length())).build();
            }
        } catch (IOException ignored) {
        }
        throw new IllegalArgumentException("Diese Datei liegt nicht im privaten Ordner der App.");
    }

    /** The file behind a URI; a path that leaves the private folder is refused. */
    private File fileFor(Uri uri) throws IOException {
        if (PHOTOS.equals(uri.getAuthority())) {
            return PhotoCaptureFiles.getPhotoFile(getContext(), uri.getLastPathSegment());
        }
        File root = getContext().getFilesDir().getCanonicalFile();
        File file = new File(root, uri.getPath()).getCanonicalFile();
        if (!FILES.equals(uri.getAuthority()) || !file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Only capture files may be written, and only by the app that got the write grant.
            return ParcelFileDescriptor.open(fileFor(uri), PHOTOS.equals(uri.getAuthority())
                    ? ParcelFileDescriptor.parseMode(mode) : ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException error) {
            throw error;
        } catch (IOException error) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Receiving apps ask for the display name and size of a shared file.
        File file;
        try {
            file = fileFor(uri);
        } catch (IOException error) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
