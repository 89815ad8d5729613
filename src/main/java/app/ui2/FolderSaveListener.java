/*
 * Saves a session's changed name and folder from a dialog. The spinner position indexes the list
 * of folder ids, and the item's id, the typed name and the chosen folder id go to the store's
 * metadata update. Only after that call returns is the dialog dismissed and the completion
 * callback run.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FolderSaveListener implements View.OnClickListener {
    public final Spinner folderSpinner;
    public final ArrayList folderIds;
    public final MeasurementStore store;
    public final JSONObject item;
    public final EditText nameInput;
    public final AlertDialog dialog;
    public final Runnable onDone;
    public final Activity activity;

    public FolderSaveListener(Activity activity, AlertDialog dialog, EditText nameInput, Spinner folderSpinner, Runnable onDone, ArrayList folderIds, JSONObject item, MeasurementStore store) {
        this.folderSpinner = folderSpinner;
        this.folderIds = folderIds;
        this.store = store;
        this.item = item;
        this.nameInput = nameInput;
        this.dialog = dialog;
        this.onDone = onDone;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            int selectedFolder = this.folderSpinner.getSelectedItemPosition();
            // A position outside the id list, such as -1 when nothing is selected, stops the save
            // with a localized message.
            if (selectedFolder < 0 || selectedFolder >= this.folderIds.size()) {
                throw new IllegalStateException(Strings.localize("Bitte einen Ordner auswählen."));
            } else {
                // optString returns an empty string when the item has no id.
                String sessionId = this.item.optString("id");
                String newName = this.nameInput.getText().toString();
                String selectedFolderId = (String) this.folderIds.get(selectedFolder);
                this.store.updateMetadata(sessionId, newName, selectedFolderId);
                this.dialog.dismiss();
                this.onDone.run();
            }
        } catch (Exception error) {
            // Any failure, from the check or from the store, is shown by the archive view, and the
            // dialog stays open.
            ArchiveView.showError(this.activity, error);
        }
    }
}
