package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import de.lanlerel.messen.MainActivity;

/**
 * Runs for any dialog button; which is ignored.
 */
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
        final MainActivity owner = activity;
        final EditText input = this.input;
        final String[] units = this.units;
        final Spinner unitSpin = this.unitSpinner;
        try {
            // If normalizeMac throws, the error is shown and no permission request starts.
            String candidate = MeasurementUtils.normalizeMac(input.getText().toString());
            owner.requestBluetoothPermissions(new UiUpdateTask(owner, candidate, units, unitSpin, 2));
        } catch (Exception error) {
            owner.showError(error);
        }
    }
}
