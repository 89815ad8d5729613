/*
 * Applies a snapshot of alarm state to its owning AlarmNotifier2 and decides whether to ring. run
 * copies the notice list, test mode, alarm and sound times and the silenced flag into the owner.
 * It then starts sound and vibration, leaves a running alarm alone, or stops it, and refreshes the
 * notification last. Sound and vibration start only when the sound time differs from the one last
 * applied, so posting the same snapshot again does not ring again.
 */
package app.ui2;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.ArrayList;

public final class AlarmRunnable implements Runnable {
    public final AlarmNotifier2 owner;
    public final ArrayList notices;
    public final boolean testMode;
    public final long alarmAt;
    public final long soundAt;
    public final boolean silenced;

    public AlarmRunnable(AlarmNotifier2 owner, ArrayList notices, boolean testMode, long alarmAt, long soundAt, boolean silenced) {
        this.owner = owner;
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
        Handler handler = owner.handler;
        AppPreferences appPreferences = owner.settings;
        AlarmNotifier alarmNotifier = owner.notifier;
        int reduced = 0;
        // After the shutdown (closed set), the whole snapshot is dropped, including the state
        // fields below.
        if (owner.closed) {
            return;
        }
        long previousSoundAt = owner.lastSoundAt;
        long newSoundAt = this.soundAt;
        if (newSoundAt != previousSoundAt) {
            changed = true;
        } else {
            changed = false;
        }
        // reduced marks a snapshot that shrinks while keeping the same sound time: it has fewer
        // notices, or test mode switches off. For example, if 3 active notices are replaced by 2
        // with an unchanged soundAt, reduced becomes 1 and the else branch stops the alarm.
        if (!changed && (newNotices.size() < owner.activeNotices.size() || (owner.testMode && !newTestMode))) {
            reduced = 1;
        }
        owner.lastSoundAt = newSoundAt;
        owner.activeNotices = newNotices;
        owner.testMode = newTestMode;
        long newAlarmAt = this.alarmAt;
        owner.lastAlarmAt = newAlarmAt;
        owner.silenced = this.silenced;
        // pending is true while the alarm time still lies in the future. A pending alarm goes to
        // the else branch, and the flag is also passed to updateNotification.
        boolean pending = newAlarmAt > System.currentTimeMillis();
        if (!owner.activeNotices.isEmpty() && !pending && reduced == 0) {
            // Without a new sound time, the running alarm is left as it is, so repeated equal
            // snapshots neither restart it nor stop it.
            if (changed) {
                // Stopping first and clearing lastError means a new alarm starts from a quiet
                // state. A failure below replaces the empty message.
                owner.stopAlarm();
                owner.lastError = "";
                AlarmState alarmState = alarmNotifier.readAlarmState();
                int ringerMode = alarmState.ringerMode;
                int interruptionFilter = alarmState.interruptionFilter;
                // Sound needs the normal ringer mode and a volume above zero. Vibration accepts any
                // ringer mode but silent. Both need the interruption filter that lets everything through.
                if (appPreferences.prefs.getBoolean("alarmSound", false) && interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL && ringerMode == AudioManager.RINGER_MODE_NORMAL && alarmState.notificationVolume > 0) {
                    try {
                        alarmNotifier.playRingtone(appPreferences.getAlarmSoundUri());
                    } catch (RuntimeException unused) {
                        owner.lastError = "Der gewählte Ton konnte nicht gestartet werden.";
                    }
                }
                if (appPreferences.prefs.getBoolean("alarmVibrate", false) && interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL && ringerMode != AudioManager.RINGER_MODE_SILENT && alarmState.hasVibrator) {
                    try {
                        Vibrator vibrator = alarmNotifier.vibrator;
                        if (vibrator != null) {
                            // The waveform has no delay, 160 ms on, 100 ms off, then 160 ms on. A
                            // repeat index of -1 plays it once.
                            VibrationEffect effect = VibrationEffect.createWaveform(new long[]{0, 160, 100, 160}, -1);
                            // From API 33 the vibration is tagged with notification usage through
                            // VibrationAttributes. Older versions use the shared
                            // AlarmNotifier.alarmAttributes.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                vibrator.vibrate(effect, new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_NOTIFICATION).build());
                            } else {
                                vibrator.vibrate(effect, AlarmNotifier.alarmAttributes);
                            }
                        }
                    } catch (RuntimeException unused) {
                        owner.lastError = "Vibration konnte nicht gestartet werden.";
                    }
                }
                // Schedules the owner's stopTask 3000 ms later and its repeatTask 200 ms later,
                // both on the same handler that runs the owner's work.
                handler.postDelayed(owner.stopTask, 3000);
                handler.postDelayed(owner.repeatTask, 200);
            }
        } else {
            owner.stopAlarm();
        }
        // The notification is refreshed on every path except once closed.
        owner.updateNotification(pending);
    }
}
