/*
 * Writes a switch's checked state into one flag of the trend settings draft, chosen by kind: 0
 * full range, 1 alarms, 2 zone lines, and any other kind zone bands.
 */
package app.ui2;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        public final TrendSettingsView settings;
        public final int kind; public CheckChangeListener(TrendSettingsView settings, int kind) { this.settings = settings; this.kind = kind; }
        @Override
        public final void onCheckedChanged(CompoundButton button, boolean checked) { switch (kind) {
            case 0 -> settings.draft.fullRange = checked;
            case 1 -> settings.draft.alarms = checked;
            case 2 -> settings.draft.zoneLines = checked;
            default -> settings.draft.zoneBands = checked;
        }
        }
    }
