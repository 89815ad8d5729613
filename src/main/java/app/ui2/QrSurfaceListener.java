/*
 * Ties the camera's lifetime in the QR scanner activity to the preview TextureView's surface: the
 * camera opens when the surface becomes available, the transform is reconfigured on resize, and
 * the camera is released when the surface is destroyed.
 */
package app.ui2;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import de.lanlerel.messen.QrScannerActivity;

public final class QrSurfaceListener implements TextureView.SurfaceTextureListener {
    public final QrScannerActivity activity;

    public QrSurfaceListener(QrScannerActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        activity.openCamera();
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        activity.configureTransform();
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        activity.releaseCamera();
        // Returning true tells the TextureView that the surface texture may be released now, and
        // nothing further is rendered into it.
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
