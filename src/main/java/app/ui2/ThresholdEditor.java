/*
 * Edits lower, upper and hysteresis limits for one of two sources. Slot 1 holds Celsius and slot 0
 * the other source. The three text fields always show the slot at selectedIndex. applyConfig saves
 * the field texts into the current slot, switches slot and unit, and reloads the fields only when
 * the slot or unit changed. It then relabels the fields and calls refreshStatus. refreshStatus
 * rebuilds the status text from the parsed bounds, the range rule and any notes.
 */
package app.ui2;

import android.widget.EditText;
import android.widget.TextView;

/** Text editor for the threshold settings of the selected source.
 *  Field changes are written only to the active settings; the other source keeps its own values. */
public final class ThresholdEditor {
    public final EditText[] inputs;
    public final TextView lowerLabel;
    public final TextView upperLabel;
    public final TextView hysteresisLabel;
    public final TextView statusView;
    /**
     * Only the starting slot is filled by the constructor; applyConfig creates the other slot when
     * it is first selected.
     */
    public final LimitValues[] settings = new LimitValues[2];
    public int selectedIndex;
    /**
     * True only while showInputs writes the fields.
     */
    public boolean updating;
    public String message = "";
    public String extraNote = "";
    public RangePosition limitType = RangePosition.ABOVE;

    public ThresholdEditor(boolean selectedIsCelsius, String initialUnit, Double selectedLower, Double selectedUpper, double selectedHysteresis,
                           EditText lower, EditText upper, EditText hysteresis, TextView lowerLabel, TextView upperLabel, TextView hysteresisLabel, TextView statusView) {
        inputs = new EditText[] {lower, upper, hysteresis};
        this.lowerLabel = lowerLabel;
        this.upperLabel = upperLabel;
        this.hysteresisLabel = hysteresisLabel;
        this.statusView = statusView;
        selectedIndex = selectedIsCelsius ? 1 : 0;
        settings[selectedIndex] = new LimitValues(selectedIsCelsius, initialUnit, selectedLower, selectedUpper, selectedHysteresis);
        showInputs();
        // The watcher is registered after showInputs, so the initial fill does not reach it.
        TextChangeWatcher watcher = new TextChangeWatcher(this, 1);
        for (EditText input : inputs) input.addTextChangedListener(watcher);
    }

    /**
     * Field i goes to displayTexts[i] (0 lower, 1 upper, 2 hysteresis). This must run before
     * selectedIndex changes so the texts land in the old slot.
     */
    public final void saveInputs() {
        for (int i = 0; i < inputs.length; i++)
            activeSettings().displayTexts[i] = inputs[i].getText().toString();
    }

    public final LimitValues activeSettings() {
        return settings[selectedIndex];
    }

    public final void refreshStatus() {
        String result = message;
        double lower = 0;
        double upper = 0;
        try {
            // ABOVE parses only the upper bound, BELOW only the lower, INSIDE both; an unused
            // bound stays 0. A parse failure drops only the range sentence.
            if (limitType != RangePosition.ABOVE)
                lower = activeSettings().convertToUnit(activeSettings().parseValue(0, Strings.translate("Grenzwert")));
            if (limitType != RangePosition.BELOW)
                upper = activeSettings().convertToUnit(activeSettings().parseValue(1, Strings.translate("Grenzwert")));
            result += "\n" + LimitValues.describeRange(limitType, lower, upper, activeSettings().unit) + ".";
        } catch (IllegalArgumentException ignored) {
        }
        result += "\n" + Strings.translate(limitType == RangePosition.INSIDE ? "Die beiden Bereichsgrenzen gehören dazu." :
                "Überschreiten bedeutet größer (>), Unterschreiten kleiner (<). Genau auf der Grenze löst die Bedingung nicht aus.");
        // For slot 0 with a one-sided limit, -0.03 and -0.02 are converted to the active unit to
        // show that the more negative value counts as smaller.
        if (selectedIndex == 0 && (limitType == RangePosition.BELOW || limitType == RangePosition.ABOVE)) {
            String firstExample = LimitValues.formatNumber(activeSettings().convertToUnit(-0.03));
            String secondExample = LimitValues.formatNumber(activeSettings().convertToUnit(-0.02));
            result += Strings.translate(" Beispiel Unterdruck: ") + firstExample + " " + activeSettings().unit + Strings.translate(" ist kleiner als ") + secondExample + " " + activeSettings().unit + ".";
        }
        boolean hasContent = false;
        // Scans by code point, so only a note with some non-whitespace character is appended;
        // empty or blank notes are skipped.
        for (int i = 0; i < extraNote.length(); ) {
            int codePoint = extraNote.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                hasContent = true;
                break;
            }
            i += Character.charCount(codePoint);
        }
        if (hasContent) result += "\n" + extraNote;
        // Text is set only when it differs from what is shown.
        if (!result.contentEquals(statusView.getText())) statusView.setText(result);
    }

    public final void showInputs() {
        updating = true;
        try {
            for (int i = 0; i < inputs.length; i++)
                inputs[i].setText(activeSettings().displayTexts[i]);
        } finally {
            // Reset in finally so a failing setText cannot leave the flag set.
            updating = false;
        }
    }

    public final void applyConfig(boolean celsius, String unit, RangePosition newType, String hint) {
        saveInputs();
        int newIndex = celsius ? 1 : 0;
        // Starts true only when the slot switches; a slot switch reloads the fields whether or not
        // the unit changes.
        boolean sourceOrUnitChanged = newIndex != selectedIndex;
        if (settings[newIndex] == null)
            settings[newIndex] = new LimitValues(celsius, unit, null, null, 0);
        selectedIndex = newIndex;
        limitType = newType;
        message = hint;
        extraNote = "";
        try {
            // On IllegalArgumentException the slot keeps its old unit and extraNote explains the
            // mismatch, so the fields are not reloaded into the new unit.
            sourceOrUnitChanged |= activeSettings().setUnit(unit);
        } catch (IllegalArgumentException ignored) {
            extraNote = Strings.translate("Eingabe bitte abschließen. Die Felder bleiben bis dahin in ") + activeSettings().unit +
                    Strings.translate("; die gewählte Quelle zeigt ") + unit + Strings.translate(". Keine Grenze wurde verändert.");
        }
        if (sourceOrUnitChanged) showInputs();

        // Labels use the slot's actual unit, which after a rejected change is still the old one
        // that matches the field contents.
        String selectedUnit = activeSettings().unit;
        String lowerText = Strings.translate(limitType == RangePosition.BELOW ? "Grenzwert zum Unterschreiten" : "Untere Grenze") + " (" + selectedUnit + ")";
        lowerLabel.setText(lowerText);
        String upperText = Strings.translate(limitType == RangePosition.ABOVE ? "Grenzwert zum Überschreiten" : "Obere Grenze") + " (" + selectedUnit + ")";
        upperLabel.setText(upperText);
        String hysteresisText = Strings.translate("Rückkehrabstand / Hysterese (") + selectedUnit + ")";
        hysteresisLabel.setText(hysteresisText);
        // Content descriptions copy the label texts just set, so they follow the same unit.
        inputs[0].setContentDescription(lowerLabel.getText());
        inputs[1].setContentDescription(upperLabel.getText());
        inputs[2].setContentDescription(hysteresisLabel.getText());
        // Runs last so the new hint, limit type and note are reflected.
        refreshStatus();
    }
}
