/*
 * Drives a meter storage operation over BLE, one step per instance. Each step passes the next task
 * as the completion of its device call. Steps 0 to 2 read the interval, status and name
 * characteristics, and step 3 dispatches on the record's action. For mode 8, step 3 sends command
 * 5 and then runs steps 4, 5 and 6: write the storage interval to "records", send command 4, then
 * check that the session's unit and interval match the record before finishing.
 */
package app.ui2;

public final class StorageTask implements Runnable {
    public final int step;
    public final MeterBleSession meter;
    public final SettingsRecord record;

    public StorageTask(MeterBleSession meter, SettingsRecord record, int step) {
        this.step = step;
        this.meter = meter;
        this.record = record;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean flag = false;
        switch (step) {
            case 0:
                meter.readCharacteristic("interval", new ReadbackConsumer(meter, record, 0));
                return;
            case 1:
                meter.readCharacteristic("status", new ReadbackConsumer(meter, record, 1));
                return;
            case 2:
                meter.readCharacteristic("name", new ReadbackConsumer(meter, record, 2));
                return;
            case 3:
                // Modes 5 and 10 send command 5 and then run a device task. Modes 6 and 7 start or stop the internal recording,
                // and the flag is true only when the raw code, not the mode, is 7. Mode 8 goes on
                // to write the interval. Any other mode throws.
                int code = record.action;
                int mode = ActionCodes.Modes.indexOf(code);
                if (mode == 5) {
                    meter.sendCommand(5, new DeviceTask(meter, 14));
                    return;
                } else if (mode != 6 && mode != 7) {
                    if (mode != 8) {
                        if (mode == 10) {
                            meter.sendCommand(5, new UiTask(meter, new DeviceTask(meter, 15), 9));
                            return;
                        } else {
                            Failures.throwIllegalArgument("Unbekannte Speicheraktion.");
                            return;
                        }
                    }
                    meter.sendCommand(5, new UiTask(meter, new StorageTask(meter, record, 4), 9));
                    return;
                } else {
                    if (code == 7) {
                        flag = true;
                    }
                    // The recording task gets the start-or-stop flag and the session's recordFlags
                    // plus one, for example 3 when recordFlags is 2.
                    meter.sendCommand(5, new RecordingCommandTask(meter, flag, meter.session.recordFlags + 1, 0));
                    return;
                }
            case 4:
                // record.interval is cast to int before buildStorageInterval encodes it together
                // with the record's code.
                byte[] storageInterval = meter.session.buildStorageInterval(record.code, (int) record.interval);
                // Step 5 is passed as the completion of this write, which asks for a response.
                meter.writeWithResponse("records", storageInterval, new StorageTask(meter, record, 5), true);
                return;
            case 5:
                meter.sendCommand(4, new StorageTask(meter, record, 6));
                return;
            default:
                Integer storageUnit = meter.session.storageUnit;
                // The check passes only when the session's storageUnit equals the record's code
                // and its storageInterval equals the record's interval. A null storageUnit leaves
                // flag false.
                if (storageUnit != null && storageUnit.intValue() == record.code && meter.session.storageInterval.intValue() == record.interval) {
                    flag = true;
                }
                // With flag false, require receives the failure message. The text also states that
                // no retry with another byte order follows.
                MeterBleSession.require("Speicherintervall nicht bestätigt. Keine Wiederholung mit anderer Byte-Reihenfolge.", flag);
                meter.finishOperation("Gerät bestätigt das Speicherintervall.", true);
                return;
        }
    }
}
