/*
 * Bundles four small UI jobs behind one Runnable, chosen by mode. Mode 0 starts reading records
 * from a meter session, and mode 1 refreshes the decimals label and re-applies the current list
 * selection. Mode 2 connects to a device entered by address, and any other mode redraws a daily
 * time window's buttons and summary. The four Object slots are read as different types in each
 * mode.
 */
package app.ui2;

import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import app.ui.ViewFactory;

public final class UiUpdateTask
implements Runnable {
    /**
     * Selects the branch in run, so constructor arguments must match the types that branch casts
     * to.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public UiUpdateTask(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 expects a MeterBleSession, RecordingWindow, SampleKey and ViewFactory, in
            // that order.
            case 0:
                ((MeterBleSession) first).readRecords((RecordingWindow) second, (SampleKey) third, (ViewFactory) fourth);
                return;
            case 1: {
                MainActivity activity = (MainActivity) first;
                TextView button = (Button) second;
                ItemSelectionHandler handler = (ItemSelectionHandler) third;
                int[] selected = (int[]) fourth;
                button.setText(activity.decimalPlacesLabel());
                // Re-applying the stored index makes the handler read the decimals setting again
                // for the chart.
                handler.accept(selected[0]);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) first;
                String address = (String) second;
                String[] names = (String[]) third;
                AdapterView spinner = (Spinner) fourth;
                try {
                    // detailText keeps the address after a successful call and is reset to empty
                    // if any step throws.
                    activity.detailText = address;
                    SessionHub hub = activity.sessionHub;
                    String name = names[spinner.getSelectedItemPosition()];
                    // The same selected name serves as both name and label. A position outside
                    // names throws, and the error is reported through showError.
                    String label = names[spinner.getSelectedItemPosition()];
                    hub.connectDevice(new DiscoveredDevice(MeasurementUtils.normalizeMac(address), name, label, 0), true);
                } catch (Exception exception) {
                    activity.detailText = "";
                    activity.showError(exception);
                }
                return;
            }
            default: {
                TextView startButton = (Button) first;
                int[] times = (int[]) second;
                TextView endButton = (Button) third;
                TextView summary = (TextView) fourth;
                // Both buttons are relabelled on every run, before the window is checked.
                startButton.setText(Strings.translate("Beginn: ").concat(ScheduleView.formatDuration(times[0])));
                endButton.setText(Strings.translate("Ende: ").concat(ScheduleView.formatDuration(times[1])));
                int start = times[0];
                int end = times[1];
                String message;
                // Equal values in both slots give only an error text and no schedule summary.
                if (start == end) {
                    message = Strings.translate("Beginn und Ende m\u00fcssen unterschiedlich sein.");
                } else {
                    StringBuilder builder;
                    String ending;
                    // An end before the start means the window spans midnight.
                    if (end < start) {
                        // E.g. a start of 1320 and an end of 360 take this branch and read as a
                        // window into the next day.
                        builder = new StringBuilder();
                        builder.append(Strings.translate("T\u00e4glich \u00fcber Mitternacht, von "));
                        builder.append(ScheduleView.formatDuration(times[0]));
                        builder.append(Strings.translate(" bis "));
                        builder.append(ScheduleView.formatDuration(times[1]));
                        ending = " am Folgetag.";
                    } else {
                        builder = new StringBuilder();
                        builder.append(Strings.translate("T\u00e4glich von "));
                        builder.append(ScheduleView.formatDuration(times[0]));
                        builder.append(Strings.translate(" bis "));
                        builder.append(ScheduleView.formatDuration(times[1]));
                        ending = ". Innerhalb des Fensters beginnt die Aufnahme nach dem Scharfschalten sofort.";
                    }
                    // The ending is translated here, so each branch picks only its untranslated
                    // text.
                    message = builder.append(Strings.translate(ending)).toString();
                }
                summary.setText(message);
                return;
            }
        }
    }
}
