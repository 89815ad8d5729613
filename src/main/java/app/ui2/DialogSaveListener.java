/*
 * Handles the save button of two dialogs, chosen by mode: mode 0, from the first constructor,
 * builds a demo session from rows of form widgets, and mode 1, from the second, builds a
 * difference channel from a template. Both constructors put their arguments into the same generic
 * fields, so each field holds a different kind of object per mode, and onClick casts them back. On
 * success the dialog is dismissed and a follow-up action runs. On any exception the dialog stays
 * open and the error is shown.
 */
package app.ui2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import app.ui2.ArchiveListener;

import java.util.ArrayList;
import java.util.List;

public final class DialogSaveListener implements View.OnClickListener {
    public final int mode;
    public final Spinner countSpinner;
    public final ArrayList nameFields;
    public final List unitOptions;
    /**
     * Declared as Object because mode 0 stores a list here and mode 1 a FormBuilder; the other
     * Object fields likewise change meaning with mode.
     */
    public final Object typeSpinners;
    public final Object valueFields;
    public final Object decimalFields;
    public final Object switches;
    public final Object unitSpinners;
    public final Object host;
    public final AlertDialog dialog;
    public final Object finishAction;
    public final KeyEvent.Callback activity;

    /**
     * Mode 0: the ArrayLists are parallel, so index i in each list belongs to the same form row.
     */
    public DialogSaveListener(AlertDialog dialog, Spinner countSpinner, MainActivity owner, SessionHub hub, 
                       ArrayList nameFields, ArrayList typeSpinners, ArrayList valueFields, 
                       ArrayList decimalFields, ArrayList switches, ArrayList unitSpinners, 
                       List unitOptions, RefreshCallback finishAction) {
        this.mode = 0;
        this.countSpinner = countSpinner;
        this.nameFields = nameFields;
        this.unitOptions = unitOptions;
        this.typeSpinners = typeSpinners;
        this.valueFields = valueFields;
        this.decimalFields = decimalFields;
        this.switches = switches;
        this.unitSpinners = unitSpinners;
        this.host = hub;
        this.dialog = dialog;
        this.finishAction = finishAction;
        this.activity = owner;
    }

    /**
     * Mode 1: arguments land in fields named for mode 0, e.g. the source A spinner goes into
     * countSpinner and the color field into activity; the default branch of onClick reads them
     * back from the same fields.
     */
    public DialogSaveListener(FormBuilder owner, DifferenceConfig template, EditText nameField, 
                       ArrayList channelOptions, Spinner sourceASpinner, Spinner sourceBSpinner, 
                       List unitOptions, Spinner unitSpinner, ScaleReferenceEditor scaleEditor, 
                       Switch analogSwitch, EditText colorField, AlertDialog dialog) {
        this.mode = 1;
        this.typeSpinners = owner;
        this.valueFields = template;
        this.decimalFields = nameField;
        this.nameFields = channelOptions;
        this.countSpinner = sourceASpinner;
        this.switches = sourceBSpinner;
        this.unitOptions = unitOptions;
        this.unitSpinners = unitSpinner;
        this.host = scaleEditor;
        this.finishAction = analogSwitch;
        this.activity = colorField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Spinner countSpinner;
        List unitOptions;
        ArrayList nameFields;
        ArrayList typeSpinners;
        ArrayList valueFields;
        ArrayList decimalFields;
        ArrayList switches;
        ArrayList unitSpinners;
        SessionHub host;
        AlertDialog dialog;
        RefreshCallback refreshCallback;
        MainActivity activity;
        
        switch (this.mode) {
            case 0:
                countSpinner = this.countSpinner;
                nameFields = this.nameFields;
                unitOptions = this.unitOptions;
                typeSpinners = (ArrayList) this.typeSpinners;
                valueFields = (ArrayList) this.valueFields;
                decimalFields = (ArrayList) this.decimalFields;
                switches = (ArrayList) this.switches;
                unitSpinners = (ArrayList) this.unitSpinners;
                host = (SessionHub) this.host;
                dialog = this.dialog;
                refreshCallback = (RefreshCallback) this.finishAction;
                activity = (MainActivity) this.activity;
                try {
                    // ArchiveListener built with 3 gathers one entry per row in its ranges list
                    // and is handed to startDemo.
                    ArchiveListener config = new ArchiveListener(3);
                    // The count spinner position is zero-based, so position 2 means three rows (0,
                    // 1, 2); each row list needs at least that many entries or get throws.
                    for (int i = 0; i <= countSpinner.getSelectedItemPosition(); ++i) {
                        SessionDefaults entry = new SessionDefaults();
                        entry.deviceName = ((EditText) nameFields.get(i)).getText().toString().trim();
                        // The type spinner position indexes unitOptions, so the spinner items and
                        // the unit list must be in the same order.
                        entry.unit = (String) unitOptions.get(((Spinner) typeSpinners.get(i)).getSelectedItemPosition());
                        // Accept the Unicode minus sign and a decimal comma.
                        entry.min = Double.parseDouble(((EditText) valueFields.get(i)).getText().toString().trim()
                                .replace('\u2212', '-').replace(',', '.'));
                        // Normalised the same way as min; a blank or non-numeric field throws
                        // NumberFormatException, which the catch below turns into a toast.
                        entry.max = Double.parseDouble(((EditText) decimalFields.get(i)).getText().toString().trim()
                                .replace('\u2212', '-').replace(',', '.'));
                        entry.temperature = ((Switch) switches.get(i)).isChecked();
                        // The color spinner position indexes colorPalette directly, so the spinner
                        // must not offer more items than the palette holds.
                        entry.color = SessionHub.colorPalette[((Spinner) unitSpinners.get(i)).getSelectedItemPosition()];
                        ((ArrayList) config.ranges).add(entry);
                    }
                    // startDemo runs before the dialog closes; if it throws, the dialog stays open
                    // and the refresh callback does not run.
                    host.startDemo(config);
                    dialog.dismiss();
                    refreshCallback.run();
                } catch (Exception error) {
                    Strings.localize(error.getMessage());
                    // The exception message goes through Strings.localize and is shown as a long
                    // toast on the activity.
                    Toast.makeText(activity, Strings.localize(error.getMessage()), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                FormBuilder builder = (FormBuilder) this.typeSpinners;
                DifferenceConfig template = (DifferenceConfig) this.valueFields;
                EditText nameField = (EditText) this.decimalFields;
                ArrayList channels = this.nameFields;
                Spinner sourceASpinner = this.countSpinner;
                Spinner sourceBSpinner = (Spinner) this.switches;
                List units = this.unitOptions;
                Spinner unitSpinner = (Spinner) this.unitSpinners;
                ScaleReferenceEditor scaleEditor = (ScaleReferenceEditor) this.host;
                Switch analogSwitch = (Switch) this.finishAction;
                EditText colorField = (EditText) this.activity;
                AlertDialog dialog2 = this.dialog;
                try {
                    // All edits go to the object returned by template.copy(), not to the template
                    // itself.
                    DifferenceConfig updated = template.copy();
                    updated.name = nameField.getText().toString().trim();
                    updated.sourceA = (String) channels.get(sourceASpinner.getSelectedItemPosition());
                    updated.sourceB = (String) channels.get(sourceBSpinner.getSelectedItemPosition());
                    updated.unit = (String) units.get(unitSpinner.getSelectedItemPosition());
                    // Each range bound is parsed from the scale editor's own input, text and
                    // current scale value for that end.
                    updated.rangeMinBar = scaleEditor.parseScale(scaleEditor.startInput, scaleEditor.scaleStartText, scaleEditor.scaleStart);
                    updated.rangeMaxBar = scaleEditor.parseScale(scaleEditor.endInput, scaleEditor.scaleEndText, scaleEditor.scaleEnd);
                    updated.analog = analogSwitch.isChecked();
                    String colorText = colorField.getText().toString().trim();
                    // Only # followed by exactly six hex digits passes, e.g. #1A2B3C; #FFF or an
                    // eight-digit form with alpha is refused before Color.parseColor sees it.
                    if (!colorText.matches("#[0-9a-fA-F]{6}")) {
                        throw new IllegalArgumentException(Strings.text("Kennfarbe mit # und sechs Farbzeichen angeben."));
                    }
                    updated.color = Color.parseColor(colorText);
                    // The difference is added to the hub first, then the dialog closes and the
                    // builder's store action runs; an exception from any earlier step skips these
                    // and goes to builder.showError.
                    builder.hub.addDifference(updated);
                    dialog2.dismiss();
                    builder.store.run();
                } catch (Exception error) {
                    builder.showError(error);
                }
        }
    }
}
