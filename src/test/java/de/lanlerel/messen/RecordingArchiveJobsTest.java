/*
 * Robolectric tests run the app's demo session and drive recording, the archive, the report of one
 * measurement, exports, archive folders and the backup through the visible UI, with PdfDocument
 * shadowed. startDemo prepares each test by building MainActivity, granting the hub notification
 * permission, starting the demo and letting it tick. record() makes a short named recording with
 * one event marker and returns its archive id, which most tests build on. Work the app does on
 * worker threads is awaited by loops (awaitToast, waitForStartedActivity and inline ones) that
 * sleep and drain the main looper, because results are posted back to it. chooseOutputFolder
 * connects a DocumentFolder document tree as the output folder.
 */
package de.lanlerel.messen;

import static de.lanlerel.messen.CalculatorPageTest.click;
import static de.lanlerel.messen.CalculatorPageTest.find;
import static de.lanlerel.messen.CalculatorPageTest.texts;
import static de.lanlerel.messen.CalculatorPageTest.withDescription;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui2.ArchiveView;
import app.ui2.BackupManager;
import app.ui2.MeasurementSelectionView;
import app.ui2.MeasurementStore;
import app.ui2.PressureChartView;
import app.ui2.RefreshCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.DocumentFolder;
import standin.ShadowPdfDocument;

/** Recording, the archive, the report of one measurement and the backup, with the app's demo running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE", shadows = ShadowPdfDocument.class)
public class RecordingArchiveJobsTest {
    /**
     * Set by startDemo before every test.
     */
    MainActivity activity;
    /**
     * The activity's session hub, which owns the demo devices and the recorder.
     */
    SessionHub hub;

    @Before
    public void startDemo() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub = activity.sessionHub;
        shadowOf(hub).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        hub.startDemo(hub.loadDemoConfig());
        run(1);
    }

    /** Lets the demo tick for the given seconds. */
    static void run(int seconds) {
        // Idling with a duration advances the looper's clock and runs the tasks due, so the demo's
        // timed ticks happen without real waiting.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    static AlertDialog dialog() {
        // Draining first makes a dialog that was posted rather than shown at once the latest one.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Records a few seconds of demo values with one event marker through the Messen page and returns its id. */
    String record(String name) throws Exception {
        click(screen(), "Messen");
        click(screen(), "Aufnahme starten");
        AlertDialog start = dialog();
        // The start dialog's first text field holds the recording's name.
        find(start.getWindow().getDecorView(), EditText.class).setText(name);
        click(start.getButton(DialogInterface.BUTTON_POSITIVE), "Starten");
        assertTrue(hub.recorder.isRecording());
        // The bar's clock counts wall time, which the looper does not move.
        hub.recordingStart -= 62_000;
        run(3);
        // 62 s moved back plus about 3 s of ticks gives 1:02 to 1:05, which the pattern 00:01:\d\d
        // accepts.
        assertTrue(texts(screen()).toString(), texts(screen()).stream().anyMatch(text -> text.matches("● 00:01:\\d\\d")));
        // Each rebuild of the screen builds the bar anew; the pulse of the bar it replaces stops with it.
        activity.setPage("Messen");
        // The background of the bar around recordingTime is taken from the first build; the second
        // setPage replaces that bar.
        GradientDrawable replaced = (GradientDrawable) ((View) activity.recordingTime.getParent()).getBackground();
        activity.setPage("Messen");
        int stroke = shadowOf(replaced).getStrokeWidth();
        // Robolectric runs one animation frame a task; sixty of them would take a running pulse near its widest.
        for (int task = 0; task < 60; task++) ShadowLooper.runMainLooperOneTask();
        // An unchanged stroke width shows that the replaced bar's pulse no longer runs.
        assertEquals(stroke, shadowOf(replaced).getStrokeWidth());
        click(screen(), "Ereignis");
        run(2);
        click(screen(), "Beenden");
        assertFalse(hub.recorder.isRecording());
        // After Beenden the archive id of the new measurement is set.
        return activity.archiveId;
    }

    @Test
    public void aNamedRecordingWithAMarkerIsStoredAndOpensAsReport() throws Exception {
        String id = record("Dichtheitsprüfung");

        File folder = new File(activity.getFilesDir(), "measurements/" + id);
        JSONObject metadata = MeasurementStore.readMetadata(folder);
        assertEquals("Dichtheitsprüfung", metadata.getString("title"));
        assertEquals("finished", metadata.getString("status"));
        assertTrue(metadata.getBoolean("demo"));
        assertEquals(1, metadata.getInt("markerCount"));
        String journal = new String(Files.readAllBytes(new File(folder, "events.jsonl").toPath()), StandardCharsets.UTF_8);
        assertTrue(journal, journal.contains("\"label\":\"Ereignis 1\""));
        // Only a floor is checked, because the number of points depends on the demo's ticks; the
        // summary line below must show the stored count exactly.
        assertTrue(metadata.getInt("pointCount") >= 8);
        // After finishing, the screen shows the measurement's report from the archive.
        assertEquals("Archiv", activity.deviceLabel);
        assertTrue(texts(screen()).contains("Dichtheitsprüfung"));
        assertTrue(texts(screen()).contains("DEMO · " + metadata.getInt("pointCount") + " Werte · 1 Ereignisse"));
    }

    @Test
    public void theFloatingButtonStartsARecordingOfTheChosenChannelsOnly() throws Exception {
        // The first device id in the hub's map, whichever order its key set gives.
        String first = hub.devices.keySet().iterator().next();
        click(screen(), "Mehr");
        ((CompoundButton) shown("Messpunkte vor dem Start auswählen")).setChecked(true);
        ((CompoundButton) shown("Verschiebbarer REC-Knopf")).setChecked(true);
        click(screen(), "Messen");
        // The floating button is found by its tag and then by its two-line label.
        click(screen().findViewWithTag("floating-record"), "●\nREC");
        AlertDialog start = dialog();
        MeasurementSelectionView channels = find(start.getWindow().getDecorView(), MeasurementSelectionView.class);
        // The light design's plain text is dark, so it reads on the light dialog.
        assertTrue(Color.luminance(channels.allChannelsCheckBox.getCurrentTextColor()) < 0.5f);
        channels.allChannelsCheckBox.setChecked(false);
        // Every channel but the first is unchecked, so only one device may end up in the
        // recording.
        for (String id : channels.checkBoxes.keySet()) channels.checkBoxes.get(id).setChecked(id.equals(first));
        click(start.getButton(DialogInterface.BUTTON_POSITIVE), "Starten");
        run(2);
        String id = hub.recorder.activeRecording.getString("id");

        // Ending the session (the button a meter session shows) stores the recording with an end mark.
        new RefreshCallback(activity, 18).run();
        // The session end asks first; its Beenden button stops the recording and stores it.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE), "Beenden");
        assertFalse(hub.recorder.isRecording());
        JSONObject recording = hub.recorder.loadMeasurement(id);
        assertEquals("finished", recording.getString("status"));
        assertEquals(1, recording.getJSONArray("devices").length());
        assertEquals(first, recording.getJSONArray("devices").getJSONObject(0).getString("id"));
        // No event was tapped, so the first marker is the session-end mark.
        assertEquals("Messsitzung beendet", recording.getJSONArray("markers").getJSONObject(0).getString("label"));
    }

    @Test
    public void theReportOpensThePdfSharesTheCsvAndRenamesAndDeletesTheMeasurement() throws Exception {
        String id = record("Leitung Nord");

        click(screen(), "PDF öffnen");
        // The PDF is built on a worker, so the viewer intent arrives only later.
        Intent open = waitForStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), open.getComponent().getClassName());
        // The PDF shadow is expected to write the title as a plain Tj text operator, which a text
        // search can find.
        String pdf = read(open.getData());
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("(Leitung Nord) Tj"));

        click(screen(), "CSV teilen");
        // The started intent is a chooser; the actual share intent sits in its EXTRA_INTENT.
        Intent share = waitForStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/csv", share.getType());
        String csv = read(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // CSV fields are quoted and separated by semicolons.
        assertTrue(csv, csv.contains("\"Titel\";\"Leitung Nord\""));
        assertTrue(csv, csv.contains("\"Ereignis 1\""));

        click(screen(), "Einordnen");
        AlertDialog rename = dialog();
        ((EditText) withDescription(rename.getWindow().getDecorView(), "Name der Messung")).setText("Leitung Nord, Abschnitt 2");
        click(rename.getButton(DialogInterface.BUTTON_POSITIVE), "Speichern");
        assertTrue(texts(screen()).contains("Leitung Nord, Abschnitt 2"));
        click(screen(), "Löschen");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE), "Löschen");
        assertFalse(new File(activity.getFilesDir(), "measurements/" + id).exists());
        // After the delete no measurement is open and the empty-archive text is shown.
        assertEquals("", activity.archiveId);
        assertTrue(texts(screen()).contains("Keine Messungen für diese Auswahl."));
    }

    @Test
    public void theReportChartShowsThePressureWithTheChosenArchiveDecimals() throws Exception {
        record("Leitung Süd");
        PressureChartView chart = find(screen(), PressureChartView.class);
        assertTrue(chart.showPrecise);
        click(screen(), "Nachkommastellen: Automatisch");
        // List item 3 is expected to stand for 2 decimals; -1 as default shows the key was
        // written.
        shadowOf(dialog()).clickOnItem(3);
        assertEquals(2, activity.prefs.getInt("archivePressureDecimals", -1));
        assertTrue(texts(screen()).contains("Nachkommastellen: 2"));
        // The chart found before the choice gets the new value, so it is updated in place rather
        // than replaced.
        assertEquals(2, chart.decimals);
    }

    @Test
    public void copiesGoToTheChosenOutputFolderOrToAPickedPlaceOnceItIsForgotten() throws Exception {
        DocumentFolder documents = chooseOutputFolder();
        assertTrue(texts(screen()).contains(DocumentFolder.ROOT));
        assertTrue(texts(screen()).contains("Ausgabeordner gespeichert."));
        click(screen(), "Ausgabeordner öffnen");
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Opening the folder points at the root document of the chosen tree.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(DocumentFolder.tree(), DocumentFolder.ROOT), view.getData());

        String id = record("Leitung Süd");
        click(screen(), "CSV speichern");
        awaitToast("Datei im Ausgabeordner gespeichert und vollständig geprüft.");
        File[] copies = documents.folder().listFiles();
        // Exactly one file was written to the folder, the CSV.
        assertEquals(1, copies.length);
        assertTrue(new String(Files.readAllBytes(copies[0].toPath()), StandardCharsets.UTF_8).contains("\"Titel\";\"Leitung Süd\""));

        // Without a folder each copy asks for its place.
        click(screen(), "Mehr");
        click(screen(), "Ausgabeordner vergessen");
        assertTrue(texts(screen()).contains("Beim nächsten Export wählen Sie den Speicherort wieder selbst."));
        click(screen(), "Archiv");
        // Back in the archive the same measurement is still open, so its save buttons are shown.
        assertEquals(id, activity.archiveId);
        click(screen(), "PDF speichern");
        Intent saveAs = null;
        // Polls up to 200 × 50 ms, 10 s, for the start with request code 7042; each read removes
        // an entry, so other starts are dropped.
        for (int i = 0; i < 200 && saveAs == null; i++, Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && started.requestCode == 7042) saveAs = started.intent;
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAs.getAction());
        // Creates the document in the tree as the files app would for the user's choice.
        Uri picked = DocumentsContract.createDocument(activity.getContentResolver(),
                DocumentsContract.buildDocumentUriUsingTree(DocumentFolder.tree(), DocumentFolder.ROOT), "application/pdf", "Bericht.pdf");
        shadowOf(activity).receiveResult(saveAs, Activity.RESULT_OK, new Intent().setData(picked));
        awaitToast("Datei am gewählten Ort gespeichert und vollständig geprüft.");
        assertTrue(read(picked).startsWith("%PDF-"));
    }

    @Test
    public void aFullBackupHoldsTheMeasurementAndTheSettingsAndGoesToTheOutputFolder() throws Exception {
        String id = record("Leitung West");
        DocumentFolder documents = chooseOutputFolder();
        click(screen(), "Vollständige Sicherung erstellen");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE), "Sicherung erstellen");
        // The backup reports on screen rather than by toast, so the loop waits up to 10 s for that
        // text.
        for (int i = 0; i < 200 && !texts(screen()).contains("Datei im Ausgabeordner gespeichert und vollständig geprüft."); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(texts(screen()).toString(), texts(screen()).contains("Datei im Ausgabeordner gespeichert und vollständig geprüft."));
        File[] copies = documents.folder().listFiles();
        assertEquals(1, copies.length);
        ArrayList<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(copies[0]))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // The archive must hold the measurement's files, the settings and the manifest.
        assertTrue(entries.toString(), entries.containsAll(List.of("files/measurements/" + id + "/metadata.json",
                "files/measurements/" + id + "/events.jsonl", "settings/preferences.json", "settings/alarms.json", "manifest.json")));
        // The manifest is the last entry written.
        assertEquals("manifest.json", entries.get(entries.size() - 1));

        click(screen(), "Letzte Sicherung exportieren");
        // A second export adds a second file beside the first.
        for (int i = 0; i < 200 && documents.folder().listFiles().length < 2; i++) Thread.sleep(50);
        assertEquals(2, documents.folder().listFiles().length);
    }

    @Test
    public void noBackupIsMadeWhileARecordingRuns() throws Exception {
        click(screen(), "Mehr");
        hub.startRecording("Laufend", null);
        click(screen(), "Vollständige Sicherung erstellen");
        // The backup is refused with this text while a recording runs.
        assertTrue(texts(screen()).contains("Bitte zuerst die laufende Aufnahme beenden. Messungen werden nicht automatisch gestoppt."));
        // A recording started after the confirmation stops the backup itself.
        assertEquals("Bitte zuerst die laufende Aufnahme beenden. Ihre Messdaten bleiben unverändert.",
                assertThrows(IOException.class, () -> BackupManager.createBackup(activity, hub.recorder)).getMessage());
        String[] left = new File(activity.getFilesDir(), "backups").list();
        // Nothing is left in backups, neither a finished nor a partial file.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void oneMeasurementIsFoundByTheSearchMovedIntoANewFolderRenamedAndDeleted() throws Exception {
        String north = record("Leitung Nord");
        String south = record("Leitung Süd");
        click(screen(), "Zurück zum Archiv");
        ArchiveView archive = find(screen(), ArchiveView.class);
        // Newest first: south, recorded later, is listed before north.
        assertEquals(List.of(south, north), List.copyOf(archive.selection.visibleIds));
        ((EditText) withDescription(screen(), "Archiv durchsuchen")).setText("nord");
        // The lower-case search still finds "Leitung Nord", so matching ignores case.
        assertEquals(List.of(north), List.copyOf(archive.selection.visibleIds));
        ((EditText) withDescription(screen(), "Archiv durchsuchen")).setText("");
        click(screen(), "Archivfilter ein- oder ausklappen");
        ((Spinner) withDescription(screen(), "Art der Messung")).setSelection(1);
        // Lets the spinner's posted selection callback run; real measurements exclude every demo
        // recording, so nothing is visible.
        run(1);
        assertTrue(archive.selection.visibleIds.isEmpty());
        assertEquals("Echte Messungen", activity.prefs.getString("archiveFilter", ""));
        ((Spinner) withDescription(screen(), "Art der Messung")).setSelection(0);
        run(1);
        assertEquals(2, archive.selection.visibleIds.size());

        click(screen(), "Ordner hinzufügen");
        AlertDialog folder = dialog();
        find(folder.getWindow().getDecorView(), EditText.class).setText("Kunde A");
        click(folder.getButton(DialogInterface.BUTTON_POSITIVE), "Anlegen");
        // The folder header shows open state (▾) and its count of measurements.
        assertTrue(texts(screen()).contains("▾ Kunde A (0)"));
        click(card("Leitung Süd"), "Einordnen");
        AlertDialog move = dialog();
        ((EditText) withDescription(move.getWindow().getDecorView(), "Name der Messung")).setText("Leitung Süd, zweiter Versuch");
        // A measurement without a folder keeps none unless one is chosen.
        Spinner folderChoice = (Spinner) withDescription(move.getWindow().getDecorView(), "Kunde / Projektordner");
        assertEquals("Ohne Ordner", folderChoice.getSelectedItem());
        // Position 1 is the new folder, after the Ohne Ordner entry.
        folderChoice.setSelection(1);
        click(move.getButton(DialogInterface.BUTTON_POSITIVE), "Speichern");
        JSONObject moved = hub.recorder.loadMeasurement(south);
        assertEquals("Leitung Süd, zweiter Versuch", moved.getString("title"));
        assertEquals("Kunde A", moved.getString("folder"));
        assertTrue(texts(screen()).contains("▾ Kunde A (1)"));
        // A closed folder hides its measurements.
        click(screen(), "▾ Kunde A (1)");
        // ArchiveView is looked up again because collapsing the folder rebuilt the screen.
        assertEquals(List.of(north), List.copyOf(find(screen(), ArchiveView.class).selection.visibleIds));
        click(screen(), "▸ Kunde A (1)");

        click(card("Leitung Nord"), "Löschen");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE), "Löschen");
        assertFalse(new File(activity.getFilesDir(), "measurements/" + north).exists());
        assertEquals(List.of(south), List.copyOf(find(screen(), ArchiveView.class).selection.visibleIds));
        // The card's button opens the renamed measurement's report.
        click(card("Leitung Süd, zweiter Versuch"), "Messung öffnen");
        assertEquals(south, activity.archiveId);
        assertTrue(texts(screen()).contains("PDF öffnen"));
    }

    @Test
    public void severalMeasurementsAreMovedSharedAndDeletedTogether() throws Exception {
        String north = record("Leitung Nord");
        String south = record("Leitung Süd");
        // The folder is added through the recorder directly, without the dialog.
        hub.recorder.addFolder("Kunde B");
        click(screen(), "Zurück zum Archiv");
        click(screen(), "Mehrere auswählen");
        click(screen(), "Alle sichtbaren (2)");
        click(screen(), "Einordnen");
        AlertDialog move = dialog();
        ((Spinner) withDescription(move.getWindow().getDecorView(), "Zielordner für ausgewählte Messungen")).setSelection(1);
        click(move.getButton(DialogInterface.BUTTON_POSITIVE), "Einordnen");
        // The worker ends the selection job on the main thread with its report.
        awaitToast("2 Messungen eingeordnet.");
        assertEquals("Kunde B", hub.recorder.loadMeasurement(north).getString("folder"));
        assertEquals("Kunde B", hub.recorder.loadMeasurement(south).getString("folder"));

        click(screen(), "Alle sichtbaren (2)");
        click(screen(), "Teilen");
        // Item 1 chooses the CSV form, as the format check on each shared file shows.
        shadowOf(dialog()).clickOnItem(1);
        Intent share = waitForStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, files.size());
        for (Uri file : files) assertTrue(read(file).contains("\"Format\";\"LANLEREL-CSV-1\""));

        click(screen(), "Löschen");
        // The confirm button's label carries the number of measurements selected.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE), "2 löschen");
        awaitToast("2 Messungen gelöscht.");
        assertFalse(new File(activity.getFilesDir(), "measurements/" + north).exists());
        assertFalse(new File(activity.getFilesDir(), "measurements/" + south).exists());
    }

    /** The archive card that shows this title. */
    View card(String title) {
        // The card is the direct parent of the title's text view.
        return (View) shown(title).getParent();
    }

    TextView shown(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also matches text that merely contains the search text, ignoring case,
        // so only exact matches are kept; each match is cast to TextView.
        screen().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (text.contentEquals(((TextView) view).getText())) return (TextView) view;
        throw new AssertionError("not shown: " + text);
    }

    /** Mehr › Ausgabeordner wählen, answered by the files app with its folder. */
    DocumentFolder chooseOutputFolder() {
        // Registered before the pick, so the tree returned below can be read and written.
        DocumentFolder documents = DocumentFolder.register();
        click(screen(), "Mehr");
        click(screen(), "Ausgabeordner wählen");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The grant flags are passed as a files app passes them with a chosen tree.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentFolder.tree())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return documents;
    }

    void awaitToast(String text) throws Exception {
        // Waits up to 600 × 50 ms, 30 s; on a timeout the assertEquals shows the last toast
        // instead.
        for (int i = 0; i < 600 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The intent the app started from its worker thread. */
    Intent waitForStartedActivity() throws Exception {
        // Same 30 s bound; returns the first started activity and fails if none was started.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    String read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // ISO-8859-1 maps each byte to one character, so binary PDF data survives; non-ASCII
            // text would appear as separate bytes, which is why the checks through read use ASCII
            // text only.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
