/*
 * Recomputes the whole rule form from the current spinner selections each time it runs, so it can
 * be rerun after any change. It reads the type and sensor positions, looks up the chosen point or
 * unit name and resolves that name's display unit through the owner's hub. It passes the unit, the
 * limit type and the translated hint to the ThresholdEditor and sets the visibility of four rows.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Reshapes the rule form from two selections. The type decides the item list, the unit request and
 * the hint. The sensorSpinner position picks the RangePosition and which rows show.
 */
public final class RuleFormUpdater
implements Runnable {
    public final AlarmPanel owner;
    public final Spinner typeSpinner;
    public final Spinner sensorSpinner;
    public final ArrayList pointItems;
    public final Spinner pointSpinner;
    public final ArrayList unitItems;
    public final Spinner unitSpinner;
    public final LinearLayout unitRow;
    public final LinearLayout pointRow;
    public final ThresholdEditor form;
    /**
     * Indexed by the sensorSpinner position, so it needs one entry for each item in that spinner.
     */
    public final RangePosition[] rules;
    public final LinearLayout modeRow;
    public final LinearLayout returnRow;

    public RuleFormUpdater(AlarmPanel owner, Spinner typeSpinner, Spinner sensorSpinner, ArrayList pointItems, Spinner pointSpinner, ArrayList unitItems, Spinner unitSpinner, LinearLayout unitRow, LinearLayout pointRow, ThresholdEditor thresholdEditor, RangePosition[] limitTypes, LinearLayout modeRow, LinearLayout returnRow) {
        this.owner = owner;
        this.typeSpinner = typeSpinner;
        this.sensorSpinner = sensorSpinner;
        this.pointItems = pointItems;
        this.pointSpinner = pointSpinner;
        this.unitItems = unitItems;
        this.unitSpinner = unitSpinner;
        this.unitRow = unitRow;
        this.pointRow = pointRow;
        this.form = thresholdEditor;
        this.rules = limitTypes;
        this.modeRow = modeRow;
        this.returnRow = returnRow;
    }

    @Override
    public final void run() {
        String hint;
        int typePosition = this.typeSpinner.getSelectedItemPosition();
        int rulePosition = this.sensorSpinner.getSelectedItemPosition();
        // Type 2 picks from the point list, every other type from the unit list.
        ArrayList items = typePosition == 2 ? this.pointItems : this.unitItems;
        Spinner spinner = typePosition == 2 ? this.pointSpinner : this.unitSpinner;
        // Both positions must be valid, because a -1 position with nothing selected would make
        // these lookups throw.
        String itemName = (String) items.get(spinner.getSelectedItemPosition());
        // Unit mode 2 is requested for the temperature type and unit mode 1 for every other type.
        String displayUnit = MeasurementUtils.getDisplayUnit(this.owner.hub, itemName, typePosition == 1 ? 2 : 1);
        // Type 2 shows the point row and hides the unit row; every other type does the reverse.
        this.unitRow.setVisibility(typePosition == 2 ? View.GONE : View.VISIBLE);
        this.pointRow.setVisibility(typePosition == 2 ? View.VISIBLE : View.GONE);
        // Only type 1 is a temperature rule, and this flag goes to the editor.
        boolean temperatureRule = typePosition == 1;
        RangePosition limitType = this.rules[rulePosition];
        if (typePosition == 2) {
            hint = "Grenzen gelten f\u00fcr die gew\u00e4hlte Differenz in ihrer Anzeigeeinheit.";
        } else if (typePosition == 1) {
            hint = "Nur empfangene Sensortemperatur wird gepr\u00fcft. Ohne Temperaturwert wartet die Regel.";
        } else {
            hint = "Grenzen und R\u00fcckkehrabstand verwenden die Anzeigeeinheit des gew\u00e4hlten Messpunkts.";
        }
        // The hint is translated once, after the branch picks the German source text.
        hint = Strings.translate(hint);
        this.form.applyConfig(temperatureRule, displayUnit, limitType, hint);
        // Sensor position 0 hides the mode row and position 1 hides the return row, so position 2
        // or above shows both.
        this.modeRow.setVisibility(rulePosition == 0 ? View.GONE : View.VISIBLE);
        this.returnRow.setVisibility(rulePosition != 1 ? View.VISIBLE : View.GONE);
    }
}
