/*
 * Tests the Rechner page's GaugeCalculatorView under Robolectric in a German locale. It also
 * supplies the view helpers that the alarm and automation tests import. Tests type into the page's
 * fields and run the main looper with idle. They then read back the German-formatted results,
 * dialogs, preferences, clipboard and share intent; one test feeds a demo meter in as the live
 * source. The helpers search a view tree by exact text, by content description or by type, or
 * flatten it into views or texts depth-first.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui2.ChannelStatus;
import app.ui2.GaugeCalculatorView;
import app.ui2.PressureUnits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The Rechner page as the bottom navigation opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class CalculatorPageTest {
    MainActivity activity;
    GaugeCalculatorView calculator;

    /**
     * Sets both fields: the activity from a fresh setup, and the calculator found under its decor
     * view after the Rechner tab is clicked.
     */
    void openCalculator() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(activity.getWindow().getDecorView(), "Rechner");
        calculator = find(activity.getWindow().getDecorView(), GaugeCalculatorView.class);
        assertNotNull(calculator);
    }

    @Test
    public void convertsATypedPressureIntoTheOutputUnitAndTheTable() {
        openCalculator();
        calculator.pressureInput.setText("2.5");
        idle();
        // 2.5 bar × about 14.50377 psi per bar gives 36,2594 psi, and 2.5 × 100 gives 250 kPa. The
        // displays use decimal commas, while the raw input stored under calcValue keeps its dot.
        assertEquals("36,2594 psi", calculator.convertedValue.getText().toString());
        assertEquals("250", calculator.unitValueViews.get("kPa").getText().toString());
        assertEquals("2.5", activity.prefs.getString("calcValue", ""));

        // Swapping the units converts the typed value into the new input unit.
        click(calculator, "⇄  Einheiten tauschen");
        // After the swap the input is checked by prefix, because more digits may follow 36.2594;
        // converting it back shows 2,5 bar.
        assertEquals("psi", GaugeCalculatorView.selectedItemText(calculator.fromUnitSpinner));
        assertTrue(calculator.pressureInput.getText().toString().startsWith("36.2594"));
        assertEquals("2,5 bar", calculator.convertedValue.getText().toString());
    }

    @Test
    public void aDemoMeterServesAsLiveSource() {
        // The demo is started through its button and confirm dialog. The direction spinner is set
        // to position 1 before a source is picked, so the later reset to 0 can be seen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(activity.getWindow().getDecorView(), "Demo starten");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.sessionHub.demoMode);
        click(activity.getWindow().getDecorView(), "Rechner");
        calculator = find(activity.getWindow().getDecorView(), GaugeCalculatorView.class);
        calculator.directionSpinner.setSelection(1);
        idle();

        click(calculator, "Wertquelle auswählen");
        ShadowAlertDialog sources = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Manuelle Eingabe", sources.getItems()[0].toString());
        // Item 0 is manual entry, so item 1 is the first live device; its channel name is stored
        // under calcSource.
        sources.clickOnItem(1);
        idle();
        ChannelStatus demo = activity.sessionHub.liveDevices().get(0);
        assertEquals(demo.channel.name, activity.prefs.getString("calcSource", ""));
        assertEquals(sources.getItems()[1].toString(), calculator.sourceLabel.getText().toString());
        assertEquals("LIVE · Werte und Messbereich werden übernommen", calculator.statusText.getText().toString());
        // The meter's value and range are taken over in bar.
        assertEquals(PressureUnits.convertToBar(demo.channel.lower, demo.unit), calculator.rangeLow, 1e-9);
        assertEquals(PressureUnits.convertToBar(demo.channel.upper, demo.unit), calculator.rangeHigh, 1e-9);
        // The value taken from the meter must lie strictly inside its range.
        assertTrue(calculator.pressureValue > calculator.rangeLow && calculator.pressureValue < calculator.rangeHigh);
        assertEquals(GaugeCalculatorView.formatReading(calculator.pressureValue) + " bar", calculator.valueText.getText().toString());
        // A later demo reading reaches the shown value.
        double taken = calculator.pressureValue;
        // Moving demoStart 7,000 ms back makes the next reading come from a later demo time; one
        // second of looper time carries it to the page.
        activity.sessionHub.demoStart -= 7_000;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PressureUnits.convertToBar(demo.lastValue, demo.unit), calculator.pressureValue, 1e-9);
        assertTrue(Math.abs(calculator.pressureValue - taken) > 1e-6);
        assertEquals(GaugeCalculatorView.formatReading(calculator.pressureValue) + " bar", calculator.valueText.getText().toString());
        // A live source only computes pressure → force.
        assertEquals(0, calculator.directionSpinner.getSelectedItemPosition());
        assertFalse(calculator.pressureInput.isShown());
    }

    @Test
    public void accuracyClassGivesTheToleranceOverTheSpan() {
        openCalculator();
        // Class position 8 is expected to mean class 1, which also fills the custom field with 1.
        // The tolerance is shown in bar.
        calculator.toUnitSpinner.setSelection(0);
        calculator.accuracyClassSpinner.setSelection(8);
        idle();
        assertEquals("1", calculator.customAccuracyInput.getText().toString());
        // Range 0 to 16 bar at class 1: 16 × 1 / 100 = 0,16 bar around 10 bar.
        assertEquals("± 0,16 bar", calculator.gaugeValueText.getText().toString());
        // The band is 10 bar ± 0,16, so 9,84 to 10,16 bar.
        assertTrue(calculator.gaugeDetailText.getText().toString().contains("9,84 bis 10,16 bar"));
    }

    @Test
    public void matrixCellTapAndArrowKeyMoveTheCrosshair() {
        openCalculator();
        // The matrix cells are found by content descriptions of the form "1 X in Y".
        click(calculator, "Vollständige Umrechnungsmatrix  +");
        Dialog matrix = ShadowDialog.getLatestDialog();
        View content = matrix.getWindow().getDecorView();
        View cell = withDescription(content, "1 bar in psi");
        cell.performClick();
        assertTrue(texts(content).contains("1 bar = 14,5038 psi"));
        assertTrue(cell.isSelected());
        // DPAD_DOWN moves from the bar row to the mbar row in the same psi column and deselects
        // the tapped cell. 14.5038 / 1000 gives 0,014504 psi.
        cell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(texts(content).contains("1 mbar = 0,014504 psi"));
        assertFalse(cell.isSelected());
        assertTrue(withDescription(content, "1 mbar in psi").isSelected());
    }

    @Test
    public void forceFromPressureAndPistonArea() {
        openCalculator();
        click(calculator, "Hydraulik\nKraft und Druck");
        calculator.pressureInput.setText("100");
        idle();
        // 100 bar on a 50 mm piston: 100 × 1963,4954 mm² / 10.000 = 19,635 kN.
        assertEquals("19,635 kN", calculator.forceResultValue.getText().toString());
        // With losses switched on, the force is 90 % of 19,635, so 17,6715 kN. A loss input of 95
        // must be rejected with Eingabe prüfen.
        calculator.lossSwitch.setChecked(true);
        idle();
        assertEquals("17,6715 kN", calculator.forceResultValue.getText().toString());
        calculator.lossInput.setText("95");
        idle();
        assertEquals("Eingabe prüfen", calculator.forceResultValue.getText().toString());
    }

    @Test
    public void copiedResultLandsOnTheClipboardAndShareOffersIt() {
        openCalculator();
        calculator.pressureInput.setText("2.5");
        idle();
        click(calculator, "Ergebnis kopieren");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the pressure line and the range line. The share click must
        // then open a chooser whose wrapped intent carries exactly that text.
        assertTrue(copied, copied.startsWith("Druck: 2,5 bar = 36,2594 psi\nMessbereich: 0 bis 16 bar"));
        click(calculator, "Ergebnis teilen");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(copied, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unitGlossaryExplainsEachUnitWithItsBarValue() {
        openCalculator();
        click(calculator, "Einheiten und ihre Bedeutung  +");
        ArrayList<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.contains("Pound-force per square inch: Kraft pro Quadratzoll."));
        assertTrue(shown.contains("1 psi = 0,068948 bar"));
    }

    /**
     * Runs every task that is due now on the main looper; the helpers that click call it so the UI
     * is settled before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view whose text is exactly the given one. */
    static void click(View root, String text) {
        // findViewsWithText matches substrings without regard to case. Each match is therefore
        // checked for exactly equal text or description and for a click listener, and the first
        // such view is clicked.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            // A TextView matches on its text, and any view matches on its content description;
            // String.valueOf turns a null description into "null".
            boolean same = view instanceof TextView label && text.contentEquals(label.getText()) || text.equals(String.valueOf(view.getContentDescription()));
            if (same && view.hasOnClickListeners()) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no clickable " + text);
    }

    static View withDescription(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Only an exact match counts, because the search also returns views whose description
        // merely contains the text.
        for (View view : found) if (description.contentEquals(view.getContentDescription())) return view;
        throw new AssertionError("no view " + description);
    }

    static <T> T find(View view, Class<T> type) {
        // Searches depth-first, the view itself before its children, and returns null when nothing
        // in the tree has the type.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T inner = find(group.getChildAt(i), type);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    static ArrayList<View> all(View view) {
        // Collects the view and all its descendants depth-first, hidden ones included.
        ArrayList<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.addAll(all(group.getChildAt(i)));
        return views;
    }

    static ArrayList<String> texts(View view) {
        // Collects the text of every TextView depth-first, visible or not, so list indexes follow
        // layout order. Buttons are included because they are TextView subclasses.
        ArrayList<String> texts = new ArrayList<>();
        if (view instanceof TextView text) texts.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        return texts;
    }
}
