/*
 * Moves BLE scan callbacks onto the BleDeviceManager's handler instead of handling them on the
 * scanner's thread. Single results are wrapped in a UiTask with code 15 and batch results in one
 * with code 14. Scan failures are wrapped in a UiActionTask with code 0. Each task carries this
 * callback so it can reach the manager.
 */
package app.ui2;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class BleScanCallback extends ScanCallback {
    public final BleDeviceManager manager;

    public BleScanCallback(BleDeviceManager manager) {
        this.manager = manager;
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onBatchScanResults(List results) {
        this.manager.handler.post(new UiTask(this, results, 14));
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanFailed(int errorCode) {
        this.manager.handler.post(new UiActionTask(this, errorCode, 0));
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanResult(int callbackType, ScanResult result) {
        this.manager.handler.post(new UiTask(this, result, 15));
    }
}
