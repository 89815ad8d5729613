/*
 * Returns a new IllegalStateException on each call instead of throwing it.
 */
package app.ui2;

import java.util.function.Supplier;

public final class IllegalStateSupplier implements Supplier {
    @Override // java.util.function.Supplier
    public final Object get() {
        return new IllegalStateException();
    }
}
