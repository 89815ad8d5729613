/*
 * Static wrappers that pass fixed arguments to platform calls: a GATT characteristic write with
 * the default write type, and back-callback registration at default priority on an
 * OnBackInvokedDispatcher.
 */
package app.ui2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        // The default write type is a write with a response. The returned int is the status code.
        return gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Registers at PRIORITY_DEFAULT, so a callback registered at PRIORITY_OVERLAY on the same
     * dispatcher is invoked before this one.
     */
    public static void registerOnBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokeCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void registerBackCallbackLegacy(OnBackInvokedDispatcher dispatcher, BackInvokeCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
