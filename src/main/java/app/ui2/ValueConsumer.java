/*
 * Puts values read from a meter into its session under a fixed key, as raw bytes in mode 0 or as a
 * message string otherwise.
 */
package app.ui2;

import java.util.function.Consumer;

public final class ValueConsumer implements Consumer {
    public final int mode;
    public final MeterBleSession meter;
    public final String key;

    public ValueConsumer(MeterBleSession meter, String key, int mode) {
        this.mode = mode;
        this.meter = meter;
        this.key = key;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object value) {
        switch (this.mode) {
            case 0:
                byte[] bytes = (byte[]) value;
                // Only status, interval and units reads are logged as hex, under the key plus
                // "-read", for example "status-read".
                if (key.equals("status") || key.equals("interval") || key.equals("units")) {
                    meter.logHex(key.concat("-read"), bytes);
                }
                try {
                    // An IllegalArgumentException from applyCharacteristic is caught here, so a
                    // rejected read never reaches the caller.
                    meter.session.applyCharacteristic(key, bytes);
                } catch (IllegalArgumentException unused) {
                }
                return;
            default:
                // Other modes expect a String and store it in the session's messages under the
                // key.
                this.meter.session.messages.put(this.key, (String) value);
                return;
        }
    }
}
