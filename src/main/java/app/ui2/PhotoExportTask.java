/*
 * Background task with two jobs, chosen by which constructor is used. The BleDeviceManager
 * constructor sets mode 0, which starts a connection with the given name, data string and flag.
 * The DeviceProfileActivity constructor sets mode 1, which saves a device photo and hands the
 * outcome to the UI thread through ProfileConfirmAction or DeviceErrorRunnable.
 */
package app.ui2;

import de.lanlerel.messen.DeviceProfileActivity;

import java.io.File;

public final class PhotoExportTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object data;
    public final String name;
    public final boolean flag;

    public PhotoExportTask(DeviceProfileActivity target, RuleConfig data, String name, boolean flag) {
        mode = 1;
        this.target = target;
        this.data = data;
        this.name = name;
        this.flag = flag;
    }

    /**
     * This constructor takes name before data, while the other takes data before name, so callers
     * must watch the argument order.
     */
    public PhotoExportTask(BleDeviceManager target, String name, String data, boolean flag) {
        mode = 0;
        this.target = target;
        this.name = name;
        this.data = data;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((BleDeviceManager) target).connect(name, (String) data, flag);
                return;
            default:
                // Save the device photo, then optionally copy it into the chosen output folder
                DeviceProfileActivity activity = (DeviceProfileActivity) target;
                RuleConfig device = (RuleConfig) data;
                int zeroCode = DeviceProfileActivity.DEFAULT_VALUE;
                try {
                    File file = MeasurementUtils.savePhotoForDevice(activity, activity.store, device, name, flag);
                    String message;
                    // A null file gives an empty message. With no output folder chosen, the
                    // message points the user to where a folder can be picked.
                    if (file == null) {
                        message = "";
                    } else if (MeasurementUtils.getOutputTreeUri(activity) == null) {
                        message = "Das Foto liegt im privaten Gerätepass und wird in die Sicherung aufgenommen. Unter Mehr > Speicher können Sie einen Ausgabeordner für zusätzliche Kopien wählen.";
                    } else {
                        // A failed copy only changes the message. The photo already saved by
                        // savePhotoForDevice stays, and the outer catch is not reached.
                        try {
                            MeasurementUtils.exportToTree(activity, file, "image/jpeg");
                            message = "Das Gerätefoto wurde zusätzlich im gewählten Ausgabeordner gespeichert und geprüft.";
                        } catch (Exception ex) {
                            message = "Der Gerätepass ist gespeichert. Die zusätzliche Fotokopie im Ausgabeordner ist fehlgeschlagen. Unter Gerätefoto können Sie die Kopie erneut speichern.";
                        }
                    }
                    // Results reach the views only through runOnUiThread. The 1 is passed through
                    // to ProfileConfirmAction as given.
                    activity.runOnUiThread(new ProfileConfirmAction(activity, message, 1));
                } catch (Exception ex) {
                    activity.runOnUiThread(new DeviceErrorRunnable(activity, ex, 1));
                }
                return;
        }
    }
}
