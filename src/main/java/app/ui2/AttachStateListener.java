/*
 * Keeps a repeating task posted on the layout's message queue only while the view is attached to a
 * window: it is started on attach and removed on detach.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final RepeatingRunnable task;
    public final LinearLayout layout;

    public AttachStateListener(LinearLayout layout, RepeatingRunnable task) {
        this.layout = layout;
        this.task = task;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View v) {
        // Removing the task first means a repeated attach cannot leave two copies of it queued.
        this.layout.removeCallbacks(this.task);
        this.layout.post(this.task);
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View v) {
        this.layout.removeCallbacks(this.task);
    }
}
