/*
 * Maps any input to a new empty ArrayList, whatever its kind number. The input is cast to String
 * first, so a non-null value of another type throws ClassCastException.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.function.Function;

public final class ListFactory implements Function {
    public final int kind;

    public ListFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object current) {
        int kind = this.kind;
        String serial = (String) current;
        return switch (kind) {
            case 0 -> new ArrayList<>();
            case 1 -> new ArrayList<>();
            default -> new ArrayList<>();
        };
    }
}
