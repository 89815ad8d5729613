package app.ui2;

import java.util.function.Consumer;

/**
 * The accepted value is ignored. Each kind compares the session state read back against the
 * expected record.
 */
public final class ReadbackConsumer implements Consumer {
    public final int kind;
    public final MeterBleSession target;
    public final SettingsRecord expected;

    public ReadbackConsumer(MeterBleSession target, SettingsRecord expected, int kind) {
        this.kind = kind;
        this.target = target;
        this.expected = expected;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0: {
                long intervalMs = this.expected.interval;
                MeterBleSession bleSession = this.target;
                Long interval = bleSession.session.interval;
                // A null interval counts as unconfirmed.
                MeterBleSession.require("Messintervall beim R\u00fccklesen nicht best\u00e4tigt.", interval != null && interval.longValue() == intervalMs);
                bleSession.finishOperation("Ger\u00e4t best\u00e4tigt " + intervalMs + " ms Messintervall.", true);
                return;
            }
            case 1: {
                int displayIndex = this.expected.code;
                MeterBleSession bleSession = this.target;
                MeterSettings settings = bleSession.session;
                // Masking with 255 reads status byte 5 as 0..255, so 0xFF gives 255. Without
                // extended status, -1 is compared instead.
                MeterBleSession.require("Zweitanzeige beim R\u00fccklesen nicht best\u00e4tigt.", (settings.hasExtendedStatus() ? settings.status[5] & 255 : -1) == displayIndex);
                bleSession.finishOperation("Ger\u00e4t best\u00e4tigt Zweitanzeige " + bleSession.session.getDisplayOptions().get(displayIndex) + ".", true);
                return;
            }
            default: {
                MeterBleSession bleSession = this.target;
                // The device's search results may still show the old name until the device
                // reconnects.
                MeterBleSession.require("Neuer Name beim R\u00fccklesen nicht best\u00e4tigt.", bleSession.session.name.equals(this.expected.name));
                bleSession.finishOperation("Name zur\u00fcckgelesen: " + bleSession.session.name
                        + ". Die Suche zeigt ihn eventuell erst nach erneutem Verbinden.", true);
                return;
            }
        }
    }
}
