package app.ui2;

import android.app.NotificationManager;

import java.util.Collections;

/**
 * Action 0 refreshes, action 1 clears entries and removes the notification, and any other value
 * closes the updater.
 */
public final class ChartResetTask implements Runnable {
    public final int action;
    public final NotificationUpdater updater;

    public ChartResetTask(NotificationUpdater updater, int action) {
        this.action = action;
        this.updater = updater;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                updater.refresh();
                return;
            case 1: {
                // Collections.EMPTY_LIST is immutable, so entries must be replaced rather than
                // added to.
                updater.entries = Collections.EMPTY_LIST;
                updater.refresh();
                NotificationManager manager = updater.notifications.manager;
                if (manager != null) {
                    manager.cancel(112);
                }
                updater.shownText = "";
                return;
            }
            default: {
                // Shuts down only once.
                if (!updater.closed) {
                    updater.closed = true;
                    updater.prefs.preferences.unregisterOnSharedPreferenceChangeListener(updater);
                    updater.refresh();
                    NotificationManager manager = updater.notifications.manager;
                    if (manager != null) {
                        manager.cancel(112);
                    }
                    updater.shownText = "";
                }
                return;
            }
        }
    }
}
