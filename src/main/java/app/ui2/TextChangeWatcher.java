package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;

/** Reagiert auf Texteingaben im Archivsuchfeld oder im Grenzwerteditor, je nach {@code mode}. */
public final class TextChangeWatcher implements TextWatcher {
    public final int mode;
    public final Object target;

    public TextChangeWatcher(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    private final void onAfterEdit(Editable editable) {}

    private final void onBeforeEdit(Editable editable) {}

    private final void onBeforeChange(CharSequence charSequence, int i, int i2, int i3) {}

    private final void onChangeText(CharSequence charSequence, int i, int i2, int i3) {}

    @Override
    public final void afterTextChanged(android.text.Editable editable) {
        int mode = this.mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int mode = this.mode;
    }

    /**
     * Only this callback acts. Mode 0 stores, saves and applies the archive query on every
     * keystroke; any other mode feeds the threshold editor.
     */
    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (mode) {
            case 0:
                ArchiveView archivePanel = (ArchiveView) target;
                    archivePanel.query = charSequence.toString();
                    archivePanel.saveSelectionSettings();
                    archivePanel.refresh();
                return;
            default:
                ThresholdEditor tolerancePanel = (ThresholdEditor) target;
                    // Skipped while updating is set, so the editor's own field writes do not
                    // trigger a save and refresh.
                    if (!tolerancePanel.updating) {
                        tolerancePanel.saveInputs();
                        tolerancePanel.refreshStatus();
                    }
                return;
        }
    }
}
