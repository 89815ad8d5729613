/*
 * Once the alarm dialog is on screen, swaps in an AlarmSaveListener as the positive button's click
 * handler. That listener receives every form widget, both item lists, the ThresholdConfig state,
 * the AlarmPanel host, the editor and the points array exactly as this object got them, so this
 * class only carries them from construction to show time.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public final class DialogShowListener4 implements DialogInterface.OnShowListener {
   public final AlarmPanel host;
   public final AlertDialog dialog;
   /**
    * The same ThresholdConfig reference is handed on, so changes AlarmSaveListener makes to it are
    * seen by every holder of that object.
    */
   public final ThresholdConfig state;
   public final EditText nameField;
   public final Spinner typeSpinner;
   public final ArrayList typeItems;
   public final Spinner sourceSpinner;
   public final ArrayList unitItems;
   public final Spinner unitSpinner;
   public final RangePosition[] points;
   public final Spinner pointSpinner;
   public final ThresholdEditor editor;
   public final EditText valueField;
   public final Switch enabledSwitch;
   public final Switch lockSwitch;
   public final TextView statusText;

   /**
    * Parameters come in the order AlarmSaveListener's constructor takes them, not in field order.
    */
   public DialogShowListener4(AlertDialog dialog, EditText nameField, EditText valueField, Spinner typeSpinner, Spinner sourceSpinner, Spinner unitSpinner, Spinner pointSpinner, Switch enabledSwitch, Switch lockSwitch, TextView statusText, ArrayList typeItems, ArrayList unitItems, ThresholdConfig state, AlarmPanel host, ThresholdEditor editor, RangePosition[] points) {
      this.host = host;
      this.dialog = dialog;
      this.state = state;
      this.nameField = nameField;
      this.typeSpinner = typeSpinner;
      this.typeItems = typeItems;
      this.sourceSpinner = sourceSpinner;
      this.unitItems = unitItems;
      this.unitSpinner = unitSpinner;
      this.points = points;
      this.pointSpinner = pointSpinner;
      this.editor = editor;
      this.valueField = valueField;
      this.enabledSwitch = enabledSwitch;
      this.lockSwitch = lockSwitch;
      this.statusText = statusText;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      AlertDialog dialog = this.dialog;
      // getButton returns the button only after the dialog is shown, which is why this runs in
      // onShow.
      View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      // replaces the default positive-button handler so the dialog stays open on invalid input
      AlarmSaveListener listener = new AlarmSaveListener(dialog, this.nameField, this.valueField, this.typeSpinner, this.sourceSpinner, this.unitSpinner, this.pointSpinner, this.enabledSwitch, this.lockSwitch, this.statusText, this.typeItems, this.unitItems, this.state, this.host, this.editor, this.points);
      // Each onShow call installs a fresh AlarmSaveListener over the same widgets.
      button.setOnClickListener(listener);
   }
}
