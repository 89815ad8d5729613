/*
 * Confirms a setting read back from the meter after a write. kind picks the check: 0 compares the
 * interval, 1 compares the second-display code and any other value compares the name. accept
 * ignores its argument and reads target.session. The match result goes to MeterBleSession.require
 * before finishOperation reports the confirmed value.
 */
package app.ui2;

import java.util.function.Consumer;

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
                Long interval = target.session.interval;
                // A null session interval fails the check, and the comparison uses the unboxed
                // long value.
                MeterBleSession.require("Messintervall beim R\u00fccklesen nicht best\u00e4tigt.", interval != null && interval.longValue() == intervalMs);
                target.finishOperation("Ger\u00e4t best\u00e4tigt " + intervalMs + " ms Messintervall.", true);
                return;
            }
            case 1: {
                int displayIndex = this.expected.code;
                MeterSettings settings = target.session;
                // Status byte 5 is masked to 0..255, so a stored byte -2 compares as 254. Without
                // extended status, -1 is compared instead.
                MeterBleSession.require("Zweitanzeige beim R\u00fccklesen nicht best\u00e4tigt.", (settings.hasExtendedStatus() ? settings.status[5] & 255 : -1) == displayIndex);
                // The confirmed code indexes the session's display option list to name the chosen
                // display.
                target.finishOperation("Ger\u00e4t best\u00e4tigt Zweitanzeige " + target.session.getDisplayOptions().get(displayIndex) + ".", true);
                return;
            }
            default: {
                MeterBleSession.require("Neuer Name beim R\u00fccklesen nicht best\u00e4tigt.", target.session.name.equals(this.expected.name));
                target.finishOperation("Name zur\u00fcckgelesen: " + target.session.name
                        + ". Die Suche zeigt ihn eventuell erst nach erneutem Verbinden.", true);
                return;
            }
        }
    }
}
