/*
 * Opens the owner's time picker for one slot of a shared two-slot range. Kind 0 passes index 1 and
 * every other kind passes index 0. The UiUpdateTask is handed along unchanged.
 */
package app.ui2;

import android.view.View;

public final class StepClickListener implements View.OnClickListener {
    public final int kind;
    public final ScheduleView owner;
    public final int[] range;
    public final UiUpdateTask action;

    public StepClickListener(ScheduleView owner, int[] range, UiUpdateTask action, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.range = range;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                owner.showTimePicker(range, 0, action);
                break;
            }
            case 0: {
                owner.showTimePicker(range, 1, action);
            }
        }
    }
}
