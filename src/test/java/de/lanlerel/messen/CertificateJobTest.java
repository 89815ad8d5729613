/*
 * Robolectric tests for attaching a PDF certificate to a stored device pass through
 * CertificateQrActivity. The passport page starts the screen, and the document picker's answer is
 * read from the content resolver. The copy is then previewed in PDFViewerActivity, and a
 * confirmation dialog assigns it to the pass. Results are handed back by hand with receiveResult,
 * so each intent must be fed to the activity that started it. The second test turns the screen
 * between the picker's answer and the preview and checks that the new instance still starts the
 * preview.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui2.DeviceStore;
import app.ui2.RuleConfig;
import standin.ShadowPdfRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class CertificateJobTest {
    /** Runs what waits on the screen, lets the screen's worker finish and runs what it posted. */
    private static void settle(CertificateQrActivity screen) throws Exception {
        // Order matters here. The first idle runs main-thread work that hands jobs to the
        // executor. get() on an empty task submitted afterwards blocks until that task has run.
        // The second idle then delivers whatever the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        screen.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedPdfIsPreviewedAssignedAndKeptInThePass() throws Exception {
        DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
        // The pass is stored before MainActivity is built, so the devices page can list it.
        // device.name is the id later compared with the result's deviceId extra.
        RuleConfig device = store.registerDevice("AA:BB:CC:DD:EE:01", "Kessel links", "MD-S211", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult start = DeviceProfileJobTest.openFromPassport(activity, "Prüfzeugnis hinzufügen");
        // Pins the request code under which the passport starts this screen; the result fed to
        // activity at the end answers this same started intent.
        assertEquals(45, start.requestCode);
        CertificateQrActivity screen = Robolectric.buildActivity(CertificateQrActivity.class, start.intent).setup().get();

        PdfViewerJobTest.button(screen.findViewById(android.R.id.content), "Vorhandene PDF auswählen").performClick();
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The document picker answers with a document of its own provider.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/4711");
        // The one-page PDF bytes are registered under the returned URI before the result is
        // delivered, so the screen can open the stream when it handles the pick.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PdfViewerJobTest.pdf(1)));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        settle(screen);

        IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PDFViewerActivity.class.getName(), preview.intent.getComponent().getClassName());
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, preview.intent).setup().get();
        // The viewer has its own executor. Drain-then-idle is done twice, so executor work queued
        // by the first round's main-thread callbacks also completes before the page status is
        // read.
        viewer.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        viewer.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seite 1 von 1 · Mit zwei Fingern vergrößern", viewer.statusText.getText().toString());
        // Leaving the preview with RESULT_CANCELED brings up the assign question read next. Its
        // positive button's save runs on the worker, hence the second settle.
        shadowOf(screen).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);

        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(screen);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(device.name, shadowOf(screen).getResultIntent().getStringExtra("deviceId"));
        RuleConfig pass = store.findDevice(device.name);
        // The pass now points at an existing file ending in .pdf with a generated name, not at the
        // picked content URI.
        assertTrue(pass.certificatePath.endsWith(".pdf"));
        assertTrue(new File(pass.certificatePath).isFile());
        assertTrue(pass.certificateName.startsWith("Pruefzeugnis-"));
        // Back in the app, the passport page lists it.
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(MainActivityTest.texts(activity).contains("Prüfzeugnis: " + pass.certificateName));
    }

    @Test
    public void aPdfPickedJustBeforeTheScreenTurnsIsStillPreviewed() throws Exception {
        RuleConfig device = new DeviceStore(RuntimeEnvironment.getApplication()).registerDevice("AA:BB:CC:DD:EE:04", "Kessel rechts", "MD-S211", false);
        ActivityController<CertificateQrActivity> controller = Robolectric.buildActivity(CertificateQrActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CertificateQrActivity.class).putExtra("deviceId", device.name)).setup();
        CertificateQrActivity screen = controller.get();
        PdfViewerJobTest.button(screen.findViewById(android.R.id.content), "Vorhandene PDF auswählen").performClick();
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/4712");
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PdfViewerJobTest.pdf(1)));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The qualifier change plus configurationChange recreates the activity right after the
        // pick arrives, with no idle in between. settle is then applied to the new instance taken
        // from controller.get().
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        settle(controller.get());

        IntentForResult preview = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(PDFViewerActivity.class.getName(), preview.intent.getComponent().getClassName());
    }
}
