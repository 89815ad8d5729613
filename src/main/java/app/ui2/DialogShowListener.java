/*
 * Wires the dialog's buttons when the AlertDialog is first shown. The positive button gets a
 * DialogSaveListener that carries every form field and the dialog. A DialogClickListener2 is
 * attached to the neutral button only when a pending config was supplied.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final FormBuilder owner;
    public final AlertDialog dialog;
    public final DifferenceConfig settings;
    public final EditText nameField;
    public final ArrayList entries;
    public final Spinner unitSpinner;
    public final Spinner displaySpinner;
    public final List options;
    public final Spinner rangeSpinner;
    public final ScaleReferenceEditor channelList;
    public final Switch enabledSwitch;
    public final EditText valueField;
    /**
     * Only tested for null in onShow; its value is not passed to either listener.
     */
    public final DifferenceConfig pending;

    public DialogShowListener(FormBuilder owner, AlertDialog dialog, DifferenceConfig settings, EditText nameField, ArrayList entries,
                              Spinner unitSpinner, Spinner displaySpinner, List options, Spinner rangeSpinner, ScaleReferenceEditor channelList,
                              Switch enabledSwitch, EditText valueField, DifferenceConfig pending) {
        this.owner = owner;
        this.dialog = dialog;
        this.settings = settings;
        this.nameField = nameField;
        this.entries = entries;
        this.unitSpinner = unitSpinner;
        this.displaySpinner = displaySpinner;
        this.options = options;
        this.rangeSpinner = rangeSpinner;
        this.channelList = channelList;
        this.enabledSwitch = enabledSwitch;
        this.valueField = valueField;
        this.pending = pending;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // getButton returns null until the dialog is shown, which is why this wiring lives in
        // onShow rather than in the builder code.
        Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        FormBuilder owner = this.owner;
        DifferenceConfig settings = this.settings;
        EditText nameField = this.nameField;
        ArrayList entries = this.entries;
        Spinner unitSpinner = this.unitSpinner;
        Spinner displaySpinner = this.displaySpinner;
        List options = this.options;
        Spinner rangeSpinner = this.rangeSpinner;
        ScaleReferenceEditor channelList = this.channelList;
        Switch enabledSwitch = this.enabledSwitch;
        EditText valueField = this.valueField;
        // Setting a View.OnClickListener on the button replaces the dialog's default click
        // handling, so a click no longer dismisses it by itself; DialogSaveListener receives the
        // dialog instead.
        saveButton.setOnClickListener(new DialogSaveListener(owner, settings, nameField, entries, unitSpinner, displaySpinner, options, rangeSpinner, channelList, enabledSwitch, valueField, dialog));
        // Without a pending config no listener is attached to the neutral button.
        if (this.pending == null) {
            return;
        }
        // The neutral listener gets settings, not pending.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new DialogClickListener2(owner, settings, dialog, 1));
    }
}
