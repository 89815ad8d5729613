/*
 * Forwards every BluetoothGatt callback to the MeterBleSession's mainHandler, so each event is
 * handled on that handler's thread instead of the thread the callback arrives on. Each callback
 * wraps its arguments in a task: GattCallbackRunnable for connection state, MTU and RSSI (modes 0,
 * 1, 2); GattTask for service discovery; RecordsReadTask for reads; CharacteristicWriteTask for
 * notifications; and WriteCompleteTask for characteristic and descriptor writes (modes 0, 1). Byte
 * values pass through copyBytes and get their receipt time before posting. Both the old and new
 * read and changed overloads are overridden, and the old ones act only below API 33, so each event
 * is posted once.
 */
package app.ui2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import java.util.UUID;

public final class GattCallbackBridge extends BluetoothGattCallback {
    public final MeterBleSession manager;

    public GattCallbackBridge(MeterBleSession manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        manager.mainHandler.post(new GattCallbackRunnable(this, gatt, status, newState, 0));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // For MTU and RSSI the measured value comes first and status second, while connection
        // state passes status first. The mode argument tells the runnable how to read the two
        // ints.
        manager.mainHandler.post(new GattCallbackRunnable(this, gatt, mtu, status, 1));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        manager.mainHandler.post(new GattCallbackRunnable(this, gatt, rssi, status, 2));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        manager.mainHandler.post(new GattTask(this, gatt, status, 1));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Data and timestamp are taken here rather than inside the task, so the time reflects
        // arrival and not when the handler gets to run.
        byte[] data = MeterBleSession.copyBytes(value);
        long receivedAt = System.currentTimeMillis();
        manager.mainHandler.post(
                new RecordsReadTask(this, gatt, characteristic, status, data, receivedAt));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // From API 33 on the variant that receives the value directly is called instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The value is read from the characteristic at callback time, the only source of data
            // in this older overload.
            byte[] data = MeterBleSession.copyBytes(characteristic.getValue());
            long receivedAt = System.currentTimeMillis();
            manager.mainHandler.post(
                    new RecordsReadTask(this, gatt, characteristic, status, data, receivedAt));
        }
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Only the characteristic's UUID is passed on, so the task identifies the source without
        // holding the characteristic.
        UUID id = characteristic.getUuid();
        byte[] data = MeterBleSession.copyBytes(value);
        long receivedAt = System.currentTimeMillis();
        manager.mainHandler.post(new CharacteristicWriteTask(this, gatt, id, data, receivedAt));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Same API gate as the older read overload, so notifications are not posted twice on API
        // 33 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            UUID id = characteristic.getUuid();
            byte[] data = MeterBleSession.copyBytes(characteristic.getValue());
            long receivedAt = System.currentTimeMillis();
            manager.mainHandler.post(
                    new CharacteristicWriteTask(this, gatt, id, data, receivedAt));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Mode 0 marks a characteristic write; the descriptor callback below reuses the task with
        // mode 1.
        manager.mainHandler.post(new WriteCompleteTask(this, gatt, characteristic, status, 0));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        manager.mainHandler.post(new WriteCompleteTask(this, gatt, descriptor, status, 1));
    }
}
