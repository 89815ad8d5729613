package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCropTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File photo(int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), width + "x" + height + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int[] size(File file) throws Exception {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    @Test
    public void largePhotosAreCroppedToPortrait3To4AtMost600By800() throws Exception {
        File landscape = MeasurementUtils.decodeAndCropPhoto(context, photo(4000, 3000));
        assertEquals(600, size(landscape)[0]);
        assertEquals(800, size(landscape)[1]);
        File narrow = MeasurementUtils.decodeAndCropPhoto(context, photo(1000, 4000));
        assertEquals(600, size(narrow)[0]);
        assertEquals(800, size(narrow)[1]);
    }

    @Test
    public void smallPhotosAreCroppedButNotEnlarged() throws Exception {
        File small = MeasurementUtils.decodeAndCropPhoto(context, photo(300, 300));
        assertEquals(225, size(small)[0]);
        assertEquals(300, size(small)[1]);
    }

    @Test
    public void anUnreadableFileIsRefusedAndLeavesNoOutput() throws Exception {
        File broken = new File(context.getCacheDir(), "kaputt.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("kein Bild".getBytes("UTF-8"));
        }
        assertThrows(IOException.class, () -> MeasurementUtils.decodeAndCropPhoto(context, broken));
        assertEquals(0, MeasurementUtils.getPhotoEditDir(context).list().length);
    }
}
