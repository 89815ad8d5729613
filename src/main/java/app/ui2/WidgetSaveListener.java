/*
 * When the dialog is confirmed, saves one widget's layout under preference keys built from its
 * prefix, then rebuilds the main screen. The span is stored as spinner position plus one, and each
 * alignment as the string at the spinner's position in its value array.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.Spinner;

import de.lanlerel.messen.MainActivity;

public final class WidgetSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String prefix;
    public final Spinner spanSpinner;
    public final String progressKey;
    public final SeekBar seekBar;
    public final String[] alignValues;
    public final Spinner alignSpinner;
    public final String[] textAlignValues;
    public final Spinner textAlignSpinner;
    public final boolean fitCompact;

    public WidgetSaveListener(MainActivity activity, String prefix, Spinner spanSpinner, String progressKey, SeekBar seekBar,
            String[] alignValues, Spinner alignSpinner, String[] textAlignValues, Spinner textAlignSpinner,
            boolean fitCompact) {
        this.activity = activity;
        this.prefix = prefix;
        this.spanSpinner = spanSpinner;
        this.progressKey = progressKey;
        this.seekBar = seekBar;
        this.alignValues = alignValues;
        this.alignSpinner = alignSpinner;
        this.textAlignValues = textAlignValues;
        this.textAlignSpinner = textAlignSpinner;
        this.fitCompact = fitCompact;
    }

    @Override
    public final void onClick(DialogInterface unused, int choice) {
        // All four values share one editor and one apply(), so they are saved together; progress
        // is stored under the caller's key, not the prefix. E.g. prefix "top" with span position 1
        // stores widget.top.span = 2.
        this.activity.prefs.edit()
                .putInt("widget." + this.prefix + ".span", this.spanSpinner.getSelectedItemPosition() + 1)
                .putInt(this.progressKey, this.seekBar.getProgress())
                .putString("widget." + this.prefix + ".align",
                        this.alignValues[this.alignSpinner.getSelectedItemPosition()])
                .putString("widget." + this.prefix + ".textAlign",
                        this.textAlignValues[this.textAlignSpinner.getSelectedItemPosition()])
                .apply();
        // When requested, the theme's compact.fit flag is cleared before the rebuild, so the
        // rebuilt screen sees it off.
        if (this.fitCompact) {
            this.activity.theme.setBoolean("compact.fit", false);
        }
        this.activity.rebuildScreen();
    }
}
