/*
 * Handles the outcome of configuring the QR scanner's capture session. Both callbacks lock on the
 * activity and check whether its current camera device is still the one this session was made for,
 * so a late result from a replaced camera is not used. On success the session is stored and a
 * repeating preview request feeds both the preview surface and the image reader. Any failure
 * releases the camera and shows an error.
 */
package app.ui2;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import de.lanlerel.messen.QrScannerActivity;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
        /**
         * This is compared by reference with activity.cameraDevice to recognise callbacks that
         * arrive after the camera changed.
         */
        public final CameraDevice device;
        public CameraSessionCallback(QrScannerActivity activity, CameraDevice device) {
            this.activity = activity;
            this.device = device;
        }
        @Override
        public final void onConfigured(CameraCaptureSession session) {
            synchronized (activity) {
                if (!activity.resumed
                        || activity.cameraDevice != device
                        || activity.imageReader == null
                        || activity.previewSurface == null) {
                    // A session nobody can use is closed without touching the activity's camera
                    // state.
                    session.close();
                } else {
                    activity.captureSession = session;
                    try {
                        CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(activity.previewSurface);
                        request.addTarget(activity.imageReader.getSurface());
                        request.set(CaptureRequest.CONTROL_AF_MODE, activity.afMode);
                        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        session.setRepeatingRequest(request.build(), null, activity.cameraHandler);
                    } catch (Exception error) {
                        activity.releaseCamera();
                        activity.showError(Strings.localize("Die Kameravorschau ist nicht verfügbar."));
                    }
                }
            }
        }
        @Override
        public final void onConfigureFailed(CameraCaptureSession session) {
            session.close();
            synchronized (activity) {
                if (activity.cameraDevice == device) {
                    activity.releaseCamera();
                    activity.showError(Strings.localize("Die Kameravorschau konnte nicht eingerichtet werden."));
                }
            }
        }
        public final QrScannerActivity activity;
    }
