package app.ui2;

import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Mode 0 sends the selected value as SettingsRecord type 3 and any other mode sends it as type 1.
 * values must line up with the spinner's items and hold non-null Integers.
 */
public final class SpinnerSelectionTask implements Runnable {
    public final int mode;
    public final DeviceSettingsPanel hub;
    public final ArrayList values;
    public final Spinner spinner;

    public SpinnerSelectionTask(DeviceSettingsPanel hub, ArrayList values, Spinner spinner, int mode) {
        this.mode = mode;
        this.hub = hub;
        this.values = values;
        this.spinner = spinner;
    }

    @Override
    public final void run() {
        int value;
        int position;
        SettingsRecord deviceAction;
        switch (this.mode) {
            case 0: {
                position = this.spinner.getSelectedItemPosition();
                // With no selection the position is -1, so values.get throws. A null element would
                // throw on unboxing.
                value = (Integer) this.values.get(position);
                deviceAction = new SettingsRecord(3, 0L, value, "", false);
                this.hub.runAction(deviceAction);
                break;
            }
            default: {
                position = this.spinner.getSelectedItemPosition();
                value = (Integer) this.values.get(position);
                deviceAction = new SettingsRecord(1, 0L, value, "", false);
                this.hub.runAction(deviceAction);
            }
        }
    }
}
