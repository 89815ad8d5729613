/*
 * Replaces the positive button's click handler once a dialog is shown, because the button exists
 * only after show. Mode 0 wires the button to a ColorRangeEditor through ActionClickListener2 code
 * 1. Any other mode wires it to a TemperatureRangeEditor with code 3.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogButtonBinder implements DialogInterface.OnShowListener {
    public final int mode;
    public final Object owner;
    public final AlertDialog dialog;

    public DialogButtonBinder(Object owner, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                // owner must be a ColorRangeEditor in mode 0 and a TemperatureRangeEditor
                // otherwise, or the cast throws ClassCastException.
                ColorRangeEditor colorRangeEditor = (ColorRangeEditor) this.owner;
                AlertDialog alertDialog = this.dialog;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener2(colorRangeEditor, alertDialog, 1));
                return;
            default:
                TemperatureRangeEditor temperatureRangeEditor = (TemperatureRangeEditor) this.owner;
                AlertDialog editorDialog = this.dialog;
                editorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener2(temperatureRangeEditor, editorDialog, 3));
                return;
        }
    }
}
