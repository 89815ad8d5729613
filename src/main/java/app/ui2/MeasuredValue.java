package app.ui2;

/** Ein Farbbereich: Anfang auf der Skala, Name und Farbe. */
public final class MeasuredValue {
    public double value;
    public final String unit;
    public int color;

    /**
     * Parameter order is value, color, unit, unlike the field order.
     */
    public MeasuredValue(double value, int color, String unit) {
        this.value = value;
        this.unit = unit;
        this.color = color;
    }
}
