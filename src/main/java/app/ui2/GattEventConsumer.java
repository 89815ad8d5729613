/*
 * A single Consumer class whose kind, fixed at construction, selects which MeterBleSession handler
 * a GATT request callback feeds. Byte arrays from reads are passed to the session's characteristic
 * parsing. Strings are error or symbol text, stored in the session's messages or in the pending
 * unit change. Some kinds also request fresh status or queue another read. Each branch casts value
 * to the type its kind expects, so a consumer must be paired with a request that delivers that
 * type.
 */
package app.ui2;

import java.util.List;
import java.util.function.Consumer;

public final class GattEventConsumer implements Consumer {
    public final int kind;
    public final MeterBleSession presenter;

    public GattEventConsumer(MeterBleSession deviceConnection, int kind) {
        this.kind = kind;
        this.presenter = deviceConnection;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object value) {
        // Kinds 0 to 12 have their own case; any other kind falls to the default branch.
        switch (this.kind) {
            case 0:
                this.presenter.handleError((String) value);
                return;
            case 1: {
                byte[] result = (byte[]) value;
                // The byte result is not inspected; the operation is finished as successful with a
                // fixed message.
                this.presenter.finishOperation("Nullstellungsbefehl gesendet. Gerätestatus gelesen, fachlicher Ergebniscode ungeklärt. Display und folgenden Messwert prüfen.", true);
                return;
            }
            case 2: {
                byte[] previous = (byte[]) value;
                // The written bytes are not used; a status read follows.
                this.presenter.requestStatus();
                return;
            }
            case 3: {
                String symbol = (String) value;
                MeterBleSession connection = this.presenter;
                PressureUnitState pressureUnitState = connection.unitChange;
                // Only while a unit change is pending is the symbol recorded and fresh status
                // requested; with none pending the value is dropped.
                if (pressureUnitState != null) {
                    pressureUnitState.message = symbol;
                    connection.requestStatus();
                    return;
                }
                return;
            }
            case 4: {
                String message = (String) value;
                MeterBleSession connection = this.presenter;
                // Clearing connectingOp and setting liveDisabled marks live values as unavailable,
                // and the error text is passed on through the session callback.
                connection.connectingOp = null;
                connection.liveDisabled = true;
                connection.callback.notifySession("Livewerte konnten nicht gelesen werden: " + message);
                return;
            }
            case 5: {
                List parsed = (List) value;
                MeterBleSession connection = this.presenter;
                connection.session.recordList = parsed;
                connection.finishOperation("", true);
                return;
            }
            case 6: {
                byte[] result = (byte[]) value;
                MeterBleSession connection = this.presenter;
                // A live read is queued only for model "MD-S261" when the session can read "live";
                // failures of that read return through kind 10.
                if (connection.model.equals("MD-S261") && connection.session.canRead("live")) {
                    connection.queue.add(new GattRequest(connection.characteristics.get("live"), false, null, new RecordsConsumer(), new GattEventConsumer(connection, 10), false));
                    return;
                }
                return;
            }
            case 7: {
                String symbol = (String) value;
                PressureUnitState pressureUnitState = this.presenter.unitChange;
                if (pressureUnitState != null) {
                    pressureUnitState.message = symbol;
                    return;
                }
                return;
            }
            case 8: {
                byte[] bytes = (byte[]) value;
                MeterBleSession connection = this.presenter;
                try {
                    // A parse failure is stored as the "model" message instead of leaving the
                    // callback.
                    connection.session.applyCharacteristic("model", bytes);
                    return;
                } catch (IllegalArgumentException error) {
                    connection.session.messages.put("model", error.getMessage());
                    return;
                }
            }
            case 9: {
                String message = (String) value;
                this.presenter.session.messages.put("model", message);
                return;
            }
            case 10: {
                String error = (String) value;
                PressureUnitState pressureUnitState = this.presenter.unitChange;
                if (pressureUnitState != null) {
                    pressureUnitState.message = error;
                    return;
                }
                return;
            }
            case 11: {
                String error = (String) value;
                this.presenter.session.messages.put("live", error);
                return;
            }
            case 12: {
                byte[] bytes = (byte[]) value;
                MeterBleSession connection = this.presenter;
                try {
                    connection.session.applyCharacteristic("interval", bytes);
                    return;
                } catch (IllegalArgumentException ignored) {
                    return;
                }
            }
            // Any kind above 12 lands here and stores the string as the "interval" error.
            default: {
                String error = (String) value;
                this.presenter.session.messages.put("interval", error);
                return;
            }
        }
    }
}
