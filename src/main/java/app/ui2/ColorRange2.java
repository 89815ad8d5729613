/*
 * Immutable colored value band from min to max, with a label that defaults to "Farbbereich" when
 * null.
 */
package app.ui2;

public final class ColorRange2 {
    public final String label;
    public final double min;
    public final double max;
    public final int color;

    public ColorRange2(double min, double max, int color, String label) {
        this.label = label == null ? "Farbbereich" : label;
        this.min = min;
        this.max = max;
        // ORing with -16777216 (0xFF000000) forces full alpha, so a color passed as 0x00FF00
        // becomes opaque green.
        this.color = color | -16777216;
    }
}
