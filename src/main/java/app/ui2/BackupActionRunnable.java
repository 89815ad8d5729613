/*
 * Runs one of nine storage and backup actions against the shared ExportManager host, chosen by the
 * action code given at construction. Codes 0, 2 and 3 end an export by clearing host.exporting and
 * posting a status text. Codes 4 to 6 pick, open or forget the output folder, whose tree URI comes
 * from MeasurementUtils. Code 7 checks that nothing is running and asks for confirmation of a full
 * ZIP backup. Code 1 creates that backup, records its path in the "storage-output" preferences and
 * reports back only through runOnUiThread with UiTask codes 28 or 29. Any other code exports the
 * recorded backup again.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import app.ui2.BackupResult;

import java.io.File;

/** Führt die Aktionen des Speicher- und Sicherungsbereichs aus; {@code action} wählt die jeweilige Aktion. */
public final class BackupActionRunnable implements Runnable {
    /**
     * Selects the branch in run: values 0 through 7 each have their own case, and every other
     * value re-exports the last backup.
     */
    public final int action;
    public final ExportManager host;

    public BackupActionRunnable(ExportManager host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ExportManager panel = this.host;
        switch (this.action) {
            case 0:
                // Clearing exporting here lets code 7 start a backup again, because it refuses
                // while this flag is set.
                panel.exporting = false;
                panel.setStatus(Strings.localize("Datei im Ausgabeordner gespeichert und vollständig geprüft."));
                return;
            case 1:
                Context context = panel.appContext;
                try {
                    // An exception from creating the backup or from writing the preference lands
                    // in the catch and goes to UiTask code 29 instead of 28.
                    BackupResult backup = BackupManager.createBackup(context, panel.storage);
                    // commit writes synchronously, so the path is stored before the UI task is
                    // posted; the default branch later reads this "lastBackup" key.
                    context.getSharedPreferences("storage-output", Context.MODE_PRIVATE).edit().putString("lastBackup", backup.file.getAbsolutePath()).commit();
                    panel.runOnUiThread(new UiTask(panel, backup, 28));
                    return;
                } catch (Exception error) {
                    panel.runOnUiThread(new UiTask(panel, error, 29));
                    return;
                }
            case 2:
                panel.exporting = false;
                panel.setStatus(Strings.localize("Datei am gewählten Ort gespeichert und vollständig geprüft."));
                return;
            case 3:
                panel.exporting = false;
                panel.setStatus(Strings.localize("Die Kopie konnte nicht vollständig geprüft werden. Bitte erneut speichern. Das interne Original ist erhalten."));
                return;
            case 4:
                panel.pickOutputFolder();
                return;
            case 5:
                Context context2 = panel.appContext;
                // With no stored output tree there is nothing to open, so the user is sent to pick
                // a folder instead.
                Uri outputTreeUri = MeasurementUtils.getOutputTreeUri(context2);
                if (outputTreeUri == null) {
                    panel.pickOutputFolder();
                    return;
                }
                // The tree URI is turned into the document URI of its root and typed as a
                // directory, so the view intent targets the folder itself.
                try {
                    // The read grant lets the file app read the folder.
                    panel.activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(DocumentsContract.buildDocumentUriUsingTree(outputTreeUri, DocumentsContract.getTreeDocumentId(outputTreeUri)), "vnd.android.document/directory").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    return;
                } catch (Exception ignored) {
                    // If starting the activity throws, the folder name is shown instead so the
                    // user can find it in the file app by hand.
                    panel.setStatus(Strings.localize("Dieser Dateianbieter kann den Ordner nicht direkt öffnen. In der Android-Dateien-App finden Sie ihn unter: ") + MeasurementUtils.getExportFolderName(context2));
                    return;
                }
            case 6:
                final Context context3 = panel.appContext;
                final Uri outputTreeUri2 = MeasurementUtils.getOutputTreeUri(context3);
                // The preference entry is removed before the grant is released, so the app stops
                // using this folder even if the release fails.
                context3.getSharedPreferences("storage-output", Context.MODE_PRIVATE).edit().remove("outputTree").apply();
                if (outputTreeUri2 != null) {
                    try {
                        // Both read and write flags are released together; a failure is ignored
                        // because the stored reference is already gone.
                        context3.getContentResolver().releasePersistableUriPermission(outputTreeUri2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception ignored) {}
                }
                panel.setStatus(Strings.localize("Beim nächsten Export wählen Sie den Speicherort wieder selbst."));
                return;
            case 7:
                // A backup is refused while an export is running or a recording is active; only
                // when neither holds is the confirmation dialog shown.
                if (panel.exporting) {
                    Toast.makeText(panel.activity, Strings.localize("Bitte den laufenden Vorgang abwarten."), Toast.LENGTH_LONG).show();
                    return;
                } else if (panel.storage.isRecording()) {
                    panel.setStatus(Strings.localize("Bitte zuerst die laufende Aufnahme beenden. Messungen werden nicht automatisch gestoppt."));
                    return;
                } else {
                    // The dialog theme follows the app's dark mode. Confirming hands code 4 to
                    // DialogClickHandler, and cancel only closes the dialog.
                    new AlertDialog.Builder(panel.activity, panel.theme.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(Strings.localize("Vollständige ZIP-Sicherung erstellen?")).setMessage(Strings.localize("Alle gespeicherten Messungen, Originalzeugnisse, Gerätepässe, Gerätefotos, Logos und App-Einstellungen werden zusammengefasst. Die ZIP ist unverschlüsselt. Danach wird eine Kopie in Ihren Ausgabeordner geschrieben oder Sie wählen einen Speicherort. Währenddessen bitte keine neue Aufnahme starten oder Daten ändern.")).setNegativeButton(Strings.localize("Abbrechen"), null).setPositiveButton(Strings.localize("Sicherung erstellen"), new DialogClickHandler(panel, 4)).show();
                }
                return;
            default:
                // An empty default means code 1 has never stored a backup path.
                String lastBackup = panel.appContext.getSharedPreferences("storage-output", Context.MODE_PRIVATE).getString("lastBackup", "");
                if (lastBackup.isEmpty()) {
                    panel.setStatus(Strings.localize("Noch keine vollständige Sicherung vorhanden."));
                    return;
                }
                // The stored absolute path is wrapped in a File and exported with the ZIP MIME
                // type.
                panel.exportToFolder(new File(lastBackup), "application/zip");
                return;
        }
    }
}
