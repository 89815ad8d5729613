/*
 * Drives the Aufnahmeautomatik dialog of MainActivity under Robolectric with the demo running. The
 * tests check saved recording programs, arming and disarming, status texts and the history.
 * openSchedule starts the activity and demo and returns the dialog root, which each test searches
 * for its buttons. Programs are created through the editor dialog and read back from
 * hub.automations. Each test arms only after a fresh tickDemo. The two fields are set by
 * openSchedule and read by the test that called it.
 */
package de.lanlerel.messen;

import static de.lanlerel.messen.CalculatorPageTest.click;
import static de.lanlerel.messen.CalculatorPageTest.find;
import static de.lanlerel.messen.CalculatorPageTest.idle;
import static de.lanlerel.messen.CalculatorPageTest.texts;
import static de.lanlerel.messen.CalculatorPageTest.withDescription;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.ui2.MeasurementSelectionView;
import app.ui2.RecordingAutomation;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recording programs as the user sets them up under Mehr › Aufnahmeautomatik, with the demo running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class AutomationJobsTest {
    MainActivity activity;
    SessionHub hub;

    @Test
    public void anArmedValueLimitProgramRecordsWhileTheDemoCrossesItsLimit() throws Exception {
        View schedule = openSchedule();
        click(schedule, "+ Aufnahmeprogramm hinzufügen");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View form = editor.getWindow().getDecorView();
        ((EditText) withDescription(form, "Programmname")).setText("Kesselprobe");
        ((Spinner) withDescription(form, "Aufnahme starten")).setSelection(3);
        // The looper runs so the form can show the fields for the chosen start type before they
        // are filled.
        idle();
        // The demo meters run between 25 and 65 % of 0 to 600 bar.
        ((EditText) withDescription(form, "Grenzwert zum Überschreiten (bar)")).setText("100");
        ((EditText) withDescription(form, "Aufnahmedauer")).setText("1");
        ((Spinner) withDescription(form, "Einheit der Aufnahmedauer")).setSelection(0);
        // A duration of 1 with unit position 0 is saved as 1 second, as the durationSeconds check
        // shows.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(texts(form).toString(), editor.isShowing());
        // The first summary shows how the form was stored: start position 3 becomes mode 4 with
        // trigger 1, and the limit becomes upper.
        RecordingAutomation program = hub.automations.programSummaries().get(0);
        assertEquals(4, program.mode);
        assertEquals(1, program.trigger);
        assertEquals(100, program.upper, 0);
        assertEquals(1, program.durationSeconds);

        // Arming needs fresh values, however long the steps above took.
        hub.tickDemo();
        // Arming asks for confirmation. isArmed must hold before the next tick crosses the 100 bar
        // limit with readings of 150 to 390 bar.
        click(schedule, "Programm scharfschalten");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(hub.automations.isArmed(program.id));
        hub.tickDemo();
        idle();

        // The program times its recording by the wall clock, so on a slow machine the one-second
        // recording may already be over here: the start is read from the history and the archive.
        Thread.sleep(1_100);
        // After the real one-second wait, one second of looper time lets the program see that its
        // duration is over and finish the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(hub.recorder.isRecording());
        assertFalse(hub.automations.isArmed(program.id));
        // The history is newest first, so the end entry is at index 0 and the automatic start at
        // index 1. The archived recording is titled with the program name and marked finished.
        assertEquals("Abgeschlossen", hub.automations.programStates.get(program.id).label);
        assertTrue(hub.automations.history.get(0).endsWith("Kesselprobe · Geplante Dauer beendet"));
        assertTrue(hub.automations.history.get(1).endsWith("Kesselprobe · Aufnahme automatisch gestartet"));
        JSONObject recording = hub.recorder.listAllMetadata().get(0);
        assertTrue(recording.getString("title").startsWith("Kesselprobe · "));
        assertEquals("finished", recording.getString("status"));
    }

    /** Opens Mehr › Aufnahmeautomatik with the demo running. */
    View openSchedule() throws Exception {
        // The demo starts from the hub's own demo configuration, and idle runs what the start
        // posted before the menu is used.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub = activity.sessionHub;
        hub.startDemo(hub.loadDemoConfig());
        idle();
        click(activity.getWindow().getDecorView(), "Mehr");
        click(activity.getWindow().getDecorView(), "Aufnahmeautomatik");
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** Saves a wait-time program with the default wait of 60 minutes. */
    static void addWaitProgram(View schedule, String name) {
        // Only the name is typed, so every other editor field keeps its default.
        click(schedule, "+ Aufnahmeprogramm hinzufügen");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) withDescription(editor.getWindow().getDecorView(), "Programmname")).setText(name);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aProgramIsEditedWithItsOwnChannelsAndRemoved() throws Exception {
        View schedule = openSchedule();
        addWaitProgram(schedule, "Nachtlauf");
        String id = hub.automations.programSummaries().get(0).id;

        click(schedule, "Programm bearbeiten");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View form = editor.getWindow().getDecorView();
        ((Spinner) withDescription(form, "Aufnahme starten")).setSelection(2);
        // Start position 2 is saved as mode 3 with an interval. idle lets the interval field
        // appear before it is filled.
        idle();
        ((EditText) withDescription(form, "Abstand zwischen den Starts in Minuten (1 bis 10080)")).setText("15");
        ((EditText) withDescription(form, "Aufnahmedauer")).setText("5");
        // The first device key names the point to leave out. The all-channels box is unticked
        // first, so the choice is made per point through boxes tagged record-channel- plus the
        // key.
        String first = hub.devices.keySet().iterator().next();
        find(form, MeasurementSelectionView.class).allChannelsCheckBox.setChecked(false);
        ((CheckBox) form.findViewWithTag("record-channel-" + first)).setChecked(false);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(texts(form).toString(), editor.isShowing());

        RecordingAutomation program = hub.automations.programSummaries().get(0);
        // The id is unchanged, so the edit updated the program in place rather than adding one.
        // The schedule line counts the chosen points.
        assertEquals(id, program.id);
        assertEquals(3, program.mode);
        assertEquals(15, program.intervalMinutes);
        assertFalse(program.points.contains(first));
        assertTrue(texts(schedule).contains("Aufnahme: " + program.points.size() + " ausgewählte Messpunkte"));

        // Removal asks for confirmation; afterwards the list is empty and the placeholder text
        // shows.
        click(schedule, "Programm entfernen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(hub.automations.programSummaries().isEmpty());
        assertTrue(texts(schedule).contains("Noch kein Aufnahmeprogramm"));
    }

    @Test
    public void programsAreDisarmedOneOrAllAndTheStatusAndHistorySayWhy() throws Exception {
        View schedule = openSchedule();
        addWaitProgram(schedule, "Nachtlauf");
        addWaitProgram(schedule, "Frühschicht");
        // Arming needs fresh values, however long the steps above took.
        hub.tickDemo();
        // click always takes the first clickable match. The second round reaches the other program
        // only if the armed one no longer offers this text.
        for (int i = 0; i < 2; i++) {
            click(schedule, "Programm scharfschalten");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // One second of looper time refreshes the status; a program armed just now with the
        // 60-minute default wait shows 60 minutes left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(schedule).toString(), texts(schedule).contains("Scharf · noch 60 Min."));

        // The single disarm button disarms the first program; the second stays armed until Alle
        // Programme entschärfen.
        click(schedule, "Programm entschärfen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ArrayList<RecordingAutomation> programs = hub.automations.programSummaries();
        assertFalse(hub.automations.isArmed(programs.get(0).id));
        assertTrue(hub.automations.isArmed(programs.get(1).id));
        click(schedule, "Alle Programme entschärfen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(hub.automations.anyArmed());
        // Exactly two texts, one status line per program, must read Nicht scharf.
        assertEquals(2, java.util.Collections.frequency(texts(schedule), "Nicht scharf"));

        click(schedule, "Ablaufchronik ansehen");
        ArrayList<String> history = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // Index 2 is the newest entry after the title and an empty line. It is Frühschicht
        // disarmed by the disarm-all step, then Nachtlauf's single disarm, then Frühschicht's
        // arming.
        assertTrue(history.toString(), history.get(2).endsWith("Frühschicht · Entschärft"));
        assertTrue(history.toString(), history.get(3).endsWith("Nachtlauf · Entschärft"));
        assertTrue(history.toString(), history.get(4).endsWith("Frühschicht · Scharf geschaltet"));
    }
}
