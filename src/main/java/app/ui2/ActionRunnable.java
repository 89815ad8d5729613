package app.ui2;

import de.lanlerel.messen.MainActivity;

import org.json.JSONObject;

/**
 * Runs one archive action on the entry, chosen by code: 0–2 call exportReport with different flag
 * pairs, 3–4 call saveReport, 5 asks before deleting, and any other code opens the move dialog.
 */
public final class ActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final JSONObject entry;

    public ActionRunnable(MainActivity mainActivity, JSONObject entry, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.entry = entry;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        JSONObject entry = this.entry;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                mainActivity.exportReport(entry, true, true);
                return;
            case 1:
                mainActivity.exportReport(entry, true, false);
                return;
            case 2:
                mainActivity.exportReport(entry, false, false);
                return;
            case 3:
                mainActivity.saveReport(entry, true);
                return;
            case 4:
                mainActivity.saveReport(entry, false);
                return;
            case 5:
                // Deletion only happens through the positive button, which hands on action 9.
                // Cancel has a null listener, so it just closes the dialog.
                mainActivity.createDialogBuilder().setTitle(Strings.localize("Messung löschen?")).setMessage("„" + entry.optString("title") + Strings.localize("“ wird aus dem App-Archiv entfernt. Geräte und Prüfzeugnisse bleiben erhalten.")).setNegativeButton(Strings.localize("Abbrechen"), null).setPositiveButton(Strings.localize("Löschen"), new DialogChoiceListener(mainActivity, entry, 9)).show();
                return;
            default:
                ArchiveView.showMoveDialog(mainActivity, mainActivity.theme, mainActivity.appSettings, entry, new ActionClickListener3(mainActivity, 0));
                return;
        }
    }
}
