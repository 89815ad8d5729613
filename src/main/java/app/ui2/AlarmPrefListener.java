/*
 * Stores one alarm switch as a boolean preference, picking the key by kind: 0 writes alarmSound, 1
 * writes alarmVibrate and any other kind writes alarmVisual, each saved with apply on the shared
 * preferences.
 */
package app.ui2;

import java.util.function.Consumer;

public final class AlarmPrefListener implements Consumer {
    public final int kind;
    public final AppPreferences settings;

    public AlarmPrefListener(AppPreferences settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void accept(Object value) {
        // Unboxing throws when the value is null or not a Boolean.
        boolean enabled = (Boolean) value;
        switch (this.kind) {
            case 0 ->
                settings.prefs.edit().putBoolean("alarmSound", enabled).apply();
            case 1 ->
                settings.prefs.edit().putBoolean("alarmVibrate", enabled).apply();
            default ->
                settings.prefs.edit().putBoolean("alarmVisual", enabled).apply();
        }
    }
}
