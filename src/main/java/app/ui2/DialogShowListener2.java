/*
 * Runs when a dialog is shown and replaces the Save button's click handling with a
 * FolderSaveListener. That listener receives the activity, the dialog, the text input, the
 * spinner, the item list, the JSON object, the measurement store and the callback to run after
 * saving, all of which were handed to this listener's constructor.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final ArrayList items;
    public final MeasurementStore sink;
    public final JSONObject json;
    public final Spinner spinner;
    public final Runnable onSaved;
    public final Activity activity;

    public DialogShowListener2(Activity activity, AlertDialog dialog, EditText input, Spinner spinner, Runnable onSaved, ArrayList items, JSONObject json, MeasurementStore sink) {
        this.dialog = dialog;
        this.spinner = spinner;
        this.items = items;
        this.sink = sink;
        this.json = json;
        this.input = input;
        this.onSaved = onSaved;
        this.activity = activity;
    }

    /**
     * onShow runs after show(), the first point at which AlertDialog.getButton returns the created
     * buttons.
     */
    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // With its click listener replaced here, the dialog no longer closes by itself on Save.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new FolderSaveListener(activity, this.dialog, input, spinner, onSaved, items, json, sink));
    }
}
