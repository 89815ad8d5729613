/*
 * Drives the alarm screens of MainActivity under Robolectric with the demo meters running. The
 * tests check rule state, history, notifications, sound, vibration and the glowing border. Each
 * test starts the activity and demo, opens the panel from the Mehr menu and adds rules through the
 * editor dialog. It then advances the demo with tickDemo and the main looper with idle or idleFor.
 * The three fields are set by startDemo, which every test reaches first, directly or through
 * openAlarmPanel, before any helper reads them.
 */
package de.lanlerel.messen;

import static de.lanlerel.messen.CalculatorPageTest.click;
import static de.lanlerel.messen.CalculatorPageTest.idle;
import static de.lanlerel.messen.CalculatorPageTest.texts;
import static de.lanlerel.messen.CalculatorPageTest.withDescription;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import app.ui2.SearchCriteria;
import app.ui2.ThresholdConfig;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Alarms as the user sets them up under Mehr › Alarme, with the demo running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class AlarmJobsTest {
    /**
     * Kept so a test can pause, stop and destroy the activity, which moves the alarm hint from the
     * app into a system notification.
     */
    ActivityController<MainActivity> screen;
    MainActivity activity;
    SessionHub hub;

    /**
     * The permissions are granted on the hub before the demo starts, so they are in place for
     * every later alarm. idle then runs what the start posted to the main looper.
     */
    void startDemo() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        hub = activity.sessionHub;
        shadowOf(hub).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.VIBRATE);
        hub.startDemo(hub.loadDemoConfig());
        idle();
    }

    /**
     * Returns the root of the newest alert dialog, which the Alarme entry is expected to open; the
     * helpers search this view for texts and switches.
     */
    View openAlarmPanel() throws Exception {
        startDemo();
        click(activity.getWindow().getDecorView(), "Mehr");
        click(activity.getWindow().getDecorView(), "Alarme");
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** Adds a rule through the editor on the first point's pressure, above the limit in bar. */
    ThresholdConfig addRule(View panel, String name, String limit) {
        // Fields are found by content description, not position. After confirming, the dialog must
        // be closed; if not, the form's texts are printed to show why. The saved rule is the one
        // whose unit field equals the typed name, while the map itself is keyed by title.
        click(panel, "+ Alarmregel hinzufügen");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View form = editor.getWindow().getDecorView();
        ((EditText) withDescription(form, "Name der Alarmregel")).setText(name);
        // The demo meters run between 25 and 65 % of 0 to 600 bar.
        ((EditText) withDescription(form, "Grenzwert zum Überschreiten (bar)")).setText(limit);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(texts(form).toString(), editor.isShowing());
        for (ThresholdConfig rule : hub.alarmRules.rules.values()) if (rule.unit.equals(name)) return rule;
        throw new AssertionError("no rule " + name);
    }

    /** Flips the first switch with the given text. */
    static void flip(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only a Switch among the matches is clicked, so a plain label with the same text is
        // skipped. The looper runs afterwards so the panel reflects the change.
        for (View view : found) if (view instanceof Switch) { view.performClick(); idle(); return; }
        throw new AssertionError("no switch " + text);
    }

    /** A status text of the panel begins with the given line. */
    static boolean shows(View panel, String line) {
        // Uses a prefix match because some status lines continue past their fixed start, such as
        // the pause's end time.
        for (String text : texts(panel)) if (text.startsWith(line)) return true;
        return false;
    }

    @Test
    public void aRuleTheDemoCrossesRaisesAnAlarmThatAcknowledgingClears() throws Exception {
        View panel = openAlarmPanel();
        // A recording runs first so the test can check that the alarm adds a marker to it.
        hub.startRecording("Kesselprobe", null);
        ThresholdConfig rule = addRule(panel, "Kessel", "100");
        assertEquals(100, rule.max, 0);

        // One tick gives readings well above 100 bar, since 25 to 65 % of 600 bar is 150 to 390
        // bar.
        hub.tickDemo();
        idle();

        SearchCriteria state = hub.alarmRules.states.get(rule.title);
        // The test expects mode 4 for a raised, unacknowledged alarm and mode 5 after
        // acknowledging. The newest history entry is START, and the recording gains one marker.
        assertEquals(4, state.mode);
        assertEquals("START", hub.alarmRules.history.get(hub.alarmRules.history.size() - 1).type);
        assertEquals(1, hub.recorder.activeRecording.getLong("markerCount"));
        // Status texts are read only after 500 ms of looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(panel, "ALARM · Hinweis noch nicht quittiert"));
        // While the app is shown the hint stays in the app; without it Android shows it.
        NotificationManager notifications = hub.getSystemService(NotificationManager.class);
        // Notification 112 carries the alarm hint. It must be absent while the activity is resumed
        // and present once the activity is destroyed and the looper has run.
        assertNull(shadowOf(notifications).getNotification(112));
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(notifications).getNotification(112).extras.getString("android.text").contains("Kessel: Grenzalarm"));

        // The dialog's views are still used after the activity is destroyed. Acknowledging must
        // also remove notification 112.
        click(panel, "Hinweis quittieren");

        assertEquals(5, hub.alarmRules.states.get(rule.title).mode);
        assertTrue(shows(panel, "Quittiert · Grenzbedingung besteht weiter"));
        assertNull(shadowOf(notifications).getNotification(112));
    }

    @Test
    public void rulesAreSwitchedOffAcknowledgedTogetherRemovedAndKeptInTheHistory() throws Exception {
        View panel = openAlarmPanel();
        ThresholdConfig kessel = addRule(panel, "Kessel", "100");
        ThresholdConfig leitung = addRule(panel, "Leitung", "110");
        hub.tickDemo();
        idle();

        // One click moves both raised rules to mode 5.
        click(panel, "Alle Alarmhinweise quittieren");
        assertEquals(5, hub.alarmRules.states.get(kessel.title).mode);
        assertEquals(5, hub.alarmRules.states.get(leitung.title).mode);
        // The first Regel aktiv switch belongs to Kessel, the rule added first.
        flip(panel, "Regel aktiv");
        assertFalse(hub.alarmRules.rules.get(kessel.title).active);
        assertTrue(shows(panel, "Ausgeschaltet"));
        // Entfernen asks for confirmation; its positive button removes Kessel and leaves only
        // Leitung.
        click(panel, "Entfernen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, hub.alarmRules.rules.size());
        assertFalse(texts(panel).contains("Kessel"));

        click(panel, "Alarmchronik ansehen");
        ArrayList<String> history = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // Newest first, under the title and an empty line.
        assertTrue(history.toString(), history.get(2).endsWith("Kessel · Alarm beendet, Regel wurde geändert."));
        assertTrue(history.toString(), history.get(3).endsWith("Leitung · Alarm quittiert. Die Grenzbedingung wird weiter geprüft."));
    }

    @Test
    public void anAlarmSignalsAsTheOutputSwitchesSayUntilPausedForFiveMinutes() throws Exception {
        View panel = openAlarmPanel();
        // The phone: a vibrator and an audible notification volume.
        Vibrator vibrator = hub.getSystemService(Vibrator.class);
        shadowOf(vibrator).setHasVibrator(true);
        hub.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // The output switches sit in a section that must be opened before flip can find them.
        click(panel, "Ausgabe und Test öffnen");
        flip(panel, "Alarmton abspielen");
        flip(panel, "Bei Alarm vibrieren");
        addRule(panel, "Kessel", "100");

        hub.tickDemo();
        idle();

        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern is in Vibrator waveform form: 0 ms delay, 160 ms on, 100 ms off, 160 ms on.
        assertArrayEquals(new long[]{0, 160, 100, 160}, shadowOf(vibrator).getPattern());
        assertTrue(shows(panel, "Android erlaubt Hinweise."));
        // The screen takes the alarm into its border on its 500 ms tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.alarmEdge.alarmActive);
        assertTrue(activity.alarmEdge.armed);

        // Pausing must show the end time of the pause in the panel; the following steps check that
        // vibration stays off.
        click(panel, "Ton und Vibration 5 Minuten pausieren");

        assertTrue(shows(panel, "Ton und Vibration pausiert bis "));
        // A new alarm during the pause stays silent; the border still shows it.
        addRule(panel, "Leitung", "110");
        hub.tickDemo();
        idle();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(activity.alarmEdge.alarmActive);
        // Turning the border switch off clears alarmActive on the next 500 ms tick, even while
        // alarms remain raised.
        flip(panel, "Leuchtenden Alarmrand anzeigen");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.alarmEdge.alarmActive);
    }

    @Test
    public void theTestAlarmIsMarkedAndEndsWithin20SecondsWithThePickedSound() throws Exception {
        View panel = openAlarmPanel();
        // The phone: an audible notification volume and the sound file behind the picked tone.
        hub.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Robolectric's media player plays only data sources it has been told about. MediaInfo
        // gives this tone a 2,000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hub, tone), new ShadowMediaPlayer.MediaInfo(2_000, 0));
        click(panel, "Ausgabe und Test öffnen");
        flip(panel, "Alarmton abspielen");
        click(panel, "Alarmton auswählen");
        // The picker is started for a result. Returning RESULT_OK with the picked URI must store
        // that URI in the theme.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), activity.theme.getAlarmSoundUri());

        click(panel, "Testalarm starten");
        // Only the picked tone has a sound file here.
        assertTrue(hub.notifier.notifier.ringtone.isPlaying());

        assertTrue(shows(panel, "TESTALARM aktiv · endet automatisch nach spätestens 20 Sekunden."));
        assertEquals("Testalarm: keine echte Grenzverletzung", hub.notifier.activeNotices.get(0));
        // Twenty seconds of looper time reach the test alarm's automatic end. After that,
        // testActive is false and TEST_END is the newest history entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(hub.alarmRules.testActive);
        assertTrue(shows(panel, "Testalarm aus."));
        assertEquals("TEST_END", hub.alarmRules.history.get(hub.alarmRules.history.size() - 1).type);
    }

    @Test
    public void aRuleIsAddedForOnePointFromItsTileAndEdited() throws Exception {
        startDemo();
        // Using the second key of the devices map lets the test tell the tile's point apart from
        // the first one. Item index 8 of the tile menu opens the panel scoped to that point.
        String second = new ArrayList<>(hub.devices.keySet()).get(1);
        activity.showWidgetMenu(hub.devices.get(second));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        View panel = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(texts(panel).contains("Alarme für diesen Messpunkt"));
        ThresholdConfig rule = addRule(panel, "Leitung", "100");
        assertEquals(second, rule.sourceId);

        // The edit sets the limit to 700 bar, above the demo's 0 to 600 bar range, and sets a 5 s
        // delay. The delay field sits in the advanced section, which must be expanded first.
        click(panel, "Bearbeiten");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View form = editor.getWindow().getDecorView();
        ((EditText) withDescription(form, "Grenzwert zum Überschreiten (bar)")).setText("700");
        click(form, "Erweitert: Verzögerung und Rückkehr");
        ((EditText) withDescription(form, "Verzögerung in Sekunden (0 bis 300)")).setText("5");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The edited rule keeps its title key, so the map still holds one rule. Since 700 bar is
        // above any demo reading (at most 390), the status returns to the normal range.
        ThresholdConfig edited = hub.alarmRules.rules.get(rule.title);
        assertEquals(1, hub.alarmRules.rules.size());
        assertEquals(700, edited.max, 0);
        assertEquals(5, edited.delaySeconds);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(panel, "Im normalen Bereich"));
    }
}
