package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;

public class BarcodeDecodeTest {
    private static final String SERIAL = "MD-S211-004711";

    /** Luminance bytes of a Code 128 code from zxing's writer, black bars as 0, white as 255. */
    private static byte[] code128(int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(SERIAL, BarcodeFormat.CODE_128, width, height);
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return pixels;
    }

    @Test
    public void code128ImageDecodesToItsText() throws Exception {
        assertEquals(SERIAL, MeasurementUtils.decodeBarcode(code128(400, 120), 400, 120));
    }

    @Test
    public void codeHeldUprightIsFoundInAnotherOrientation() throws Exception {
        int width = 400, height = 120;
        byte[] pixels = code128(width, height);
        // Turned 90° counterclockwise: the bars now run across a 120 × 400 image.
        byte[] turned = new byte[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        assertEquals(SERIAL, MeasurementUtils.decodeBarcode(turned, height, width));
    }

    @Test
    public void blankImageGivesNull() {
        byte[] blank = new byte[320 * 240];
        Arrays.fill(blank, (byte) 255);
        assertNull(MeasurementUtils.decodeBarcode(blank, 320, 240));
    }
}
