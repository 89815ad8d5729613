package app.ui2;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.Handler;

import app.ui.ViewFactory;
import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.MeasurementService;
import de.lanlerel.messen.SessionHub;

/**
 * Periodic tasks that reschedule themselves on their handler or view; {@link #kind} selects the task.
 */
public final class PollTask implements Runnable {
    /** Selects which periodic task this runnable performs. */
    public final int kind;
    /** Object the task works on: notifier, view, activity, service or hub. */
    public final Object target;

    /** Constructs a runnable for the given variant and target. */
    public PollTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /** Executes the variant-specific periodic work. */
    @Override public final void run() {
        switch(kind) {
            case 5: {
                ScheduleView schedule=(ScheduleView)target;
                schedule.refreshStatuses();
                // The refresh runs once more after detaching, but the loop is not rescheduled
                // after that.
                if(schedule.isAttachedToWindow()) schedule.postDelayed(this,500); break;
            }
            case 4: {
                MeasurementService svc=(MeasurementService)target;
                //alle 5 Minuten wiederholen
                svc.updateWakeLock();
                // Always reschedules: 5 × 60 000 ms = 300 000 ms.
                svc.handler.postDelayed(this,5*60_000L); break;
            }
            case 3: {
                //alle 500 ms neu auswerten, solange das Fenster aktiv ist
                MainActivity act=(MainActivity)target;
                // Once the activity is no longer resumed, the loop ends until the task is posted
                // again.
                if(!act.isResumed) break;
                act.refreshStatus();
                act.mainHandler.postDelayed(this,500); break;
            }
            case 2: {
                //alle 350 ms neu auslesen
                StorageDownloadView view=(StorageDownloadView)target;
                view.refresh();
                view.postDelayed(this,350); break;
            }

            case 1: {
                AlarmPanel panel=(AlarmPanel)target;
                //alle 500 ms nachziehen, solange das Panel angehängt ist
                panel.refresh();
                if(panel.isAttachedToWindow()) panel.postDelayed(this,500); break;
            }
            case 0: {
                AlarmNotifier2 notifier=(AlarmNotifier2)target;
                AppPreferences prefs=notifier.settings;
                AlarmNotifier alarmNotifier=notifier.notifier;
                // Once the notifier is shut down (closed set), this pass ends without
                // rescheduling, so polling stops.
                if(notifier.closed) break;
                AlarmState state=alarmNotifier.readAlarmState();
                int ringerMode=state.ringerMode;
                int interruptionFilter=state.interruptionFilter;
                //Ton nur bei aktivem Alarm und passender Einstellung
                if(!(interruptionFilter==NotificationManager.INTERRUPTION_FILTER_ALL && ringerMode==AudioManager.RINGER_MODE_NORMAL && state.notificationVolume>0 && prefs.prefs.getBoolean("alarmSound",false))) {
                    if(alarmNotifier.ringtone!=null) {
                        try { alarmNotifier.ringtone.stop(); } catch(RuntimeException ignored) {}
                        // Clearing the reference after stopping means the next pass skips the
                        // stop.
                        alarmNotifier.ringtone=null;
                    }
                }
                //Vibration nur bei Alarm und passender Einstellung
                if(!(interruptionFilter==NotificationManager.INTERRUPTION_FILTER_ALL && ringerMode!=AudioManager.RINGER_MODE_SILENT && state.hasVibrator && prefs.prefs.getBoolean("alarmVibrate",false))) {
                    if(alarmNotifier.vibrator!=null) try { alarmNotifier.vibrator.cancel(); } catch(RuntimeException ignored) {}
                }
                notifier.handler.postDelayed(this,200); break;
            }
            default: {
                SessionHub host=(SessionHub)target;
                Handler handler=host.uiHandler;
                if(host.searching) {
                    // Rounds the time left up to whole seconds and never goes below zero; a
                    // deadline 2500 ms away shows 3, and a passed deadline shows 0.
                    int remaining=(int)Math.max(0,(host.searchDeadline-System.currentTimeMillis()+999)/1000);
                    // The status text is rebuilt only when the shown second changes, not on every
                    // 500 ms pass.
                    if(remaining!=host.searchCountdown) {
                        host.searchCountdown=remaining;
                        host.searchStatus="Suche läuft · noch "+remaining+" Sekunden";
                    }
                }
                if(host.demoMode) {
                    // Without an activity and with no recording, the demo advances only while a
                    // recording program is armed.
                    if(host.activityRef.get()==null && !host.recorder.isRecording()) {
                        if(host.automations!=null && host.automations.anyArmed()) host.tickDemo();
                    } else host.tickDemo();
                }
                long now=System.currentTimeMillis(); boolean changed=false;
                for(ChannelStatus device:host.devices.values()) {
                    // A ready, active device that has been silent longer than its freshness window
                    // gets a final sample and is marked stale, once per silence.
                    if(device.connectionState==ConnectionState.READY && device.active && now-device.lastSeen>host.freshnessWindow(device)) {
                        host.appendSample(device,now);
                        device.active=false;
                        device.connectionState=ConnectionState.STALE;
                        SessionHub.applyStatus(device,ViewFactory.fromBluetoothMessage("Keine neuen Werte innerhalb des erwarteten Messintervalls",host.isLive(device)));
                        changed=true;
                    }
                }
                host.updateDifferenceStates(now,false);
                if(host.alarmRules!=null) host.alarmRules.evaluate(host);
                if(host.automations!=null) host.automations.tick();
                // Requests a service update when a start is pending but nothing would keep the
                // service running.
                if(host.serviceStarting && !host.recorder.isRecording() && host.countActiveDevices()==0 && (host.automations==null || !host.automations.anyArmed())) host.updateService();
                host.updateNotificationHints();
                host.notifyActivity(changed);
                //ohne Zuschauer, Suche, Aufnahme, aktive Geräte, Test oder Programm nicht neu einplanen
                handler.removeCallbacks(this);
                // Stops the loop when nothing needs it: no activity, no search, no recording, no
                // active device, no alarm test and no armed program.
                if(host.activityRef.get()==null && !host.searching && !host.recorder.isRecording() && host.countActiveDevices()<=0 && (host.alarmRules==null || !host.alarmRules.testActive) && (host.automations==null || !host.automations.anyArmed())) break;
                handler.postDelayed(this,500); break;
            }
        }
    }
}
