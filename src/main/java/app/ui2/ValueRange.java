/*
 * Immutable numeric range with a step and label that records at construction whether it is usable.
 */
package app.ui2;

public final class ValueRange {
    public final double lower;
    public final double upper;
    public final double step;
    public final String label;
    public final boolean valid;

    public ValueRange(double lower, double upper, double step, String label) {
        this.lower = lower;
        this.upper = upper;
        this.step = step;
        this.label = label;
        // valid needs finite bounds with upper above lower, a finite span, and a finite positive
        // step. For example, 0 to 10 with step 0 is invalid.
        this.valid = Double.isFinite(lower) && Double.isFinite(upper) && Double.isFinite(upper - lower) && upper > lower && Double.isFinite(step) && step > 0.0d;
    }
}
