package app.ui2;

import android.view.View;

/**
 * Kind 0 passes 1 to showTimePicker and every other kind passes 0. Both share the same range array
 * and update task, so each picker edits one slot of one array.
 */
public final class StepClickListener implements View.OnClickListener {
    public final int kind;
    public final ScheduleView owner;
    public final int[] range;
    public final UiUpdateTask action;

    public StepClickListener(ScheduleView scheduleView, int[] range, UiUpdateTask updateTask, int kind) {
        this.kind = kind;
        this.owner = scheduleView;
        this.range = range;
        this.action = updateTask;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                ScheduleView scheduleView = this.owner;
                int[] times = this.range;
                UiUpdateTask updateTask = this.action;
                scheduleView.showTimePicker(times, 0, updateTask);
                break;
            }
            case 0: {
                ScheduleView scheduleView = this.owner;
                int[] times = this.range;
                UiUpdateTask updateTask = this.action;
                scheduleView.showTimePicker(times, 1, updateTask);
            }
        }
    }
}
