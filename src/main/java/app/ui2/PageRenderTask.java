/*
 * Installs a rendered PDF page bitmap into the viewer's page view, resets zoom and pan, and
 * updates the page caption. This happens unless the viewer has been destroyed or a newer render
 * was requested since.
 */
package app.ui2;

import android.graphics.Bitmap;

import de.lanlerel.messen.PDFViewerActivity;

public final class PageRenderTask implements Runnable {
    public final PDFViewerActivity activity;
    public final long requestId;
    public final Bitmap page;
    public final int pageNumber;

    public PageRenderTask(PDFViewerActivity activity, long requestId, Bitmap page, int pageNumber) {
        this.activity = activity;
        this.requestId = requestId;
        this.page = page;
        this.pageNumber = pageNumber;
    }

    @Override
    public void run() {
        PDFViewerActivity viewer = activity;
        // Drop stale renders
        if (viewer.destroyed || viewer.renderGeneration != requestId) {
            page.recycle();
            return;
        }
        PdfPageView pageView = viewer.pageView;
        Bitmap old = pageView.bitmap;
        // The previous page bitmap is recycled before being replaced, so only one page bitmap is
        // held.
        if (old != null) {
            old.recycle();
            pageView.bitmap = null;
        }
        pageView.bitmap = page;
        // Each new page starts unzoomed at the origin.
        pageView.zoom = 1.0f;
        pageView.offsetY = 0.0f;
        pageView.offsetX = 0.0f;
        pageView.invalidate();
        // pageNumber is zero-based: page 0 of 12 is shown as "1 von 12".
        viewer.pageView.setContentDescription(Strings.i("PDF-Seite ") + (pageNumber + 1) + Strings.i(" von ") + viewer.pageCount);
        viewer.statusText.setText(Strings.i("Seite ") + (pageNumber + 1) + Strings.i(" von ") + viewer.pageCount + Strings.i(" · Mit zwei Fingern vergrößern"));
    }
}
