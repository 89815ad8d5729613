/*
 * Forwards each text change to one of two owners chosen by mode. Mode 0 treats the owner as an
 * ArchiveView and parses the text as a count. Any other mode treats the owner as a
 * GaugeCalculatorView and stores the text as the setting named by target. Only onTextChanged does
 * work.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class TextWatcherDispatcher implements TextWatcher {
    public final int mode;
    public final LinearLayout owner;
    public final Object target;

    public TextWatcherDispatcher(LinearLayout owner, Object target, int mode) {
        this.mode = mode;
        this.target = target;
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (mode) {
            case 0 -> {
                ArchiveView archiveView = (ArchiveView) owner;
                try {
                    // Empty or non-numeric text sets relativeCount to 0, which then shows the
                    // range error.
                    archiveView.relativeCount = Integer.parseInt(text.toString());
                } catch (NumberFormatException e) {
                    archiveView.relativeCount = 0;
                }
                int value = archiveView.relativeCount;
                ((EditText) target).setError(value >= 1 && value <= 9999 ? null : Strings.i("Bitte 1 bis 9999 eingeben."));
                archiveView.saveSelectionSettings();
                archiveView.refresh();
            }
            default -> {
                GaugeCalculatorView calculator = (GaugeCalculatorView) owner;
                // Text changes made before the calculator is ready, or while it sets text itself,
                // are not written back as settings.
                if (!calculator.ready) {
                    return;
                }
                if (calculator.updatingText) {
                    return;
                }
                calculator.settings.setSetting((String) target, text.toString());
                calculator.refreshView();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
