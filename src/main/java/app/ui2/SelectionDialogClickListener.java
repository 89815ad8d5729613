package app.ui2;

import android.content.DialogInterface;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;

/**
 * Kind 0 shares the selected measurements in the chosen format (item 0 PDF, 1 CSV, 2 both); any
 * other kind deletes them. Both run on a worker thread.
 */
public final class SelectionDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ArchiveView owner;
    public final ArrayList<String> ids;

    public SelectionDialogClickListener(ArchiveView owner, ArrayList<String> ids, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.ids = ids;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        switch (kind) {
            case 0: {
                MainActivity activity = owner.activity;
                // busy is cleared by BackgroundTask 7 or ActivityErrorTask once the files are built.
                if (activity.busy) return;
                activity.busy = true;
                new Thread(new BackgroundTask2(activity, ids, index != 1, index != 0), "Example-Archivauswahl").start();
                return;
            }
            default: {
                // As in DialogButtonListener: one selection job at a time, cleared by ReportTask 2.
                if (owner.selectionBusy) return;
                owner.selectionBusy = true;
                owner.updateSelectionBar();
                new Thread(new BackgroundTask(owner, new DeleteMeasurementsTask(owner, ids), "gelöscht", 2), "Example-Archivauswahl").start();
            }
        }
    }
}
