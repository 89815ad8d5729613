package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * Writes the value at the chosen position into the trend settings draft: kind 0 the unit, any
 * other kind the zone channel. values holds the stored values, not the shown labels.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final TrendSettingsView settings;
    public final List<String> values;
    public final int kind;

    public SpinnerSelectionListener(TrendSettingsView settings, List<String> values, int kind) {
        this.settings = settings;
        this.values = values;
        this.kind = kind;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0 -> settings.draft.unit = values.get(position);
            default -> settings.draft.zoneChannel = values.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
