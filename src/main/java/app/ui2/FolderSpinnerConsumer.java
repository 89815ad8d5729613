/*
 * Refills a folder spinner and selects a given folder name. The shared folders list is rebuilt in
 * place, with an empty entry first that stands for no folder. A separate label list shows that
 * entry as the localized "Ohne Ordner", so the spinner shows text while folders keeps the stored
 * names.
 */
package app.ui2;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class FolderSpinnerConsumer implements Consumer {
    public final ArrayList folders;
    public final MeasurementStore store;
    public final Spinner spinner;
    public final ContextThemeWrapper themedContext;
    public final AppPreferences settings;
    public final Activity activity;

    public FolderSpinnerConsumer(ArrayList folders, MeasurementStore store, Spinner spinner, ContextThemeWrapper themedContext, AppPreferences settings, Activity activity) {
        this.folders = folders;
        this.store = store;
        this.spinner = spinner;
        this.themedContext = themedContext;
        this.settings = settings;
        this.activity = activity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object value) {
        String folderName = (String) value;
        try {
            folders.clear();
            // Index 0 is the empty name, so spinner positions line up with indexes in folders.
            folders.add("");
            folders.addAll(store.listFolders());
            ArrayList labels = new ArrayList(folders);
            labels.set(0, Strings.localize("Ohne Ordner"));
            spinner.setAdapter(ArchiveView.makeAdapter(themedContext, settings, labels, false));
            // An unknown name gives indexOf -1, which Math.max turns into 0, selecting the
            // no-folder entry.
            spinner.setSelection(Math.max(0, folders.indexOf(folderName)));
        } catch (Exception e) {
            // Any failure, including one from listFolders, is reported through
            // ArchiveView.showError instead of being thrown to the caller.
            ArchiveView.showError(this.activity, e);
        }
    }
}
