/*
 * Handles the end of a GATT write: type 0 is a characteristic write, and any other type is a
 * descriptor write. Both ignore callbacks from a gatt that is no longer the manager's current one.
 * Both pass the result to onCharacteristicResponse, using the two boolean flags to tell a
 * descriptor write apart from a characteristic write.
 */
package app.ui2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;

/**
 * Verarbeitet den Abschluss eines Characteristic-Schreibvorgangs (type 0) oder eines Descriptor-Schreibvorgangs
 * für die aktuelle GATT-Verbindung.
 */
public final class WriteCompleteTask implements Runnable {

    public final GattCallbackBridge target;
    public final BluetoothGatt gatt;
    public final Parcelable value;
    public final int status;
    public final int type;

    public WriteCompleteTask(GattCallbackBridge target, BluetoothGatt gatt, Parcelable value, int status, int type) {
        this.target = target;
        this.gatt = gatt;
        this.value = value;
        this.status = status;
        this.type = type;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) value;
                if (target.manager.isCurrentGatt(gatt)) {
                    // In debuggable builds, the bytes of the current operation are logged with the
                    // status when the characteristic is the same object as the one stored under
                    // "records".
                    if (target.manager.isDebuggable() && characteristic == target.manager.characteristics.get("records") && target.manager.currentOp != null && target.manager.currentOp.value != null) {
                        target.manager.logHex("records-write-" + status, target.manager.currentOp.value);
                    }
                    MeterBleSession.onCharacteristicResponse(target.manager, characteristic, false, true, status, null);
                }
                break;
            }
            default: {
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) value;
                // Only writes to the descriptor whose UUID equals CCC_DESCRIPTOR_UUID are
                // forwarded, reported under the descriptor's own characteristic; writes to other
                // descriptors are dropped.
                if (target.manager.isCurrentGatt(gatt) && MeterBleSession.CCC_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
                    MeterBleSession.onCharacteristicResponse(target.manager, descriptor.getCharacteristic(), true, false, status, null);
                }
                break;
            }
        }
    }
}
