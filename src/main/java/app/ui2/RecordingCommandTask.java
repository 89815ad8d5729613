/*
 * Chained BLE sequence that switches the meter's internal recording, where each step passes a new
 * instance with the next kind as its callback. Kind 0 writes the records characteristic with the
 * enable flag. Kind 1 erases the archive info and sends command 5. The final kind requires the
 * session's recordFlag to equal enable. Enabling then finishes with a confirmation message, while
 * disabling sends command 3 first.
 */
package app.ui2;

/** BLE-Kommandosequenz ausführen und Geräteantwort bestätigen. */
public final class RecordingCommandTask implements Runnable {
    public final int kind;
    public final MeterBleSession device;
    public final boolean enable;
    public final int channel;
    public RecordingCommandTask(MeterBleSession device,boolean enable,int channel,int kind){this.kind=kind;this.device=device;this.enable=enable;this.channel=channel;}
    /**
     * The written payload is {5, 1} to enable recording and {5, 0} to disable it.
     */
    @Override public final void run(){switch(kind){case 0:
                device.writeWithResponse("records",new byte[]{5,(byte)(enable ? 1 : 0)},new RecordingCommandTask(device,enable,channel,1),true);break;
            case 1:
                device.eraseArchiveInfo();
                device.sendCommand(5,new RecordingCommandTask(device,enable,channel,2));break;
            default:
                final Boolean state=device.session.recordFlag;
                // The check fails both when recordFlag is null and when it differs from enable.
                MeterBleSession.require("Aufzeichnungszustand nicht bestätigt.",state!=null&&state==enable);
                if(enable)
                    device.finishOperation("Gerät bestätigt: interne Aufzeichnung läuft.",true);
                else{
                    // Stopping is not finished at this point: awaitingConfirm is cleared, the
                    // archive info is erased again, and command 3 is sent with a
                    // GattCallbackRunnable that carries the stop message.
                    device.awaitingConfirm=false;
                    device.eraseArchiveInfo();
                    device.sendCommand(3,new GattCallbackRunnable(device,"Gerät bestätigt: interne Aufzeichnung gestoppt.",channel,3,3));
                }
                break;}}
}
