/*
 * Copies app-internal output files to a user-chosen storage folder through the Storage Access
 * Framework, with a Save-as document picker as fallback. pickOutputFolder launches the tree picker
 * with request code 7041. exportToFolder either hands the copy to a FileTask on a single
 * background thread, when a persisted tree grant exists, or calls saveAs. saveAs records the
 * source path under "pendingExport" and opens the create-document picker with code 7042. The
 * exporting flag blocks overlapping exports, and closed stops new ones; setStatus reports to the
 * attached views or a toast.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExportManager implements AutoCloseable {
    public final MainActivity activity;
    public final Context appContext;
    public final AppPreferences theme;
    public final MeasurementStore storage;
    /**
     * A single-thread executor runs at most one FileTask at a time, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile so a read here sees the latest write made on any thread.
     */
    public volatile boolean exporting;
    public volatile boolean closed;
    /**
     * These three views are optional; setStatus null-checks each, so they may stay unset.
     */
    public TextView statusView;
    public TextView messageView;
    public Button actionButton;

    public ExportManager(MainActivity activity, AppPreferences theme, MeasurementStore storage) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.theme = theme;
        this.storage = storage;
    }

    public Button addButton(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(theme.getAccentColor());
        button.setTextSize(15 * theme.getFontScale());
        // Minimum height of 48 dp; at density 2.0 dpToPx(48) gives 96 px.
        button.setMinHeight(dpToPx(48));
        button.setBackgroundTintList(ColorStateList.valueOf(theme.getSurfaceColor()));
        MeasurementUtils.styleButton(button, theme);
        parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(new RunnableClickListener(11, action));
        return button;
    }

    public void pickOutputFolder() {
        // While exporting is true the folder cannot be changed; the user gets a long toast
        // instead.
        if (exporting) {
            String message = Strings.i("Bitte den laufenden Export abwarten.");
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        // The read, write, persistable and prefix URI grant flags let access to the chosen tree be
        // kept.
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        Uri current = MeasurementUtils.getOutputTreeUri(appContext);
        // When a tree is already stored, the picker opens at it through the INITIAL_URI extra.
        if (current != null) {
            intent.putExtra("android.provider.extra.INITIAL_URI", current);
        }
        // startActivityForResult throws ActivityNotFoundException when no app handles the intent;
        // the catch turns that into a status message.
        try {
            activity.startActivityForResult(intent, 7041);
        } catch (Exception ignored) {
            setStatus(Strings.i("Die Android-Ordnerauswahl ist nicht verfügbar. Einzelne Dateien können über Speichern unter ausgegeben werden."));
        }
    }

    public void clearPendingExport() {
        // Removes the source path stored by saveAs; apply writes to disk asynchronously.
        appContext.getSharedPreferences("storage-output", Context.MODE_PRIVATE)
                .edit().remove("pendingExport").apply();
    }

    @Override
    public void close() {
        // closed is set before the executor stops, so exportToFolder rejects new work; shutdownNow
        // interrupts a running task and drops queued ones.
        closed = true;
        executor.shutdownNow();
    }

    public int dpToPx(float value) {
        // Example: 16 dp at density 2.75 gives 44 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public void exportToFolder(File source, String mimeType) {
        // Returns quietly after close, because execute on the shut-down executor would throw
        // RejectedExecutionException.
        if (closed) return;
        if (exporting) {
            String message = Strings.i("Bitte den laufenden Export abwarten.");
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The returned file is discarded here; only whether requireAppFile throws matters.
            MeasurementUtils.requireAppFile(appContext, source);
        } catch (Exception ignored) {
            setStatus(Strings.i("Die interne Ausgabedatei ist nicht verfügbar."));
            return;
        }
        Uri tree = MeasurementUtils.getOutputTreeUri(appContext);
        // Without a persisted grant on the stored tree, the file goes through the Save-as picker
        // instead.
        if (!MeasurementUtils.hasPersistedTreePermission(appContext, tree)) {
            saveAs(source, mimeType);
            return;
        }
        // The flag is set before the task is submitted, so a second call made meanwhile is
        // refused.
        exporting = true;
        setStatus(Strings.i("Datei wird in den Ausgabeordner kopiert und geprüft …"));
        executor.execute(new FileTask(this, source, mimeType, 0));
    }

    public void runOnUiThread(Runnable action) {
        // Posts the action to the activity's UI thread, wrapped in a GuardedRunnable that also
        // receives this manager.
        activity.runOnUiThread(new GuardedRunnable(this, action, 0));
    }

    public void setStatus(String text) {
        if (statusView != null) {
            // statusView always shows the export folder name, never text; the message itself goes
            // to messageView.
            statusView.setText(MeasurementUtils.getExportFolderName(appContext));
        }
        if (messageView != null) {
            messageView.setText(text);
        } else if (!text.equals("Bereit.")) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
        if (actionButton != null) {
            // The action button is disabled for as long as an export runs.
            actionButton.setEnabled(!exporting);
        }
    }

    public void saveAs(File source, String mimeType) {
        try {
            // getCanonicalPath resolves symbolic links and "..", so an absolute path is stored.
            String sourcePath = MeasurementUtils.requireAppFile(appContext, source).getCanonicalPath();
            SharedPreferences prefs = appContext.getSharedPreferences("storage-output", Context.MODE_PRIVATE);
            // commit writes synchronously, so the path is stored before the picker launches; a
            // false result becomes an IOException for the catch below.
            boolean committed = prefs.edit().putString("pendingExport", sourcePath).commit();
            if (!committed) {
                throw new IOException();
            }
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                    .addCategory("android.intent.category.OPENABLE").setType(mimeType)
                    .putExtra("android.intent.extra.TITLE", source.getName())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, 7042);
        } catch (Exception ignored) {
            // Any failure, including a missing picker, removes the stored path so no stale pending
            // entry remains.
            clearPendingExport();
            setStatus(Strings.i("Speichern unter konnte nicht geöffnet werden. Die interne Datei bleibt erhalten."));
        }
    }

    public TextView addTextView(LinearLayout parent, String text, int size, boolean emphasized) {
        TextView view = new TextView(activity);
        view.setText(text);
        // Emphasized text uses the monochrome colour and other text the highlight colour.
        view.setTextColor(emphasized ? theme.getMonochromeColor() : theme.getHighlightColor());
        view.setTextSize(size * theme.getFontScale());
        view.setPadding(0, dpToPx(5), 0, dpToPx(9));
        // Text is bold when emphasized or when the theme asks for bold everywhere.
        if (emphasized || theme.isBold()) {
            view.setTypeface(null, Typeface.BOLD);
        }
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
