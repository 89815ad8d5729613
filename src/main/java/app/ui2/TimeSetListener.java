/*
 * Stores a picked time as minutes after midnight in values[index] and then runs the callback. For
 * example, 07:30 stores 450 and 23:59 stores 1439.
 */
package app.ui2;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final int[] values;
    public final int index;
    public final UiUpdateTask callback;

    public TimeSetListener(int[] values, int index, UiUpdateTask callback) {
        this.values = values;
        this.index = index;
        this.callback = callback;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        values[index] = hour * 60 + minute;
        callback.run();
    }
}
