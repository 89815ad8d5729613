/*
 * Once the dialog is shown, binds its positive button to a DialogClickListener3 that receives the
 * dialog, input field, callback and store. Setting the listener on the button directly replaces
 * AlertDialog's default handling, so a click does not close the dialog unless that listener does.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.function.Consumer;

public final class DialogInputListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final MeasurementStore store;
    public final Consumer callback;

    public DialogInputListener(AlertDialog dialog, EditText input, Consumer callback, MeasurementStore store) {
        this.dialog = dialog;
        this.input = input;
        this.store = store;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener3(alertDialog, this.input, this.callback, this.store));
    }
}
