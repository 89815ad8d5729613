/*
 * Writes a fixed color into a text field as a hex code when clicked.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;

import java.util.Locale;

public final class HexColorClickListener2 implements View.OnClickListener {
    private final EditText colorInput;
    private final int color;

    public HexColorClickListener2(EditText colorInput, int color) {
        this.colorInput = colorInput;
        this.color = color;
    }

    @Override
    public void onClick(View view) {
        // The mask drops alpha, so 0xFF336699 becomes "#336699", and %06X keeps leading zeros.
        colorInput.setText(String.format(Locale.ROOT, "#%06X", 0xFFFFFF & color));
    }
}
