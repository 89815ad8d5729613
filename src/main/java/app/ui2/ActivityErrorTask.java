package app.ui2;

import de.lanlerel.messen.MainActivity;

/**
 * Every mode clears the busy flag before showing the error. Modes 0 and 1 behave identically.
 */
public final class ActivityErrorTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final Exception error;

    public ActivityErrorTask(MainActivity mainActivity, Exception e, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.error = e;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity act = this.activity;
                act.busy = false;
                act.showError(this.error);
                return;
            }
            case 1: {
                MainActivity act = this.activity;
                act.busy = false;
                Exception ex = this.error;
                act.showError(ex);
                return;
            }
            default: {
                MainActivity act = this.activity;
                act.busy = false;
                // On a finishing activity the error is not shown, but busy is still cleared.
                if (!act.isFinishing()) act.showError(this.error);
                return;
            }
        }
    }
}
