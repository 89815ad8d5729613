/*
 * Runs a task every 500 ms for as long as a layout stays attached to a window.
 */
package app.ui2;

import android.widget.LinearLayout;

public final class RepeatingRunnable implements Runnable {
    public final LinearLayout layout;
    public final Runnable task;

    public RepeatingRunnable(LinearLayout layout, Runnable task) {
        this.layout = layout;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Once the layout is detached, run returns without reposting, which ends the loop. The
        // loop starts only when this object is first run or posted.
        if (!this.layout.isAttachedToWindow()) {
            return;
        }
        this.task.run();
        this.layout.postDelayed(this, 500L);
    }
}
