/*
 * Carries a Bluetooth GATT callback, or the end of a history read, over to MeterBleSession. mode
 * chooses the case, and target, extra, arg1 and arg2 hold its arguments. Modes 0 to 2 take a
 * GattCallbackBridge and first check that the reporting BluetoothGatt is the session's current
 * one, so callbacks from an older connection are dropped. Mode 0 handles connection state, mode 1
 * handles MTU results and mode 2 handles RSSI reads. Any other mode decides whether a finished
 * history read ends now or is tried again one second later through DeferredStart.
 */
package app.ui2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.ui.ViewFactory;

/** Verarbeitet GATT-Rückmeldungen und den Abschluss von Verlaufsabfragen; {@code mode} wählt den Fall. */
public final class GattCallbackRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object extra;
    /**
     * In modes 0 to 2, arg1 and arg2 are the callback's two ints (status and new state, MTU and
     * status, or RSSI and status); otherwise they are the expected value and the retries left.
     */
    public final int arg1;
    public final int arg2;

    public GattCallbackRunnable(Object target, Object extra, int arg1, int arg2, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                GattCallbackBridge gattCallbackBridge = (GattCallbackBridge) this.target;
                BluetoothGatt bluetoothGatt = (BluetoothGatt) this.extra;
                int status = this.arg1;
                int newState = this.arg2;
                MeterBleSession meterBleSession = gattCallbackBridge.manager;
                if (meterBleSession.isCurrentGatt(bluetoothGatt)) {
                    // A failed status disconnects whatever newState says.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        meterBleSession.disconnectWithError("Verbindung abgebrochen, Bluetooth-Code " + status);
                        return;
                    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // ready is set before discovery starts; the status line is sent only while
                        // the reporter is connected.
                        meterBleSession.ready = true;
                        try {
                            ViewFactory reporter = meterBleSession.callback;
                            if (reporter.isConnected()) {
                                ((BleDeviceManager) reporter.third).sessionHub.onConnectionStatus((String) reporter.first, "Verbunden, Dienste werden geprüft");
                            }
                            // A false return means discovery never started, which is handled as a
                            // connection error.
                            if (!bluetoothGatt.discoverServices()) {
                                meterBleSession.disconnectWithError("Diensterkennung konnte nicht starten.");
                                return;
                            }
                            // The connect timeout is restarted at 15 s so that service discovery
                            // gets a fresh window; removing it first keeps only one pending
                            // timeout.
                            meterBleSession.mainHandler.removeCallbacks(meterBleSession.connectTimeout);
                            meterBleSession.mainHandler.postDelayed(meterBleSession.connectTimeout, 15000L);
                            return;
                        } catch (RuntimeException e) {
                            meterBleSession.disconnectWithError("Diensterkennung: " + MeterBleSession.messageOf(e));
                            return;
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        meterBleSession.disconnectWithError("Getrennt. Letzte Messwerte sind nicht mehr live.");
                        return;
                    } else {
                        // Other states, such as connecting or disconnecting, are ignored.
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                GattCallbackBridge gattCallbackBridge2 = (GattCallbackBridge) this.target;
                BluetoothGatt bluetoothGatt2 = (BluetoothGatt) this.extra;
                int mtu = this.arg1;
                int mtuStatus = this.arg2;
                MeterBleSession meterBleSession2 = gattCallbackBridge2.manager;
                if (meterBleSession2.isCurrentGatt(bluetoothGatt2)) {
                    // MTU results are logged only on debuggable builds, and only for one model
                    // string.
                    if (meterBleSession2.isDebuggable() && meterBleSession2.model.equals("MD-S261")) {
                        Log.i("Meter-History", meterBleSession2.model + " MTU " + mtu + " result=" + mtuStatus);
                    }
                    // While queueHeld is set, the queue waits. The first MTU result clears it,
                    // cancels the timeout and resumes the queue, and later results change nothing.
                    if (meterBleSession2.queueHeld) {
                        meterBleSession2.queueHeld = false;
                        meterBleSession2.mainHandler.removeCallbacks(meterBleSession2.connectTimeout);
                        meterBleSession2.processQueue();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                GattCallbackBridge gattCallbackBridge3 = (GattCallbackBridge) this.target;
                BluetoothGatt bluetoothGatt3 = (BluetoothGatt) this.extra;
                int rssi = this.arg1;
                int rssiStatus = this.arg2;
                MeterBleSession meterBleSession3 = gattCallbackBridge3.manager;
                if (meterBleSession3.isCurrentGatt(bluetoothGatt3)) {
                    meterBleSession3.onRssiRead(rssi, rssiStatus);
                    return;
                }
                return;
            default:
                MeterBleSession meterBleSession4 = (MeterBleSession) this.target;
                String message = (String) this.extra;
                int expected = this.arg1;
                int retries = this.arg2;
                // Any model but the one checked here finishes at once; the record checks below
                // apply to that model only.
                if (!meterBleSession4.model.equals("MD-S261")) {
                    meterBleSession4.finishOperation(message, true);
                    return;
                } else if ((meterBleSession4.session.recordTotal.longValue() != 0 && (meterBleSession4.session.recordFlags <= 0 || meterBleSession4.session.recordFlags >= expected)) || retries <= 0) {
                    // When the device reports zero records, a note saying so is appended to the
                    // message.
                    meterBleSession4.finishOperation(meterBleSession4.session.recordTotal.longValue() == 0 ? message.concat(" Das Gerät meldet noch keine gespeicherten Messwerte.") : message, true);
                    return;
                } else {
                    // Tries again after 1 s with the same pending action, message, expected value
                    // and retry count, which is passed on unchanged.
                    meterBleSession4.mainHandler.postDelayed(new DeferredStart(meterBleSession4, meterBleSession4.pendingAction, message, expected, retries), 1000L);
                    return;
                }
        }
    }
}
