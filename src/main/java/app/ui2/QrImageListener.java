/*
 * Turns camera frames from an ImageReader into scan results for QrScannerActivity. A frame is
 * decoded only while the activity is resumed and not closing, and at least 250 ms after the last
 * decode. Its first plane is copied into a packed array and passed to one of two decoders. In
 * serial-barcode mode the same result must be read in two decoded frames in a row before it
 * counts. An accepted result sets closing and is handed to the UI thread, and later frames are
 * closed without decoding.
 */
package app.ui2;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import de.lanlerel.messen.QrScannerActivity;

import java.nio.ByteBuffer;

public final class QrImageListener implements ImageReader.OnImageAvailableListener {
    public final QrScannerActivity activity;

    public QrImageListener(QrScannerActivity activity) {
        this.activity = activity;
    }

    @Override // android.media.ImageReader.OnImageAvailableListener
    public final void onImageAvailable(ImageReader imageReader) {
        // Any Exception from acquiring, copying or decoding is swallowed by the outer catch, so
        // one bad frame does not end the listener. Errors still propagate.
        try {
            // acquireLatestImage drops older queued frames, so slow decoding skips frames instead
            // of falling behind.
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                try {
                    if (activity.resumed) {
                        if (!activity.closing) {
                            // decode at most one frame every 250 ms
                            if (SystemClock.elapsedRealtime() - activity.lastDecodeAt >= 250) {
                                // lastDecodeAt holds the time of the last decoded frame, in
                                // elapsedRealtime milliseconds.
                                activity.lastDecodeAt = SystemClock.elapsedRealtime();
                                Image.Plane plane = image.getPlanes()[0];
                                ByteBuffer buffer = plane.getBuffer();
                                int position = buffer.position();
                                int width = image.getWidth();
                                int height = image.getHeight();
                                // The first plane is read as luminance, and the copy drops row and
                                // pixel stride padding so the decoders get width*height bytes in
                                // row order. A 640x480 frame gives 307200 bytes.
                                byte[] luminance = new byte[width * height];
                                for (int row = 0; row < height; row++) {
                                    for (int col = 0; col < width; col++) {
                                        // Absolute get leaves the buffer position unchanged. Every
                                        // offset starts from the position read before the loop.
                                        luminance[(row * width) + col] = buffer.get(position + (plane.getRowStride() * row) + (plane.getPixelStride() * col));
                                    }
                                }
                                String decoded = activity.serialBarcodeMode ? MeasurementUtils.decodeBarcode(luminance, width, height) : QrScannerActivity.decodeBarcode(luminance, width, height);
                                if (activity.serialBarcodeMode) {
                                    if (decoded == null) {
                                        // A decoded frame with no code resets the streak, so the
                                        // two matching reads must come from consecutive decoded
                                        // frames.
                                        activity.lastResult = null;
                                        activity.scanAttempts = 0;
                                        image.close();
                                        return;
                                    } else if (decoded.equals(activity.lastResult)) {
                                        // Reads A, A give attempts 1 then 2 and accept A. Reads A,
                                        // B, A restart the count each time and never reach 2.
                                        activity.scanAttempts++;
                                    } else {
                                        activity.lastResult = decoded;
                                        activity.scanAttempts = 1;
                                    }
                                }
                                // Results longer than 8192 characters are ignored. In QR mode, any
                                // other non-null result is accepted on its first read.
                                if (decoded != null && decoded.length() <= 8192 && (!activity.serialBarcodeMode || activity.scanAttempts >= 2)) {
                                    // closing is set on this thread before the UI task is posted,
                                    // so frames that arrive meanwhile are closed undecoded.
                                    activity.closing = true;
                                    activity.runOnUiThread(new QrResultTask(activity, decoded, 1));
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
                    // The image is closed even when decoding throws. A failure in close is
                    // attached to the original exception as suppressed before it is rethrown.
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
