/*
 * Robolectric tests of PDFViewerActivity, with PdfRenderer and its pages shadowed, fed small PDF
 * files written in plain text by pdf(). One test reaches the viewer the way a user does, from a
 * device's passport page in MainActivity, and pages through a two-page certificate. The other
 * opens bytes that are not a PDF and checks the error text. Rendering runs on the viewer's
 * executor and posts its results back, so settle drains that executor and then the main looper
 * before any check.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui2.DeviceStore;
import app.ui2.RuleConfig;
import standin.ShadowPdfRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfViewerJobTest {
    // Application context used for the exported file, its content URI and the content resolver.
    private final Context context = RuntimeEnvironment.getApplication();

    /** A plain PDF with the given number of A4 pages. */
    static byte[] pdf(int pages) {
        // The page tree's /Count carries the page count; object 1 is the catalog, 2 the page tree
        // and pages are numbered from 3, so pdf(2) holds objects 1 to 4.
        StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
        for (int i = 0; i < pages; i++) {
            // Each page's MediaBox of 595×842 points is the A4 size.
            text.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        }
        // ISO-8859-1 turns each character into exactly one byte.
        return text.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private PDFViewerActivity open(byte[] content) throws Exception {
        // Written under files/exports and passed on as a content URI from SharedFiles, the form
        // the viewer receives from the app.
        File file = new File(new File(context.getFilesDir(), "exports"), "Messbericht.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        Intent intent = new Intent(context, PDFViewerActivity.class).setData(SharedFiles.getContentUri(context, file));
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        settle(viewer);
        return viewer;
    }

    /** Lets the viewer's worker finish and then runs what it posted to the screen, twice over. */
    private static void settle(PDFViewerActivity viewer) throws Exception {
        for (int i = 0; i < 2; i++) {
            // Waiting on an empty task lets the work queued ahead of it on the executor proceed;
            // the second pass covers work that the first round's main-thread tasks handed back to
            // the worker.
            viewer.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The button with this text below view, or null. */
    static Button button(View view, String text) {
        // A depth-first search that returns the first match in child order.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void viewerShowsPage1Of2AndSwitchesPages() throws Exception {
        // A pass with a two-page certificate, opened from its passport page.
        DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
        RuleConfig device = store.registerDevice("AA:BB:CC:DD:EE:04", "Kessel", "MD-S211", false);
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/815");
        // The picked document URI is backed by an in-memory two-page PDF, so attachCertificate can
        // read it through the content resolver.
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(pdf(2)));
        store.attachCertificate(device, picked);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.navigationItem(activity, "Geräte").performClick();
        DevicesTest.click(activity, "Gerätepass");
        DevicesTest.click(activity, "Prüfzeugnis öffnen");
        // The viewer is built from the exact intent the passport page started.
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle(viewer);
        assertEquals("Seite 1 von 2 · Mit zwei Fingern vergrößern", viewer.statusText.getText().toString());
        View root = viewer.findViewById(android.R.id.content);
        button(root, "›").performClick();
        settle(viewer);
        assertEquals("Seite 2 von 2 · Mit zwei Fingern vergrößern", viewer.statusText.getText().toString());
        // There is no third page: the page stays.
        button(root, "›").performClick();
        settle(viewer);
        // currentPage counts from zero, so 1 is the second and last page; the extra tap did not go
        // past it.
        assertEquals(1, viewer.currentPage);
        button(root, "‹").performClick();
        settle(viewer);
        assertEquals("Seite 1 von 2 · Mit zwei Fingern vergrößern", viewer.statusText.getText().toString());
    }

    @Test
    public void aFileThatIsNoPdfGivesTheMessage() throws Exception {
        // Plain text bytes with no PDF structure.
        PDFViewerActivity viewer = open("kein PDF".getBytes(StandardCharsets.UTF_8));
        assertEquals("Die PDF kann nicht geöffnet werden. Sie ist möglicherweise beschädigt oder passwortgeschützt.",
                viewer.statusText.getText().toString());
    }
}
