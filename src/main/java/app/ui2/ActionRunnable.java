/*
 * Runs one archive action on a measurement entry, chosen by an integer code fixed at construction.
 * Codes 0 to 2 call exportReport with different flag pairs, and codes 3 and 4 call saveReport.
 * Code 5 asks for confirmation before deleting, and any other code opens the move dialog.
 */
package app.ui2;

import de.lanlerel.messen.MainActivity;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final JSONObject entry;

    public ActionRunnable(MainActivity activity, JSONObject entry, int action) {
        this.action = action;
        this.activity = activity;
        this.entry = entry;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (action) {
            case 0:
                activity.exportReport(entry, true, true);
                return;
            case 1:
                activity.exportReport(entry, true, false);
                return;
            case 2:
                activity.exportReport(entry, false, false);
                return;
            case 3:
                activity.saveReport(entry, true);
                return;
            case 4:
                activity.saveReport(entry, false);
                return;
            case 5:
                // Only the positive button acts, by handing the entry to a DialogChoiceListener
                // with code 9. The negative button has a null listener, so it just closes the
                // dialog.
                activity.createDialogBuilder().setTitle(Strings.localize("Messung löschen?")).setMessage("„" + entry.optString("title") + Strings.localize("“ wird aus dem App-Archiv entfernt. Geräte und Prüfzeugnisse bleiben erhalten.")).setNegativeButton(Strings.localize("Abbrechen"), null).setPositiveButton(Strings.localize("Löschen"), new DialogChoiceListener(activity, entry, 9)).show();
                return;
            default:
                // Every code above 5, and every negative code, ends up here.
                ArchiveView.showMoveDialog(activity, activity.theme, activity.recorder, entry, new ActionClickListener3(activity, 0));
                return;
        }
    }
}
