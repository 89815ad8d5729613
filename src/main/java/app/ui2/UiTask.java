/*
 * Runs one action picked by kind, casting target and argument to the types that kind expects, so a
 * caller must pair them exactly or a ClassCastException follows. The actions cover alarm sound and
 * vibration, archive filters, selection and dialogs, Bluetooth LE session and scan steps,
 * certificate PDF import, device photos, colour-range dialogs and export results. Kind 20 copies
 * and checks a PDF, then posts its outcome back through runOnUiThread as a new UiTask of kind 17
 * or 18. Kinds 17 to 19 return early while the activity is destroyed or finishing, and delete the
 * new file in that case.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.ui2.BackupResult;
import app.ui2.SelectionState;
import app.ui.ViewFactory;

import de.lanlerel.messen.CertificateQrActivity;
import de.lanlerel.messen.DeviceProfileActivity;
import de.lanlerel.messen.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Führt je nach Art eine Aktion für Alarm, Archiv, Messgerät, Prüfzeugnis, Farbauswahl oder Export aus. */
public final class UiTask implements Runnable {
    /**
     * Selects the branch in run; any value without its own case falls to the export-failure
     * branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public UiTask(Object target, Object argument, int kind) { this.kind = kind; this.target = target; this.argument = argument; }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                var v = (AlarmNotifier2) target;
                String reasonText = (String) argument;
                AlarmNotifier notifier = v.notifier;
                AppPreferences settings = v.settings;
                // Nothing happens once the alarm notifier is closed.
                if (!v.closed) {
                    // The ringtone stops when no reason is given, when the reason is the
                    // alarmSoundUri key, or when the alarmSound preference is off. The reference
                    // is cleared even if stop throws.
                    if (reasonText == null || reasonText.equals("alarmSoundUri") || !settings.prefs.getBoolean("alarmSound", false)) {
                        if (notifier.ringtone != null) {
                            try { notifier.ringtone.stop(); } catch (RuntimeException ignored) {}
                            notifier.ringtone = null;
                        }
                    }
                    // Vibration is cancelled only when the alarmVibrate preference is off,
                    // whatever the reason text.
                    if (!settings.prefs.getBoolean("alarmVibrate", false) && notifier.vibrator != null) {
                        try { notifier.vibrator.cancel(); } catch (RuntimeException ignored) {}
                    }
                    // Passes true while lastAlarmAt lies in the future.
                    v.updateNotification(v.lastAlarmAt > System.currentTimeMillis());
                }
                return;
            }
            case 1: {
                var v = (ArchiveView) target;
                AppPreferences settings = (AppPreferences) argument;
                v.filtersExpanded = !v.filtersExpanded;
                // The new state is stored under archiveFiltersExpanded with apply, which writes in
                // the background, so the refresh below does not wait for the disk.
                settings.prefs.edit().putBoolean("archiveFiltersExpanded", v.filtersExpanded).apply();
                v.refresh();
                return;
            }
            case 2: {
                var v = (ArchiveView) target;
                ArrayList<String> fields = (ArrayList<String>) argument;
                var selection = v.selection;
                // Only fields already in the first set are added to the second, and the
                // LinkedHashSet ignores repeats. Example: first {a, b}, second {b}, fields [b, c]
                // leaves second as {b}.
                for (String field : fields) if (((LinkedHashSet) selection.first).contains(field)) ((LinkedHashSet) selection.second).add(field);
                v.refresh();
                return;
            }
            case 3: {
                var v = (ArchiveView) target;
                JSONObject record = (JSONObject) argument;
                ArchiveView.showMoveDialog(v.activity, v.settings, v.store, record, new MeasurementActions(v, 6));
                return;
            }
            case 4: {
                var v = (ArchiveView) target;
                TaskConsumer callback = (TaskConsumer) argument;
                ArchiveView.showNewFolderDialog(v.activity, v.settings, v.store, callback);
                return;
            }
            case 5: ((MeterBleSession) target).disconnectWithError((String) argument); return;
            case 6: ((MeterBleSession) target).connect((BluetoothDevice) argument); return;
            case 7: ((MeterBleSession) target).checkConnection((ResultCallback) argument); return;
            case 8: ((MeterBleSession) target).readIdentity((ResultCallback) argument); return;
            case 9: {
                var v = (MeterBleSession) target;
                Runnable action = (Runnable) argument;
                // Boolean.TRUE.equals treats a null flag as not recording. While recording is on,
                // the action is refused with a message instead of running.
                if (Boolean.TRUE.equals(v.session.recordFlag)) {
                    v.finishOperation("Interne Aufzeichnung läuft. Bitte zuerst bewusst stoppen und danach erneut versuchen.", false);
                    return;
                }
                action.run();
                return;
            }
            case 10: {
                var v = (MeterBleSession) target;
                Runnable task = (Runnable) argument;
                // The stored unit and interval are checked before the task runs, so the task sees
                // the result of that check.
                v.session.checkStorageInterval(v.session.storageUnit, v.session.storageInterval);
                task.run();
                return;
            }
            case 11: {
                var v = (MeterBleSession) target;
                PendingTask task = (PendingTask) argument;
                // Stale requests are dropped: when the link is down, another pending archive task
                // has replaced this one, or the archive is marked broken.
                if (!v.connected || v.pendingArchive != task || v.archiveBroken) return;
                // Queues a request on the records characteristic whose result goes to
                // GattEventConsumer kind 0; processQueue then starts it.
                v.queue.add(new GattRequest(v.characteristics.get("records"), false, null, new EmptyValue(),
                        new GattEventConsumer(v, 0), false));
                v.processQueue();
                return;
            }
            case 12: ((BleDeviceManager) target).disconnect((String) argument); return;
            case 13: {
                var v = (BleDeviceManager) target;
                BleScanCallback callback = (BleScanCallback) argument;
                // Only the scan whose callback is still current is ended. A callback from an older
                // scan does nothing.
                if (v.scanCallback == callback) {
                    v.stopDiscovery();
                    // Example: a foundCount of 3 gives "Suche beendet. 3 passende Geräte gefunden.
                    // Keine weiteren Geräte gefunden."
                    v.sessionHub.onSearchStatus(v.foundCount == 0 ? "Suche beendet. Keine passenden Geräte gefunden."
                            : "Suche beendet. " + v.foundCount + " passende Geräte gefunden. Keine weiteren Geräte gefunden.");
                }
                return;
            }
            case 14: {
                var v = (BleScanCallback) target;
                List<ScanResult> results = (List<ScanResult>) argument;
                BleDeviceManager owner = v.manager;
                // Batch results reach onScanResult one at a time, and only while the manager is
                // not released and this callback is the current scan.
                if (!owner.released && owner.scanCallback == v) {
                    Iterator<ScanResult> iterator = results.iterator();
                    while (iterator.hasNext()) BleDeviceManager.onScanResult(owner, iterator.next());
                }
                return;
            }
            case 15: {
                var v = (BleScanCallback) target;
                ScanResult result = (ScanResult) argument;
                BleDeviceManager owner = v.manager;
                if (!owner.released && owner.scanCallback == v) BleDeviceManager.onScanResult(owner, result);
                return;
            }
            case 16: {
                var v = (BleScanCallback2) target;
                ScanResult result = (ScanResult) argument;
                var manager = v.owner;
                String key = v.deviceAddress;
                // A targeted scan is keyed by device address. A result is ignored when another
                // scan has taken that key or the result is null.
                if (manager.pendingScans.get(key) != v || result == null) return;
                try {
                    // The result address is normalized before the compare, because the key is
                    // stored in that form.
                    if (!key.equals(BleDeviceManager.normalizeAddress(result.getDevice().getAddress()))) return;
                    Integer modelCode = BleDeviceManager.readModelCode(result.getScanRecord());
                    // Only a non-null, non-zero model code is stored and ends the targeted scan;
                    // otherwise the scan keeps waiting. A SecurityException ends the scan without
                    // storing a code.
                    if (modelCode != null && modelCode != 0) {
                        var store = manager.profileStore;
                        if (modelCode != 0) store.modelCodes.put(key, modelCode);
                        BleDeviceManager.onTargetedScanFinished(manager, v);
                    }
                } catch (SecurityException ignored) { BleDeviceManager.onTargetedScanFinished(manager, v); }
                return;
            }
            case 17: {
                var v = (CertificateQrActivity) target;
                File file = (java.io.File) argument;
                // The checked PDF replaces the previous pending file, which is deleted.
                // previewSeen is reset so the new document must be viewed again.
                if (!v.isDestroyed() && !v.isFinishing()) {
                    v.busy = false;
                    v.deleteFile(v.pendingFile);
                    v.pendingFile = file;
                    v.previewSeen = false;
                    v.statusView.setText(Strings.text("PDF lokal geprüft. Bitte das Dokument ansehen."));
                    v.refreshButtons();
                    v.openPreview();
                } else v.deleteFile(file);
                return;
            }
            case 18: {
                var v = (CertificateQrActivity) target;
                String reason = (String) argument;
                // Clears busy and shows the failure text; the pending file is kept.
                if (!v.isDestroyed() && !v.isFinishing()) {
                    v.busy = false;
                    v.statusView.setText(reason);
                    v.refreshButtons();
                }
                return;
            }
            case 19: {
                var v = (CertificateQrActivity) target;
                var result = (SelectionState) argument;
                if (!v.isDestroyed() && !v.isFinishing()) {
                    v.busy = false;
                    v.refreshButtons();
                    // result.first holds a file when one was chosen directly. Otherwise
                    // result.second lists the offered documents as NamePair entries.
                    File chosen = (File) result.first;
                    if (chosen != null) {
                        v.deleteFile(v.pendingFile);
                        v.pendingFile = chosen;
                        v.previewSeen = false;
                        v.statusView.setText(Strings.text("PDF lokal geprüft. Bitte das Dokument ansehen."));
                        v.refreshButtons();
                        v.openPreview();
                    } else {
                        ArrayList offered = (ArrayList) result.second;
                        v.statusView.setText(Strings.text("Das Portal bietet ") + offered.size() + Strings.text(" PDF-Dokument(e) an."));
                        String[] choices = new String[offered.size()];
                        // Entries are numbered from 1, for example "1. " followed by the first
                        // offer's value; the pick goes to DialogChoiceListener kind 3 together
                        // with result.
                        for (int i = 0; i < choices.length; i++) choices[i] = (i + 1) + ". " + ((NamePair) offered.get(i)).value;
                        v.dialogBuilder().setTitle(Strings.text("Angebotenes Prüfzeugnis auswählen")).setItems(choices,
                                new DialogChoiceListener(v, result, 3)).setNegativeButton(Strings.text("Abbrechen"), null).show();
                    }
                } else v.deleteFile((File) result.first);
                return;
            }
            case 20: {
                var v = (CertificateQrActivity) target;
                Uri uri = (Uri) argument;
                File file = null;
                try {
                    // A random UUID in the name keeps separate imports in the preview folder from
                    // overwriting each other.
                    file = new File(v.getPreviewDir(), "Pruefzeugnis-" + UUID.randomUUID() + ".pdf");
                    try (var input = v.getContentResolver().openInputStream(uri);
                         var output = new FileOutputStream(file)) {
                        byte[] buffer = new byte[16384];
                        long total = 0;
                        int count;
                        // Copies in 16384-byte chunks. An interrupt or a running total above
                        // 26,214,400 bytes (25 MiB) aborts. That is 1600 full chunks, so a file of
                        // exactly 25 MiB passes and the next byte fails.
                        while (input != null && (count = input.read(buffer)) != -1) {
                            if (Thread.currentThread().isInterrupted()) throw new java.io.IOException();
                            total += count;
                            if (total > 26_214_400) throw new java.io.IOException(Strings.text("Die PDF darf höchstens 25 MiB groß sein."));
                            output.write(buffer, 0, count);
                        }
                        // A null input stream skips the loop and is turned into a failure here.
                        // sync flushes the file to storage before checkPdf reads it.
                        if (input == null) throw new java.io.IOException();
                        output.getFD().sync();
                    }
                    CertificateQrActivity.checkPdf(file);
                    v.runOnUiThread(new UiTask(v, file, 17));
                } catch (Exception ignored) {
                    // Any failure deletes the partial copy and reports one fixed message, so the
                    // size text from the loop is not shown.
                    v.deleteFile(file);
                    String reason = Strings.text("Die PDF ist nicht lesbar, passwortgeschützt oder größer als 25 MiB. Bitte eine andere PDF auswählen.");
                    v.runOnUiThread(new UiTask(v, reason, 18));
                }
                return;
            }
            case 21: {
                var panels = (ArrayList<LinearLayout>) target;
                Spinner chooser = (Spinner) argument;
                for (int i = 0; i < panels.size(); i++) {
                    // Panels up to and including the selected position stay visible. Example:
                    // position 1 shows panels 0 and 1 and hides the rest.
                    panels.get(i).setVisibility(i <= chooser.getSelectedItemPosition()
                            ? View.VISIBLE : View.GONE);
                }
                return;
            }
            case 22: {
                var v = (DeviceProfileActivity) target;
                File file = (java.io.File) argument;
                // The capture is removed first in both branches. If the activity is gone, the
                // prepared file is deleted too.
                v.deleteCapture();
                if (v.isDestroyed()) file.delete();
                else {
                    v.deleteStagedPhoto();
                    // The new photo only replaces the staged one and cancels a pending removal.
                    // The status text says saving is still needed to assign it.
                    v.stagedPath = file.getPath();
                    v.removeRequested = false;
                    v.refreshPhotoPreview();
                    v.setBusy(Strings.text("Foto vorbereitet. Erst Speichern ordnet es diesem Gerät zu."), false);
                }
                return;
            }
            case 23: {
                var v = (FormBuilder) target;
                DifferenceConfig derivedDifference = (DifferenceConfig) argument;
                MainActivity activity = v.activity;
                AppPreferences prefs = v.prefs;
                boolean demoMode = v.hub.demoMode;
                // The A-minus-B difference is turned into a calculation spec for the editor.
                // CancelUpdateTask kind 1 on the form builder is the callback.
                ColorRangeEditor.show(activity, prefs, derivedDifference.toCalcSpec(Strings.text("Berechnung A minus B"), demoMode),
                        "bar", derivedDifference.unit, new CancelUpdateTask(v, 1));
                return;
            }
            case 24: {
                var v = (ColorRangeEditor) target;
                MeasuredValue row = (MeasuredValue) argument;
                RangeUpdateTask callback = new RangeUpdateTask(v, 1);
                final Activity context = v.activity;
                var root = new LinearLayout(context);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(v.dp(18), v.dp(8), v.dp(18), v.dp(8));
                // The hex field starts from the row's current colour, and each swatch writes into
                // it through EditTextUpdater.
                EditText hex = v.createEditText(ColorRangeEditor.formatColor(row.color), false);
                hex.setContentDescription(Strings.text("Farbe als Hexwert"));
                root.addView(hex);
                final int[] colors = {Color.WHITE, 0xff14805e, 0xffd5a017, 0xffd83c60, 0xff1456a0, 0xff8052ab, Color.BLACK, 0xff9ba8b7};
                final String[] names = {Strings.text("Weiß"), Strings.text("Grün"), Strings.text("Gelb"), Strings.text("Rot"),
                        Strings.text("Blau"), Strings.text("Violett"), Strings.text("Schwarz"), Strings.text("Grau")};
                // Four rows of two swatches cover all eight colours; colorIndex = rowIndex * 2 +
                // column, so row 2, column 1 gives index 5.
                for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
                    var line = new LinearLayout(context);
                    for (int column = 0; column < 2; column++) {
                        final int colorIndex = rowIndex * 2 + column;
                        Button swatch = v.createButton(names[colorIndex], new EditTextUpdater(hex, colors, colorIndex, 0));
                        swatch.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colors[colorIndex]));
                        // Weiß, Gelb und Grau bekommen dunkle Schrift
                        swatch.setTextColor(colorIndex != 0 && colorIndex != 2 && colorIndex != 7 ? Color.WHITE : Color.BLACK);
                        // Width 0 with weight 1 splits each row into two equal columns.
                        line.addView(swatch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    }
                    root.addView(line);
                }
                // The dialog theme follows the editor's dark-mode setting.
                AlertDialog dialog = new AlertDialog.Builder(context, v.theme.isDarkMode()
                        ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle(Strings.text("Bereichsfarbe")).setView(root)
                        .setNegativeButton(Strings.text("Abbrechen"), null).setPositiveButton(Strings.text("Übernehmen"), null).create();
                // The positive button gets no listener at creation. The on-show listener receives
                // the dialog, hex field, row and callback, so the button's behaviour is attached
                // only once the dialog is shown.
                dialog.setOnShowListener(new DialogShowListener3(1, dialog, hex, v, row, callback));
                dialog.show();
                return;
            }
            case 25: {
                var v = (MainActivity) target;
                File file = (File) argument;
                // The file is handed to the app state's folder export as a JPEG.
                v.appState.exportToFolder(file, "image/jpeg");
                return;
            }
            case 26: {
                var v = (MainActivity) target;
                String key = (String) argument;
                // Offers four edit actions for the field key; DialogChoiceListener kind 10
                // receives the index and the key.
                v.createDialogBuilder().setTitle(Strings.text("Messfeld bearbeiten")).setItems(new String[]{
                        Strings.text("Größe und Position"), Strings.text("Nach vorne verschieben"),
                        Strings.text("Nach hinten verschieben"), Strings.text("Ausblenden")},
                        new DialogChoiceListener(v, key, 10)).show();
                return;
            }
            case 27: {
                var v = (ViewFactory) target;
                EditText input = (EditText) argument;
                try {
                    AppPreferences config = (AppPreferences) v.second;
                    String raw = input.getText().toString();
                    // The name is trimmed before the length check. Blank input or more than 48
                    // characters raises the error, shown as a toast; setSetting and the refresh
                    // run only for a valid name.
                    String name = raw == null ? "" : raw.trim();
                    if (name.isEmpty() || name.length() > 48) {
                        throw new IllegalArgumentException("Bitte einen Namen mit 1 bis 48 Zeichen eingeben.");
                    }
                    config.setSetting("brandName", name);
                    ((RefreshCallback) v.third).run();
                } catch (IllegalArgumentException failure) {
                    Toast.makeText((MainActivity) v.first, Strings.errorText(failure.getMessage()), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 28: {
                var v = (ExportManager) target;
                BackupResult zip = (BackupResult) argument;
                // The exporting flag is cleared before the ZIP is passed on, and the status shows
                // how many files were backed up.
                v.exporting = false;
                v.setStatus(zip.count + Strings.text(" Dateien gesichert. Ausgabe wird vorbereitet …"));
                v.exportToFolder(zip.file, "application/zip");
                return;
            }
            default: {
                var v = (ExportManager) target;
                Exception error = (Exception) argument;
                // Every remaining kind is treated as an export failure: the flag is cleared and
                // the error text becomes the status.
                v.exporting = false;
                Strings.errorText(error.getMessage());
                v.setStatus(Strings.errorText(error.getMessage()));
                return;
            }
        }
    }
}
