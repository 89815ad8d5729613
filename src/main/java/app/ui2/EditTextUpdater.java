/*
 * Copies one entry of a shared int array into an EditText when run. Mode 0 formats it with the
 * color-range formatter and any other mode with the temperature editor's hex formatter. The array
 * is read only at run time, so the value shown is values[index] as it is when the task runs.
 */
package app.ui2;

import android.widget.EditText;

public final class EditTextUpdater implements Runnable {
    public final EditText editText;
    public final int[] values;
    public final int index;
    public final int mode;

    public EditTextUpdater(final EditText editText, final int[] values, final int index, final int mode) {
        super();
        this.mode = mode;
        this.editText = editText;
        this.values = values;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.editText.setText(ColorRangeEditor.formatColor(this.values[this.index]));
                break;
            }
            default: {
                this.editText.setText(TemperatureRangeEditor.formatHexColor(this.values[this.index]));
                break;
            }
        }
    }
}
