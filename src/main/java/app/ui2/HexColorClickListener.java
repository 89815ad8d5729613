/*
 * Click handler for a palette button: writes SessionHub.colorPalette[colorIndex] into the hex
 * field as #RRGGBB and colors the preview text with the same entry.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.lanlerel.messen.SessionHub;

import java.util.Locale;

/** Schreibt eine voreingestellte Farbe in das Hexfeld. */
public final class HexColorClickListener implements View.OnClickListener {
    public final EditText hexField;
    public final int colorIndex;
    public final TextView preview;

    public HexColorClickListener(EditText hexField, int colorIndex, TextView preview) {
        this.hexField = hexField;
        this.colorIndex = colorIndex;
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        // Masking with 0xFFFFFF drops the alpha byte and %06X pads to six digits, e.g. 0xFF00FF00
        // gives #00FF00; the preview below uses the unmasked value.
        String next = String.format(Locale.ROOT, "#%06X", SessionHub.colorPalette[colorIndex] & 0xFFFFFF);
        hexField.setText(next);
        preview.setTextColor(SessionHub.colorPalette[colorIndex]);
    }
}
