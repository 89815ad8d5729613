package app.ui2;

import java.util.function.Consumer;

/**
 * Accepts any response, including null, with no side effects.
 */
public final class RecordsConsumer implements Consumer<byte[]> {
    @Override public final void accept(byte[] response){
        // Die Antwort wird nicht ausgewertet.
    }
}
