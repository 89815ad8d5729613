package app.ui2;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * Scan callback that forwards results and failures to the owner's handler.
 */
public final class BleScanCallback2 extends ScanCallback {
    /** Owner whose handler receives the scan events. */
    public final BleDeviceManager owner;
    public final String deviceAddress;
    public final BluetoothLeScanner scanner;
    public final String deviceName;
    /**
     * Created once per callback, so the same instance can be posted and removed again.
     */
    public final RecordRunnable retryTask=new RecordRunnable(this,1);

    /** Constructs a callback bound to the owner and active scanner. */
    public BleScanCallback2(BleDeviceManager owner,String address,String name,BluetoothLeScanner scanner) { this.owner=owner; this.deviceAddress=address; this.deviceName=name; this.scanner=scanner; }

    /** Forwards a scan result to the owner's handler. */
    @Override public void onScanResult(int type,ScanResult result) { owner.handler.post(new UiTask(this, result, 16)); }

    /**
     * Failures are posted to the owner's handler just like results, so both are handled on the
     * handler's thread.
     */
    @Override public void onScanFailed(int error) { owner.handler.post(new RecordRunnable(this,0)); }
}
