/*
 * Click handler whose untyped first, second and third fields are cast according to kind. Kind 0
 * reads a meter settings snapshot for the StorageDownloadView's device and turns it into an
 * archive window. It then either opens the load dialog directly or first offers a chooser over the
 * stored recordings. Any other kind opens a confirmation dialog whose positive button hands the
 * editor, config and outer dialog to a ConfirmDialogClickListener.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.List;

/** Klick-Handler: Aufzeichnung zum Laden wählen (0) oder Entfernen einer Differenz bestätigen. */
public final class DialogClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick and with it the types that first, second and third must have;
     * a mismatch fails with ClassCastException.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DialogClickListener2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                StorageDownloadView owner = (StorageDownloadView) first;
                Activity activity = (Activity) second;
                AppPreferences preferences = (AppPreferences) third;
                BleDeviceManager manager = owner.hub.bluetoothScanner;
                // Without a scanner the snapshot is null and is still passed to toArchiveRange; a
                // null window ends the click with no dialog.
                MeterSettings settings = manager == null ? null : manager.snapshot(owner.device.pointId);
                RecordingWindow range = StorageDownloadView.toArchiveRange(settings);
                if (range == null) {
                    return;
                }
                // One theme, picked from the dark-mode preference, serves both the load dialog and
                // the chooser.
                int theme = preferences.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert;
                List records = settings.recordList;
                // Zero or one recording skips the chooser: a single entry is handed straight to
                // the load dialog, and an empty list passes null.
                if (records.size() <= 1) {
                    owner.showLoadDialog(activity, theme, StorageDownloadView.describeStatus(settings), range,
                            !records.isEmpty() ? (SampleKey) settings.recordList.get(0) : null);
                    return;
                }
                // Labels are built in recordList order, so a label's position matches its entry in
                // settings.recordList.
                String[] labels = new String[records.size()];
                for (int index = 0; index < labels.length; index++) {
                    labels[index] = StorageDownloadView.formatEntry((SampleKey) settings.recordList.get(index));
                }
                new AlertDialog.Builder(activity, theme).setTitle(Strings.localize("Aufzeichnung auswählen"))
                        .setItems(labels, new ChoiceClickListener(owner, activity, theme, labels, range, settings))
                        .setNegativeButton(Strings.localize("Abbrechen"), null).show();
                return;
            }
            default: {
                // For other kinds, first, second and third must be FormBuilder,
                // DifferenceConfig and AlertDialog. Deletion runs only through the positive
                // button; cancel does nothing.
                FormBuilder editor = (FormBuilder) first;
                DifferenceConfig config = (DifferenceConfig) second;
                AlertDialog dialog = (AlertDialog) third;
                ConfirmDialogClickListener deleteListener = new ConfirmDialogClickListener(editor, config, dialog, 1);
                editor.createDialogBuilder().setTitle(Strings.localize("Differenz entfernen?"))
                        .setMessage(Strings.localize("Vorhandene Aufnahmen bleiben erhalten. Bei zugeordneten Alarmen oder Programmen wird das Entfernen gesperrt."))
                        .setNegativeButton(Strings.localize("Abbrechen"), null)
                        .setPositiveButton(Strings.localize("Entfernen"), deleteListener).show();
            }
        }
    }
}
