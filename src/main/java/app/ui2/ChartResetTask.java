/*
 * Carries out one of three teardown steps on an AlarmNotifier2, chosen by action when run. Action
 * 0 only stops the alarm. Action 1 also empties the active notices, cancels notification 112 and
 * clears lastNotice. Any other value does a one-time shutdown that also unregisters the listener.
 */
package app.ui2;

import android.app.NotificationManager;

import java.util.Collections;

public final class ChartResetTask implements Runnable {
    /**
     * Chosen at construction and fixed; it selects the switch branch in run.
     */
    public final int action;
    public final AlarmNotifier2 updater;

    public ChartResetTask(AlarmNotifier2 updater, int action) {
        this.action = action;
        this.updater = updater;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                updater.stopAlarm();
                return;
            case 1: {
                updater.activeNotices = Collections.EMPTY_LIST;
                updater.stopAlarm();
                NotificationManager manager = updater.notifier.notificationManager;
                if (manager != null) {
                    manager.cancel(112);
                }
                updater.lastNotice = "";
                return;
            }
            default: {
                // Shuts down only once.
                if (!updater.closed) {
                    updater.closed = true;
                    // Unregistering the updater from the preferences stops further change
                    // callbacks from reaching it after shutdown.
                    updater.settings.prefs.unregisterOnSharedPreferenceChangeListener(updater);
                    updater.stopAlarm();
                    NotificationManager manager = updater.notifier.notificationManager;
                    if (manager != null) {
                        manager.cancel(112);
                    }
                    updater.lastNotice = "";
                }
                return;
            }
        }
    }
}
