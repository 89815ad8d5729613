package app.ui2;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import de.lanlerel.messen.QrScannerActivity;

import java.nio.ByteBuffer;

/**
 * Decodes camera frames for the scanner. Every acquired image is closed on every path, because an
 * ImageReader hands out only a limited number of images at a time.
 */
public final class QrImageListener implements ImageReader.OnImageAvailableListener {
    public final QrScannerActivity activity;

    public QrImageListener(QrScannerActivity qrScannerActivity) {
        this.activity = qrScannerActivity;
    }

    @Override // android.media.ImageReader.OnImageAvailableListener
    public final void onImageAvailable(ImageReader imageReader) {
        QrScannerActivity qrScannerActivity = this.activity;
        int resultCanceled = QrScannerActivity.resultCanceled;
        int i = 0;
        // Any exception is swallowed, so a failing frame is just skipped.
        try {
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                try {
                    if (qrScannerActivity.resumed) {
                        if (!qrScannerActivity.closing) {
                            // decode at most one frame every 250 ms
                            if (SystemClock.elapsedRealtime() - qrScannerActivity.cameraRequestId >= 250) {
                                // cameraRequestId holds the time of the last decoded frame, in
                                // elapsedRealtime milliseconds.
                                qrScannerActivity.cameraRequestId = SystemClock.elapsedRealtime();
                                // Copies plane 0 into a packed width*height array using the
                                // plane's strides. E.g. with row stride 704 and pixel stride 1,
                                // pixel (row 2, col 3) is read at position + 1411.
                                Image.Plane plane = image.getPlanes()[i];
                                ByteBuffer buffer = plane.getBuffer();
                                int position = buffer.position();
                                int width = image.getWidth();
                                int height = image.getHeight();
                                byte[] luminance = new byte[width * height];
                                for (int row = i; row < height; row++) {
                                    for (int col = i; col < width; col++) {
                                        luminance[(row * width) + col] = buffer.get(position + (plane.getRowStride() * row) + (plane.getPixelStride() * col));
                                    }
                                }
                                String decoded = qrScannerActivity.serialBarcodeMode ? MeasurementUtils.decodeBarcode(luminance, width, height) : QrScannerActivity.decodeBarcode(luminance, width, height);
                                // Serial mode needs the same text on two decoded frames in a row.
                                // A frame with no result resets the streak, while frames skipped
                                // by the throttle leave it alone.
                                if (qrScannerActivity.serialBarcodeMode) {
                                    if (decoded == null) {
                                        qrScannerActivity.lastResult = null;
                                        qrScannerActivity.scanAttempts = 0;
                                        image.close();
                                        return;
                                    } else if (decoded.equals(qrScannerActivity.lastResult)) {
                                        qrScannerActivity.scanAttempts++;
                                    } else {
                                        qrScannerActivity.lastResult = decoded;
                                        qrScannerActivity.scanAttempts = 1;
                                    }
                                }
                                // Results longer than 8192 characters are dropped. closing is set
                                // before posting, so frames that arrive before the result task
                                // runs are ignored.
                                if (decoded != null && decoded.length() <= 8192 && (!qrScannerActivity.serialBarcodeMode || qrScannerActivity.scanAttempts >= 2)) {
                                    qrScannerActivity.closing = true;
                                    qrScannerActivity.runOnUiThread(new QrResultTask(qrScannerActivity, decoded, 1));
                                    image.close();
                                    return;
                                }
                                image.close();
                                return;
                            }
                        }
                    }
                    image.close();
                    return;
                } catch (Throwable e) {
                    try {
                        image.close();
                    } catch (Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                    throw e;
                }
            }
            if (image != null) {
                image.close();
            }
        } catch (Exception unused) {
        }
    }
}
