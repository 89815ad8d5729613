/*
 * Holds the session dialog's spinner, the activity, the session hub, the sample lists and a
 * refresh callback. Once the dialog is shown, it hands all of them to a DialogSaveListener set on
 * the positive button. Because that listener is attached to the button itself, AlertDialog's
 * automatic dismiss on that button no longer applies, and closing is left to the save listener.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.ArrayList;
import java.util.List;

// Setzt beim Anzeigen des Dialogs den Klick-Handler der OK-Schaltfläche.
    public final class PositiveButtonBinder implements DialogInterface.OnShowListener {
        public final AlertDialog dialog;
        public final Spinner spinner;
        public final MainActivity activity;
        public final SessionHub hub;
        public final ArrayList sessionItems;
        public final ArrayList sampleValues;
        public final ArrayList sampleTimes;
        public final ArrayList sampleIds;
        public final ArrayList sampleNotes;
        public final ArrayList sampleTags;
        public final List sessionList;
        public final RefreshCallback store;

        public PositiveButtonBinder(AlertDialog dialog, Spinner spinner, MainActivity activity,
                             SessionHub hub, ArrayList sessionItems, ArrayList sampleValues,
                             ArrayList sampleTimes, ArrayList sampleIds, ArrayList sampleNotes,
                             ArrayList sampleTags, List sessionList,
                             RefreshCallback store) {
            this.dialog = dialog;
            this.spinner = spinner;
            this.activity = activity;
            this.hub = hub;
            this.sessionItems = sessionItems;
            this.sampleValues = sampleValues;
            this.sampleTimes = sampleTimes;
            this.sampleIds = sampleIds;
            this.sampleNotes = sampleNotes;
            this.sampleTags = sampleTags;
            this.sessionList = sessionList;
            this.store = store;
        }
        @Override
        public final void onShow(DialogInterface shownDialog) {
            // This runs in onShow because getButton returns null before the dialog is shown. The
            // twelve values are forwarded in the order the constructor received them.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogSaveListener(dialog, spinner, activity, hub, sessionItems, sampleValues, sampleTimes, sampleIds, sampleNotes, sampleTags, sessionList, store));
        }
    }
