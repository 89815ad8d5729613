/*
 * Robolectric tests of the camera scanner, with CameraFrames shadowing the camera so a test
 * decides which pixels each frame holds. cameraSees draws a code with ZXing's writer into a
 * grayscale buffer and hands it to CameraFrames, and frame then advances the clock, calls the
 * QrImageListener as if an image had arrived and runs what it posted. One test follows a scanned
 * certificate link from CertificateQrActivity through the scanner and back to the question before
 * fetching. The other shows that in serial-number mode a code counts only after two consecutive
 * frames agree.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.ui2.DeviceStore;
import app.ui2.QrImageListener;
import app.ui2.RuleConfig;
import standin.CameraFrames;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class QrScannerJobTest {
    /** A code from zxing's writer as the camera would see it, black as 0 and white as 255. */
    private static void cameraSees(String text, BarcodeFormat format, int width, int height) throws Exception {
        // A set BitMatrix bit marks a dark module and becomes byte 0; a light one becomes (byte)
        // 255, which Java stores as -1.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            // The buffer is row by row at y * width + x, so 400×120 needs 48000 bytes.
            for (int x = 0; x < width; x++) pixels[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        }
        CameraFrames.show(pixels, width, height);
    }

    /** The camera delivers one frame, 300 ms after the last one, to the scanner's frame listener. */
    private static void frame(QrScannerActivity scanner, QrImageListener frames) {
        // Moving the clock 300 ms before each frame gives every frame a later time than the one
        // before.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // The new ImageReader only serves as the source of the call; the pixels come from
        // CameraFrames.
        frames.onImageAvailable(ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2));
        // Runs what the listener posted to the main thread, such as setting the result and
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedCertificateLinkIsReturnedAsTextAndOfferedForFetching() throws Exception {
        RuleConfig device = new DeviceStore(RuntimeEnvironment.getApplication()).registerDevice("AA:BB:CC:DD:EE:03", "Kessel", "MD-S211", false);
        // The certificate screen is opened for this device by its name passed as deviceId.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CertificateQrActivity.class).putExtra("deviceId", device.name);
        CertificateQrActivity certificates = Robolectric.buildActivity(CertificateQrActivity.class, start).setup().get();
        PdfViewerJobTest.button(certificates.findViewById(android.R.id.content), "QR-Code mit Kamera scannen").performClick();
        IntentForResult scan = shadowOf(certificates).getNextStartedActivityForResult();
        // The scanner is built from the intent the certificate screen started for its result.
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan.intent).setup().get();
        cameraSees("https://zeugnis.example.com/z/4711.pdf", BarcodeFormat.QR_CODE, 400, 400);
        frame(scanner, new QrImageListener(scanner));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The decoded link comes back unchanged in the qrText extra.
        assertEquals("https://zeugnis.example.com/z/4711.pdf", shadowOf(scanner).getResultIntent().getStringExtra("qrText"));
        // The certificate screen asks before it contacts the link's host.
        shadowOf(certificates).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        ShadowAlertDialog question = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Prüfzeugnis abrufen?", question.getTitle().toString());
        // The message begins with the link's scheme and host, without its path, followed by a
        // newline.
        assertTrue(question.getMessage().toString().startsWith("Quelle: https://zeugnis.example.com\n"));
    }

    @Test
    public void aSerialNumberCountsOnlyWhenTwoFramesInARowAgree() throws Exception {
        // The serialBarcode extra puts the scanner into serial-number mode, where a Code 128
        // barcode is read.
        Intent serialScan = new Intent().putExtra("serialBarcode", true);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, serialScan).setup().get();
        QrImageListener frames = new QrImageListener(scanner);
        cameraSees("SN-000815", BarcodeFormat.CODE_128, 400, 120);
        frame(scanner, frames);
        assertFalse(scanner.isFinishing());
        // A frame without a code breaks the streak.
        CameraFrames.show(new byte[400 * 120], 400, 120);
        frame(scanner, frames);
        cameraSees("SN-000815", BarcodeFormat.CODE_128, 400, 120);
        frame(scanner, frames);
        assertFalse(scanner.isFinishing());
        // Frames in order: code (streak 1), empty (streak reset), code (1), code (2), so only this
        // fourth frame finishes the scanner.
        frame(scanner, frames);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("SN-000815", shadowOf(scanner).getResultIntent().getStringExtra("qrText"));
    }
}
