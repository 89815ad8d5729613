package app.ui2;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Scan results and failures are not handled here. They are posted to the manager's handler, so
 * they are processed on its looper in the order they arrived.
 */
public final class BleScanCallback extends ScanCallback {
    public final BleDeviceManager manager;

    public BleScanCallback(BleDeviceManager bleDeviceManager) {
        this.manager = bleDeviceManager;
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onBatchScanResults(List list) {
        this.manager.handler.post(new UiTask(this, list, 14));
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanFailed(int i) {
        this.manager.handler.post(new UiActionTask(this, i, 0));
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanResult(int i, ScanResult scanResult) {
        this.manager.handler.post(new UiTask(this, scanResult, 15));
    }
}
