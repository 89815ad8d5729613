/*
 * Saves an edited measuring range for a channel from a dialog, working on a copy of the channel.
 * New bounds are read from the min and max fields only when channel.demo is set, and they are
 * converted from the shown unit to the source unit. The yellow and red thresholds are rescaled
 * into the new range and the bounds checked. The display unit preference is then stored and the
 * copy written through the device registry. Any parse or validation failure goes to
 * activity.showError and leaves the dialog open.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;

public final class RangeSaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final RuleConfig channel;
    public final Switch autoSwitch;
    public final EditText minField;
    public final String unitCode;
    public final String sourceUnit;
    public final EditText maxField;
    public final Spinner unitSpinner;
    public final ArrayList unitOptions;
    public final AlertDialog dialog;

    public RangeSaveClickListener(AlertDialog dialog, EditText minField, EditText maxField, Spinner unitSpinner, Switch autoSwitch, MainActivity activity, String unitCode, String sourceUnit, ArrayList unitOptions, RuleConfig channel) {
        this.activity = activity;
        this.channel = channel;
        this.autoSwitch = autoSwitch;
        this.minField = minField;
        this.unitCode = unitCode;
        this.sourceUnit = sourceUnit;
        this.maxField = maxField;
        this.unitSpinner = unitSpinner;
        this.unitOptions = unitOptions;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            // Changes go to a copy, so the channel stays untouched if any step below throws.
            RuleConfig copy = channel.copy();
            copy.analog = autoSwitch.isChecked();
            double lowerInput;
            double upperInput;
            double newMin;
            double newMax;
            if (channel.demo) {
                // A Unicode minus sign and a comma decimal separator are accepted, so "−1,5"
                // parses as -1.5.
                lowerInput = Double.parseDouble(minField.getText().toString().trim().replace('\u2212', '-').replace(',', '.'));
                Double convertedLower = PressureUnits.convertBetweenUnits(lowerInput, this.unitCode, this.sourceUnit);
                // When convertBetweenUnits returns null, the typed value is taken as already being
                // in the source unit.
                newMin = convertedLower == null ? lowerInput : convertedLower;
            } else {
                // Without demo the existing lower bound is kept and the field is ignored; the same
                // holds for the upper bound below.
                newMin = channel.lower;
            }
            copy.lower = newMin;

            if (channel.demo) {
                upperInput = Double.parseDouble(maxField.getText().toString().trim().replace('\u2212', '-').replace(',', '.'));
                Double convertedUpper = PressureUnits.convertBetweenUnits(upperInput, this.unitCode, this.sourceUnit);
                newMax = convertedUpper == null ? upperInput : convertedUpper;
            } else {
                newMax = channel.upper;
            }
            copy.upper = newMax;

            // Rescale the limits proportionally into the new range
            double originalSpan = channel.upper - channel.lower;
            double newSpan = copy.upper - copy.lower;
            // Example: old range 0..10 with yellowFrom 6 and redFrom 8, new range 0..20, gives
            // yellowFrom 12 and redFrom 16.
            copy.yellowFrom = copy.lower + (channel.yellowFrom - channel.lower) * newSpan / originalSpan;
            copy.redFrom = copy.lower + (channel.redFrom - channel.lower) * newSpan / originalSpan;

            // Rejects NaN, infinities and lower >= upper; nothing has been stored yet when this
            // throws.
            if (!Double.isFinite(copy.lower) || !Double.isFinite(copy.upper) || copy.lower >= copy.upper) {
                throw new IllegalArgumentException(Strings.i("Bitte aufsteigende Grenzen innerhalb des Messbereichs eingeben."));
            }

            int selection = unitSpinner.getSelectedItemPosition();
            String displayValue = "auto";
            // Position 0 stores "auto", and any other position stores the matching unitOptions
            // entry, so unitOptions must line up with the spinner's items.
            if (selection != 0) {
                displayValue = (String) unitOptions.get(unitSpinner.getSelectedItemPosition());
            }
            // One display-unit key is kept per channel name.
            activity.prefs.edit().putString("displayUnit." + channel.name, displayValue).apply();

            // The config returned by the registry, not the local copy, replaces the channel in an
            // existing ChannelStatus.
            RuleConfig updated = activity.deviceRegistry.updateDeviceWith(copy.name,
                    new StateCopyConsumer(copy, 0));
            if (activity.devicesById.containsKey(copy.name)) {
                ChannelStatus status = activity.devicesById.get(copy.name);
                status.channel = updated;
            }
            // Dismisses only after every step succeeded, then rebuilds the screen.
            dialog.dismiss();
            activity.rebuildScreen();
        } catch (Exception e) {
            activity.showError(e);
        }
    }
}
