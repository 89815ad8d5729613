/*
 * Keeps the inputs and state of the range dialog, and once the dialog is shown, puts a
 * RangeSaveClickListener built from them on the positive button. Because the listener is set on
 * the button itself, AlertDialog no longer dismisses on that button, and closing is left to the
 * save listener.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;

// Setzt beim Anzeigen des Dialogs den Klick-Handler der OK-Schaltfläche.
    public final class DialogButtonBinder2 implements DialogInterface.OnShowListener {
        public final AlertDialog dialog;
        public final EditText nameInput;
        public final EditText valueInput;
        public final Spinner unitSpinner;
        public final Switch switchView;
        public final MainActivity activity;
        public final String initialName;
        public final String initialValue;
        public final ArrayList entries;
        public final RuleConfig presenter;

        public DialogButtonBinder2(AlertDialog dialog,
                            EditText nameInput,
                            EditText valueInput,
                            Spinner unitSpinner,
                            Switch switchView,
                            MainActivity activity,
                            String initialName,
                            String initialValue,
                            ArrayList entries,
                            RuleConfig presenter) {
            this.activity = activity;
            this.dialog = dialog;
            this.presenter = presenter;
            this.switchView = switchView;
            this.nameInput = nameInput;
            this.initialName = initialName;
            this.initialValue = initialValue;
            this.valueInput = valueInput;
            this.unitSpinner = unitSpinner;
            this.entries = entries;
        }

        @Override
        public final void onShow(DialogInterface shownDialog) {
            // This runs in onShow because getButton returns null before the dialog is shown. All
            // fields, including the initial name and value, are forwarded in constructor order.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RangeSaveClickListener(dialog, nameInput, valueInput, unitSpinner, switchView, activity, initialName, initialValue, entries, presenter));
        }
    }
