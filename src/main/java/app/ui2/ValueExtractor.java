/*
 * Reads the value field of a MeasuredValue as a double. Every mode returns the same field.
 */
package app.ui2;

import java.util.function.ToDoubleFunction;

public final class ValueExtractor implements ToDoubleFunction {
    public final int mode;

    public ValueExtractor(int mode) {
        this.mode = mode;
    }

    @Override // java.util.function.ToDoubleFunction
    public final double applyAsDouble(Object item) {
        switch (this.mode) {
            case 0:
                // Items that are not a MeasuredValue throw ClassCastException.
                return ((MeasuredValue) item).value;
            case 1:
                return ((MeasuredValue) item).value;
            default:
                return ((MeasuredValue) item).value;
        }
    }
}
