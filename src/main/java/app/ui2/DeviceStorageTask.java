/*
 * Runs the steps that check a meter's internal memory against an earlier preview and then start
 * reading it out, with kind selecting the step. Kind 0 sends command 5 with kind 1 as its
 * follow-up; kind 1 blocks while the device may be recording, then reads the status characteristic
 * into a TaskConsumer with mode 3. Any other kind parses the archive data into a RecordingWindow
 * and either ends the session or starts a transfer.
 */
package app.ui2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class DeviceStorageTask implements Runnable {
   public final int kind;
   public final MeterBleSession device;
   public final RecordingWindow snapshot;
   public final SampleKey callback;

   public DeviceStorageTask(MeterBleSession device, RecordingWindow snapshot, SampleKey callback, int kind) {
      this.kind = kind;
      this.device = device;
      this.snapshot = snapshot;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         MeterBleSession device = this.device;
         device.sendCommand(5, new DeviceStorageTask(device, this.snapshot, this.callback, 1));
         return;
      }
      case 1: {
         MeterBleSession device = this.device;
         // Boolean.FALSE.equals also fails when recordFlag is null, so an unknown recording state
         // is treated like an active one.
         MeterBleSession.require("Interne Aufzeichnung läuft. Bitte zuerst am Gerät oder über die Stopp-Taste bewusst beenden.", Boolean.FALSE.equals(device.session.recordFlag));
         device.readCharacteristic("status", new TaskConsumer(device, this.snapshot, this.callback, 3));
         return;
      }
      default: {
         MeterBleSession device = this.device;
         SessionState archive = device.archiveSession;
         // Without an archive session nothing is parsed or finished.
         if(archive != null) {
            RecordingWindow current = archive.pendingWindow = MeasurementUtils.parseStorageResponse(device.model, device.archiveData);
            // A mismatch with the preview snapshot ends the session with false; an empty window
            // below ends it with true.
            if(!this.snapshot.matches(current)) {
               device.finishArchiveSession("Der Gerätespeicher hat sich seit der Vorschau geändert. Bitte erneut prüfen.", false);
            } else {
               archive.label = MeterSettings.pressureUnitName(device.session.getStatusCode());
               // status[2] is kept unsigned, from 0 to 255.
               archive.count = device.session.status[2] & 255;
               RecordingWindow window = archive.pendingWindow;
               if(window.limit == 0L) {
                  device.finishArchiveSession("Der Gerätespeicher enthält keine Messwerte.", true);
               } else {
                  int slots = window.slots;
                  if(slots > 0) {
                     TaskConsumer next = new TaskConsumer(device, archive, this.callback, 1);
                     // The 256 limit is checked after the consumer is built and before
                     // collectRecords starts.
                     MeterBleSession.require("Das Gerät meldet mehr Aufzeichnungen, als der Bluetooth-Index adressieren kann.", slots <= 256);
                     device.collectRecords(window, new ArrayList<>(), next);
                  } else {
                     // The window is stored, then requested as 9 bytes: marker 1, then start and
                     // end cast to int. Example: start 0 and end 100 give 01 00 00 00 00 64 00 00
                     // 00.
                     archive.window = window;
                     // request: 1 followed by start and end as little-endian ints
                     device.startArchive(archive, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte)1)
                           .putInt((int)window.start).putInt((int)window.end).array());
                  }
               }
            }
         }
         return;
      }
      }
   }
}
