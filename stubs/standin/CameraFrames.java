package standin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stand-in for the camera's frames: an ImageReader whose acquireLatestImage hands out the picture
 * last given to show(), as the luminance plane of a YUV_420_888 frame. Use with
 * @Config(shadows = CameraFrames.class).
 */
@Implements(ImageReader.class)
public class CameraFrames extends ShadowImageReader {
    private static byte[] pixels;
    private static int width;
    private static int height;

    /** The picture the camera sees from now on: width × height grey values, row by row. */
    public static void show(byte[] luminance, int frameWidth, int frameHeight) {
        pixels = luminance;
        width = frameWidth;
        height = frameHeight;
    }

    @Implementation
    protected Image acquireLatestImage() {
        return pixels == null ? null : new Frame();
    }

    private static final class Frame extends Image {
        private final byte[] data = pixels;
        private final int frameWidth = width;
        private final int frameHeight = height;

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return frameWidth;
        }

        @Override
        public int getHeight() {
            return frameHeight;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return frameWidth;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data);
                }
            }};
        }

        @Override
        public void close() {
        }
    }
}
