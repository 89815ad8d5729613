/*
 * Builds a RecordingAutomation from the program dialog's fields when its save button is clicked,
 * starting from draft.copy(). The mode code taken from typeSpinner decides which fields are read:
 * a wait time for mode 1, a spacing for mode 3, a fixed time window for mode 2 and a duration
 * otherwise, plus source, trigger, zone and thresholds for mode 4. The result goes to the
 * scheduler's addProgram, and only after that call returns is the dialog closed and the schedule
 * rebuilt. Any exception, from parsing or from addProgram, is shown in errorView and leaves the
 * dialog open.
 */
package app.ui2;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/** Liest das Programmformular aus, speichert das Programm und zeigt Fehler im Dialog an. */
public final class ProgramFormClickListener implements View.OnClickListener {
    public final ScheduleView controller;
    public final RecordingAutomation draft;
    public final EditText nameField;
    /**
     * Maps typeSpinner positions to mode codes, so the spinner order need not match the codes.
     */
    public final int[] typeCodes;
    public final Spinner typeSpinner;
    public final EditText waitField;
    public final EditText spacingField;
    /**
     * Holds the start and end minute of the window used in mode 2, taken as they are when saving.
     */
    public final int[] rangeValues;
    public final EditText valueField;
    public final Spinner unitSpinner;
    public final Spinner sourceSpinner;
    public final ArrayList sensorNames;
    public final Spinner sensorSpinner;
    public final ArrayList otherNames;
    public final Spinner otherSpinner;
    /**
     * Maps positionSpinner positions to RangePosition zones.
     */
    public final RangePosition[] positions;
    public final Spinner positionSpinner;
    /**
     * Threshold editor whose values 0, 1 and 2 are read as the lower limit, the upper limit and
     * the reset distance.
     */
    public final ThresholdEditor probe;
    public final Switch enabledSwitch;
    public final MeasurementSelectionView timeSource;
    public final AlertDialog dialog;
    public final TextView errorView;

    public ProgramFormClickListener(AlertDialog dialog, EditText nameField, EditText waitField, EditText spacingField, EditText valueField, Spinner typeSpinner, Spinner unitSpinner, Spinner sourceSpinner, Spinner sensorSpinner, Spinner otherSpinner, Spinner positionSpinner, Switch enabledSwitch, TextView errorView, ArrayList sensorNames, ArrayList otherNames, RecordingAutomation draft, ScheduleView controller, MeasurementSelectionView timeSource, ThresholdEditor probe, int[] typeCodes, int[] rangeValues, RangePosition[] positions) {
        this.controller = controller;
        this.draft = draft;
        this.nameField = nameField;
        this.typeCodes = typeCodes;
        this.typeSpinner = typeSpinner;
        this.waitField = waitField;
        this.spacingField = spacingField;
        this.rangeValues = rangeValues;
        this.valueField = valueField;
        this.unitSpinner = unitSpinner;
        this.sourceSpinner = sourceSpinner;
        this.sensorNames = sensorNames;
        this.sensorSpinner = sensorSpinner;
        this.otherNames = otherNames;
        this.otherSpinner = otherSpinner;
        this.positions = positions;
        this.positionSpinner = positionSpinner;
        this.probe = probe;
        this.enabledSwitch = enabledSwitch;
        this.timeSource = timeSource;
        this.dialog = dialog;
        this.errorView = errorView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        RecordingAutomation automation;
        try {
            automation = draft.copy();
            // The name is trimmed of surrounding spaces before it is stored.
            automation.name = nameField.getText().toString().trim();
            automation.mode = typeCodes[typeSpinner.getSelectedItemPosition()];
            if (automation.mode == 1) {
                automation.startMinute = ScheduleView.parseWholeNumber(waitField.getText().toString(), Strings.localize("Wartezeit"));
            }
            if (automation.mode == 3) {
                automation.intervalMinutes = ScheduleView.parseWholeNumber(spacingField.getText().toString(), Strings.localize("Abstand"));
            }
            if (automation.mode == 2) {
                automation.windowStartMinute = rangeValues[0];
                automation.windowEndMinute = rangeValues[1];
            } else {
                // Every mode except 2 reads a duration; unit spinner position 1 passes true to
                // parseDuration.
                automation.durationSeconds = ScheduleView.parseDuration(valueField.getText().toString(), unitSpinner.getSelectedItemPosition() == 1);
            }
            if (automation.mode == 4) {
                int itemPosition = sourceSpinner.getSelectedItemPosition();
                // Source position 2 picks from sensorNames and any other position from otherNames.
                // trigger is 2 only for position 1, so positions 0 and 2 both give 1.
                automation.source = (String) (itemPosition == 2 ? sensorNames.get(sensorSpinner.getSelectedItemPosition()) : otherNames.get(otherSpinner.getSelectedItemPosition()));
                automation.trigger = itemPosition == 1 ? 2 : 1;
                RangePosition position = automation.zone = positions[positionSpinner.getSelectedItemPosition()];
                ThresholdEditor thresholdEditor = this.probe;
                double lower;
                // With zone ABOVE, only the upper limit comes from the editor and the lower limit
                // keeps the draft's value. BELOW does the reverse, and any other zone reads both.
                if (position == RangePosition.ABOVE) {
                    lower = draft.lower;
                } else {
                    // saveInputs runs before every activeSettings() read so the value matches the
                    // editor's current text.
                    thresholdEditor.saveInputs();
                    lower = thresholdEditor.activeSettings().parseValue(0, Strings.localize("Grenzwert zum Unterschreiten"));
                }
                automation.lower = lower;
                double upper;
                if (automation.zone == RangePosition.BELOW) {
                    upper = draft.upper;
                } else {
                    thresholdEditor.saveInputs();
                    upper = thresholdEditor.activeSettings().parseValue(1, Strings.localize("Grenzwert zum Überschreiten"));
                }
                automation.upper = upper;
                // The reset distance is read for every zone.
                thresholdEditor.saveInputs();
                automation.resetDelta = thresholdEditor.activeSettings().parseValue(2, Strings.localize("Rückkehrabstand"));
                // The enabled switch is read only in mode 4; other modes keep the draft's active
                // flag.
                automation.active = enabledSwitch.isChecked();
            }
            // The selected channels are taken in every mode.
            automation.points = timeSource.getSelectedChannels();
            controller.scheduler.addProgram(automation);
            dialog.dismiss();
            controller.rebuild();
        } catch (Exception e) {
            Strings.sanitize(e.getMessage());
            String message = Strings.sanitize(e.getMessage());
            errorView.setText(message);
            // Asks the parents to scroll the whole error view into sight at once, since it may sit
            // outside the visible part of the form.
            errorView.requestRectangleOnScreen(new Rect(0, 0, errorView.getWidth(), errorView.getHeight()), true);
        }
    }
}
