package app.ui2;

/** Ein Messwert mit Einheit und Anzahl der Nachkommastellen. */
public final class MeasuredValue {
    public double value;
    public final String unit;
    public int color;

    /**
     * Parameter order is value, digits, unit, unlike the field order.
     */
    public MeasuredValue(double value, int digits, String unit) {
        this.value = value;
        this.unit = unit;
        this.color = digits;
    }
}
