/*
 * Runs one of three archive-screen actions chosen by kind. Kind 0 stores text as the host
 * MainActivity's archive id and rebuilds the screen. Kind 1 opens a three-entry menu whose choice
 * goes to a ConfirmClickListener carrying text. Any other kind ends a selection run.
 */
package app.ui2;

import android.app.Activity;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;

import java.util.LinkedHashSet;

/** Setzt die Archiv-Kennung, zeigt das Menü für Bericht und Messdaten oder schließt eine Auswahl ab. */
public final class ReportTask implements Runnable {
    public final int kind;
    public final ArchiveView owner;
    public final String text;

    public ReportTask(ArchiveView owner, String text, int kind) { this.kind = kind; this.owner = owner; this.text = text; }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                // The listener's host is cast to MainActivity, so this kind only works when the
                // archive view is hosted by that activity.
                var activity = (MainActivity) owner.listener.host;
                activity.archiveId = text;
                activity.rebuildScreen();
                return;
            }
            case 1: { ArchiveView.dialogBuilder(owner.activity, owner.settings)
                        .setTitle(Strings.text("Bericht und Messdaten"))
                        .setItems(new String[]{Strings.text("PDF öffnen"), Strings.text("PDF teilen"), Strings.text("CSV teilen")},
                                new ConfirmClickListener(owner, text, 0))
                        .setNegativeButton(Strings.text("Abbrechen"), null).show(); return; }
            default: {
                // The busy flag and the selected set are reset even when the activity is
                // finishing; only the refresh and the toast are skipped then.
                owner.selectionBusy = false;
                ((LinkedHashSet) owner.selection.second).clear();
                Activity activity = owner.activity;
                if (!activity.isFinishing()) {
                    owner.refresh();
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
