package app.ui2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * The two limit values and the return distance of an alarm, kept in bar or °C
 * and shown in the selected unit.
 */
public final class LimitValues {
    public static final MathContext ROUNDING = new MathContext(12, RoundingMode.HALF_UP);
    public final boolean celsius;
    public String unit;
    /** Active limit values normalised to bar or °C. */
    public final Double[] values;
    /** Texts of the active values in the current unit. */
    public final String[] texts;
    /** Current input texts. */
    public final String[] displayTexts;

    /**
     * A null gw or rw means not set and shows as empty text. rh is primitive, so index 2 always
     * holds a value.
     */
    public LimitValues(boolean celsius, String unit, Double gw, Double rw, double rh) {
        values = new Double[3]; texts = new String[3]; displayTexts = new String[3];
        this.celsius = celsius;
        // Temperature limits always use °C, whatever unit is passed.
        if (celsius) unit = "°C";
        else if (!PressureUnits.isKnownUnit(unit)) Failures.throwIllegalArgument("Druckeinheit nicht unterstützt.");
        this.unit = unit;
        Double[] input = { gw, rw, rh };
        for (int i = 0; i < 3; i++) {
            values[i] = input[i];
            texts[i] = input[i] == null ? "" : formatNumber(convertToUnit(input[i]));
            displayTexts[i] = texts[i];
        }
    }

    /**
     * Switches to another unit: the current input is parsed in the old unit and
     * shown again in the new one. Returns false if the unit stays the same.
     */
    public boolean setUnit(String newUnit) {
        if (celsius) newUnit = "°C";
        else if (!PressureUnits.isKnownUnit(newUnit)) {
            Failures.throwIllegalArgument("Druckeinheit nicht unterstützt.");
            return false;
        }
        // Returns false with nothing changed when the unit stays the same.
        if (newUnit.equals(unit)) return false;
        Double[] parsed = new Double[3]; String[] converted = new String[3];
        for (int i = 0; i < 3; i++) {
            String label = i == 2 ? "Rückkehrabstand" : "Grenzwert";
            // Parsing uses this.unit, so the old unit must stay in place until the loop ends.
            parsed[i] = displayTexts[i].isBlank() ? null : parseValue(i, label);
            Double inUnit = parsed[i] == null ? null : celsius ? parsed[i] : PressureUnits.convertFromBar(parsed[i], newUnit);
            if (parsed[i] != null && inUnit == null) throw new IllegalArgumentException("Wert in " + newUnit + " nicht darstellbar.");
            converted[i] = inUnit == null ? "" : formatNumber(inUnit);
        }
        // State changes only after all three values have converted. A failure leaves the old unit
        // and texts intact.
        unit = newUnit;
        System.arraycopy(parsed, 0, values, 0, 3); System.arraycopy(converted, 0, texts, 0, 3); System.arraycopy(converted, 0, displayTexts, 0, 3);
        return true;
    }
    public double convertToUnit(double bar) { return celsius ? bar : PressureUnits.convertFromBar(bar, unit); }
    /**
     * Unedited text returns the stored value, so rounding in the shown text never alters it. A
     * comma decimal separator is accepted, and empty input is rejected rather than read as 0.
     */
    public double parseValue(int index,String label){String text=displayTexts[index].trim();if(text.isEmpty()){Failures.throwIllegalArgument(label+" fehlt. Leere Felder werden nicht als 0 angenommen.");return 0.0;}if(text.equals(texts[index])&&values[index]!=null)return values[index];double n;try{n=Double.parseDouble(text.replace(',','.'));if(!Double.isFinite(n))throw new NumberFormatException();}catch(NumberFormatException e){Failures.throwIllegalArgument(label+": bitte eine gültige Zahl eingeben.");return 0.0;}double bar=celsius?n:PressureUnits.convertToBar(n,unit);if(!Double.isFinite(bar)){Failures.throwIllegalArgument(label+": Wert ist zu groß.");return 0.0;}return bar;}
    /**
     * Rounds to 12 significant digits, half up, and drops trailing zeros. For example, 1.50 gives
     * "1,5", and 0.1 + 0.2 gives "0,3".
     */
    public static String formatNumber(double d){if(!Double.isFinite(d)){Failures.throwIllegalArgument("Keine endliche Zahl.");return null;}return BigDecimal.valueOf(d).round(ROUNDING).stripTrailingZeros().toPlainString().replace('.',',');}
    /**
     * ABOVE shows only r and BELOW only g. The two range types show both limits.
     */
    public static String describeRange(RangePosition type, double g, double r, String unit) {
        return switch (type) {
            case ABOVE -> "Messwert überschreitet " + formatNumber(r) + " " + unit;
            case BELOW -> "Messwert unterschreitet " + formatNumber(g) + " " + unit;
            case OUTSIDE -> "Messwert außerhalb " + formatNumber(g) + " bis " + formatNumber(r) + " " + unit;
            case INSIDE -> "Messwert innerhalb " + formatNumber(g) + " bis " + formatNumber(r) + " " + unit + " (einschließlich Grenzen)";
        };
    }
}
