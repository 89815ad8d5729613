package app.ui2;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * The AlarmPanel buttons: 0 new rule, 1 pick the sound, 2 Android notification settings, 3 start
 * and 4 stop the test alarm, 5 alarm help, 6 feature overview, 7 acknowledge all, 8 pause sound
 * and vibration, 9 history, and any other value opens or closes the output section.
 */
public final class PanelClickListener implements Runnable {
    public final int mode;
    public final AlarmPanel owner;

    public PanelClickListener(AlarmPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        AlarmPanel panel = owner;
        AlarmController alarms = panel.alarmState;
        switch (mode) {
            case 0 -> panel.showRuleEditor(null);
            // The panel's callback opens the sound picker.
            case 1 -> panel.onChange.run();
            case 2 -> panel.activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, panel.activity.getPackageName()));
            case 3 -> {
                // The test ends in AlarmController.evaluate, which runs every 500 ms, so it is over
                // within 20 s. Raising triggerCount makes AlarmRunnable start the signals once.
                alarms.testActive = true;
                alarms.testEndMillis = SystemClock.elapsedRealtime() + 19_500L;
                alarms.triggerCount++;
                alarms.recordEvent(null, "TEST_START", "Testalarm gestartet. Keine echte Grenzverletzung.");
                // The change also restarts the hub's 500 ms loop, which runs while a test is active.
                alarms.notifyChanged();
                panel.refresh();
            }
            case 4 -> {
                alarms.stopTest();
                panel.refresh();
            }
            case 5 -> MeasurementUtils.showInfoDialog(panel.activity, panel.theme, Strings.text("Alarmhilfe"), new String[][]{
                    {Strings.text("Regeln"), Strings.text("Jede Regel prüft einen Messpunkt oder eine Differenz: Grenzwert überschritten, unterschritten, außerhalb oder innerhalb eines Bereichs. Die Verzögerung verlangt, dass die Bedingung mit aktuellen Werten ohne Unterbrechung erfüllt bleibt. Der Rückkehrabstand legt fest, wie weit der Wert zurückkehren muss, bevor der Alarm endet.")},
                    {Strings.text("Quittieren"), Strings.text("Quittieren bestätigt einen Hinweis. Besteht die Grenzbedingung weiter, bleibt der Alarm bis zur Rückkehr bestehen. Ohne aktuelle Werte wird keine Grenzverletzung angenommen und ein bestehender Alarm bleibt erhalten.")},
                    {Strings.text("Signale"), Strings.text("Leuchtender Rand, Android-Hinweis, Ton und Vibration folgen den Schaltern unter Ausgabe und Test. Lautlos, Nicht stören und die Android-Benachrichtigungseinstellungen bleiben maßgeblich. Ton und Vibration lassen sich 5 Minuten pausieren. Der Testalarm endet spätestens nach 20 Sekunden.")}},
                    false);
            case 6 -> MeasurementUtils.showFeatureOverview(panel.activity, panel.theme);
            case 7 -> {
                // acknowledge ignores rules without an open hint.
                for (String id : new ArrayList<>(alarms.rules.keySet())) alarms.acknowledge(id);
                panel.refresh();
            }
            case 8 -> {
                // Wall-clock time, stored under the key the AlarmController constructor reads.
                alarms.mutedUntil = System.currentTimeMillis() + 5 * 60_000L;
                alarms.prefs.edit().putLong("mutedUntilMillis", alarms.mutedUntil).apply();
                alarms.notifyChanged();
                panel.refresh();
            }
            case 9 -> {
                LinearLayout root = panel.createColumn();
                root.setPadding(panel.dp(16), panel.dp(8), panel.dp(16), panel.dp(12));
                ArrayList<AlarmEvent> events = new ArrayList<>(alarms.history);
                if (events.isEmpty()) panel.addText(root, Strings.text("Noch keine Alarmereignisse."), 15, false);
                // The history is kept oldest first; the dialog lists the newest first.
                for (int i = events.size() - 1; i >= 0; i--) {
                    AlarmEvent event = events.get(i);
                    panel.addText(root, Strings.formatTime(event.at, true) + " · "
                            + (event.ruleName.isEmpty() ? "" : event.ruleName + " · ")
                            + Strings.display(event.message), 14, false);
                }
                ScrollView scroll = new ScrollView(panel.activity);
                scroll.addView(root);
                panel.createDialogBuilder().setTitle(Strings.text("Alarmchronik · neueste zuerst")).setView(scroll)
                        .setPositiveButton(Strings.text("Schließen"), null).show();
            }
            default -> {
                panel.outputExpanded = !panel.outputExpanded;
                panel.rebuild();
            }
        }
    }
}
