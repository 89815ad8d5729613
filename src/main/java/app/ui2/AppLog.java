package app.ui2;

import android.util.Log;

/** Writes app notes to the Android log. */
public final class AppLog {
    private AppLog() {
    }

    public static void write(String message) {
        Log.w("LANLEREL", message);
    }
}
