/*
 * Mutable description of one limit: its source, metric, position against min and max, hysteresis,
 * delay and two flags, defaulting to ABOVE over 0 to 100 with both flags true.
 */
package app.ui2;

/** Beschreibung eines Grenzwerts. */
public final class ThresholdConfig {
    public String title = "";
    public String unit = "";
    public String sourceId = "";
    public int metric = 1;
    public RangePosition position = RangePosition.ABOVE;
    public double min = 0;
    public double max = 100;
    public double hysteresis = 0;
    public int delaySeconds = 0;
    public boolean active = true;
    public boolean allowDemo = true;
    /**
     * Every field is a primitive, a String or an enum constant, so this field-by-field copy shares
     * nothing mutable with the original.
     */
    public ThresholdConfig copy() {
        ThresholdConfig copy = new ThresholdConfig();
        copy.title = title; copy.unit = unit; copy.sourceId = sourceId; copy.metric = metric;
        copy.position = position; copy.min = min; copy.max = max; copy.hysteresis = hysteresis;
        copy.delaySeconds = delaySeconds; copy.active = active; copy.allowDemo = allowDemo;
        return copy;
    }
}
