package app.ui2;

import android.graphics.ImageDecoder;

/**
 * Decodes device photos into software memory, scaled down so that the centred 3:4 crop is at most
 * 600 × 800 pixels. Example: 4000×3000 is decoded as 1067×800 and cropped to 600×800.
 */
public final class PhotoHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        // A software bitmap can be cropped and compressed; a hardware one cannot be read back.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        float scale = Math.min(1f, Math.max(600f / width, 800f / height));
        if (scale < 1f) {
            decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        }
    }
}
