/*
 * Handles a characteristic notification once the task runs. It drops the value if its connection
 * is no longer the session's current one; otherwise it hands the value to
 * MeterBleSession.onCharacteristicChanged.
 */
package app.ui2;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import java.util.UUID;

public final class CharacteristicWriteTask implements Runnable {
    public final long timestamp;
    public final byte[] data;
    public final UUID characteristicId;
    public final BluetoothGatt gatt;
    public final GattCallbackBridge owner;

    public CharacteristicWriteTask(GattCallbackBridge owner, BluetoothGatt gatt, UUID characteristicId, byte[] data, long timestamp) {
        this.owner = owner;
        this.gatt = gatt;
        this.characteristicId = characteristicId;
        this.data = data;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        MeterBleSession session = owner.manager;
        if (session.isCurrentGatt(gatt)) {
            if (MeterBleSession.LIVE_UUID.equals(characteristicId)) {
                // elapsedRealtime counts from boot and is not moved by wall-clock changes, so
                // liveSeen stays comparable across time adjustments.
                session.liveSeen = SystemClock.elapsedRealtime();
            }
            MeterBleSession.onCharacteristicChanged(session, characteristicId, data, timestamp);
        }
    }
}
