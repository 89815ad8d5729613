/*
 * Saves one integer setting from a spinner and a text field, chosen by kind. Any kind but 0 wraps
 * a kind 0 copy in settings.runGuarded; kind 0 builds a SettingsRecord with code 9, the entered
 * number and the spinner position, and passes it to runAction.
 */
package app.ui2;

import android.widget.EditText;
import android.widget.Spinner;

public final class ValueSaveTask implements Runnable {
   public final int kind;
   public final DeviceSettingsPanel settings;
   public final Spinner spinner;
   public final EditText input;

   public ValueSaveTask(DeviceSettingsPanel settings, Spinner spinner, EditText input, int kind) {
      this.kind = kind;
      this.settings = settings;
      this.spinner = spinner;
      this.input = input;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         int position = this.spinner.getSelectedItemPosition();
         // The text is trimmed first, so " 42 " gives 42; empty or non-numeric text makes parseInt
         // throw NumberFormatException.
         int value = Integer.parseInt(this.input.getText().toString().trim());
         SettingsRecord record = new SettingsRecord(9, value, position, "", false);
         this.settings.runAction(record);
         return;
      }
      default: {
         this.settings.runGuarded(new ValueSaveTask(this.settings, this.spinner, this.input, 0));
         return;
      }
      }
   }
}
