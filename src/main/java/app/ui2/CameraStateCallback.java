/*
 * Handles open, disconnect and error events for one camera open request of QrScannerActivity. Each
 * callback compares its requestId with activity.sessionGeneration while holding the activity's
 * lock, so events from an older request change nothing in the activity, though the device they
 * carry is still closed.
 */
package app.ui2;

import android.hardware.camera2.CameraDevice;

import de.lanlerel.messen.QrScannerActivity;

/** Reagiert auf Zustandswechsel der Scanner-Kamera und verwirft veraltete Öffnungen. */
public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final long requestId;
    public final QrScannerActivity activity;

    public CameraStateCallback(QrScannerActivity activity, long requestId) {
        this.requestId = requestId;
        this.activity = activity;
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
        // Closed before the check, so a stale request never keeps the camera.
        camera.close();
        synchronized (activity) {
            if (requestId == activity.sessionGeneration) {
                activity.releaseCamera();
                activity.showError(Strings.translate("Die Kamera wurde getrennt. Bitte den Scan erneut starten."));
            }
        }
    }

    @Override
    public final void onError(CameraDevice camera, int error) {
        camera.close();
        synchronized (activity) {
            if (requestId == activity.sessionGeneration) {
                activity.releaseCamera();
                activity.showError(Strings.translate("Die Kamera ist derzeit nicht verfügbar. Bitte andere Kamera-Apps schließen oder eine PDF auswählen."));
            }
        }
    }

    @Override
    public final void onOpened(CameraDevice opened) {
        synchronized (activity) {
            if (requestId == activity.sessionGeneration) {
                activity.opening = false;
                // The device is kept and the preview started only if the activity is resumed, not
                // closing, has an image reader and an available preview surface; otherwise it is
                // closed below.
                if (activity.resumed && !activity.closing
                        && activity.imageReader != null && activity.previewView.isAvailable()) {
                    activity.cameraDevice = opened;
                    QrScannerActivity.startPreview(activity);
                    return;
                }
            }
            opened.close();
        }
    }
}
