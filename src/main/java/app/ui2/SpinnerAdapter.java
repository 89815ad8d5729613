/*
 * Styles the closed spinner view with the owner's theme colour and font scale; kind decides where
 * the theme and dp helper come from. Only getView is overridden, so drop-down rows keep the plain
 * ArrayAdapter look. The first constructor uses simple_spinner_item and fixes kind 2; the second
 * uses the drop-down item layout with any kind.
 */
package app.ui2;

import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.ViewFactory;
import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;

/**
 * kind fixes the owner type: 0 AlarmPanel, 1 GaugeCalculatorView, 2 DeviceSettingsPanel, 3
 * ScheduleView, and any other value ViewFactory, whose second must be an AppPreferences. A
 * mismatched owner throws ClassCastException on the first getView.
 */
public final class SpinnerAdapter extends ArrayAdapter {
    public final int kind;
    public final Object owner;

    public SpinnerAdapter(DeviceSettingsPanel panel, MainActivity activity, ArrayList labels) {
        // ArrayAdapter keeps this list itself, so later changes to it show after
        // notifyDataSetChanged.
        super(activity, android.R.layout.simple_spinner_item, labels);
        this.kind = 2;
        this.owner = panel;
    }

    public SpinnerAdapter(Object owner, ContextThemeWrapper wrapper, String[] labels, int kind) {
        // The array is wrapped in a fixed-size list, so add or remove on this adapter throw
        // UnsupportedOperationException.
        super(wrapper, android.R.layout.simple_spinner_dropdown_item, labels);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (kind) {
            case 0:
                // The cast needs the layout root to be a TextView, which holds for both android.R
                // layouts used here.
                TextView alarmLabel = (TextView) super.getView(position, convertView, parent);
                AlarmPanel alarmPanel = (AlarmPanel) owner;
                alarmLabel.setTextColor(alarmPanel.theme.getMonochromeColor());
                alarmLabel.setTextSize(15 * alarmPanel.theme.getFontScale());
                // 4 dp at the sides and 10 dp above and below.
                alarmLabel.setPadding(alarmPanel.dp(4), alarmPanel.dp(10), alarmPanel.dp(4), alarmPanel.dp(10));
                return alarmLabel;
            case 1:
                TextView gaugeLabel = (TextView) super.getView(position, convertView, parent);
                GaugeCalculatorView calculator = (GaugeCalculatorView) owner;
                gaugeLabel.setTextColor(calculator.settings.getMonochromeColor());
                gaugeLabel.setTextSize(15 * calculator.settings.getFontScale());
                // Only the calculator variant uses bold text.
                gaugeLabel.setTypeface(null, Typeface.BOLD);
                gaugeLabel.setPadding(calculator.dp(7), calculator.dp(13), calculator.dp(5), calculator.dp(13));
                return gaugeLabel;
            case 2:
                TextView deviceLabel = (TextView) super.getView(position, convertView, parent);
                DeviceSettingsPanel settingsPanel = (DeviceSettingsPanel) owner;
                deviceLabel.setTextColor(settingsPanel.prefs.getMonochromeColor());
                // No padding here and a 16 sp base size; a font scale of 1.25 gives 20.
                deviceLabel.setTextSize(16 * settingsPanel.prefs.getFontScale());
                return deviceLabel;
            case 3:
                TextView scheduleLabel = (TextView) super.getView(position, convertView, parent);
                ScheduleView schedule = (ScheduleView) owner;
                scheduleLabel.setTextColor(schedule.theme.getMonochromeColor());
                scheduleLabel.setTextSize(15 * schedule.theme.getFontScale());
                scheduleLabel.setPadding(schedule.dpToPx(4), schedule.dpToPx(10), schedule.dpToPx(4), schedule.dpToPx(10));
                return scheduleLabel;
            default:
                TextView factoryLabel = (TextView) super.getView(position, convertView, parent);
                ViewFactory factory = (ViewFactory) owner;
                // factory.second is cast to AppPreferences, as the class comment requires.
                AppPreferences config = (AppPreferences) factory.second;
                factoryLabel.setTextColor(config.getMonochromeColor());
                factoryLabel.setTextSize(15 * config.getFontScale());
                factoryLabel.setPadding(factory.dp(8), factory.dp(12), factory.dp(8), factory.dp(12));
                return factoryLabel;
        }
    }
}
