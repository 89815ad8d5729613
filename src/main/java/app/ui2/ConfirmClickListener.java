/*
 * Runs the confirmation dialog's click for the archived measurement named in payload. With kind 0
 * it loads that measurement and exports a report through MainActivity, choosing options by the
 * clicked button. With any other kind it deletes the measurement and refreshes the archive.
 * Failures go to an error display and are not thrown on.
 */
package app.ui2;

import android.content.DialogInterface;

import de.lanlerel.messen.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final ArchiveView owner;
    public final String payload;

    public ConfirmClickListener(ArchiveView owner, String payload, int kind) {
        this.which = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        int kind = this.which;
        String name = this.payload;
        ArchiveView host = this.owner;
        switch (kind) {
            case 0:
                ArchiveListener archiveListener = host.listener;
                boolean firstChoice = false;
                // Index 0 exports with (true, true), index 1 with (true, false) and index 2 with
                // (false, false).
                boolean notThirdChoice = index != 2;
                if (index == 0) {
                    firstChoice = true;
                }
                MainActivity activity = (MainActivity) archiveListener.host;
                try {
                    activity.exportReport(activity.recorder.loadMeasurement(name), notThirdChoice, firstChoice);
                } catch (Exception e) {
                    activity.showError(e);
                }
                return;
            default:
                try {
                    host.store.deleteMeasurement(name);
                    // Refresh runs only after a successful delete; a failed delete skips it and
                    // shows the error.
                    host.refresh();
                    host.listener.getClass();
                } catch (Exception e) {
                    ArchiveView.showError(host.activity, e);
                }
                return;
        }
    }
}
