/*
 * Robolectric tests, run in a German locale, of differences between the two demo meters. One test
 * adds, renames and removes a difference through the Messen page dialogs. The other calls
 * SessionHub directly and checks which edits and removals it refuses. Setup starts the demo, runs
 * it once and takes the first two device keys as sources, and click, find, dialog and run are
 * shared helpers from other test classes.
 */
package de.lanlerel.messen;

import static de.lanlerel.messen.CalculatorPageTest.click;
import static de.lanlerel.messen.CalculatorPageTest.find;
import static de.lanlerel.messen.RecordingArchiveJobsTest.dialog;
import static de.lanlerel.messen.RecordingArchiveJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.ui2.DifferenceConfig;
import app.ui2.RecordingAutomation;
import app.ui2.ThresholdConfig;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Differences A − B of the demo meters, added, edited and removed on the Messen page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class DifferenceJobsTest {
    MainActivity activity;
    SessionHub hub;
    /**
     * Keys of the first two demo devices, in the order hub.devices iterates them.
     */
    String first, second;

    @Before
    public void startDemo() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub = activity.sessionHub;
        hub.startDemo(hub.loadDemoConfig());
        run(1);
        // ids.get(1) needs at least two demo devices; with fewer, the setup throws
        // IndexOutOfBoundsException.
        ArrayList<String> ids = new ArrayList<>(hub.devices.keySet());
        first = ids.get(0);
        second = ids.get(1);
    }

    @Test
    public void anAddedDifferenceShowsLiveValuesAndCanBeRenamedAndRemoved() throws Exception {
        // Keys before adding; the new id is whatever remains after removing these, since the demo
        // may already hold a difference.
        ArrayList<String> before = new ArrayList<>(hub.differences.keySet());
        click(activity.getWindow().getDecorView(), "Anpassen");
        // Entry 5 of the customize menu opens the dialog for a new difference.
        shadowOf(dialog()).clickOnItem(5);
        AlertDialog add = dialog();
        find(add.getWindow().getDecorView(), EditText.class).setText("Vorlauf − Rücklauf");
        click(add.getButton(DialogInterface.BUTTON_POSITIVE), "Speichern");
        assertFalse(add.isShowing());
        ArrayList<String> added = new ArrayList<>(hub.differences.keySet());
        added.removeAll(before);
        assertEquals(1, added.size());
        String id = added.get(0);
        DifferenceConfig config = hub.differences.get(id);
        // Without any source chosen in the dialog, the new difference takes the first device as A
        // and the second as B.
        assertEquals(first, config.sourceA);
        assertEquals(second, config.sourceB);
        run(1);
        assertNotNull(hub.differenceFor(id));
        assertNotNull(activity.tiles.get(id));

        activity.tiles.get(id).performClick();
        // Tapping the tile opens its menu, and entry 0 leads to the edit dialog.
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog edit = dialog();
        find(edit.getWindow().getDecorView(), EditText.class).setText("Verlust");
        click(edit.getButton(DialogInterface.BUTTON_POSITIVE), "Speichern");
        assertEquals("Verlust", hub.differences.get(id).name);

        activity.showDifferenceDialog(id);
        // Removal asks twice: first the neutral button of the difference dialog, then the positive
        // button of the confirmation.
        click(dialog().getButton(DialogInterface.BUTTON_NEUTRAL), "Entfernen");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE), "Entfernen");
        assertFalse(hub.differences.containsKey(id));
        assertEquals(null, activity.tiles.get(id));
    }

    @Test
    public void sourcesAreLockedWhileRecordingAndAUsedDifferenceStays() throws Exception {
        String id = add("Verlust", first, second);

        hub.startRecording("Dichtheitsprüfung", null);
        // copyDifference returns a config with the same id, so addDifference replaces the stored
        // one; during recording, changing its sources is refused but a new name is accepted.
        DifferenceConfig swapped = hub.copyDifference(id);
        swapped.sourceA = second;
        swapped.sourceB = first;
        assertEquals("Differenzquellen erst nach Aufnahmeende und Entschärfen der Programme bearbeiten.",
                assertThrows(IllegalStateException.class, () -> hub.addDifference(swapped)).getMessage());
        DifferenceConfig renamed = hub.copyDifference(id);
        renamed.name = "Druckverlust";
        hub.addDifference(renamed);
        assertEquals("Druckverlust", hub.differences.get(id).name);
        // During recording, removal is refused outright, not only changes to the sources.
        assertEquals("Zuerst Aufnahme beenden und Programme entschärfen.",
                assertThrows(IllegalStateException.class, () -> hub.removeDifference(id)).getMessage());
        hub.stopRecording();

        ThresholdConfig rule = new ThresholdConfig();
        rule.unit = "Druckabfall";
        rule.sourceId = id;
        // A saved alarm rule whose sourceId is the difference keeps it from being removed; the
        // message names the rule by its unit.
        hub.alarmRules.saveRule(rule);
        assertTrue(assertThrows(IllegalStateException.class, () -> hub.removeDifference(id)).getMessage()
                .startsWith("Differenz wird von Alarmregel „Druckabfall“ verwendet."));
        String reverse = add("Gegenrichtung", second, first);
        RecordingAutomation program = new RecordingAutomation();
        program.name = "Nachtprüfung";
        // A recording program whose source is the difference blocks removal the same way, and the
        // message names the program.
        program.source = reverse;
        hub.automations.addProgram(program);
        assertTrue(assertThrows(IllegalStateException.class, () -> hub.removeDifference(reverse)).getMessage()
                .startsWith("Differenz wird von Aufnahmeprogramm „Nachtprüfung“ verwendet."));
    }

    /** Adds a difference A − B and returns its id. */
    String add(String name, String sourceA, String sourceB) throws Exception {
        DifferenceConfig config = new DifferenceConfig();
        config.name = name;
        config.sourceA = sourceA;
        config.sourceB = sourceB;
        // addDifference fills in config.id, which the caller reads back.
        hub.addDifference(config);
        return config.id;
    }
}
