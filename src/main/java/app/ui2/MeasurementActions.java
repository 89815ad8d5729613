/*
 * Performs one archive selection action for each kind, changing the owner's selection or mode and
 * refreshing the view. Kinds 0 and 1 select every available entry or none. Kinds 5 and 7 open the
 * date picker with true or false, 6 only refreshes, and any kind above 7 toggles selection mode.
 * Kinds 2 to 4 open dialogs for the selected keys: filing them into a folder, sharing them, and
 * deleting them.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.lanlerel.messen.MainActivity;

import java.util.LinkedHashSet;

import app.ui2.SelectionState;

/**
 * Runs one of the archive screen's selection actions, chosen by {@code kind}.
 */
public final class MeasurementActions implements Runnable {
    public final int kind;
    public final ArchiveView owner;

    public MeasurementActions(ArchiveView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ArchiveView v = owner;
                // Adds every available key; the set keeps insertion order and ignores keys that
                // are already selected.
                SelectionState selection = v.selection;
                ((LinkedHashSet) selection.selected).addAll(((LinkedHashSet) selection.available));
                v.refresh();
                return;
            }
            case 1: {
                ArchiveView v = owner;
                ((LinkedHashSet) v.selection.selected).clear();
                v.refresh();
                return;
            }
            case 2: {
                ArchiveView v = owner;
                MainActivity activity = v.activity;
                java.util.ArrayList<String> ids = v.selection.selectedKeys();
                // Does nothing when the selection is empty or selectionBusy is set; kinds 3 and 4
                // use the same guard.
                if (ids.isEmpty() || v.selectionBusy) return;
                LinearLayout body = v.newColumn();
                body.setPadding(v.dp(20), v.dp(8), v.dp(20), 0);
                v.addText(body, Strings.localize("Zielordner für ") + ids.size() + Strings.localize(" ausgewählte Messungen"), 15, true);
                LinearLayout row = new LinearLayout(activity);
                body.addView(row, ArchiveView.matchParentParams());
                Spinner source = new Spinner(v.themedContext);
                source.setContentDescription(Strings.localize("Zielordner für ausgewählte Messungen"));
                source.setMinimumHeight(v.dp(48));
                // The spinner takes the remaining row width (weight 1) beside the + button.
                row.addView(source, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                java.util.ArrayList<String[]> folders = new java.util.ArrayList<>();
                
                // The reload consumer fills the folder list and the spinner. It runs once here
                // with an empty string and is also handed to the task of the + button.
                TaskConsumer reload = new TaskConsumer(v, folders, source, 0); reload.accept("");
                View create = v.addButton(row, "+", new UiTask(v, reload, 4));
                create.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                create.setContentDescription(Strings.localize("Neuen Zielordner erstellen"));
                // The positive button gets no listener here. The show listener created below
                // receives the dialog, spinner, folder list and ids.
                AlertDialog dialog = ArchiveView.dialogBuilder(activity, v.settings).setTitle(Strings.localize("Auswahl einordnen")).setView(body)
                        .setNegativeButton(Strings.localize("Abbrechen"), null).setPositiveButton(Strings.localize("Einordnen"), null).create();
                dialog.setOnShowListener(new DialogShowListener3(0, dialog, source, v, folders, ids));
                dialog.show();
                return;
            }
            case 3: {
                ArchiveView v = owner;
                java.util.ArrayList<String> ids = v.selection.selectedKeys();
                if (ids.isEmpty() || v.selectionBusy) return;
                // The listener receives the index of the tapped item, 0, 1 or 2, in the order of
                // this array.
                ArchiveView.dialogBuilder(v.activity, v.settings).setTitle(ArchiveView.measurementCountText(ids.size()) + " teilen")
                        .setItems(new String[] { Strings.localize("PDF-Berichte"), Strings.localize("CSV-Messdaten"), Strings.localize("PDF und CSV") }, new SelectionDialogClickListener(v, ids, 0))
                        .setNegativeButton(Strings.localize("Abbrechen"), null).show();
                return;
            }
            case 4: {
                ArchiveView v = owner;
                java.util.ArrayList<String> ids = v.selection.selectedKeys();
                if (ids.isEmpty() || v.selectionBusy) return;
                // The message is worded differently for one entry and for several, and the label
                // of the confirm button begins with the count.
                ArchiveView.dialogBuilder(v.activity, v.settings).setTitle(ArchiveView.measurementCountText(ids.size()) + Strings.localize(" löschen?"))
                        .setMessage((ids.size() == 1
                                ? Strings.localize("Die ausgewählte Messung wird")
                                : Strings.localize("Die ") + ids.size() + Strings.localize(" ausgewählten Messungen werden"))
                                + Strings.localize(" endgültig aus dem App-Archiv entfernt. ")
                                + Strings.localize("Geräte und Prüfzeugnisse bleiben erhalten. Bereits exportierte Dateien bleiben an ihrem Speicherort."))
                        .setNegativeButton(Strings.localize("Abbrechen"), null)
                        .setPositiveButton(ids.size() + Strings.localize(" löschen"), new SelectionDialogClickListener(v, ids, 1)).show();
                return;
            }
            case 5: {
                owner.showDatePicker(true);
                return;
            }
            case 6: {
                ArchiveView v = owner;
                v.refresh();
                return;
            }
            case 7: {
                owner.showDatePicker(false);
                return;
            }
            default: {
                ArchiveView v = owner;
                // Switching mode either way clears the selection, so no keys carry over into the
                // next selection.
                v.selectionMode = !v.selectionMode;
                ((LinkedHashSet) v.selection.selected).clear();
                v.refresh();
                return;
            }
        }
    }
}
