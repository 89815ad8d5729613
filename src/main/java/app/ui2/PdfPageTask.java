/*
 * Shows a translated message that the PDF page cannot be rendered, but only while the viewer's
 * render generation still equals the one captured at construction and the viewer is not destroyed.
 */
package app.ui2;

import de.lanlerel.messen.PDFViewerActivity;

public final class PdfPageTask implements Runnable {
    public final PDFViewerActivity activity;
    public final long renderGeneration;

    public PdfPageTask(PDFViewerActivity activity, long renderGeneration) {
        this.activity = activity;
        this.renderGeneration = renderGeneration;
    }

    @Override
    public final void run() {
        PDFViewerActivity viewer = this.activity;
        long generation = this.renderGeneration;
        if (viewer.renderGeneration == generation) {
            String text = Strings.translate("Diese PDF-Seite kann nicht dargestellt werden.");
            if (!viewer.destroyed) {
                viewer.statusText.setText(text);
            }
        }
    }
}
