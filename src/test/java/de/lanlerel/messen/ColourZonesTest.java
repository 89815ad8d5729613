/*
 * Robolectric tests for a gauge tile's colour zones and temperature bands, run against the demo
 * session that startDemo begins. Each test opens an editor dialog from the tile menu or the device
 * pass and presses its buttons. It then compares what MeasurementUtils loads from the activity's
 * preferences with what the GaugeView tile holds. withText finds buttons and labels by exact text
 * inside a dialog's view tree, and openZones wraps the menu path to the zone editor.
 */
package de.lanlerel.messen;

import static de.lanlerel.messen.MeasurePageTest.click;
import static de.lanlerel.messen.MeasurePageTest.idle;
import static de.lanlerel.messen.MeasurePageTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui2.ActionRunnable2;
import app.ui2.ChannelStatus;
import app.ui2.GaugeView;
import app.ui2.MeasuredValue;
import app.ui2.MeasurementUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pressure colour zones of a tile, opened from the tile menu with the app's demo running. */
@RunWith(RobolectricTestRunner.class)
public class ColourZonesTest {
    MainActivity activity;
    SessionHub hub;
    String key;
    ChannelStatus status;

    @Before
    public void startDemo() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub = activity.sessionHub;
        hub.startDemo(hub.loadDemoConfig());
        // Lets the demo's posted work run so the devices and tiles exist before they are read.
        idle();
        // The first device in the map's iteration order is used; the tests need only one tile.
        key = hub.devices.keySet().iterator().next();
        status = hub.devices.get(key);
    }

    @Test
    public void anAddedZoneIsSavedWhereTheGaugeReadsIt() {
        // The count is taken first because the channel may already load default zones; the checks
        // compare against before + 1 rather than a fixed number.
        int before = MeasurementUtils.loadGaugeZones(activity.prefs, status.channel).size();
        AlertDialog editor = openZones();
        // The editor names the unit the tile shows, the meter's own while no display unit is chosen.
        assertEquals("Farbbereiche · " + status.unit, shadowOf(editor).getTitle().toString());

        click(withText(editor.getWindow().getDecorView(), "+ Farbbereich hinzufügen"));
        assertTrue(withText(editor.getWindow().getDecorView(), "Bereich 1 ab (" + status.unit + ")") != null);
        // The positive button saves and closes. The added zone must then show up both in the
        // stored prefs and in the live tile, without any rebuild call from the test.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(editor.isShowing());
        assertTrue(activity.prefs.contains("gaugeZones." + status.channel.name));
        assertEquals(before + 1, MeasurementUtils.loadGaugeZones(activity.prefs, status.channel).size());
        assertEquals(before + 1, ((GaugeView) activity.tiles.get(key)).zones.size());
    }

    @Test
    public void standardReplacesSavedZonesWithTheDefaults() {
        int defaults = MeasurementUtils.loadGaugeZones(activity.prefs, status.channel).size();
        AlertDialog editor = openZones();
        click(withText(editor.getWindow().getDecorView(), "+ Farbbereich hinzufügen"));
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The neutral button of a freshly opened editor resets to the defaults, so the count
        // returns to the one read before the zone was added.
        openZones().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        assertEquals(defaults, MeasurementUtils.loadGaugeZones(activity.prefs, status.channel).size());
    }

    @Test
    public void temperatureBandsAreSavedAndTheExampleCanBeLoadedAgain() {
        // The tile menu opens the point's device pass, whose button opens the temperature bands.
        activity.showWidgetMenu(status);
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        click(withText(activity.getWindow().getDecorView(), "Temperaturfarben"));
        AlertDialog editor = latestDialog();
        View form = editor.getWindow().getDecorView();
        // example counts the bands the editor starts with, which the later 'Beispiel laden' step
        // must restore.
        int example = MeasurementUtils.loadTemperatureBands(activity.prefs, key).size();

        click(withText(form, "+ Temperaturbereich hinzufügen"));
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(editor.isShowing());
        assertEquals(example + 1, MeasurementUtils.loadTemperatureBands(activity.prefs, key).size());
        // The device pass was opened in between, so the Messen page is set again before the tile's
        // bands are read.
        activity.setPage("Messen");
        assertEquals(example + 1, ((GaugeView) activity.tiles.get(key)).temperatureBands.size());

        // The dialog this shows is used as the band editor. Loading the example and saving puts
        // the count back to example, dropping the added band.
        new ActionRunnable2(activity, status.channel, 7).run();
        editor = latestDialog();
        click(withText(editor.getWindow().getDecorView(), "Beispiel laden"));
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(example, MeasurementUtils.loadTemperatureBands(activity.prefs, key).size());
    }

    @Test
    public void theGaugeNamesTheLastZoneWhoseStartItsValueReaches() {
        // The demo runs between 25 and 65 % of the range: below the default warning zone at 2/3.
        assertTrue(activity.tiles.get(key).getContentDescription().toString().contains("Normalbereich"));
        java.util.ArrayList<MeasuredValue> zones = new java.util.ArrayList<>();
        // Zone starts are fractions of the range. With the demo between 0.25 and 0.65, the value
        // passes the 0.2 start of Betrieb but not the 0.7 start of Spitze, so Betrieb is the last
        // zone reached.
        zones.add(new MeasuredValue(0, 0xff14805e, "Anlauf"));
        zones.add(new MeasuredValue(0.2, 0xffd5a017, "Betrieb"));
        zones.add(new MeasuredValue(0.7, 0xffd83c60, "Spitze"));
        MeasurementUtils.saveGaugeZones(activity.prefs, key, zones);
        // Recreates the tiles so the newly saved zones are read.
        activity.rebuildScreen();
        assertTrue(activity.tiles.get(key).getContentDescription().toString().contains("Betrieb"));
        // Above the range no zone applies.
        ((GaugeView) activity.tiles.get(key)).updateReading(status.channel.upper * 2, null, status.unit, status.channel.lower, status.channel.upper,
                Double.NaN, Double.NaN, true, true, 0);
        assertTrue(activity.tiles.get(key).getContentDescription().toString().contains("Außerhalb des Messbereichs"));
    }

    AlertDialog openZones() {
        activity.showWidgetMenu(status);
        // Item 7 of the tile menu opens the zone editor, which then is the latest dialog.
        shadowOf(latestDialog()).clickOnItem(7);
        return latestDialog();
    }

    static View withText(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals the string exactly,
        // or null. contentEquals compares the shown CharSequence without converting it.
        if (view instanceof TextView shown && text.contentEquals(shown.getText())) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
