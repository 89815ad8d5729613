/*
 * Runs BleDeviceManager.onTargetedScanFinished with the callback's owner and the callback itself.
 * Both mode values lead to the same call.
 */
package app.ui2;

public final class RecordRunnable implements Runnable {
    public final int mode;
    public final BleScanCallback2 callback;

    public RecordRunnable(BleScanCallback2 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                BleDeviceManager.onTargetedScanFinished(this.callback.owner, this.callback);
                return;
            default:
                BleDeviceManager.onTargetedScanFinished(this.callback.owner, this.callback);
                return;
        }
    }
}
