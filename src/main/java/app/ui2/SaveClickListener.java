/*
 * Handles a dialog button click by normalizing the typed address with
 * MeasurementUtils.normalizeMac. It then asks the activity for Bluetooth permissions, handing it a
 * UiUpdateTask built with mode 2 that carries the address, unit list and spinner. Any exception is
 * shown through the activity.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import de.lanlerel.messen.MainActivity;

public final class SaveClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final String[] units;
    public final Spinner unitSpinner;

    public SaveClickListener(MainActivity activity, EditText input, String[] units, Spinner unitSpinner) {
        this.activity = activity;
        this.input = input;
        this.units = units;
        this.unitSpinner = unitSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // If normalization throws, the permission request is never made and the error goes
            // straight to showError.
            String address = MeasurementUtils.normalizeMac(input.getText().toString());
            activity.requestBluetoothPermissions(new UiUpdateTask(activity, address, units, unitSpinner, 2));
        } catch (Exception error) {
            activity.showError(error);
        }
    }
}
