package app.ui2;

/**
 * One step of a chained storage sequence. Each step passes the next step as its callback, so
 * 3→4→5→6 run in order, one per device reply.
 */
public final class StorageTask implements Runnable {
    public final int step;
    public final MeterBleSession meter;
    public final SettingsRecord record;

    public StorageTask(MeterBleSession meterBleSession, SettingsRecord settingsRecord, int i) {
        this.step = i;
        this.meter = meterBleSession;
        this.record = settingsRecord;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.step;
        SettingsRecord settingsRecord = this.record;
        MeterBleSession meterBleSession = this.meter;
        boolean flag = false;
        switch (i) {
            case 0:
                meterBleSession.readCharacteristic("interval", new ReadbackConsumer(meterBleSession, settingsRecord, 0));
                return;
            case 1:
                meterBleSession.readCharacteristic("status", new ReadbackConsumer(meterBleSession, settingsRecord, 1));
                return;
            case 2:
                meterBleSession.readCharacteristic("name", new ReadbackConsumer(meterBleSession, settingsRecord, 2));
                return;
            case 3:
                // Modes 5 and 10 send command 5 and then run a device task. Modes 6 and 7 start or stop the internal recording,
                // and the flag is true only when the raw code, not the mode, is 7. Mode 8 goes on
                // to write the interval. Any other mode throws.
                int code = settingsRecord.action;
                int mode = ActionCodes.Modes.indexOf(code);
                if (mode == 5) {
                    meterBleSession.sendCommand(5, new DeviceTask(meterBleSession, 14));
                    return;
                } else if (mode != 6 && mode != 7) {
                    if (mode != 8) {
                        if (mode == 10) {
                            meterBleSession.sendCommand(5, new UiTask(meterBleSession, new DeviceTask(meterBleSession, 15), 9));
                            return;
                        } else {
                            Failures.throwIllegalArgument("Unbekannte Speicheraktion.");
                            return;
                        }
                    }
                    meterBleSession.sendCommand(5, new UiTask(meterBleSession, new StorageTask(meterBleSession, settingsRecord, 4), 9));
                    return;
                } else {
                    if (code == 7) {
                        flag = true;
                    }
                    meterBleSession.sendCommand(5, new RecordingCommandTask(meterBleSession, flag, meterBleSession.session.recordFlags + 1, 0));
                    return;
                }
            case 4:
                // The interval is cast to int before it is encoded, so it is truncated.
                byte[] storageInterval = meterBleSession.session.buildStorageInterval(settingsRecord.code, (int) settingsRecord.interval);
                meterBleSession.writeWithResponse("records", storageInterval, new StorageTask(meterBleSession, settingsRecord, 5), true);
                return;
            case 5:
                meterBleSession.sendCommand(4, new StorageTask(meterBleSession, settingsRecord, 6));
                return;
            default:
                // Step 6 succeeds only when the device reports the same unit and interval that
                // were sent. A null unit counts as not confirmed. A mismatch fails with no retry
                // in another byte order.
                Integer num = meterBleSession.session.storageUnit;
                if (num != null && num.intValue() == settingsRecord.code && meterBleSession.session.storageInterval.intValue() == settingsRecord.interval) {
                    flag = true;
                }
                MeterBleSession.require("Speicherintervall nicht bestätigt. Keine Wiederholung mit anderer Byte-Reihenfolge.", flag);
                meterBleSession.finishOperation("Gerät bestätigt das Speicherintervall.", true);
                return;
        }
    }
}
