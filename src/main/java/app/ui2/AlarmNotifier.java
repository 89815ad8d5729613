/*
 * Runs the app's silent alarm status notifications and one-shot ringtone playback. The constructor
 * looks up the system services and creates a low-importance notification channel with no sound or
 * vibration. ensureChannel runs again from readAlarmState and renames the channel when the app
 * language changes. readAlarmState collects ringer, interruption filter, notification volume and
 * the vibration and notification flags into an AlarmState. postNotification shows a private,
 * silent status entry that opens MainActivity. playRingtone plays a chosen sound once and stops
 * the previous one first, so audible alerts come from the app and not from the channel.
 */
package app.ui2;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

import de.lanlerel.messen.MainActivity;

/** Local status notifications and ringtone playback for measurement alarms. */
public final class AlarmNotifier {
    public final Context context;
    public final NotificationManager notificationManager;
    public final AudioManager audioManager;
    public final Vibrator vibrator;
    /**
     * Holds the ringtone last started by playRingtone, so the next call can stop it first; it is
     * null after a URI that gave no ringtone.
     */
    public Ringtone ringtone;
    /**
     * The language tag the channel texts were last written in; ensureChannel compares it with
     * Strings.current().tag to skip repeated channel writes.
     */
    public String channelLanguage = "";

    /**
     * The system keeps sound, vibration and importance of a channel fixed per id once created, so
     * these stay as first set; ensureChannel only updates the name and description.
     */
    private static final String CHANNEL_ID = "measurement_alarm_status_v1";
    /**
     * Notification usage plays the ringtone on the notification stream, the same stream whose
     * volume readAlarmState reports.
     */
    public static final AudioAttributes alarmAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    public AlarmNotifier(Context context) {
        this.context = context;
        notificationManager = context.getSystemService(NotificationManager.class);
        audioManager = context.getSystemService(AudioManager.class);
        VibratorManager vm = context.getSystemService(VibratorManager.class);
        // A missing VibratorManager leaves vibrator null, and readAlarmState then reports
        // vibration as unavailable.
        vibrator = vm == null ? null : vm.getDefaultVibrator();
        ensureChannel();
    }

    /** Reads ringer mode, interruption filter, volume and whether vibration and notifications are available. */
    public final AlarmState readAlarmState() {
        // Checked first so a language change renames the channel before its importance is read
        // below.
        ensureChannel();
        // Values stay 0 or false when a service is missing; a ringer of 0 equals
        // AudioManager.RINGER_MODE_SILENT.
        int ringer = 0, filter = 0, volume = 0;
        boolean vibrate = false, notifications = false;
        try {
            if (audioManager != null) {
                ringer = audioManager.getRingerMode();
                volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            }
            if (notificationManager != null) {
                filter = notificationManager.getCurrentInterruptionFilter();
                notifications = notificationManager.areNotificationsEnabled();
                NotificationChannel alarmChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
                // Notifications count only when enabled for the app, the channel exists and the
                // user has not lowered it to IMPORTANCE_NONE.
                notifications = notifications && alarmChannel != null && alarmChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
            // From Android 13 on, the POST_NOTIFICATIONS runtime permission must also be granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                notifications = notifications && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            vibrate = vibrator != null && vibrator.hasVibrator() &&
                    context.checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException ignored) {
            vibrate = false;
            notifications = false;
        }
        return new AlarmState(ringer, filter, volume, vibrate, notifications);
    }

    public final void postNotification(String title, String text) {
        if (notificationManager == null) return;
        // Request code 112 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts;
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking
        // another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 112,
            new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification publicNotification = new Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(Strings.translate("LANLEREL: Messhinweis"))
            .setContentText(Strings.translate("Zum Anzeigen App öffnen."))
            .build();
        // The full alarm text stays private; the lock screen shows only the generic public version.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent)
            .setCategory(Notification.CATEGORY_STATUS)
            .setGroup("LANLEREL_SILENT_ALARM_STATUS")
            .setGroupSummary(false)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
            .setOnlyAlertOnce(true)
            .setSound(null)
            .setVibrate(null)
            .setDefaults(0)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setAutoCancel(true)
            .build();
        // The fixed id 112 makes each post replace the previous status entry. Together with the
        // null sound and vibration, zero defaults and alert-once setting, the entry stays silent.
        notificationManager.notify(112, notification);
    }

    public final void playRingtone(String uriString) {
        // Stopping the old ringtone first keeps at most one playing; a failing stop is ignored so
        // it cannot block the new sound.
        if (ringtone != null) {
            try { ringtone.stop(); } catch (RuntimeException ignored) {}
            ringtone = null;
        }
        // getRingtone returns null for a URI it cannot resolve; the field then stays null and only
        // a log entry is written.
        ringtone = RingtoneManager.getRingtone(context, Uri.parse(uriString));
        if (ringtone != null) {
            ringtone.setAudioAttributes(alarmAttributes);
            ringtone.setHapticGeneratorEnabled(false);
            // Without looping the sound plays once, and the haptic generator is off so only the
            // sound is produced.
            ringtone.setLooping(false);
            ringtone.play();
        } else
            AppLog.write("Kein Ton");
    }

    /** Creates the channel, or updates its texts when the app language changed. */
    public final void ensureChannel() {
        // Returns early without a NotificationManager, or when the texts already match the current
        // language.
        if (notificationManager == null || channelLanguage.equals(Strings.current().tag)) return;
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL_ID, Strings.translate("Messalarme: Statushinweise"), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setBypassDnd(false);
        } else
            channel.setName(Strings.translate("Messalarme: Statushinweise"));
        channel.setDescription(Strings.translate("Leiser Statushinweis. Gewählte Signale werden einmalig durch die App ausgelöst."));
        notificationManager.createNotificationChannel(channel);
        // Stored only after createNotificationChannel returns, so a throw there makes the next
        // call try again.
        channelLanguage = Strings.current().tag;
    }
}
