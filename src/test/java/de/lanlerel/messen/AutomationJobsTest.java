package de.lanlerel.messen;

import static de.lanlerel.messen.CalculatorPageTest.click;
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
import android.widget.EditText;
import android.widget.Spinner;

import app.ui2.RecordingAutomation;

import java.time.Duration;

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
    @Test
    public void anArmedValueLimitProgramRecordsWhileTheDemoCrossesItsLimit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SessionHub hub = activity.sessionHub;
        hub.startDemo(hub.loadDemoConfig());
        idle();
        click(activity.getWindow().getDecorView(), "Mehr");
        click(activity.getWindow().getDecorView(), "Aufnahmeautomatik");
        View schedule = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        click(schedule, "+ Aufnahmeprogramm hinzufügen");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View form = editor.getWindow().getDecorView();
        ((EditText) withDescription(form, "Programmname")).setText("Kesselprobe");
        ((Spinner) withDescription(form, "Aufnahme starten")).setSelection(3);
        idle();
        // The demo meters run between 25 and 65 % of 0 to 600 bar.
        ((EditText) withDescription(form, "Grenzwert zum Überschreiten (bar)")).setText("100");
        ((EditText) withDescription(form, "Aufnahmedauer")).setText("1");
        ((Spinner) withDescription(form, "Einheit der Aufnahmedauer")).setSelection(0);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(texts(form).toString(), editor.isShowing());
        RecordingAutomation program = hub.automations.programSummaries().get(0);
        assertEquals(4, program.mode);
        assertEquals(1, program.trigger);
        assertEquals(100, program.upper, 0);
        assertEquals(1, program.durationSeconds);

        click(schedule, "Programm scharfschalten");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(hub.automations.isArmed(program.id));
        hub.tickDemo();
        idle();

        assertTrue(hub.recorder.isRecording());
        assertEquals(program.id, hub.automations.activeProgramId);
        assertEquals("Automatische Aufnahme läuft", hub.automations.programStates.get(program.id).label);

        // The program times its recording by the wall clock.
        Thread.sleep(1_100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(hub.recorder.isRecording());
        assertFalse(hub.automations.isArmed(program.id));
        assertEquals("Abgeschlossen", hub.automations.programStates.get(program.id).label);
        assertTrue(hub.automations.history.get(0).endsWith("Kesselprobe · Geplante Dauer beendet"));
    }
}
