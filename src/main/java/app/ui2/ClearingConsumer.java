/*
 * Once a byte array arrives, clears the session's pending connecting operation and schedules a
 * live read at the stored offset.
 */
package app.ui2;

import java.util.function.Consumer;

public final class ClearingConsumer implements Consumer {
    public final MeterBleSession owner;
    public final long offset;

    public ClearingConsumer(MeterBleSession owner, long offset) {
        this.owner = owner;
        this.offset = offset;
    }

    @Override
    public final void accept(Object value) {
        byte[] unused = (byte[]) value;
        owner.connectingOp = null;
        owner.scheduleLiveRead(this.offset);
    }
}
