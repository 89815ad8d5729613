/*
 * Writes a file to the chosen output folder tree and, on failure, falls back to a save-as flow.
 * Mode 0 does the export and posts either a BackupActionRunnable (mode 0) or a mode 1 FileTask to
 * the UI thread. Mode 1 clears the exporting flag, shows a status message and calls saveAs with
 * the same file and MIME type.
 */
package app.ui2;

import java.io.File;

public final class FileTask implements Runnable {
    public final int mode;
    public final ExportManager owner;
    public final File file;
    /**
     * Holds the MIME type that is passed on to exportToTree and saveAs.
     */
    public final String name;

    public FileTask(ExportManager owner, File file, String name, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.file = file;
        this.name = name;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                ExportManager manager = owner;
                File source = file;
                String mime = name;
                try {
                    MeasurementUtils.exportToTree(manager.appContext, source, mime);
                    manager.runOnUiThread(new BackupActionRunnable(manager, 0));
                } catch (Exception error) {
                    manager.runOnUiThread(new FileTask(manager, source, mime, 1));
                }
            }
            default -> {
                ExportManager manager = owner;
                File source = file;
                String mime = name;
                manager.exporting = false;
                manager.setStatus(Strings.localize("Der Ausgabeordner ist nicht verfügbar. Bitte einen anderen Speicherort wählen."));
                manager.saveAs(source, mime);
            }
        }
    }
}
