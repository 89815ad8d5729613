package app.ui2;

import java.util.function.ToIntFunction;

/**
 * Extracts an int from either an int array or a label, chosen by {@code kind}.
 */
public final class IntValueExtractor implements ToIntFunction {
    public final int kind;

    public IntValueExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public int applyAsInt(Object argument) {
        // kind 0 reads the first element of an int array. Any other value reads sortKey. An
        // argument of the wrong type throws ClassCastException.
        switch (kind) {
            case 0:
                return ((int[]) argument)[0];
            default:
                return ((LabelInfo) argument).sortKey;
        }
    }
}
