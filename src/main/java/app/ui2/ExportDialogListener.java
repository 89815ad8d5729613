/*
 * Attaches click handling to a dialog's buttons once it is on screen. The positive button gets a
 * save listener, and the extra button gets a second listener. Both listeners share the hub, name,
 * dialog, listener and activity.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

/**
 * Wires the dialog's positive button and the extra button once the dialog is shown.
 */
public final class ExportDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final SessionHub hub;
    public final String name;
    public final ActionClickListener3 listener;
    public final MainActivity activity;
    public final Button button;

    public ExportDialogListener(AlertDialog dialog, EditText input, SessionHub hub, String name, ActionClickListener3 listener, MainActivity activity, Button button) {
        this.dialog = dialog;
        this.input = input;
        this.hub = hub;
        this.name = name;
        this.listener = listener;
        this.activity = activity;
        this.button = button;
    }

    /**
     * AlertDialog.getButton returns null until the dialog is shown, so the wiring happens in
     * onShow. A listener set directly on the button also replaces the dialog's automatic dismiss,
     * so closing is left to the new listener.
     */
    @Override
    public void onShow(DialogInterface d) {
        AlertDialog dialog = this.dialog;
        Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new ColorSaveClickListener(input, hub, name, dialog, listener, activity, 0));
        button.setOnClickListener(new DialogButtonListener(hub, name, dialog, listener, activity));
    }
}
