package de.lanlerel.messen;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Output files for the camera app. They lie in a private cache folder and are reached by the camera
 * only through the de.lanlerel.messen.photos authority of SharedFiles.
 */
public final class PhotoCaptureFiles {
    /** Creates an empty output file for one camera capture. */
    public static File createPhotoFile(Context context) throws IOException {
        File file = getPhotoFile(context, "capture-" + UUID.randomUUID() + ".jpg");
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("Der temporäre Kameraordner ist nicht verfügbar.");
        }
        if (!file.createNewFile()) throw new IOException("Die Kameradatei konnte nicht angelegt werden.");
        return file;
    }

    /** The capture file of a name; only names that createPhotoFile gives are accepted. */
    public static File getPhotoFile(Context context, String name) throws IOException {
        if (name == null || !name.matches("capture-[0-9a-f-]{36}\\.jpg")) {
            throw new IOException("Unbekannte Kameradatei.");
        }
        return new File(new File(context.getCacheDir(), "device-photo-capture"), name);
    }
}
