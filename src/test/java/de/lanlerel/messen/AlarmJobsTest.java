package de.lanlerel.messen;

import static de.lanlerel.messen.CalculatorPageTest.click;
import static de.lanlerel.messen.CalculatorPageTest.idle;
import static de.lanlerel.messen.CalculatorPageTest.texts;
import static de.lanlerel.messen.CalculatorPageTest.withDescription;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.ui2.SearchCriteria;
import app.ui2.ThresholdConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Alarms as the user sets them up under Mehr › Alarme, with the demo running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class AlarmJobsTest {
    ActivityController<MainActivity> screen;
    MainActivity activity;
    SessionHub hub;

    View openAlarmPanel() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        hub = activity.sessionHub;
        shadowOf(hub).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        hub.startDemo(hub.loadDemoConfig());
        idle();
        click(activity.getWindow().getDecorView(), "Mehr");
        click(activity.getWindow().getDecorView(), "Alarme");
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** A status text of the panel begins with the given line. */
    static boolean shows(View panel, String line) {
        for (String text : texts(panel)) if (text.startsWith(line)) return true;
        return false;
    }

    @Test
    public void aRuleTheDemoCrossesRaisesAnAlarmThatAcknowledgingClears() throws Exception {
        View panel = openAlarmPanel();
        click(panel, "+ Alarmregel hinzufügen");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View form = editor.getWindow().getDecorView();
        ((EditText) withDescription(form, "Name der Alarmregel")).setText("Kessel");
        // The demo meters run between 25 and 65 % of 0 to 600 bar.
        ((EditText) withDescription(form, "Grenzwert zum Überschreiten (bar)")).setText("100");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(texts(form).toString(), editor.isShowing());
        ThresholdConfig rule = hub.alarmRules.rules.values().iterator().next();
        assertEquals("Kessel", rule.unit);
        assertEquals(100, rule.max, 0);

        hub.tickDemo();
        idle();

        SearchCriteria state = hub.alarmRules.states.get(rule.title);
        assertEquals(4, state.mode);
        assertEquals("START", hub.alarmRules.history.get(hub.alarmRules.history.size() - 1).type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(panel, "ALARM · Hinweis noch nicht quittiert"));
        // While the app is shown the hint stays in the app; without it Android shows it.
        NotificationManager notifications = hub.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(112));
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(notifications).getNotification(112).extras.getString("android.text").contains("Kessel: Grenzalarm"));

        click(panel, "Hinweis quittieren");

        assertEquals(5, hub.alarmRules.states.get(rule.title).mode);
        assertTrue(shows(panel, "Quittiert · Grenzbedingung besteht weiter"));
        assertNull(shadowOf(notifications).getNotification(112));
    }
}
