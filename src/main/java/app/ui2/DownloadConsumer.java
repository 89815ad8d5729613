/*
 * Continues a meter download when a result arrives; the result itself is ignored, and type selects
 * the step taken.
 */
package app.ui2;

import java.util.function.Consumer;

public final class DownloadConsumer implements Consumer{
  public final int type;
  public final MeterBleSession session;
  public final Object callback;

  /**
   * callback must be a Runnable for type 0 and a SessionState otherwise, or accept fails with
   * ClassCastException.
   */
  public DownloadConsumer(MeterBleSession session,Object callback,int type){this.type=type;this.session=session;this.callback=callback;}

  @Override
  public final void accept(Object result){switch(type){case 0:
        Runnable done=(Runnable)callback;
        // The flag is set before the callback runs, so the callback already sees it.
        session.recordsReady=true;
        done.run();
    break;default:
        SessionState download=(SessionState)callback;
        String label=download.label;
        MeterBleSession importer=session;
        // Requires the unit label to be unchanged and status[2], read unsigned (0xC8 counts
        // as 200, not -56), to equal download.count.
        MeterBleSession.require("Die Druckskalierung hat sich während des Downloads geändert. Import bleibt als unvollständig gekennzeichnet.",
            label.equals(MeterSettings.pressureUnitName(importer.session.getStatusCode()))&&(importer.session.status[2]&0xFF)==download.count);
        importer.sendCommand(3,new DeviceDownloadStep(importer,download,2));
    }}
}
