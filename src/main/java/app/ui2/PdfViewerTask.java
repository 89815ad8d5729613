/*
 * Runs one action of the PDF viewer activity, chosen by kind. The default kind opens the document:
 * it opens a read file descriptor for documentUri, builds a PdfRenderer on it and stores the page
 * count. It then posts kind 1 (show a clamped page) or, on any failure, kind 2 (show an error
 * text) through runOnUiThread. Kind 0 releases the renderer and then the descriptor. The remaining
 * kinds close the activity, share the document, zoom, reset the view or step one page back or
 * forward.
 */
package app.ui2;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import de.lanlerel.messen.PDFViewerActivity;

import java.io.IOException;

/**
 * Führt eine Aktion des PDF-Betrachters aus; kind wählt die Aktion, der Standardfall öffnet das Dokument.
 */
public final class PdfViewerTask implements Runnable {

    public final int kind;
    public final PDFViewerActivity activity;

    public PdfViewerTask(PDFViewerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PdfRenderer renderer = activity.renderer;
                // The renderer is closed before the descriptor it reads from; either may be null
                // if opening never got that far.
                if (renderer != null) renderer.close();
                ParcelFileDescriptor fileDescriptor = activity.fileDescriptor;
                if (fileDescriptor != null) try { fileDescriptor.close(); } catch (IOException ignored) {}
                break;
            }
            case 1: {
                // Clamps the stored page into range; for example, page 7 with 5 pages shows page
                // 4, and with 0 pages min gives -1, which max raises to 0. Nothing is shown once
                // the activity is destroyed.
                if (!activity.destroyed) activity.showPage(Math.max(0,Math.min(activity.currentPage,activity.pageCount-1)));
                break;
            }
            case 2: {
                String text = Strings.localize("Die PDF kann nicht geöffnet werden. Sie ist möglicherweise beschädigt oder passwortgeschützt.");
                if (!activity.destroyed) activity.statusText.setText(text);
                break;
            }
            case 3: {
                activity.finish();
                break;
            }
            case 4: {
                if (activity.documentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, activity.documentUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is also put in the clip data so that the read permission flag
                    // applies to it for the app picked in the chooser.
                    intent.setClipData(ClipData.newRawUri(Strings.localize("Messbericht"), activity.documentUri));
                    activity.startActivity(Intent.createChooser(intent, Strings.localize("PDF teilen")));
                }
                break;
            }
            case 5: {
                // 0.8 and 1.25 are reciprocals, so one step out followed by one step in asks for
                // the same overall factor.
                activity.pageView.zoomBy(0.8f);
                break;
            }
            case 6: {
                activity.pageView.zoomBy(1.25f);
                break;
            }
            case 7: {
                // Resets zoom and pan directly, so invalidate is needed for the page to be
                // redrawn.
                activity.pageView.zoom = 1f; activity.pageView.offsetX = 0; activity.pageView.offsetY = 0; activity.pageView.invalidate();
                break;
            }
            case 8: {
                activity.showPage(activity.currentPage - 1);
                break;
            }
            case 9: {
                activity.showPage(activity.currentPage + 1);
                break;
            }
            default: {
                try {
                    activity.fileDescriptor = activity.getContentResolver().openFileDescriptor(activity.documentUri,"r");
                    // openFileDescriptor can return null; throwing here sends that case down the
                    // same error path as other failures.
                    if (activity.fileDescriptor == null) throw new IOException(Strings.localize("PDF-Datei nicht gefunden."));
                    activity.renderer = new PdfRenderer(activity.fileDescriptor);
                    activity.pageCount = activity.renderer.getPageCount();
                    activity.runOnUiThread(new PdfViewerTask(activity, 1));
                } catch (Exception exception) { activity.runOnUiThread(new PdfViewerTask(activity, 2)); }
                break;
            }
        }
    }
}
