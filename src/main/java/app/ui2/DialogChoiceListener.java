/*
 * Handles a click in one of fourteen dialogs, chosen by the mode code. target is the dialog's
 * owner (alarm panel, gauge calculator, certificate QR activity, device settings panel, main
 * activity or schedule view), and payload is the object the choice applies to; both are cast in
 * each case. The clicked index i is read only for list choices: a calculator source, a
 * certificate, a widget action, a decimal count or a photo height. Mode 0 and the default mode
 * show failures as a toast and then refresh their owner, while mode 9 passes failures to
 * MainActivity.showError.
 */
package app.ui2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import de.lanlerel.messen.CertificateQrActivity;
import de.lanlerel.messen.MainActivity;

import app.ui2.SelectionState;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONObject;

/** Verarbeitet die Auswahl in verschiedenen Dialogen; {@code mode} bestimmt die jeweilige Aktion. */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick: 0 to 12 each have their own case, and any other value deletes
     * an automation program.
     */
    public final int mode;
    /**
     * Typed as KeyEvent.Callback so that both activities and views can be held here; each case
     * casts it to its concrete owner.
     */
    public final KeyEvent.Callback target;
    public final Object payload;

    public DialogChoiceListener(KeyEvent.Callback target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The empty source is the value that index 0 keeps in mode 1.
        String source = "";
        switch (this.mode) {
            case 0:
                AlarmPanel alarmPanel = (AlarmPanel) this.target;
                try {
                    // AlarmRuleAction code 3 carries out the change. An IllegalArgumentException
                    // or IllegalStateException becomes a toast, and the panel is rebuilt.
                    new AlarmRuleAction(alarmPanel, (ThresholdConfig) this.payload, 3).run();
                    return;
                } catch (IllegalArgumentException | IllegalStateException e) {
                    String message = Strings.sanitize(e.getMessage());
                    Toast.makeText(alarmPanel.activity, message, Toast.LENGTH_LONG).show();
                    alarmPanel.rebuild();
                    return;
                }
            case 1:
                GaugeCalculatorView gaugeCalculatorView = (GaugeCalculatorView) this.target;
                ArrayList arrayList = (ArrayList) this.payload;
                // Index 0 is a no-source entry, so list entries are offset by one: index 3 picks
                // element 2.
                if (i != 0) {
                    source = ((LiveReading) arrayList.get(i - 1)).id;
                }
                gaugeCalculatorView.sourceName = source;
                // The choice is also persisted under "calcSource".
                gaugeCalculatorView.settings.setSetting("calcSource", source);
                // Choosing a named source moves the direction spinner off position 1 to position 0.
                if (!gaugeCalculatorView.sourceName.isEmpty() && gaugeCalculatorView.directionSpinner.getSelectedItemPosition() == 1) {
                    gaugeCalculatorView.directionSpinner.setSelection(0);
                }
                dialogInterface.dismiss();
                gaugeCalculatorView.refreshView();
                return;
            case 2:
                CertificateQrActivity certificateQrActivity = (CertificateQrActivity) this.target;
                certificateQrActivity.handleScannedText(((EditText) this.payload).getText().toString());
                return;
            case 3:
                CertificateQrActivity certificateQrActivity2 = (CertificateQrActivity) this.target;
                // Index i maps directly into the SelectionState items, and only the NamePair key
                // is passed to fetchCertificate.
                certificateQrActivity2.fetchCertificate(((NamePair) ((ArrayList) ((SelectionState) this.payload).items).get(i)).key);
                return;
            case 4:
                CertificateQrActivity certificateQrActivity3 = (CertificateQrActivity) this.target;
                certificateQrActivity3.fetchCertificate((String) this.payload);
                return;
            case 5:
                CertificateQrActivity certificateQrActivity4 = (CertificateQrActivity) this.target;
                RuleConfig record = (RuleConfig) this.payload;
                // A click while a save is running, or with no pending file, does nothing, so only
                // one save runs at a time.
                if (certificateQrActivity4.busy || certificateQrActivity4.pendingFile == null) {
                    return;
                }
                // busy is set and the buttons are refreshed before the task is queued;
                // BackgroundTask code 4 then stores the certificate on the executor.
                certificateQrActivity4.busy = true;
                certificateQrActivity4.refreshButtons();
                certificateQrActivity4.statusView.setText(Strings.localize("Prüfzeugnis wird im Gerätepass gespeichert …"));
                certificateQrActivity4.executor.execute(new BackgroundTask(certificateQrActivity4, record, certificateQrActivity4.pendingFile, 4));
                return;
            case 6:
                ((DeviceSettingsPanel) this.target).runAction((SettingsRecord) this.payload);
                return;
            case 7:
                MainActivity mainActivity = (MainActivity) this.target;
                Intent intent = (Intent) this.payload;
                ClipboardManager clipboardManager = mainActivity.getSystemService(ClipboardManager.class);
                // Copies a fixed contact address and the intent's subject, separated by a newline,
                // as plain text.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(Strings.localize("LANLEREL-Kontakt"), "info@vendor.example" + '\n' + intent.getStringExtra("android.intent.extra.SUBJECT")));
                return;
            case 8:
                MeasurementUtils.showFeatureOverview((Activity) this.target, (AppPreferences) this.payload);
                return;
            case 9:
                MainActivity mainActivity2 = (MainActivity) this.target;
                JSONObject measurement = (JSONObject) this.payload;
                try {
                    // archiveId is cleared and the screen rebuilt only after a successful delete;
                    // any failure goes to showError instead.
                    mainActivity2.recorder.deleteMeasurement(measurement.optString("id"));
                    mainActivity2.archiveId = "";
                    mainActivity2.rebuildScreen();
                    return;
                } catch (Exception e) {
                    mainActivity2.showError(e);
                    return;
                }
            case 10:
                MainActivity mainActivity3 = (MainActivity) this.target;
                String widgetId = (String) this.payload;
                // The list order is settings, move up, move down; any further index hides the
                // widget through its per-widget "hidden" flag.
                if (i == 0) {
                    mainActivity3.showWidgetSettings(widgetId);
                } else if (i == 1) {
                    mainActivity3.moveWidget(-1, widgetId);
                } else if (i == 2) {
                    mainActivity3.moveWidget(1, widgetId);
                } else {
                    mainActivity3.theme.setBoolean("widget." + widgetId + ".hidden", true);
                    mainActivity3.rebuildScreen();
                }
                return;
            case 11:
                MainActivity mainActivity4 = (MainActivity) this.target;
                UiUpdateTask onDone = (UiUpdateTask) this.payload;
                // The index is shifted down by one, so entry 0 stores -1 and entry 3 stores 2;
                // onDone runs after the dialog is dismissed.
                mainActivity4.prefs.edit().putInt("archivePressureDecimals", i - 1).apply();
                dialogInterface.dismiss();
                onDone.run();
                return;
            case 12:
                MainActivity mainActivity5 = (MainActivity) this.target;
                RuleConfig record2 = (RuleConfig) this.payload;
                // Indexes 0, 1 and 2 select heights 120, 180 and 260, stored per record name.
                mainActivity5.prefs.edit().putInt("photoHeight." + record2.name, new int[]{120, 180, 260}[i]).apply();
                mainActivity5.rebuildScreen();
                return;
            default:
                ScheduleView scheduleView = (ScheduleView) this.target;
                RecordingAutomation recordingAutomation = (RecordingAutomation) this.payload;
                try {
                    AutomationController automationController = scheduleView.scheduler;
                    String programId = recordingAutomation.id;
                    AbstractMap map = automationController.programs;
                    // Deletion is refused when the programs failed to load or this program is
                    // armed; both exceptions reach the toast below.
                    if (automationController.loadFailed) {
                        throw new IOException("Beschädigte Programme zuerst prüfen.");
                    } else if (automationController.isArmed(programId)) {
                        throw new IllegalArgumentException("Programm zuerst entschärfen.");
                    } else {
                        // The program is removed from the map first and put back if saving throws
                        // an IOException, so the in-memory map and the saved programs stay in
                        // step.
                        RecordingAutomation removed = (RecordingAutomation) map.remove(programId);
                        try {
                            if (0 != 0) {
                                throw new IOException();
                            }
                            automationController.saveProgramsToPrefs();
                        } catch (IOException e) {
                            if (removed != null) {
                                map.put(programId, removed);
                            }
                            throw e;
                        }
                        // Runtime state is dropped only after the save succeeds; then the whole
                        // activity and this view are refreshed.
                        automationController.programStates.remove(programId);
                        automationController.activity.refreshAll();
                        scheduleView.rebuild();
                        return;
                    }
                } catch (Exception e) {
                    Strings.sanitize(e.getMessage());
                    String message = Strings.sanitize(e.getMessage());
                    Toast.makeText(scheduleView.activity, message, Toast.LENGTH_LONG).show();
                    // On failure only the statuses are refreshed, not the whole list.
                    scheduleView.refreshStatuses();
                    return;
                }
        }
    }
}
