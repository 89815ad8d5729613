package app.ui2;

import android.view.View;
import android.widget.LinearLayout;

public final class RepeatingRunnable implements Runnable {
    public final LinearLayout layout;
    public final Runnable task;

    public RepeatingRunnable(LinearLayout linearLayout, Runnable runnable) {
        this.layout = linearLayout;
        this.task = runnable;
    }

    /**
     * Runs the task right away and then every 500 ms while the layout is attached. Once the layout
     * is detached, it stops rescheduling itself.
     */
    @Override // java.lang.Runnable
    public final void run() {
        View view = this.layout;
        if (!view.isAttachedToWindow()) {
            return;
        }
        this.task.run();
        view.postDelayed(this, 500L);
    }
}
