package app.ui2;

import java.util.function.Consumer;

public final class DownloadConsumer implements Consumer{
  public final int type;
  public final MeterBleSession session;
  public final Object callback;

  public DownloadConsumer(MeterBleSession importer,Object callback,int type){this.type=type;session=importer;this.callback=callback;}

  @Override
  public final void accept(Object result){switch(type){case 0:
        Runnable done=(Runnable)callback;
        session.acknowledged=true;
        done.run();
    break;default:
        DownloadState download=(DownloadState)callback;
        String label=download.label;
        MeterBleSession importer=session;
        // Requires the scale label to be unchanged and statusBytes[2], read unsigned (0xC8 counts
        // as 200, not -56), to equal download.count.
        MeterBleSession.check("Die Druckskalierung hat sich während des Downloads geändert. Import bleibt als unvollständig gekennzeichnet.",
            label.equals(ScaleLabels.bluetoothScaleLabel(importer.device.pressureScale()))&&(importer.device.statusBytes[2]&0xFF)==download.count);
        importer.sendCommand(3,new DeviceDownloadStep(importer,download,2));
    }}
}
