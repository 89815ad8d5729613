/*
 * Handles a characteristic read result for the current connection; reads from a replaced
 * connection are dropped. When session.isDebuggable() holds, reads of the records characteristic
 * are logged as hex. The first read (index 0) is also fed to the notification path, unless the
 * session is cancelled or the read is the one-byte echo of the pending archive request.
 */
package app.ui2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public final class RecordsReadTask implements Runnable {
    public final GattCallbackBridge owner;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final int index;
    public final byte[] data;
    public final long timestamp;

    public RecordsReadTask(GattCallbackBridge owner, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int index, byte[] data, long timestamp) {
        this.owner = owner;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.index = index;
        this.data = data;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        MeterBleSession session = owner.manager;
        if (!session.isCurrentGatt(gatt)) {
            return;
        }
        // Compares by reference with the stored characteristic object, not by UUID.
        if (session.isDebuggable() && session.characteristics.get("records") == characteristic) {
            session.logHex("records-read-" + index, data);
        }
        if (index == 0 && !session.cancelled) {
            UUID uuid = characteristic.getUuid();
            PendingTask pendingTask = session.pendingArchive;
            // A single byte on the records characteristic matching the pending request is not forwarded
            boolean pendingArchiveReply = pendingTask != null && data.length == 1 && (data[0] & 0xFF) == pendingTask.id &&
                    session.characteristics.get("records") != null &&
                    session.characteristics.get("records").getUuid().equals(uuid);
            if (!pendingArchiveReply) {
                MeterBleSession.onCharacteristicChanged(session, characteristic.getUuid(), data, timestamp);
            }
        }
        // Runs for every index and even after cancellation, with both flags false.
        MeterBleSession.onCharacteristicResponse(session, characteristic, false, false, index, data);
    }
}
