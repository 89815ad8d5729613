package app.ui2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        // 2 is WRITE_TYPE_DEFAULT, a write with a response. The returned int is the status code.
        return gatt.writeCharacteristic(characteristic, data, 2);
    }

    public static void registerOnBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokeCallback callback) {
        // 0 is PRIORITY_DEFAULT.
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }

    public static void registerBackCallbackLegacy(OnBackInvokedDispatcher dispatcher, BackInvokeCallback callback) {
        // This has the same effect as registerOnBackCallback.
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }
}
