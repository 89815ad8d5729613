package app.ui2;

/** Android-Zustand für Alarmsignale, gelesen von AlarmNotifier.readAlarmState. */
public final class AlarmState {
    /** AudioManager ringer mode: 0 silent, 1 vibrate, 2 normal. */
    public final int ringerMode;
    /** NotificationManager interruption filter; 1 lets every signal through. */
    public final int interruptionFilter;
    public final int notificationVolume;
    /** A vibrator exists and the VIBRATE permission is granted. */
    public final boolean hasVibrator;
    public final boolean notificationsEnabled;

    public AlarmState(int ringerMode, int interruptionFilter, int notificationVolume, boolean hasVibrator, boolean notificationsEnabled) {
        this.ringerMode = ringerMode;
        this.interruptionFilter = interruptionFilter;
        this.notificationVolume = notificationVolume;
        this.hasVibrator = hasVibrator;
        this.notificationsEnabled = notificationsEnabled;
    }
}
