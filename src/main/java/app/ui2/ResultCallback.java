/*
 * Delivers a text and a boolean to one of three receivers, chosen by kind. Kinds 0 and 1 hold the
 * receiver through a WeakReference, so a panel or view that has already been collected is skipped
 * without error. Any other kind uses a ViewFactory directly.
 */
package app.ui2;

import android.app.Activity;

import java.lang.ref.WeakReference;

import app.ui.ViewFactory;

/**
 * Stellt das Ergebnis eines Vorgangs dem Empfänger zu; kind legt fest, ob target ein schwach referenziertes
 * Einstellungspanel, eine schwach referenzierte Speicheransicht oder eine ViewFactory ist.
 */
public final class ResultCallback {

    public final int kind;
    public final Object target;

    public ResultCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void deliver(String text, boolean refresh) {
        switch (this.kind) {
            case 0: {
                DeviceSettingsPanel panel = (DeviceSettingsPanel) ((WeakReference<?>) target).get();
                if (panel != null) {
                    Activity activity = panel.activity;
                    panel.busy = false;
                    panel.statusMessage = text;
                    panel.statusIsInfo = refresh;
                    // The status is always stored, but the UI is rebuilt only while the panel is
                    // attached and its activity is neither finishing nor destroyed.
                    if (panel.attached && !activity.isFinishing() && !activity.isDestroyed()) panel.rebuildUi();
                }
                break;
            }
            case 1: {
                StorageDownloadView view = (StorageDownloadView) ((WeakReference<?>) target).get();
                if (view != null) {
                    view.checking = false;
                    // A true refresh clears the pending text; otherwise the text goes through
                    // Strings.safe before it is shown.
                    view.pendingText = refresh ? "" : Strings.safe(text);
                    view.refresh();
                }
                break;
            }
            default: {
                ViewFactory factory = (ViewFactory) target;
                // The factory is told only when refresh is false, and then always with false as
                // its second argument.
                if (!refresh) factory.finishArchive(text, false);
                break;
            }
        }
    }
}
