/*
 * Handles a checked-state change in one of three ways picked by mode, casting target and payload
 * to the types that mode needs. Mode 0 saves a copy of an alarm rule with the new active flag.
 * Mode 1 passes the new state to a Consumer and refreshes the panel. Any other mode stores the
 * state as a boolean preference and runs a refresh callback.
 */
package app.ui2;

import android.widget.CompoundButton;
import android.widget.Toast;

import app.ui.ViewFactory;

import java.util.function.Consumer;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;
    public final Object payload;

    public CheckedListener(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0 -> {
                AlarmPanel panel = (AlarmPanel) target;
                ThresholdConfig rule = (ThresholdConfig) payload;
                try {
                    ThresholdConfig updated = rule.copy();
                    updated.active = isChecked;
                    panel.alarmState.saveRule(updated);
                    panel.rebuild();
                } catch (IllegalArgumentException | IllegalStateException error) {
                    String message = Strings.localizeMessage(error.getMessage());
                    Toast.makeText(panel.activity, message, Toast.LENGTH_LONG).show();
                    panel.rebuild();
                }
            }
            case 1 -> {
                AlarmPanel panel = (AlarmPanel) target;
                ((Consumer<Boolean>) payload).accept(isChecked);
                panel.refresh();
            }
            default -> {
                // Expects factory.second to be AppPreferences and factory.third to be a
                // RefreshCallback; payload is the preference key.
                ViewFactory factory = (ViewFactory) target;
                String key = (String) payload;
                ((AppPreferences) factory.second).setBoolean(key, isChecked);
                ((RefreshCallback) factory.third).run();
            }
        }
    }
}
