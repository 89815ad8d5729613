/*
 * Robolectric tests for finding, connecting and managing a Bluetooth pressure meter from the
 * Geräte page, driven through a MeterStandIn meter object that advertises, answers and sends live
 * packets. Static helpers build the flow in layers: start grants permissions and opens the page,
 * connect searches and taps Verbinden, and openPass adds a live value and opens the device pass.
 * click, first and confirm locate and press views or dialog buttons, and other test classes reuse
 * them. Tests then check SessionHub state, the meter's stored settings, the recording archive, and
 * MeasurementService's wake lock and notification.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui2.ChannelStatus;
import app.ui2.ConnectionState;
import app.ui2.DiscoveredDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Every meter here uses this address. connect looks the channel up by it, and the typed-in MAC
     * test enters it without colons in lower case.
     */
    static final String ADDRESS = "C4:7F:51:00:12:34";

    static MainActivity start(MeterStandIn meter) {
        // Permissions are granted and the meter switched on before the activity is built, so its
        // setup already sees both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        meter.switchOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.navigationItem(activity, "Geräte").performClick();
        return activity;
    }

    /** Connects the meter, lets a live value arrive and opens its device pass from the Geräte row. */
    static MainActivity openPass(MeterStandIn meter) {
        MainActivity activity = start(meter);
        connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        click(activity, "Gerätepass");
        // The one-second idle gives the device pass's follow-up work time to run before callers
        // read the page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    static void click(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings regardless of case. The loop therefore keeps only a
        // clickable, enabled view whose text equals the label exactly. If none matches,
        // assertNotNull on null fails with the label in the message.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.hasOnClickListeners() && view.isEnabled() && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                // Runs what the click posted before the caller continues.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        assertNotNull("button " + text, null);
    }

    /** Search, the meter advertises, the user taps "Verbinden" on its row and the meter answers. */
    static ChannelStatus connect(MainActivity activity, MeterStandIn meter) {
        click(activity, "Geräte suchen");
        meter.advertise(-58);
        ShadowLooper.idleMainLooper();
        click(activity, "Verbinden");
        // One second of looper time lets the meter answer the connection steps before the channel
        // is looked up by address.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.sessionHub.findDevice(ADDRESS);
    }

    @Test
    public void theSearchListsTheAdvertisingMeterWithItsModelAndEndsAfterTwelveSeconds() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        click(activity, "Geräte suchen");
        // The flag is set as soon as the button is tapped, before any advertisement arrives.
        assertTrue(activity.sessionHub.searching);
        meter.advertise(-58);
        ShadowLooper.idleMainLooper();
        DiscoveredDevice found = activity.sessionHub.discoveredDevices.get(ADDRESS);
        assertEquals("MD-S211", found.model);
        assertTrue(MainActivityTest.texts(activity).contains("DigiLog"));
        // Advancing twelve seconds is enough for the search to stop on its own.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertFalse(activity.sessionHub.searching);
    }

    @Test
    public void aMeterWithAPassThatAnswersTheSearchStandsOnceOnItsPassRow() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        activity.sessionHub.deviceRepository.registerDevice(ADDRESS, "Vorlauf", "MD-S211", false);
        click(activity, "Geräte suchen");
        meter.advertise(-58);
        ShadowLooper.idleMainLooper();
        ArrayList<String> shown = MainActivityTest.texts(activity);
        // A meter already registered as a pass shows on its pass row, not as a separate found
        // entry under its advertised name.
        assertTrue(shown.toString(), shown.contains("Gespeicherter Gerätepass · bei letzter Suche gefunden"));
        assertFalse(shown.contains("DigiLog"));
    }

    @Test
    public void connectingAFoundMeterBringsItsLivePressureIntoTheSession() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        // By the assertions below, 1234 arrives as 12.34 bar and 215 as a temperature of 21.5:
        // pressure in hundredths, temperature in tenths.
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectionState.READY, status.connectionState);
        assertEquals(12.34, status.lastValue, 1e-9);
        assertEquals("bar", status.unit);
        assertEquals(21.5, status.temperature, 1e-9);
        assertEquals("MD-S211", status.channel.sensorId);
    }

    @Test
    public void theSignalBarsComeFromTheRssiPolledWhileLiveValuesArrive() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The rssi checked is the polled value, not the -58 the meter advertised with.
        assertEquals(Integer.valueOf(-61), status.rssi);
        MainActivityTest.navigationItem(activity, "Messen").performClick();
        click(activity, "Kompaktansicht");
        first(activity.getWindow().getDecorView(), app.ui2.GaugeView.class).performClick();
        // Item 6 of the tile menu is chosen before the compact MeasurementView's signal level is
        // read.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(6);
        ShadowLooper.idleMainLooper();
        assertEquals(3, first(activity.getWindow().getDecorView(), app.ui2.MeasurementView.class).signalLevel);
    }

    @Test
    public void tappingTrennenDisconnectsTheMeter() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        click(activity, "Trennen");
        // The state has already changed here, since click idles the looper after pressing.
        assertEquals(ConnectionState.DISCONNECTED, status.connectionState);
        assertEquals("Getrennt", status.statusText);
        assertTrue(activity.sessionHub.bluetoothScanner.connections.isEmpty());
        // Disconnecting removes the link from the scanner's connection map and closes the meter's
        // GATT.
        assertTrue(shadowOf(meter.gatt).isClosed());
    }

    @Test
    public void aMeterWithALongIntervalStaysFreshForThreeIntervals() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        meter.intervalMs = 20_000;
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(ConnectionState.READY, status.connectionState);
        // Freshness runs on the wall clock: three of the meter's 20 s intervals.
        assertEquals(60_000L, activity.sessionHub.freshnessWindow(status));
        // With a 20 s interval the window is 3 × 20000 = 60000 ms. At 20 s the channel was still
        // READY; after 45 s more, 65 s in total, the last value is older than the window and the
        // channel turns STALE.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertEquals(ConnectionState.STALE, status.connectionState);
    }

    @Test
    public void theDemoStartsTwoSimulatedMetersFromTheSampleButton() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        click(activity, "Demo");
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // The sample option is found by its label and clicked before the dialog's positive button
        // starts the demo.
        dialog.getWindow().getDecorView().findViewsWithText(found, "Beispiel: 6 bar und 600 bar", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.sessionHub.demoMode);
        assertEquals(2, activity.sessionHub.devices.size());
        ChannelStatus second = null;
        // The demo yields exactly two channels; the 600 bar one is picked out by its channel unit
        // label.
        for (ChannelStatus status : activity.sessionHub.devices.values()) if (status.channel.unit.equals("Demo 600 bar")) second = status;
        assertNotNull(second);
        // The demo stays within 25 to 65 % of its range: 0.25 × 600 = 150 and 0.65 × 600 = 390.
        assertTrue(second.lastValue >= 150.0 && second.lastValue <= 390.0);
        click(activity, "Demo beenden");
        assertFalse(activity.sessionHub.demoMode);
        assertTrue(activity.sessionHub.devices.isEmpty());
    }

    static <T extends View> T first(View view, Class<T> type) {
        // Pre-order depth-first search: the given view itself counts, and the first match among
        // the children in index order is returned, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            T found = first(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static AlertDialog confirm(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Presses the given button of the newest dialog and advances one second so the confirmed
        // action's work runs. The dialog is returned for checks on its state.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return dialog;
    }

    @Test
    public void aBrokenLinkOffersTheConnectionHelpWhereTheErrorIsReset() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        // Dropping the link puts the channel into ERROR. The help dialog's neutral button resets
        // it to DISCONNECTED before a new attempt.
        meter.dropLink(8);
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectionState.ERROR, status.connectionState);
        click(activity, "Hilfe zur Verbindung");
        confirm(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(ConnectionState.DISCONNECTED, status.connectionState);
        assertEquals("Getrennt", status.statusText);
        click(activity, "Verbindung versuchen");
        // Four seconds let the new attempt connect before a live value confirms READY.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectionState.READY, status.connectionState);
    }

    @Test
    public void aMacTypedInConnectsWithoutSearch() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        click(activity, "Direkt verbinden");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The MAC is typed without separators and in lower case, yet the channel is then found
        // under the colon-separated upper-case address.
        first(dialog.getWindow().getDecorView(), EditText.class).setText("c47f51001234");
        confirm(AlertDialog.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        ChannelStatus status = activity.sessionHub.findDevice(ADDRESS);
        assertEquals(ConnectionState.READY, status.connectionState);
        assertEquals("MD-S211", status.channel.sensorId);
    }

    @Test
    public void endingTheSessionOnMessenDisconnectsTheMeters() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        MainActivityTest.navigationItem(activity, "Messen").performClick();
        click(activity, "Messsitzung beenden");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConnectionState.DISCONNECTED, status.connectionState);
        // Ending the session drops the scanner itself, not only its connections.
        assertNull(activity.sessionHub.bluetoothScanner);
        assertTrue(shadowOf(meter.gatt).isClosed());
    }

    /** Live values in bar, then the device pass writes psi: the meter switches and min/max start again. */
    @Test
    public void theUnitChosenInTheDevicePassIsWrittenToTheMeter() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        meter.sendLive(1500, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        click(activity, "Gerätepass");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ArrayList<View> spinners = new ArrayList<>();
        for (int i = 0; i < activity.settingsPanel.getChildCount(); i++)
            if (activity.settingsPanel.getChildAt(i) instanceof Spinner) spinners.add(activity.settingsPanel.getChildAt(i));
        ((Spinner) spinners.get(0)).setSelection(1);
        click(activity, "Geräteeinheit übernehmen");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, meter.statusPacket[1]);
        meter.sendLive(17900, 0, 870000, 215);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("psi", status.unit);
        // 17900 reads as 179.0 psi. Min and max both equal it, so the earlier 12.34 and 15.00 bar
        // values were discarded when the unit changed.
        assertEquals(179.0, status.minSeen, 1e-9);
        assertEquals(179.0, status.maxSeen, 1e-9);
    }

    @Test
    public void theIntervalWrittenInTheDevicePassIsReadBack() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = openPass(meter);
        ((EditText) activity.settingsPanel.findViewWithTag("interval")).setText("2000");
        click(activity, "Messintervall übernehmen");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2000, meter.intervalMs);
        // 2000 ms is shown as 0.500 Hz, since 1000 / 2000 = 0.5 readings per second.
        assertTrue(MainActivityTest.texts(activity).contains("Aktuell 2000 ms (0.500 Hz). Erlaubt: 500 bis 60000 ms."));
    }

    @Test
    public void erasingTheMemoryIsConfirmedByAnEmptyCount() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        meter.store(1_700_000_010L, 1000, 900, 1100, 215);
        MainActivity activity = openPass(meter);
        click(activity, "Gesamten Gerätespeicher löschen …");
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Two more seconds let the meter confirm the erase; the page then shows a count of 0.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(meter.entries.isEmpty());
        assertTrue(MainActivityTest.texts(activity).contains("Gerät bestätigt 0 gespeicherte Einträge."));
    }

    @Test
    public void theMetersRecordingIsCheckedAndLoadedIntoTheArchive() throws Exception {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        meter.store(1_700_000_010L, 1000, 900, 1100, 215);
        meter.store(1_700_000_020L, 1010, 900, 1100, 216);
        MainActivity activity = openPass(meter);
        click(activity, "Speicher prüfen");
        assertTrue(MainActivityTest.texts(activity).toString().contains("Vom Gerät gemeldete Messwerte: 2"));
        click(activity, "Geräteaufzeichnung ins Archiv laden");
        confirm(AlertDialog.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        String shown = MainActivityTest.texts(activity).toString();
        assertTrue(shown, shown.contains("2 / 2 Messwerte"));
        assertTrue(shown, shown.contains("Im Archiv: Vom Gerät geladen\n2 Einträge mit Temperatur"));
        // The archived session id in defaultMeta leads to the stored measurement, which must be
        // finished and hold both points.
        org.json.JSONObject imported = activity.sessionHub.recorder.loadMeasurement(activity.sessionHub.defaultMeta.archivedSession);
        assertEquals("finished", imported.getString("status"));
        assertEquals(2, imported.getInt("pointCount"));
        // Loaded again, the counts are those of the new download alone.
        click(activity, "Geräteaufzeichnung ins Archiv laden");
        confirm(AlertDialog.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shown = MainActivityTest.texts(activity).toString();
        assertTrue(shown, shown.contains("Im Archiv: Vom Gerät geladen\n2 Einträge mit Temperatur"));
    }

    @Test
    public void cancellingARunningDownloadEndsItAndTheLink() {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        meter.store(1_700_000_010L, 1000, 900, 1100, 215);
        MainActivity activity = openPass(meter);
        click(activity, "Speicher prüfen");
        click(activity, "Geräteaufzeichnung ins Archiv laden");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only one main-looper task is run, so the download has begun but not ended when it is
        // cancelled.
        ShadowLooper.shadowMainLooper().runOneTask();
        click(activity, "Download abbrechen");
        assertFalse(activity.sessionHub.defaultMeta.running);
        assertEquals("Speicherdownload abgebrochen. Bereits empfangene Werte bleiben im Archiv.", activity.sessionHub.defaultMeta.message);
        assertTrue(activity.sessionHub.bluetoothScanner.connections.isEmpty());
    }

    static MeasurementService startedService(SessionHub hub) {
        // Takes the service intent the hub started last, then runs create and one start command
        // with start id 1 through Robolectric's service controller.
        return Robolectric.buildService(MeasurementService.class, shadowOf(hub).getNextStartedService()).create().startCommand(0, 1).get();
    }

    @Test
    public void theWakeLockFollowsTheRecordingProtectionSetting() throws Exception {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        // commit writes the preference synchronously before recording starts. The second change is
        // made while the service runs, and the wake lock follows it at once.
        activity.sessionHub.getSharedPreferences("preferences", 0).edit().putBoolean("protectRecording", false).commit();
        activity.sessionHub.startRecording("Dichtheitsprüfung", null);
        startedService(activity.sessionHub);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.sessionHub.getSharedPreferences("preferences", 0).edit().putBoolean("protectRecording", true).commit();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aServiceEndedByTheSystemSavesTheRecordingAsInterrupted() throws Exception {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        activity.sessionHub.startRecording("Dichtheitsprüfung", null);
        String id = activity.sessionHub.recorder.activeRecording.getString("id");
        // Destroying the service without its stop action marks the active recording as
        // interrupted, sets the notice text and disconnects the meter.
        startedService(activity.sessionHub).onDestroy();
        assertEquals("interrupted", activity.sessionHub.recorder.loadMeasurement(id).getString("status"));
        assertEquals("Messdienst wurde beendet. Vorhandene Werte wurden gespeichert; bitte neu verbinden.", activity.sessionHub.noticeText);
        assertEquals(ConnectionState.DISCONNECTED, status.connectionState);
    }

    @Test
    public void aMeterWhoseModelTextContradictsTheAdvertisementIsRefused() {
        // The meter object is built with model MD-S261, while the assignment it is checked against
        // is MD-S211, as the asserted detail text states.
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S261");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        assertEquals(ConnectionState.ERROR, status.connectionState);
        assertTrue(activity.sessionHub.bluetoothScanner.connections.isEmpty());
        assertEquals("Ausgelesenes Modell MD-S261 widerspricht der Zuordnung MD-S211. Verbindung ohne Geräteänderung beendet.", status.detail);
    }

    /** Recording with a meter: the service holds the wake lock until the notification's action ends the session. */
    @Test
    public void theNotificationActionSavesAndDisconnects() throws Exception {
        MeterStandIn meter = new MeterStandIn(ADDRESS, "DigiLog", 4, "MD-S211");
        MainActivity activity = start(meter);
        ChannelStatus status = connect(activity, meter);
        meter.sendLive(1234, 0, 60000, 215);
        ShadowLooper.idleMainLooper();
        SessionHub hub = activity.sessionHub;
        hub.startRecording("Dichtheitsprüfung", null);
        String id = hub.recorder.activeRecording.getString("id");
        MeasurementService service = startedService(hub);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Messaufnahme läuft", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Speichern und trennen", notification.actions[0].title);
        // The notification action's saved intent is fed back to the service as start id 2, as
        // happens when the action is tapped.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("finished", hub.recorder.loadMeasurement(id).getString("status"));
        assertEquals(ConnectionState.DISCONNECTED, status.connectionState);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Handling the action finishes the recording, disconnects, releases the wake lock and
        // stops the service from within.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
