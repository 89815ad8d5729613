/*
 * Stores a date chosen in a DatePickerDialog into one bound of an ArchiveView's selection, the
 * start when fromPicker is true and the end otherwise, then persists the selection and refreshes
 * the view.
 */
package app.ui2;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/** Übernimmt das Ergebnis des Datumsauswahldialogs. */
public final class DatePickListener implements DatePickerDialog.OnDateSetListener {
    public final ArchiveView owner;
    public final boolean fromPicker;

    public DatePickListener(ArchiveView owner, boolean fromPicker) {
        this.owner = owner;
        this.fromPicker = fromPicker;
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the stored millis are midnight of the picked day in
        // the default time zone; DatePicker's zero-based month fits Calendar.set unchanged.
        calendar.clear();
        calendar.set(year, month, day);
        if (fromPicker) {
            owner.fromMillis = calendar.getTimeInMillis();
        } else {
            owner.untilMillis = calendar.getTimeInMillis();
        }
        owner.saveSelectionSettings();
        owner.refresh();
    }
}
