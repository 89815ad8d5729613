/*
 * Colored band of a scale: a threshold where the band starts, a label, and a color that stays
 * mutable.
 */
package app.ui2;

public final class ColorRange {
    public final double threshold;
    public final String label;
    public int color;

    public ColorRange(double threshold, int color, String label) {
        this.threshold = threshold;
        this.label = label;
        this.color = color;
    }
}
