/*
 * Serves one flat folder under the app's cache directory; only ROOT and files directly inside it
 * resolve, unlike a real storage provider, which also serves nested folders.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Stand-in for an Android document provider (the files app's storage) that holds the output
 * folder a user picks with OPEN_DOCUMENT_TREE or a file picked with CREATE_DOCUMENT. It serves one
 * folder of real files: the folder answers queries as a directory that supports creating files,
 * "android:createDocument" and "android:deleteDocument" create and delete files in it, and
 * openFile shares the bytes between writing and reading back.
 */
public class DocumentFolder extends ContentProvider {
    public static final String AUTHORITY = "standin.documents";
    public static final String ROOT = "Ausgabe";

    /** Registers the provider with Robolectric's content resolver and returns it. */
    public static DocumentFolder register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.grantUriPermissions = true;
        return Robolectric.buildContentProvider(DocumentFolder.class).create(info).get();
    }

    /** The tree URI the folder picker hands back. */
    public static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    /** The folder's files on disk. */
    public File folder() {
        File folder = new File(getContext().getCacheDir(), "documents/" + ROOT);
        folder.mkdirs();
        return folder;
    }

    private File file(String documentId) throws FileNotFoundException {
        if (documentId.equals(ROOT)) return folder();
        if (!documentId.startsWith(ROOT + "/") || documentId.substring(ROOT.length() + 1).contains("/")) {
            throw new FileNotFoundException(documentId);
        }
        return new File(folder(), documentId.substring(ROOT.length() + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            String id = DocumentsContract.getDocumentId(uri);
            File file = file(id);
            if (!file.exists()) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case Document.COLUMN_DOCUMENT_ID -> row[i] = id;
                    case Document.COLUMN_DISPLAY_NAME -> row[i] = file.getName();
                    case Document.COLUMN_MIME_TYPE -> row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : getType(uri);
                    case Document.COLUMN_FLAGS -> row[i] = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                            : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
                    case Document.COLUMN_SIZE -> row[i] = file.length();
                    default -> row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            String id = DocumentsContract.getDocumentId(uri);
            if ("android:createDocument".equals(method)) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File created = file(id + "/" + name);
                // Like the files app, a taken name gets a number.
                for (int n = 1; created.exists(); n++) created = file(id + "/" + name.replaceFirst("(\\.[^.]*)?$", " (" + n + ")$1"));
                if (!created.createNewFile()) throw new IOException("not created");
                Bundle out = new Bundle();
                out.putParcelable(DocumentsContract.EXTRA_URI,
                        DocumentsContract.buildDocumentUriUsingTree(uri, id + "/" + created.getName()));
                return out;
            }
            if ("android:deleteDocument".equals(method)) {
                if (!file(id).delete()) throw new FileNotFoundException(id);
                return new Bundle();
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        throw new UnsupportedOperationException(method);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(DocumentsContract.getDocumentId(uri));
        if (file.isDirectory()) throw new FileNotFoundException("directory");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".csv") ? "text/csv"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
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
