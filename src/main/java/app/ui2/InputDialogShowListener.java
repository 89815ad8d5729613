/*
 * Once the dialog is shown, replaces its positive button's click handler with a ColorInputListener
 * built from the same mode, dialog, input and callback. This happens in onShow because getButton
 * may return null before the dialog is created or shown. A listener set directly on the button
 * replaces AlertDialog's default handler, which would otherwise dismiss the dialog on every press,
 * so ColorInputListener decides whether it closes.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class InputDialogShowListener implements DialogInterface.OnShowListener {
  public final TemperatureRangeEditor callback;
  public final AlertDialog dialog;
  public final EditText input;
  public final int mode;

  public InputDialogShowListener(int mode, AlertDialog dialog, EditText input, TemperatureRangeEditor callback) {
    this.callback = callback;
    this.dialog = dialog;
    this.input = input;
    this.mode = mode;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ColorInputListener(mode, dialog, input, callback));
  }
}
