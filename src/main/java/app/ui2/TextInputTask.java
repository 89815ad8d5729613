package app.ui2;

import android.widget.EditText;

/**
 * Mode 0 sends the trimmed text as SettingsRecord type 4. Mode 1 parses it as a long and sends type
 * 2. Any other mode does not touch the device directly; it hands a fresh mode-1 task to
 * runGuarded.
 */
public final class TextInputTask implements Runnable {
    public final int mode;
    public final DeviceSettingsPanel hub;
    public final EditText input;

    public TextInputTask(DeviceSettingsPanel hub, EditText input, int mode) {
        this.mode = mode;
        this.hub = hub;
        this.input = input;
    }

    @Override
    public final void run() {
        String text;
        switch (this.mode) {
            case 0: {
                text = this.input.getText().toString().trim();
                SettingsRecord action = new SettingsRecord(4, 0L, 0, text, false);
                this.hub.runAction(action);
                break;
            }
            case 1: {
                // Empty or non-numeric input makes Long.parseLong throw NumberFormatException,
                // which nothing here catches.
                long interval = Long.parseLong(this.input.getText().toString().trim());
                SettingsRecord deviceAction = new SettingsRecord(2, interval, 0, "", false);
                this.hub.runAction(deviceAction);
                break;
            }
            default: {
                // Runs the numeric variant (mode 1) through the panel's guarded runner.
                TextInputTask runnable = new TextInputTask(this.hub, this.input, 1);
                this.hub.runGuarded(runnable);
            }
        }
    }
}
