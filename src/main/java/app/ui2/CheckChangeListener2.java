/*
 * Applies a checkbox or switch change to one of three screens, chosen by the mode given at
 * construction, and casts the stored target to the type that mode expects. Mode 0 stores the
 * loss-calculation flag and redraws, mode 1 stores whether addresses are shown, and any other mode
 * refreshes channel states.
 */
package app.ui2;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import de.lanlerel.messen.MainActivity;

public final class CheckChangeListener2 implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public CheckChangeListener2(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compound, boolean checked) {
        switch (this.mode) {
            case 0: {
                GaugeCalculatorView view = (GaugeCalculatorView) this.target;
                view.settings.setBoolean("calcLossEnabled", checked);
                view.refreshView();
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                activity.showAddresses = checked;
                // The field is set before the preference is written, so the activity sees the new
                // value at once while apply() saves in the background.
                activity.prefs.edit().putBoolean("showAddresses", checked).apply();
                break;
            }
            default: {
                MeasurementSelectionView view = (MeasurementSelectionView) this.target;
                view.updateChannelStates();
                break;
            }
        }
    }
}
