package app.ui2;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        public final TrendSettingsView settings;
        public final int kind; public CheckChangeListener(TrendSettingsView settings, int kind) { this.settings = settings; this.kind = kind; }
        @Override
        public final void onCheckedChanged(CompoundButton button, boolean checked) { switch (kind) {
            case 0 -> settings.draft.firstOption = checked;
            case 1 -> settings.draft.secondOption = checked;
            case 2 -> settings.draft.thirdOption = checked;
            default -> settings.draft.fourthOption = checked;
        }
        }
    }
