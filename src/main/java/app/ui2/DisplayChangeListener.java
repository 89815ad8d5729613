package app.ui2;

import android.hardware.display.DisplayManager;

import de.lanlerel.messen.QrScannerActivity;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final QrScannerActivity activity;

    public DisplayChangeListener(QrScannerActivity qrScannerActivity) {
        this.activity = qrScannerActivity;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int i) {
    }

    /**
     * Only changes to this activity's own display call configureTransform. Other displays are
     * ignored, as is a null display. Added and removed events do nothing.
     */
    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int i) {
        QrScannerActivity qrScannerActivity = this.activity;
        if (qrScannerActivity.getDisplay() != null && qrScannerActivity.getDisplay().getDisplayId() == i) {
            qrScannerActivity.configureTransform();
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int i) {
    }
}
