/*
 * Runs as a foreground service while devices are connected, a recording is running or a recording
 * program is waiting, and shows that state in an ongoing notification with id 110. It shares state
 * with the SessionHub application object: each start registers it in session.measurementService,
 * and onDestroy clears that reference only if it still points at this instance. The notification's
 * stop action comes back through onStartCommand, which disconnects all devices and stops through
 * stopIfIdle. A partial wake lock follows the recording state and the protectRecording preference,
 * and the notification channel is renamed whenever the language changes.
 */
package de.lanlerel.messen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import app.ui2.PollTask;
import app.ui2.Strings;

/** Foreground service that keeps measurement connections and recordings alive while the app is in the background. */
public final class MeasurementService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final int DEFAULT_VALUE = 0;
    public SessionHub session;
    public PowerManager.WakeLock wakeLock;
    /**
     * Handler on the main thread. The tick task is posted to it in onCreate, and all of its
     * callbacks are removed in onDestroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PollTask tick = new PollTask(this, 4);
    /**
     * Set before any intended stop, so that onDestroy can tell a planned shutdown from one the
     * service did not ask for.
     */
    public boolean stopRequested;
    /**
     * Set when startForeground fails in onCreate. Every later start command then stops
     * immediately.
     */
    public boolean startFailed;
    /**
     * The latest start id. stopIfIdle uses it so that a stop does not override a start command
     * that arrived afterwards.
     */
    public int startId;
    /**
     * The language the channel name was last written in. Starting empty makes the first
     * ensureChannel call set up the channel.
     */
    public String lastLanguage = "";

    @Override public final void onCreate() {
        super.onCreate();
        session = (SessionHub) getApplication();
        ensureChannel();
        try {
            // Demo sessions use the data-sync type, which has a system time limit (see onTimeout);
            // real sessions use the connected-device type.
            int type = session.serviceDemo
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            startForeground(110, buildNotification(), type);
        } catch (RuntimeException ex) {
            startFailed = true;
            stopRequested = true;
            session.finishRecording(Strings.text("Hintergrunddienst konnte nicht starten: ") + ex.getMessage());
            stopSelf();
            return;
        }
        wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LANLEREL:Recording");
        // Not reference counted, so repeated acquire calls from updateWakeLock do not stack, and a
        // single release frees the lock.
        wakeLock.setReferenceCounted(false);
        getSharedPreferences("preferences", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        handler.post(tick);
    }

    @Override public final int onStartCommand(Intent intent, int flags, int id) {
        startId = id;
        if (startFailed) {
            stopRequested = true;
            stopSelfResult(id);
            return START_NOT_STICKY;
        }
        stopRequested = false;
        try {
            int type = session.serviceDemo
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            // Promotes the service again on every start command, because each
            // startForegroundService call must be followed by startForeground.
            startForeground(110, buildNotification(), type);
            if (intent != null && "de.lanlerel.messen.STOP_SESSION".equals(intent.getAction())) {
                stopRequested = true;
                session.disconnectAll();
                stopIfIdle();
                return START_NOT_STICKY;
            }
            session.measurementService = this;
            session.serviceStarting = true;
            // If anything is active, only the notification is refreshed. Otherwise the decision is
            // passed to session.updateService.
            if (session.recorder.isRecording() || session.countActiveDevices() > 0
                    || (session.automations != null && session.automations.anyArmed())) updateNotification();
            else session.updateService();
        } catch (RuntimeException ex) {
            stopRequested = true;
            session.finishRecording(Strings.text("Hintergrunddienst konnte nicht starten: ") + ex.getMessage());
            stopIfIdle();
        }
        // With START_NOT_STICKY, the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override public final IBinder onBind(Intent unused) { return null; }

    @Override public final void onSharedPreferenceChanged(SharedPreferences unused, String key) {
        // A protectRecording change takes effect immediately. A language change resets Strings, so
        // the rebuilt notification and the channel name use the new language.
        if ("protectRecording".equals(key)) updateWakeLock();
        if ("language".equals(key)) { Strings.reset(); updateNotification(); }
    }

    @Override public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        getSharedPreferences("preferences", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Read before the session state is cleared, so that a planned stop does not finish the
        // recording a second time below.
        boolean plannedShutdown = stopRequested;
        // Touches the session only if it still points at this instance, so a newer service
        // instance is never unregistered.
        if (session.measurementService == this) {
            session.measurementService = null;
            session.serviceStarting = false;
            if (!plannedShutdown) {
                session.finishRecording(Strings.text("Messdienst wurde beendet. Vorhandene Werte wurden gespeichert; bitte neu verbinden."));
            }
        }
        super.onDestroy();
    }

    /**
     * The system calls this when the foreground-service type's time limit is reached, which
     * applies to the data-sync type used in demo mode. The recording is finished before the
     * service stops.
     */
    @Override public final void onTimeout(int startId, int fgsType) {
        stopRequested = true;
        session.finishRecording(Strings.text("Android hat das Zeitlimit für die Demo-Hintergrundaufnahme erreicht. Die Aufnahme wurde gespeichert."));
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public final void stopIfIdle() {
        stopRequested = true;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // stopSelfResult returns false when a newer start command has arrived. In that case the
        // service keeps running and stopRequested is reset, so a later destroy is not taken as
        // planned. With no start id yet, the service stops unconditionally.
        if (startId > 0) {
            if (stopSelfResult(startId)) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopRequested = false;
        } else { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    }

    public final void updateWakeLock() {
        // The lock is required when recording or an armed program exists and protectRecording is
        // true or unset. Example: no recording, one armed program and no stored preference give
        // required = true, and the lock is taken for 10 × 60 × 1000 = 600000 ms.
        boolean required = session != null && (session.recorder.isRecording()
                || session.automations != null && session.automations.anyArmed())
                && getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("protectRecording", true);
        if (wakeLock != null) {
            // Each call renews the 10-minute timeout, so the lock stays held only while calls keep
            // arriving.
            if (required) wakeLock.acquire(10 * 60 * 1000L);
            else if (wakeLock.isHeld()) wakeLock.release();
        }
    }

    public final void updateNotification() {
        updateWakeLock();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(110, buildNotification());
    }

    public final Notification buildNotification() {
        ensureChannel();
        // Separate request codes, 110 and 111, keep the open and stop PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE prevents its intent
        // from being changed.
        PendingIntent open = PendingIntent.getActivity(this, 110, new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 111, new Intent(this, MeasurementService.class)
                .setAction("de.lanlerel.messen.STOP_SESSION"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean recording = session.recorder.isRecording();
        // armed is checked only when not recording, so a running recording always gets the first
        // title.
        boolean armed = !recording && session.automations != null && session.automations.anyArmed();
        String title = recording ? (session.demoMode ? "Demo-Aufnahme läuft" : "Messaufnahme läuft")
                : armed ? "Aufnahmeautomatik wartet" : "Messgeräte bleiben verbunden";
        title = Strings.text(title);
        // Only the suffix is translated; the connection count stays a plain number
        String text = recording ? Strings.text("Daten werden auch beim Appwechsel gespeichert.")
                : armed ? Strings.text("Zeit- oder Messwertbedingung wird geprüft.")
                : session.countActiveDevices() + Strings.text(" aktive Bluetooth-Verbindung(en)");
        Notification.Builder builder = new Notification.Builder(this, "measurement_session")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(title).setContentText(text).setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,
                        Strings.text("Speichern und trennen"), stop).build());
        // Shows the elapsed time, counted from session.recordingStart.
        if (recording) builder.setWhen(session.recordingStart).setUsesChronometer(true);
        return builder.build();
    }

    public final void ensureChannel() {
        // Skips the system calls while the language is unchanged.
        if (lastLanguage.equals(Strings.current().tag)) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("measurement_session");
        if (channel == null) channel = new NotificationChannel("measurement_session",
                Strings.text("Messverbindung und Aufnahme"), NotificationManager.IMPORTANCE_LOW);
        else channel.setName(Strings.text("Messverbindung und Aufnahme"));
        channel.setDescription(Strings.text("Zeigt die laufende Messverbindung und erlaubt das sichere Beenden."));
        // Creating a channel that already exists only updates its name and description. The low
        // importance set above applies only when the channel is first created.
        manager.createNotificationChannel(channel);
        lastLanguage = Strings.current().tag;
    }
}
