/*
 * Defers wiring of a dialog's save button until the dialog is shown. It holds the form's views,
 * the lists and arrays it edits, and several collaborators, all given at construction and never
 * reassigned. When the dialog appears, onShow attaches a ProgramFormClickListener built from
 * exactly these values to the positive button.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public final class SettingsDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameField;
    public final EditText minField;
    public final EditText maxField;
    public final EditText valueField;
    public final Spinner unitSpinner;
    public final Spinner inputUnitSpinner;
    public final Spinner outputUnitSpinner;
    public final Spinner accuracySpinner;
    public final Spinner sourceSpinner;
    public final Spinner sideSpinner;
    public final Switch enabledSwitch;
    public final TextView statusText;
    /**
     * Raw lists, stored as given and passed on unchanged.
     */
    public final ArrayList targets;
    public final ArrayList sources;
    public final RecordingAutomation channelSetup;
    public final ScheduleView session;
    public final MeasurementSelectionView listener;
    public final ThresholdEditor settings;
    public final int[] channelIds;
    public final int[] positionIds;
    public final RangePosition[] entries;

    /**
     * Stores each argument as it is; nothing is checked or copied here.
     */
    public SettingsDialogShowListener(AlertDialog dialog, EditText nameField,
                               EditText minField, EditText maxField,
                               EditText valueField, Spinner unitSpinner,
                               Spinner inputUnitSpinner,
                               Spinner outputUnitSpinner,
                               Spinner accuracySpinner, Spinner sourceSpinner,
                               Spinner sideSpinner, Switch enabledSwitch,
                               TextView statusText,
                               ArrayList targets,
                               ArrayList sources,
                               RecordingAutomation channelSetup,
                               ScheduleView session,
                               MeasurementSelectionView listener,
                               ThresholdEditor settings,
                               int[] channelIds, int[] positionIds,
                               RangePosition[] entries) {
        this.dialog = dialog;
        this.nameField = nameField;
        this.minField = minField;
        this.maxField = maxField;
        this.valueField = valueField;
        this.unitSpinner = unitSpinner;
        this.inputUnitSpinner = inputUnitSpinner;
        this.outputUnitSpinner = outputUnitSpinner;
        this.accuracySpinner = accuracySpinner;
        this.sourceSpinner = sourceSpinner;
        this.sideSpinner = sideSpinner;
        this.enabledSwitch = enabledSwitch;
        this.statusText = statusText;
        this.targets = targets;
        this.sources = sources;
        this.channelSetup = channelSetup;
        this.session = session;
        this.listener = listener;
        this.settings = settings;
        this.channelIds = channelIds;
        this.positionIds = positionIds;
        this.entries = entries;
    }

    @Override
    public void onShow(DialogInterface ignored) {
        // getButton returns the button only once the dialog is shown, which is why this runs in
        // onShow. Putting a click listener directly on the button replaces AlertDialog's default
        // handler, so that click no longer closes the dialog by itself; closing is left to the new
        // listener.
        View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(new ProgramFormClickListener(dialog, nameField, minField, maxField, valueField, unitSpinner, inputUnitSpinner, outputUnitSpinner, accuracySpinner, sourceSpinner, sideSpinner, enabledSwitch, statusText, targets, sources, channelSetup, session, listener, settings, channelIds, positionIds, entries));
    }
}
