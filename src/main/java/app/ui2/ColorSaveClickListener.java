/*
 * Handles clicks on two kinds of buttons, chosen by mode: mode 0 checks a hex colour typed into a
 * field and saves it for a channel through SessionHub, and every other mode fills a measurement
 * form with two demo channels. The constructor only stores its seven arguments as plain objects.
 * onClick casts them to the types the chosen mode expects, so callers must pass them in the order
 * that mode reads them.
 */
package app.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.ArrayList;
import java.util.List;

public final class ColorSaveClickListener implements View.OnClickListener {
    public final int mode;
    public final View view;
    /**
     * These slots hold different types per mode: items is a SessionHub in mode 0 but the list of
     * unit spinners otherwise, and dialog, callback and host become lists of inputs in the demo
     * mode.
     */
    public final Object items;
    public final Object values;
    public final Object dialog;
    public final Object callback;
    public final Object host;

    public ColorSaveClickListener(View view, Object items, Object values, Object dialog, Object callback, Object host, int mode) {
        this.mode = mode;
        this.view = view;
        this.items = items;
        this.values = values;
        this.dialog = dialog;
        this.callback = callback;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                EditText input = (EditText) this.view;
                SessionHub hub = (SessionHub) this.items;
                String value = (String) this.values;
                Dialog dialog = (AlertDialog) this.dialog;
                ActionClickListener3 callback = (ActionClickListener3) this.callback;
                MainActivity host = (MainActivity) this.host;
                try {
                    String text = input.getText().toString().trim();
                    // After trimming, only a # plus exactly six hex digits passes. For example "
                    // #1a2B3c " is accepted, while "#FFF" or "1A2B3C" throws, and that exception
                    // ends up as the toast below.
                    if (!text.matches("#[0-9a-fA-F]{6}")) {
                        throw new IllegalArgumentException(Strings.tr("Bitte # und sechs Farbzeichen eingeben."));
                    }
                    // The dialog is dismissed and the callback runs only after setChannelColor
                    // returns, so a failed save leaves the dialog open with the typed text.
                    hub.setChannelColor(value, Color.parseColor(text));
                    dialog.dismiss();
                    callback.run();
                } catch (Exception ex) {
                    // A null exception message falls back to a generic text.
                    Toast.makeText(host, ex.getMessage() == null ? Strings.tr("Farbe konnte nicht gespeichert werden.") : Strings.translateMessage(ex.getMessage()), Toast.LENGTH_LONG).show();
                }
                return;
            default:
                // Fill the form with two demo channels (6 bar and 600 bar)
                AdapterView spinner = (Spinner) this.view;
                ArrayList spinners = (ArrayList) this.items;
                List units = (List) this.values;
                ArrayList lowerInputs = (ArrayList) this.dialog;
                ArrayList upperInputs = (ArrayList) this.callback;
                ArrayList labelInputs = (ArrayList) this.host;
                // Each list must hold at least two entries, since indexes 0 and 1 are read without
                // a size check. If units has no "bar", indexOf gives -1 and that value is passed
                // to setSelection.
                spinner.setSelection(1);
                for (int index = 0; index < 2; index++) {
                    ((Spinner) spinners.get(index)).setSelection(units.indexOf("bar"));
                    ((EditText) lowerInputs.get(index)).setText("0");
                    ((EditText) upperInputs.get(index)).setText(index == 0 ? "6" : "600");
                    ((EditText) labelInputs.get(index)).setText(Strings.tr(index == 0 ? "Demo 6 bar" : "Demo 600 bar"));
                }
                return;
        }
    }
}
