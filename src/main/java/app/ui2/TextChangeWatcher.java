/*
 * Reacts to each text change according to mode. Mode 0 treats the text as the archive search
 * query, stores it and refreshes the archive. Any other mode has a ThresholdEditor save its inputs
 * and refresh its status. Only onTextChanged does any work, so this runs on every edit.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;

/** Reagiert auf Texteingaben im Archivsuchfeld oder im Grenzwerteditor, je nach {@code mode}. */
public final class TextChangeWatcher implements TextWatcher {
    public final int mode;
    public final Object target;

    public TextChangeWatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    private final void onAfterEdit(Editable editable) {}

    private final void onBeforeEdit(Editable editable) {}

    private final void onBeforeChange(CharSequence charSequence, int i, int i2, int i3) {}

    private final void onChangeText(CharSequence charSequence, int i, int i2, int i3) {}

    @Override
    public final void afterTextChanged(android.text.Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (mode) {
            case 0:
                ArchiveView archiveView = (ArchiveView) target;
                    // The query is set before saving, so the stored selection settings include the
                    // new text.
                    archiveView.query = text.toString();
                    archiveView.saveSelectionSettings();
                    archiveView.refresh();
                return;
            default:
                ThresholdEditor editor = (ThresholdEditor) target;
                    // Changes made while editor.updating is set are ignored, so text set during an
                    // update is not saved back as input.
                    if (!editor.updating) {
                        editor.saveInputs();
                        editor.refreshStatus();
                    }
                return;
        }
    }
}
