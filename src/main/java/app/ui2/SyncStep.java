package app.ui2;

/**
 * Runs either the shutdown or the discovery of the device manager, chosen by {@code kind}.
 */
public final class SyncStep implements Runnable {
    public final int kind;
    public final BleDeviceManager sync;

    public SyncStep(BleDeviceManager sync, int kind) {
        this.kind = kind;
        this.sync = sync;
    }

    @Override
    public void run() {
        // kind 0 shuts the manager down. Any other value starts discovery.
        switch (kind) {
            case 0:
                sync.shutdown();
                return;
            default:
                sync.startDiscovery();
        }
    }
}
