package app.ui2;

import android.os.Build;
import android.os.Handler;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.ArrayList;

/**
 * Applies a new alarm snapshot to the notifier and decides whether to start the alarm, leave it
 * running, or stop it.
 */
public final class AlarmRunnable implements Runnable {
    public final AlarmNotifier2 owner;
    public final ArrayList notices;
    public final boolean testMode;
    public final long alarmAt;
    public final long soundAt;
    public final boolean silenced;

    public AlarmRunnable(AlarmNotifier2 alarmNotifier2, ArrayList notices, boolean testMode, long alarmAt, long soundAt, boolean silenced) {
        this.owner = alarmNotifier2;
        this.notices = notices;
        this.testMode = testMode;
        this.alarmAt = alarmAt;
        this.soundAt = soundAt;
        this.silenced = silenced;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean changed;
        ArrayList newNotices = this.notices;
        boolean newTestMode = this.testMode;
        AlarmNotifier2 alarmNotifier2 = this.owner;
        Handler handler = alarmNotifier2.handler;
        AppPreferences appPreferences = alarmNotifier2.settings;
        AlarmNotifier alarmNotifier = alarmNotifier2.notifier;
        int reduced = 0;
        // After the shutdown (ringing set), the whole snapshot is dropped, including the state
        // fields below.
        if (alarmNotifier2.ringing) {
            return;
        }
        long previousSoundAt = alarmNotifier2.lastSoundAt;
        long newSoundAt = this.soundAt;
        if (newSoundAt != previousSoundAt) {
            changed = true;
        } else {
            changed = false;
        }
        // The same sound timestamp with fewer notices, or a switch out of test mode, counts as a
        // reduction and stops the alarm.
        if (!changed && (newNotices.size() < alarmNotifier2.activeNotices.size() || (alarmNotifier2.testMode && !newTestMode))) {
            reduced = 1;
        }
        alarmNotifier2.lastSoundAt = newSoundAt;
        alarmNotifier2.activeNotices = newNotices;
        alarmNotifier2.testMode = newTestMode;
        long newAlarmAt = this.alarmAt;
        alarmNotifier2.lastAlarmAt = newAlarmAt;
        alarmNotifier2.silenced = this.silenced;
        // An alarm time in the future counts as pending, so nothing plays.
        boolean pending = newAlarmAt > System.currentTimeMillis();
        if (!alarmNotifier2.activeNotices.isEmpty() && !pending && reduced == 0) {
            // Sound and vibration restart only when the sound timestamp changes. A repeated
            // snapshot leaves a running alarm as it is.
            if (changed) {
                alarmNotifier2.stopAlarm();
                alarmNotifier2.lastError = "";
                AlarmState readAlarmState = alarmNotifier.readAlarmState();
                int ringerMode = readAlarmState.ringerMode;
                int interruptionFilter = readAlarmState.interruptionFilter;
                // Sound needs ringer mode 2 and a volume above zero. Vibration accepts any nonzero
                // ringer mode. Both need interruption filter 1.
                if (appPreferences.prefs.getBoolean("alarmSound", false) && interruptionFilter == 1 && ringerMode == 2 && readAlarmState.notificationVolume > 0) {
                    try {
                        alarmNotifier.playRingtone(appPreferences.getAlarmSoundUri());
                    } catch (RuntimeException unused) {
                        // A failure is recorded in lastError rather than aborting, so vibration is
                        // still tried.
                        alarmNotifier2.lastError = "Der gewählte Ton konnte nicht gestartet werden.";
                    }
                }
                if (appPreferences.prefs.getBoolean("alarmVibrate", false) && interruptionFilter == 1 && ringerMode != 0 && readAlarmState.hasVibrator) {
                    try {
                        Vibrator vibrator = alarmNotifier.vibrator;
                        if (vibrator != null) {
                            // Waits 0 ms, buzzes 160 ms, pauses 100 ms, buzzes 160 ms. Repeat
                            // index -1 plays it once.
                            VibrationEffect effect = VibrationEffect.createWaveform(new long[]{0, 160, 100, 160}, -1);
                            // API 33 and later take VibrationAttributes. Older versions use the
                            // AudioAttributes overload.
                            if (Build.VERSION.SDK_INT >= 33) {
                                vibrator.vibrate(effect, new VibrationAttributes.Builder().setUsage(49).build());
                            } else {
                                vibrator.vibrate(effect, AlarmNotifier.alarmAttributes);
                            }
                        }
                    } catch (RuntimeException unused) {
                        alarmNotifier2.lastError = "Vibration konnte nicht gestartet werden.";
                    }
                }
                // stopTask runs after 3000 ms and repeatTask after 200 ms, both on the same
                // handler.
                handler.postDelayed(alarmNotifier2.stopTask, 3000);
                handler.postDelayed(alarmNotifier2.repeatTask, 200);
            }
        } else {
            alarmNotifier2.stopAlarm();
        }
        // The notification is refreshed on every path except while ringing.
        alarmNotifier2.updateNotification(pending);
    }
}
