/*
 * Robolectric tests of the measure page with the built-in demo running, each starting from a fresh
 * activity whose first two device keys are the two meters. They drive tile menus, customize and
 * settings dialogs, drag events and the back key. They then check the tiles, the chart, the
 * activity's preferences and the hub. Shared helpers idle the main looper after each click and
 * before fetching the latest dialog, so posted work and show listeners have run before any
 * assertion.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui2.ChannelStatus;
import app.ui2.GaugeView;
import app.ui2.MeasurementSeries;
import app.ui2.MeasurementView;
import app.ui2.PressureUnits;
import app.ui2.RangePosition;
import app.ui2.ThresholdConfig;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The measure page with the app's own demo running: two simulated meters and their difference. */
@RunWith(RobolectricTestRunner.class)
public class MeasurePageTest {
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
        idle();
        ArrayList<String> ids = new ArrayList<>(hub.devices.keySet());
        first = ids.get(0);
        second = ids.get(1);
    }

    static void idle() {
        // Runs main-looper tasks due within one second of virtual time; the helpers below call it
        // after each click and dialog lookup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    // The start command's screen: on Robolectric's default 470 dp one the buttons and the trend card alone outgrow the scroll view.
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void theTilesShowTheHubsLatestValuesInDetailAndCompactView() {
        // The analog gauge of the first meter must show the hub's lastValue, and hasValue must
        // report that a reading arrived.
        ChannelStatus status = hub.devices.get(first);
        GaugeView gauge = (GaugeView) activity.tiles.get(first);
        assertEquals(status.lastValue, gauge.value, 1e-9);
        assertTrue(gauge.hasValue);
        // Moving demoStart 7000 ms earlier and idling checks that the tile still shows the hub's
        // lastValue after the demo's clock has moved.
        hub.demoStart -= 7_000;
        idle();
        assertEquals(status.lastValue, ((GaugeView) activity.tiles.get(first)).value, 1e-9);
        // The demo meter sends a temperature with each value.
        assertNotNull(status.temperature);
        assertEquals(status.temperature, ((GaugeView) activity.tiles.get(first)).sensorTemperature);

        // The compact toggle is stored under dashboardCompact.
        click(button("Kompaktansicht"));
        assertTrue(activity.prefs.getBoolean("dashboardCompact", false));
        // Menu entry 6 switches the analog instrument to the digital value tile.
        activity.showWidgetMenu(status);
        shadowOf(latestDialog()).clickOnItem(6);
        idle();
        // The tile is now a MeasurementView showing the reading, with the channel unit as its
        // title, and the analog flag is cleared in the device repository.
        MeasurementView tile = (MeasurementView) activity.tiles.get(first);
        assertEquals(status.lastValue, tile.reading, 1e-9);
        assertEquals(status.channel.unit, tile.title);
        assertFalse(hub.deviceRepository.findDevice(first).analog);

        MainActivity.showVisibleFieldsDialog(activity);
        ListView fields = latestDialog().getListView();
        // performItemClick needs the row view, its position and its id; row 3 switches the mac
        // field on, which is stored as compact.mac and passed to the tile.
        fields.performItemClick(fields.getAdapter().getView(3, null, fields), 3, fields.getItemIdAtPosition(3));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.prefs.getBoolean("compact.mac", false));
        assertTrue(((MeasurementView) activity.tiles.get(first)).isOptionEnabled("mac", false));

        // Fitting gives the digital and the analog tile one shared height, and the page, trend card included, fits the scroll view.
        activity.showCustomizeDialog();
        shadowOf(latestDialog()).clickOnItem(7);
        idle();
        // Entry 7 of the customize menu turns on compact.fit.
        assertTrue(activity.prefs.getBoolean("compact.fit", false));
        assertEquals(activity.tiles.get(first).getHeight(), activity.tiles.get(second).getHeight());
        assertNotNull(activity.chartView);
        assertTrue(activity.contentLayout.getHeight() <= activity.scrollView.getHeight());
        activity.showCustomizeDialog();
        // Entry 8 of the same menu opens the dialog titled Kompaktansicht.
        shadowOf(latestDialog()).clickOnItem(8);
        assertEquals("Kompaktansicht", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void columnsMovingHidingAndResetChangeTheScreenAndThePreferences() throws Exception {
        activity.showCustomizeDialog();
        // Entry 1 sets two columns; both tiles then sit in the same row, which is the grandparent
        // of each tile.
        shadowOf(latestDialog()).clickOnItem(1);
        assertEquals(2, activity.prefs.getInt("dashboardColumns", 1));
        View firstTile = activity.tiles.get(first);
        View secondTile = activity.tiles.get(second);
        assertEquals(((View) firstTile.getParent()).getParent(), ((View) secondTile.getParent()).getParent());

        // The long-press menu of a tile: entry 2 moves it one place back.
        activity.tiles.get(first).performLongClick();
        shadowOf(latestDialog()).clickOnItem(2);
        // After the move, second leads the loaded order and first is stored at index 1 of the
        // dashboardOrder JSON array.
        assertEquals(second, activity.loadDashboardOrder().get(0));
        assertEquals(first, new JSONArray(activity.prefs.getString("dashboardOrder", "[]")).optString(1));
        // Dropped on the card of the second tile, the first one goes back before it.
        View target = (View) activity.tiles.get(second).getParent();
        // The target card receives a drag start and then a drop, whose local state is the key of
        // the dragged tile.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(first).build());
        idle();
        assertEquals(first, activity.loadDashboardOrder().get(0));

        activity.showWidgetSettings(first);
        AlertDialog settings = latestDialog();
        ArrayList<Spinner> choices = new ArrayList<>();
        // collect walks in view order, so index 0 is the first spinner in the dialog.
        collect(settings.getWindow().getDecorView(), Spinner.class, choices);
        choices.get(0).setSelection(1);
        choices.get(1).setSelection(2);
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        // The saved settings give an alignment of center and a card weight of 2.
        assertEquals("center", activity.prefs.getString("widget." + first + ".align", "flow"));
        View card = (View) activity.tiles.get(first).getParent();
        assertEquals(2f, ((LinearLayout.LayoutParams) card.getLayoutParams()).weight, 0);
        // Masking with 7 keeps only the horizontal gravity bits.
        assertEquals(android.view.Gravity.CENTER_HORIZONTAL, ((LinearLayout) card.getParent()).getGravity() & 7);

        activity.showWidgetMenu(hub.devices.get(second));
        // Entry 3 hides the tile through widget.<key>.hidden and removes it from the screen.
        shadowOf(latestDialog()).clickOnItem(3);
        assertTrue(activity.prefs.getBoolean("widget." + second + ".hidden", false));
        assertNull(activity.tiles.get(second));
        activity.showTilesDialog();
        AlertDialog shown = latestDialog();
        // The row index comes from loadDashboardOrder, so the tiles dialog is expected to list
        // keys in that order; clicking the row makes second visible again.
        int row = activity.loadDashboardOrder().indexOf(second);
        shown.getListView().performItemClick(shown.getListView().getAdapter().getView(row, null, shown.getListView()), row, row);
        click(shown.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(activity.tiles.get(second));
        activity.showWidgetMenu(hub.devices.get(second));
        // Second is hidden again, so the reset below has to bring it back.
        shadowOf(latestDialog()).clickOnItem(3);

        click(button("Anpassen"));
        shadowOf(latestDialog()).clickOnItem(6);
        // The reset removes dashboardOrder and the hidden flag, and the default order puts first
        // at the front.
        click(button("Layout zurücksetzen"));
        assertNotNull(activity.tiles.get(second));
        assertFalse(activity.prefs.contains("dashboardOrder"));
        assertEquals(first, activity.loadDashboardOrder().get(0));
    }

    @Test
    public void colourAndDisplayUnitReachTheTileAndTheChart() {
        ChannelStatus status = hub.devices.get(first);
        activity.showWidgetMenu(status);
        // Entry 4 opens the colour dialog; the text #123456 becomes the opaque ARGB value
        // 0xff123456.
        shadowOf(latestDialog()).clickOnItem(4);
        AlertDialog colour = latestDialog();
        DevicesTest.first(colour.getWindow().getDecorView(), EditText.class).setText("#123456");
        colour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0xff123456, status.seriesColor);
        assertEquals(0xff123456, ((GaugeView) activity.tiles.get(first)).accentColor);
        assertEquals(0xff123456, activity.chartView.channelsByName.get(first).color);
        // Every stored non-marker sample of this meter carries the new colour; marker samples are
        // not checked.
        for (app.ui2.Sample sample : hub.samples) if (sample.key.equals(first) && !sample.marker) assertEquals(0xff123456, sample.color);

        activity.showWidgetMenu(status);
        shadowOf(latestDialog()).clickOnItem(1);
        AlertDialog display = latestDialog();
        Spinner unit = DevicesTest.first(display.getWindow().getDecorView(), Spinner.class);
        // Position 0 of the unit spinner comes before the unit names, hence the offset of 1; the
        // preference's default value is auto.
        unit.setSelection(1 + java.util.Arrays.asList(PressureUnits.getUnitNames()).indexOf("psi"));
        display.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("psi", activity.prefs.getString("displayUnit." + first, "auto"));
        GaugeView gauge = (GaugeView) activity.tiles.get(first);
        assertEquals("psi", gauge.unit);
        // The gauge shows the hub's value converted from the channel unit into psi.
        assertEquals(PressureUnits.convertBetweenUnits(status.lastValue, status.unit, "psi"), gauge.value, 1e-6);
    }

    @Test
    public void theTileMenuOpensThePassTheAlarmRulesOfThePointAndTheDifferenceDialog() {
        ChannelStatus status = hub.devices.get(first);
        activity.showWidgetMenu(status);
        // Entry 0 jumps to the Geräte page for this device.
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals("Geräte", activity.deviceLabel);
        assertEquals(first, activity.currentSessionId);
        assertNotNull(button("Zurück zu den Geräten"));

        activity.showWidgetMenu(status);
        // Entry 8 opens the alarm rules of the point.
        shadowOf(latestDialog()).clickOnItem(8);
        ArrayList<View> found = new ArrayList<>();
        latestDialog().getWindow().getDecorView().findViewsWithText(found, "Alarme für diesen Messpunkt", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());

        // The demo's difference has the key difference, and entry 1 of its menu opens the edit
        // dialog.
        activity.showWidgetMenu(hub.differenceStates.get("difference"));
        shadowOf(latestDialog()).clickOnItem(1);
        assertEquals("Differenz bearbeiten", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void chartLinesCarryTheRangeTheLimitsOfActivePressureAlarmsAndTheZonesInBar() {
        ThresholdConfig rule = new ThresholdConfig();
        rule.sourceId = first;
        rule.position = RangePosition.OUTSIDE;
        rule.min = 100;
        rule.max = 300;
        ThresholdConfig off = rule.copy();
        off.active = false;
        // The rules go straight into the map, without saveRule; the inactive copy must add no
        // lines to the chart.
        hub.alarmRules.rules.put("aktiv", rule);
        hub.alarmRules.rules.put("aus", off);
        ChannelStatus status = hub.devices.get(first);
        MeasurementSeries series = activity.chartSeries().get(0);
        // The series range is the channel range converted to bar.
        double lower = PressureUnits.convertToBar(status.channel.lower, status.unit), upper = PressureUnits.convertToBar(status.channel.upper, status.unit);
        assertEquals(lower, series.start, 1e-9);
        assertEquals(upper, series.end, 1e-9);
        assertEquals(2, series.points.size());
        // Only the active rule contributes points: two in all, the second carrying the rule's max
        // of 300 as its limit.
        assertEquals(300, series.points.get(1).limit, 0);
        // The default zones start at 0, 2/3 and 5/6 of the range; the last one ends at its top.
        assertEquals(3, series.extraPoints.size());
        // For a range of 0 to 6 bar, the zone tops are 4, 5 and 6 bar.
        assertEquals(lower + (upper - lower) * 2 / 3, series.extraPoints.get(0).max, 1e-9);
        assertEquals(upper, series.extraPoints.get(2).max, 1e-9);
    }

    @Test
    public void fullscreenHidesHeaderAndNavigationAndBackLeavesOneLevelAtATime() throws Exception {
        click(button("Vollbild"));
        assertTrue(activity.fullscreen);
        // In fullscreen, neither the header text nor the Geräte navigation label can be found.
        assertNull(textView("GAUGEWORKS"));
        assertNull(textView("Geräte"));
        // The exit control is found by its tag fullscreen-exit.
        click(activity.getWindow().getDecorView().findViewWithTag("fullscreen-exit"));
        assertFalse(activity.fullscreen);
        assertNotNull(textView("GAUGEWORKS"));

        activity.fullscreen = true;
        activity.currentSessionId = first;
        hub.startRecording("Dichtheitsprüfung", null);
        // A short recording yields an archive id to open in the archive view.
        String archived = hub.stopRecording();
        activity.archiveId = archived;
        activity.deviceLabel = "Archiv";
        // Each back press undoes one level: first fullscreen, then the open device, then the open
        // archive entry, and finally the Archiv page back to Messen, without finishing the
        // activity.
        activity.onBackPressed();
        assertFalse(activity.fullscreen);
        assertEquals(first, activity.currentSessionId);
        activity.onBackPressed();
        assertEquals("", activity.currentSessionId);
        assertEquals(archived, activity.archiveId);
        activity.onBackPressed();
        assertEquals("", activity.archiveId);
        assertEquals("Archiv", activity.deviceLabel);
        activity.onBackPressed();
        assertEquals("Messen", activity.deviceLabel);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theTrendSettingsAreAppliedToTheChartAndStored() {
        // Both meters start out with curves in the chart.
        assertTrue(activity.chartView.samplesByChannel.containsKey(first));
        assertTrue(activity.chartView.samplesByChannel.containsKey(second));
        activity.showTrendSettings();
        AlertDialog dialog = latestDialog();
        // Checking radio id 601 chooses the mode that, per the asserts below, is stored as PERCENT
        // and gives chart mode 2.
        DevicesTest.first(dialog.getWindow().getDecorView(), android.widget.RadioGroup.class).check(601);
        ArrayList<android.widget.CheckBox> boxes = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), android.widget.CheckBox.class, boxes);
        // Curve boxes are labelled with the channel unit followed by " ("; unchecking the second
        // meter's box hides its curve.
        for (android.widget.CheckBox box : boxes) if (box.getText().toString().startsWith(hub.devices.get(second).channel.unit + " (")) box.setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("PERCENT", activity.prefs.getString("trend.mode", "COMMON"));
        // Hidden curves are stored as a set of keys under trend.hidden.
        assertEquals(java.util.Set.of(second), activity.prefs.getStringSet("trend.hidden", null));
        // Percent of the fixed range needs the range of the point; the hidden curve leaves the chart.
        assertEquals(2, activity.chartView.settings.mode);
        assertTrue(activity.chartView.channelsByName.get(first).isValid());
        assertTrue(activity.chartView.samplesByChannel.containsKey(first));
        assertFalse(activity.chartView.samplesByChannel.containsKey(second));
    }

    @Test
    public void tilesFillRowsUpToTheColumnCountAndAWiderTileStartsANewRow() {
        activity.showCustomizeDialog();
        // Entry 2 gives three columns, so both meters and the difference share one row, separate
        // from the chart's row.
        shadowOf(latestDialog()).clickOnItem(2);
        assertSame(row(first), row(second));
        assertSame(row(second), row("difference"));
        assertNotSame(row("difference"), activity.chartView.getParent().getParent());

        // A width beyond the column count is cut to it and leaves no room beside the tile.
        activity.prefs.edit().putInt("widget." + second + ".span", 9).apply();
        // With three columns, second now fills its row alone and the difference moves to the next
        // row.
        activity.rebuildScreen();
        assertNotSame(row(first), row(second));
        assertNotSame(row(second), row("difference"));
        assertEquals(3f, ((LinearLayout.LayoutParams) ((View) activity.tiles.get(second).getParent()).getLayoutParams()).weight, 0);

        // In the fitted compact view a tile given its own height keeps it.
        MainActivity.applyCompactFit(activity);
        activity.showWidgetSettings(first);
        AlertDialog settings = latestDialog();
        // Progress 200 on the seek bar sets the tile's layout height to dpToPx(200).
        DevicesTest.first(settings.getWindow().getDecorView(), SeekBar.class).setProgress(200);
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(activity.dpToPx(200), activity.tiles.get(first).getLayoutParams().height);
    }

    Object row(String key) {
        // A tile sits in a card and the card sits in a row, so the grandparent of a tile is its
        // row.
        return activity.tiles.get(key).getParent().getParent();
    }

    @Test
    public void anUnreadableOrderFallsBackAndUnknownKeysAreDropped() {
        // In this stored order, trend is kept, the unknown key gone is dropped, second is kept,
        // and keys missing from the list, such as first, are added.
        activity.prefs.edit().putString("dashboardOrder", "[\"trend\",\"gone\",\"" + second + "\"]").apply();
        ArrayList<String> order = activity.loadDashboardOrder();
        assertEquals("trend", order.get(0));
        assertEquals(second, order.get(1));
        assertFalse(order.contains("gone"));
        assertTrue(order.contains(first));
        activity.prefs.edit().putString("dashboardOrder", "kein JSON").apply();
        // Text that is not JSON falls back to the default order, in which trend comes last.
        assertEquals("trend", activity.loadDashboardOrder().get(activity.loadDashboardOrder().size() - 1));
    }

    @Test
    public void disconnectedDevicesLeaveTheMeasurePage() {
        hub.disconnectDevice(second);
        assertFalse(activity.loadDashboardOrder().contains(second));
        assertNull(activity.tiles.get(second));
        assertNotNull(activity.tiles.get(first));
    }

    static AlertDialog latestDialog() {
        // A dialog's show listener runs from the main looper, after show().
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    View button(String text) {
        View view = textView(text);
        // The text doubles as the failure message when no such view exists.
        assertNotNull(text, view);
        return view;
    }

    TextView textView(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches substrings without regard to case, so only an exact text match
        // is returned, or null when none is found.
        for (View view : found) if (view instanceof TextView t && t.getText().toString().equals(text)) return t;
        return null;
    }

    static void click(View view) {
        // Idles after the click so that work posted by the click runs before the caller checks
        // anything.
        view.performClick();
        idle();
    }

    static <T extends View> void collect(View view, Class<T> type, ArrayList<T> found) {
        // Depth-first and in child order, so the list follows the order of the views in the
        // layout.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
    }
}
