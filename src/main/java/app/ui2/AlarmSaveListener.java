/*
 * Builds an updated alarm rule from the editor dialog's fields when save is clicked, and stores it
 * through the panel's AlarmController. The click reads the spinners, text fields and switches in a
 * fixed order and parses the limits through the ThresholdEditor. It then saves, closes the dialog
 * and rebuilds the panel. An IllegalArgumentException or IllegalStateException at any step leaves
 * the dialog open and shows the localized message in errorView.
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

public final class AlarmSaveListener implements View.OnClickListener {
    public final AlarmPanel presenter;
    public final ThresholdConfig rule;
    public final EditText nameField;
    public final Spinner unitSpinner;
    /**
     * Its order must match the entries of sourceSpinnerA, because the selected position is used
     * directly as an index here; subjectsB pairs with sourceSpinnerB in the same way.
     */
    public final ArrayList subjectsA;
    public final Spinner sourceSpinnerA;
    public final ArrayList subjectsB;
    public final Spinner sourceSpinnerB;
    /**
     * Indexed by modeSpinner's selected position, so it must list the modes in spinner order.
     */
    public final RangePosition[] modes;
    public final Spinner modeSpinner;
    public final ThresholdEditor calcHelper;
    public final EditText delayField;
    public final Switch enabledSwitch;
    public final Switch repeatSwitch;
    public final AlertDialog dialog;
    public final TextView errorView;

    public AlarmSaveListener(
            AlertDialog dialog,
            EditText nameField,
            EditText delayField,
            Spinner unitSpinner,
            Spinner sourceSpinnerA,
            Spinner sourceSpinnerB,
            Spinner modeSpinner,
            Switch enabledSwitch,
            Switch repeatSwitch,
            TextView errorView,
            ArrayList subjectsA,
            ArrayList subjectsB,
            ThresholdConfig rule,
            AlarmPanel presenter,
            ThresholdEditor calcHelper,
            RangePosition[] modes) {
        this.presenter = presenter;
        this.rule = rule;
        this.nameField = nameField;
        this.unitSpinner = unitSpinner;
        this.subjectsA = subjectsA;
        this.sourceSpinnerA = sourceSpinnerA;
        this.subjectsB = subjectsB;
        this.sourceSpinnerB = sourceSpinnerB;
        this.modes = modes;
        this.modeSpinner = modeSpinner;
        this.calcHelper = calcHelper;
        this.delayField = delayField;
        this.enabledSwitch = enabledSwitch;
        this.repeatSwitch = repeatSwitch;
        this.dialog = dialog;
        this.errorView = errorView;
    }

    @Override
    public final void onClick(View view) {
        AlarmPanel panel = presenter;
        ThresholdConfig oldRule = rule;
        EditText name = nameField;
        Spinner type = unitSpinner;
        ArrayList differenceIds = subjectsA;
        Spinner difference = sourceSpinnerA;
        ArrayList sourceIds = subjectsB;
        Spinner source = sourceSpinnerB;
        RangePosition[] positions = modes;
        Spinner positionSpinner = modeSpinner;
        EditText delay = delayField;
        Switch enabled = enabledSwitch;
        Switch demoAllowed = repeatSwitch;
        AlertDialog form = dialog;
        try {
            // All edits go to the object returned by copy(), not to the rule the dialog was opened
            // with.
            ThresholdConfig updated = oldRule.copy();
            updated.unit = name.getText().toString().trim();
            // Type 2 (difference) takes the point from the difference ids, and any other type from
            // the source ids. Type 1 (temperature) sets precision 2, and the others set 1.
            int typeIndex = type.getSelectedItemPosition();
            updated.sourceId = (String) (typeIndex == 2 ? differenceIds.get(difference.getSelectedItemPosition()) : sourceIds.get(source.getSelectedItemPosition()));
            updated.metric = typeIndex == 1 ? 2 : 1;
            updated.position = positions[positionSpinner.getSelectedItemPosition()];
            ThresholdEditor fields = calcHelper;
            double lowerBound;
            // A rule that fires only above a limit keeps its old lower bound, so an unused lower
            // field cannot fail the save; BELOW keeps the old upper bound in the same way.
            if (updated.position == RangePosition.ABOVE) {
                lowerBound = oldRule.min;
            } else {
                // saveInputs runs before each read from activeSettings(); the three values are
                // read by index: 0 lower limit, 1 upper limit, 2 return gap.
                fields.saveInputs();
                lowerBound = fields.activeSettings().parseValue(0, Strings.localize("Grenzwert zum Unterschreiten"));
            }
            updated.min = lowerBound;
            double upperBound;
            if (updated.position == RangePosition.BELOW) {
                upperBound = oldRule.max;
            } else {
                fields.saveInputs();
                upperBound = fields.activeSettings().parseValue(1, Strings.localize("Grenzwert zum Überschreiten"));
            }
            updated.max = upperBound;
            double seconds = AlarmPanel.parseInput(delay, Strings.localize("Verzögerung"));
            // Accepts whole seconds from 0 to Integer.MAX_VALUE. Traced: 30 passes, 2.5 fails the
            // rint check, -1 fails the sign check, NaN fails because NaN never equals itself, and
            // infinity fails the upper limit.
            if (seconds < 0 || seconds != Math.rint(seconds) || seconds > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(Strings.localize("Bitte ganze Sekunden ab 0 eingeben."));
            }
            // The checks above make this cast exact.
            updated.delaySeconds = (int) seconds;
            fields.saveInputs();
            updated.hysteresis = fields.activeSettings().parseValue(2, Strings.localize("Rückkehrabstand"));
            // enabledSwitch sets active, and repeatSwitch (the demo switch) sets allowDemo.
            updated.active = enabled.isChecked();
            updated.allowDemo = demoAllowed.isChecked();
            // If saveRule throws, dismiss and rebuild are skipped, so the user can correct the
            // input in the open dialog.
            panel.alarmState.saveRule(updated);
            form.dismiss();
            panel.rebuild();
        } catch (IllegalArgumentException | IllegalStateException error) {
            String message = Strings.localizeMessage(error.getMessage());
            errorView.setText(message);
            // Asks the view's parents to scroll so the whole error text is on screen.
            errorView.requestRectangleOnScreen(new Rect(0, 0, errorView.getWidth(), errorView.getHeight()), true);
        }
    }
}
