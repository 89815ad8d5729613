/*
 * Immutable alarm limit with color and label; a null label gets a default, and the color is forced
 * opaque, so 0x3366CC becomes 0xFF3366CC.
 */
package app.ui2;

public final class Threshold {
    public final String label;
    public final double limit;
    public final int color;

    public Threshold(double limit, int color, String label) {
        this.label = label == null ? "Alarmgrenze" : label;
        this.limit = limit;
        this.color = 0xFF000000 | color;
    }
}
