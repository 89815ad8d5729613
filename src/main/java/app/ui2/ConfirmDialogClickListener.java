/*
 * Reacts to dialog buttons, with mode choosing one of five actions: starting a read of a device's
 * stored records, deleting a difference configuration, saving compact-view switches, saving widget
 * visibility, or opening an update link. Each mode casts host, payload and extra to its own types,
 * so the constructor's argument order must match the mode. The two preference modes apply their
 * edits in one batch and then rebuild the main screen. The archive mode reports progress through
 * the shared status object held by SessionHub.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.ui.ViewFactory;
import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.ArrayList;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object host;
    public final Object payload;
    public final Object extra;

    public ConfirmDialogClickListener(Object host, Object payload, Object extra, int mode) {
        this.mode = mode;
        this.host = host;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0: {
                // Start reading the device memory unless a check is already running
                StorageDownloadView view = (StorageDownloadView) this.host;
                RecordingWindow window = (RecordingWindow) this.payload;
                SampleKey key = (SampleKey) this.extra;
                SessionHub hub = view.hub;
                RuleConfig device = view.device;
                DefaultMeta status = hub.defaultMeta;
                // If a read is already running, the status is left as it is and the click only
                // refreshes the view.
                if (!status.running) {
                    // Counters and timestamps are reset so the view shows no figures from an
                    // earlier read.
                    status.address = device.pointId;
                    status.message = "Gerätespeicher wird geprüft …";
                    status.total = 0L;
                    status.received = 0L;
                    status.firstTimestamp = 0L;
                    status.lastTimestamp = 0L;
                    status.temperatureCount = status.humidityCount = 0L;
                    status.detail = "";
                    // running is set before the scanner check. Without a scanner it is cleared again
                    // at once and the failure is shown instead.
                    status.running = true;
                    if (hub.bluetoothScanner == null) {
                        status.running = false;
                        status.message = "Gerät ist nicht verbunden.";
                    } else {
                        RuleConfig copy = device.copy();
                        // The display unit is read from preferences under the device name,
                        // defaulting to "auto". It is set on the copy handed to the ViewFactory,
                        // not on device.
                        copy.displayUnit = hub.preferences().getString("displayUnit." + device.name, "auto");
                        BleDeviceManager scanner = hub.bluetoothScanner;
                        String pointId = device.pointId;
                        ViewFactory factory = new ViewFactory(hub, copy);
                        // Connections are looked up by the normalized address. With no live
                        // session, the factory is finished with a not-connected message and false,
                        // and readRecords is not called.
                        MeterBleSession session = scanner.connections.get(BleDeviceManager.normalizeAddress(pointId));
                        if (session == null) {
                            factory.finishArchive("Gerät ist nicht verbunden.", false);
                        } else {
                            session.readRecords(window, key, factory);
                        }
                    }
                }
                // This runs on every path, so the view shows the fresh status, the not-connected
                // failure or the read that was already running.
                view.refresh();
                return;
            }
            case 1: {
                FormBuilder builder = (FormBuilder) this.host;
                DifferenceConfig config = (DifferenceConfig) this.payload;
                Dialog dialog = (AlertDialog) this.extra;
                // The dialog closes and the store callback runs only if removeDifference succeeds.
                // Otherwise the error is shown and the dialog stays open.
                try {
                    builder.hub.removeDifference(config.id);
                    dialog.dismiss();
                    builder.store.run();
                } catch (Exception ex) {
                    builder.showError(ex);
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.host;
                String[] keys = (String[]) this.payload;
                boolean[] values = (boolean[]) this.extra;
                SharedPreferences.Editor editor = activity.prefs.edit();
                // Exactly seven entries are written, so keys and values must each hold at least
                // seven. Each value is stored under "compact." plus its key.
                for (int index = 0; index < 7; index++) {
                    editor.putBoolean("compact." + keys[index], values[index]);
                }
                editor.apply();
                activity.rebuildScreen();
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.host;
                boolean[] visible = (boolean[]) this.payload;
                ArrayList ids = (ArrayList) this.extra;
                SharedPreferences.Editor editor = activity.prefs.edit();
                // The loop follows visible.length and reads ids at the same index, so ids must be
                // at least that long. The stored flag is the inverse: for example, visible[2] true
                // writes widget.<id>.hidden as false.
                for (int index = 0; index < visible.length; index++) {
                    editor.putBoolean("widget." + (String) ids.get(index) + ".hidden", !visible[index]);
                }
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background, so rebuildScreen already reads the new flags.
                editor.apply();
                activity.rebuildScreen();
                return;
            }
            default: {
                // Open the update link only while no measurement is recording or armed
                Activity activity = (MainActivity) this.host;
                AppPreferences settings = (AppPreferences) this.payload;
                UpdateInfo info = (UpdateInfo) this.extra;
                SessionHub hub = (SessionHub) activity.getApplication();
                // The link opens only when nothing is recording and no automation is armed.
                // Otherwise a dialog asks the user to stop both first.
                if (!hub.recorder.isRecording() && !hub.automations.anyArmed()) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)));
                    } catch (ActivityNotFoundException ex) {
                        MeasurementUtils.createDialogBuilder(activity, settings).setTitle(Strings.tr("Kein Browser verfügbar"))
                                .setMessage(Strings.tr("Bitte einen Browser einrichten oder NORDWERK kontaktieren."))
                                .setPositiveButton(Strings.tr("Schließen"), null).show();
                    }
                } else {
                    MeasurementUtils.createDialogBuilder(activity, settings).setTitle(Strings.tr("Messung läuft"))
                            .setMessage(Strings.tr("Bitte zuerst die Aufnahme beenden und die Aufnahmeautomatik entschärfen. Danach können Sie das Update öffnen."))
                            .setPositiveButton(Strings.tr("Schließen"), null).show();
                }
                return;
            }
        }
    }
}
