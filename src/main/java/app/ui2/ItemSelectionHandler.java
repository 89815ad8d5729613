/*
 * Applies a chosen list entry to a detail screen. It records the index, shows the entry's title,
 * feeds the entry's values to the chart and shows the action button only when it applies. It then
 * restyles the row of buttons so only the chosen one looks selected. Items and buttons are matched
 * by index, and the shared index array lets other code re-apply the same choice later.
 */
package app.ui2;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public final class ItemSelectionHandler implements IntConsumer {
    public final MainActivity activity;
    /**
     * A one-element array shared with callers; UiUpdateTask mode 1 passes selected[0] back to
     * accept to redraw with fresh settings.
     */
    public final int[] selected;
    public final ArrayList items;
    public final PressureChartView detail;
    public final TextView summary;
    public final Button action;
    public final ArrayList buttons;

    public ItemSelectionHandler(MainActivity activity, int[] selected, ArrayList items, PressureChartView detail, TextView summary, Button action, ArrayList buttons) {
        this.activity = activity;
        this.selected = selected;
        this.items = items;
        this.detail = detail;
        this.summary = summary;
        this.action = action;
        this.buttons = buttons;
    }

    @Override
    public final void accept(int n) {
        // n must be a valid index into items, and it is stored before the lookup.
        this.selected[0] = n;
        ListItemState listItemState = (ListItemState) this.items.get(n);
        String title = listItemState.title;
        String subtitle = listItemState.subtitle;
        this.summary.setText(title);
        boolean enabled = listItemState.enabled;
        List values = listItemState.items;
        MainActivity mainActivity = this.activity;
        PressureChartView chart = this.detail;
        // Enabled items draw in precise mode with the archive decimals from preferences. Otherwise
        // precise mode is off and decimals keeps its previous value.
        if (enabled) {
            int decimals = AppPreferences.archiveDecimals(mainActivity.prefs);
            chart.showPrecise = true;
            chart.decimals = decimals;
            chart.setData(subtitle, values);
        } else {
            chart.showPrecise = false;
            chart.setData(subtitle, values);
        }
        // The action button appears only for an enabled item with at least one value.
        int visibility = enabled && !values.isEmpty() ? View.VISIBLE : View.GONE;
        this.action.setVisibility(visibility);
        int index = 0;
        while (index < this.buttons.size()) {
            boolean isSelected;
            Button button = (Button) this.buttons.get(index);
            if (index == n) {
                isSelected = true;
            } else {
                isSelected = false;
            }
            button.setSelected(isSelected);
            AppPreferences theme = mainActivity.theme;
            // A selected button uses the accent colour with 0 as its second colour, and the others
            // use the on-accent colour with the text colour.
            button.setBackground(mainActivity.createRoundedBackground(
                    isSelected ? theme.getAccentColor() : theme.getOnAccentColor(),
                    isSelected ? 0 : mainActivity.theme.getTextColor(), 13));
            AppPreferences textTheme = mainActivity.theme;
            // Selected text is -15719366 in dark mode and white otherwise; unselected text uses the
            // accent colour.
            button.setTextColor(isSelected ? textTheme.isDarkMode() ? -15719366 : Color.WHITE : textTheme.getAccentColor());
            ++index;
        }
    }
}
