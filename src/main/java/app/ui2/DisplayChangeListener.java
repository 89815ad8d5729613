/*
 * Keeps the QR scanner's camera transform matched to display changes. Only a change to the display
 * the activity is currently on triggers configureTransform. Added and removed displays are
 * ignored.
 */
package app.ui2;

import android.hardware.display.DisplayManager;

import de.lanlerel.messen.QrScannerActivity;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final QrScannerActivity activity;

    public DisplayChangeListener(QrScannerActivity activity) {
        this.activity = activity;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        QrScannerActivity qrScannerActivity = this.activity;
        // The null check comes before the id comparison, so a missing display skips the update
        // instead of throwing.
        if (qrScannerActivity.getDisplay() != null && qrScannerActivity.getDisplay().getDisplayId() == displayId) {
            qrScannerActivity.configureTransform();
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
    }
}
