package app.ui2;

import java.util.function.Consumer;

/** Success callback for a request whose value is not needed. */
public final class EmptyValue implements Consumer {
    @Override public final void accept(Object value) {}
}
