/*
 * Runnable that ends the activity's busy phase and reports the stored exception on it; the mode
 * only decides whether the report is dropped once the activity is finishing.
 */
package app.ui2;

import de.lanlerel.messen.MainActivity;

public final class ActivityErrorTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final Exception error;

    public ActivityErrorTask(MainActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                activity.busy = false;
                activity.showError(this.error);
                return;
            }
            case 1: {
                activity.busy = false;
                activity.showError(this.error);
                return;
            }
            // Modes other than 0 and 1 still clear busy, but they skip the error display when the
            // activity is finishing.
            default: {
                activity.busy = false;
                if (!activity.isFinishing()) activity.showError(this.error);
                return;
            }
        }
    }
}
