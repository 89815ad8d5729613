package app.ui2;

import java.util.function.Consumer;

/**
 * Mode 0 handles a characteristic read. Status, interval and units are logged in hex as key-read,
 * and then parsed. An IllegalArgumentException from parsing is ignored. Other modes store the
 * string under the key in messages.
 */
public final class ValueConsumer implements Consumer {
    public final int mode;
    public final MeterBleSession meter;
    public final String key;

    public ValueConsumer(MeterBleSession meterBleSession, String str, int i) {
        this.mode = i;
        this.meter = meterBleSession;
        this.key = str;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                byte[] bytes = (byte[]) obj;
                String str = this.key;
                boolean equals = str.equals("status");
                MeterBleSession meterBleSession = this.meter;
                if (equals || str.equals("interval") || str.equals("units")) {
                    meterBleSession.logHex(str.concat("-read"), bytes);
                }
                try {
                    meterBleSession.session.applyCharacteristic(str, bytes);
                } catch (IllegalArgumentException unused) {
                }
                return;
            default:
                this.meter.session.messages.put(this.key, (String) obj);
                return;
        }
    }
}
