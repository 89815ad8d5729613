/*
 * Handles dialog button clicks by switching on type and casting the stored target to the class
 * that case expects. The cases run a profile confirmation, reset a color range's gauge zones,
 * disconnect every session, disarm all schedules, start a full backup or save the trend settings;
 * any other type runs the target as a GuardedRunnable. The which argument is not read.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;

import java.util.HashSet;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int type;

    public final Object target;

    public DialogClickHandler(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0 -> ((ProfileConfirmAction) this.target).run();
            case 1 -> {
                var self = (ColorRangeEditor) this.target;
                // The limits are set on the range's copy, and the default zones derived from it
                // are saved under the range's name before the editor's callback runs.
                RuleConfig draft = self.range.copy();
                double span = draft.upper - draft.lower;
                // The limits sit at two thirds and five sixths of the span. For example, lower 0
                // and upper 60 give yellowFrom 40 and redFrom 50.
                draft.yellowFrom = draft.lower + span * 2.0 / 3.0;
                draft.redFrom = draft.lower + span * 5.0 / 6.0;
                MeasurementUtils.saveGaugeZones(self.theme.prefs, self.range.name, MeasurementUtils.defaultZonesFor(draft));
                self.onDone.run();
            }
            case 2 -> {
                MainActivity activity = (MainActivity) this.target;
                activity.sessionHub.disconnectAll();
                // The screen is rebuilt after the disconnect so it is drawn from the new session
                // state.
                activity.rebuildScreen();
            }
            case 3 -> {
                var self = (ScheduleView) this.target;
                try {
                    self.scheduler.disarmAll();
                    self.refreshStatuses();
                } catch (Exception error) {
                    Strings.describeError(error.getMessage());
                    // A failure is shown as a long toast with the described message, and the
                    // statuses are refreshed on both paths.
                    String message = Strings.describeError(error.getMessage());
                    Toast.makeText(self.activity, message, Toast.LENGTH_LONG).show();
                    self.refreshStatuses();
                }
            }
            case 4 -> {
                var self = (ExportManager) this.target;
                // While exporting is set a second click starts nothing; the flag is set before the
                // backup action with code 1 goes to the executor.
                if (!self.exporting) {
                    self.exporting = true;
                    self.setStatus(Strings.localize("Vollständige Sicherung wird erstellt und auf unveränderte Dateien geprüft …"));
                    self.executor.execute(new BackupActionRunnable(self, 1));
                }
            }
            case 5 -> {
                var self = (TrendSettingsView) this.target;
                TrendSettings current = self.settings;
                TrendSettings source = self.draft;
                // Each draft field is copied into the live settings; the two channel collections
                // are cleared and refilled, so their objects stay the same.
                current.mode = source.mode;
                current.unit = source.unit;
                current.zoneChannel = source.zoneChannel;
                current.fullRange = source.fullRange;
                current.alarms = source.alarms;
                current.zoneLines = source.zoneLines;
                current.zoneBands = source.zoneBands;
                current.hiddenChannels.clear();
                current.hiddenChannels.addAll(source.hiddenChannels);
                current.minMaxChannels.clear();
                current.minMaxChannels.addAll(source.minMaxChannels);
                // Modes 1, 2 and 3 are saved as COMMON, PERCENT and SEPARATE; any other mode
                // throws a NullPointerException before apply, after the fields above were already
                // copied. The channel collections are saved as new HashSets, so their order is
                // lost.
                SharedPreferences.Editor editor = self.theme.prefs.edit()
                        .putString("trend.mode", switch (current.mode) {
                            case 1 -> "COMMON";
                            case 2 -> "PERCENT";
                            case 3 -> "SEPARATE";
                            default -> throw null;
                        })
                        .putString("trend.unit", current.unit)
                        .putString("trend.zoneChannel", current.zoneChannel)
                        .putBoolean("trend.fullRange", current.fullRange)
                        .putBoolean("trend.alarms", current.alarms)
                        .putBoolean("trend.zoneLines", current.zoneLines)
                        .putBoolean("trend.zoneBands", current.zoneBands)
                        .putStringSet("trend.hidden", new HashSet<>(current.hiddenChannels))
                        .putStringSet("trend.minMax", new HashSet<>(current.minMaxChannels));
                editor.apply();
                // The apply callback is optional and runs only after the editor's apply call.
                ActionClickListener3 callback = self.onApply;
                if (callback != null)
                    callback.run();
            }
            default -> ((GuardedRunnable) this.target).run();
        }
    }
}
