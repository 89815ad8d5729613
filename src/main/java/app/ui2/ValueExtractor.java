package app.ui2;

import java.util.function.ToDoubleFunction;

/**
 * Every mode returns the measured value as it is. The mode does not pick a different field.
 */
public final class ValueExtractor implements ToDoubleFunction {
    public final int mode;

    public ValueExtractor(int i) {
        this.mode = i;
    }

    @Override // java.util.function.ToDoubleFunction
    public final double applyAsDouble(Object obj) {
        switch (this.mode) {
            case 0:
                return ((MeasuredValue) obj).value;
            case 1:
                return ((MeasuredValue) obj).value;
            default:
                return ((MeasuredValue) obj).value;
        }
    }
}
