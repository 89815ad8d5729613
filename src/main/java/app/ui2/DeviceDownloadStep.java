/*
 * Runs the closing checks of a device-memory download as a chain of steps, each passed on to the
 * next command it sends. Kind 2 compares the pending window with the storage list re-parsed from
 * device.archiveData. Then it either goes straight to kind 0 or first requests one recording and
 * lets the default kind compare that one too. Kind 0 requires that the device is not recording
 * again and finishes the archive session. Kind 1 only acts while this session is still the
 * device's archive session.
 */
package app.ui2;

/**
 * One step of downloading the device memory into the archive, chosen by {@code kind}.
 */
public final class DeviceDownloadStep implements Runnable {
    public final int kind;
    public final MeterBleSession device;
    public final SessionState session;

    public DeviceDownloadStep(MeterBleSession device, SessionState session, int kind) {
        this.kind = kind;
        this.device = device;
        this.session = session;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MeterBleSession.require("Das Gerät zeichnet inzwischen wieder auf. Vollständigkeit nicht bestätigt.", Boolean.FALSE.equals(device.session.recordFlag));
                device.finishArchiveSession(session.firstTime + " Speichereinträge vollständig ins Archiv übernommen. Gerätespeicher unverändert.", true);
                return; }
            case 1: {
                // Skipped when the device has moved on to another archive session, so a late call
                // cannot mark this one active.
                if (device.archiveSession == session) {
                    session.active = true; device.checkArchiveComplete();
                } return;
            }
            case 2: {
                RecordingWindow window = session.pendingWindow; byte[] records = device.archiveData; MeterBleSession.require("Der Gerätespeicher hat sich während des Downloads geändert.", window.matches(MeasurementUtils.parseStorageResponse(device.model, records)));
                // The slot travels in one command byte; the 0 to 255 check keeps the cast
                // lossless, e.g. slot 200 is sent as the byte 0xC8.
                SampleKey source = session.source; if (source == null) device.sendCommand(5, new DeviceDownloadStep(device, session, 0)); else { int slot = source.slot; MeasurementUtils.requireValid("Aufzeichnungsnummer außerhalb des Bluetooth-Formats.", slot >= 0 && slot < 256); device.sendRecordsCommand(new byte[] { 6, (byte) slot }, new DeviceDownloadStep(device, session, 3)); }
                return; }
            default: {
                SampleKey source = session.source; byte[] records = device.archiveData; MeterBleSession.require("Die Aufzeichnung hat sich während des Downloads geändert.", source.sameKeyAs(MeasurementUtils.parseDeviceRecording(source.slot, records)));
                device.sendCommand(5, new DeviceDownloadStep(device, session, 0));
            }
        }
    }
}
