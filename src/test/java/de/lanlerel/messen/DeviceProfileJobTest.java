/*
 * Robolectric tests for DeviceProfileActivity, where the name and serial number of a stored device
 * pass are edited. openFromPassport drives MainActivity to the passport page and returns the
 * screen a button starts. The tests build that screen from the recorded intent, answer the serial
 * scanner by hand, and wait for the save on the screen's executor. The pass is then read back from
 * DeviceStore. The second test turns the screen while the save runs and checks that the recreated
 * form gets the outcome.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.ui2.DeviceStore;
import app.ui2.RuleConfig;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileJobTest {
    /** The devices page, the stored pass's "Gerätepass" and on it the given button: the screen it starts. */
    static IntentForResult openFromPassport(MainActivity activity, String button) {
        MainActivityTest.navigationItem(activity, "Geräte").performClick();
        DevicesTest.click(activity, "Gerätepass");
        DevicesTest.click(activity, button);
        // Callers use this intent both to build the started screen and to feed its result back to
        // activity.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void renameAndScannedSerialAreSavedInThePass() throws Exception {
        DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
        RuleConfig device = store.registerDevice("AA:BB:CC:DD:EE:02", "MD-S211", "MD-S211", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult edit = openFromPassport(activity, "Name und Zuordnung bearbeiten");
        assertEquals(47, edit.requestCode);
        DeviceProfileActivity screen = Robolectric.buildActivity(DeviceProfileActivity.class, edit.intent).setup().get();
        View root = screen.findViewById(android.R.id.content);

        screen.nameInput.setText("Kessel rechts");
        PdfViewerJobTest.button(root, "Seriennummer scannen").performClick();
        IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan request asks for a serial barcode; the answer delivered below carries the read
        // text as qrText, which the form copies into its serial field.
        assertTrue(scan.intent.getBooleanExtra("serialBarcode", false));
        // The scanner answers with the text it read.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qrText", "0047110815"));
        assertEquals("0047110815", screen.serialInput.getText().toString());

        PdfViewerJobTest.button(root, "Speichern").performClick();
        // The save runs on the screen's executor. The empty task's get() waits for it, and the
        // idle delivers the outcome to the form.
        screen.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        RuleConfig pass = store.findDevice(device.name);
        // The typed name is stored in the pass's unit field.
        assertEquals("Kessel rechts", pass.unit);
        assertEquals("0047110815", pass.serial);
        // Nothing is left unsaved, so leaving asks no question.
        PdfViewerJobTest.button(root, "Abbrechen").performClick();
        assertTrue(screen.isFinishing());
        // Back in the app, the passport page shows the saved pass.
        shadowOf(activity).receiveResult(edit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(MainActivityTest.texts(activity).contains("Kessel rechts"));
        assertTrue(MainActivityTest.texts(activity).contains("MD-S211 · MAC AABBCCDDEE02\nSeriennummer: 0047110815"));
    }

    @Test
    public void aSaveStillRunningWhenTheScreenTurnsReportsToTheOpenForm() throws Exception {
        DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
        RuleConfig device = store.registerDevice("AA:BB:CC:DD:EE:03", "MD-S211", "MD-S211", false);
        ActivityController<DeviceProfileActivity> controller = Robolectric.buildActivity(DeviceProfileActivity.class,
                new Intent().putExtra("deviceId", device.name)).setup();
        DeviceProfileActivity screen = controller.get();
        screen.nameInput.setText("Kessel links");
        PdfViewerJobTest.button(screen.findViewById(android.R.id.content), "Speichern").performClick();
        // Rotating after Speichern but before draining the executor means the save finishes while
        // a new activity instance is showing.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The first instance's executor is drained, since the save was submitted there; the checks
        // then read the new instance from controller.get().
        screen.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Kessel links", store.findDevice(device.name).unit);
        // The form that is open gets the outcome: unlocked, and the saved pass is its result.
        assertTrue(controller.get().nameInput.isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }
}
