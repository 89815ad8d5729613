/*
 * Renders one PDF page into a white ARGB bitmap on the thread that runs it, then posts a
 * PageRenderTask carrying the bitmap, page index and request id to the UI thread. The page is
 * closed by try-with-resources before anything is posted. Any exception or OutOfMemoryError frees
 * a partly built bitmap and posts a PdfPageTask with the same request id instead.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;

import de.lanlerel.messen.PDFViewerActivity;

public final class PdfPageRenderer implements Runnable {
    
    public final PDFViewerActivity activity;
    public final int pageIndex;
    public final long requestId;

    public PdfPageRenderer(PDFViewerActivity activity, int pageIndex, long requestId) {
        this.activity = activity;
        this.pageIndex = pageIndex;
        this.requestId = requestId;
    }


@Override public final void run() {
        Bitmap bitmap = null;

        try {
            // When the activity is already destroyed, nothing is rendered and no task is posted at
            // all.
            if (activity.destroyed) return;

            try (PdfRenderer.Page page = activity.renderer.openPage(pageIndex)) {

                // The longest side is held at 2200 px and the scale at 2.2. Example: a 595×842
                // page gives 2200/842 ≈ 2.61, capped to 2.2, so 1309×1852 px; a 1200×1600 page
                // gives 1.375, so 1650×2200 px.
                float scale = Math.min(
                    2.2f,
                    2200f / Math.max(page.getWidth(), page.getHeight())
                );

                // Math.max(1, …) keeps each dimension at least 1, since createBitmap rejects zero
                // sizes.
                bitmap = Bitmap.createBitmap(
                    Math.max(1, Math.round(page.getWidth() * scale)),
                    Math.max(1, Math.round(page.getHeight() * scale)),
                    Bitmap.Config.ARGB_8888
                );

                // A page with no background of its own would otherwise stay transparent.
                bitmap.eraseColor(Color.WHITE);

                page.render(
                    bitmap,
                    null,
                    null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                );
            }

            activity.runOnUiThread(
                new PageRenderTask(activity, requestId, bitmap, pageIndex)
            );

        } catch (Exception | OutOfMemoryError ignored) {
            if (bitmap != null) bitmap.recycle();
            activity.runOnUiThread(new PdfPageTask(activity, requestId));
        }
    }
}
