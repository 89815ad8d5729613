/*
 * Stops ringtone and vibration and posts or cancels background notification 112 from the active
 * notices. Alarm-related preference changes and close() both reach the main thread through
 * runOnMainThread, which runs the action inline when already there and posts it to the handler
 * otherwise.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import de.lanlerel.messen.SessionHub;

import java.util.Collections;
import java.util.List;

/**
 * Registers itself as a preference listener on construction. close() runs the shutdown of
 * ChartResetTask on the main thread.
 */
public final class AlarmNotifier2 implements AutoCloseable,SharedPreferences.OnSharedPreferenceChangeListener{
  public final AppPreferences settings;
  public final AlarmNotifier notifier;
  public final Handler handler=new Handler(Looper.getMainLooper());
  /**
   * stopAlarm removes pending runs of these two instances by identity, so only these objects, not
   * fresh ones, are cancelled there.
   */
  public final PollTask repeatTask=new PollTask(this,0);
  public final ChartResetTask stopTask=new ChartResetTask(this,0);

  /** Set once by the shutdown (ChartResetTask); afterwards nothing sounds, polls or reacts to settings. */
  public boolean closed;
  public boolean testMode;
  public long lastAlarmAt;
  /**
   * Starts true, so updateNotification only cancels the notification until something clears this
   * flag.
   */
  public boolean silenced=true;
  public long lastSoundAt=Long.MIN_VALUE;
  public List<String> activeNotices=Collections.emptyList();
  /**
   * Text of the last successful post; empty means none, so the next allowed call posts even
   * identical text.
   */
  public String lastNotice="";
  public String lastError="";

  public AlarmNotifier2(SessionHub hub){notifier=new AlarmNotifier(hub.getApplicationContext());settings=new AppPreferences(hub);
    settings.prefs.registerOnSharedPreferenceChangeListener(this);
  }

  public void runOnMainThread(Runnable action){
    if(Looper.myLooper()==handler.getLooper())action.run();
    else handler.post(action);
  }

  public void stopAlarm(){
    handler.removeCallbacks(stopTask);handler.removeCallbacks(repeatTask);
    Ringtone tone=notifier.ringtone;
    if(tone!=null){
      // Failures are swallowed so that vibration is still cancelled.
      try{tone.stop();}catch(RuntimeException exception){}
      notifier.ringtone=null;
    }
    Vibrator vibrator=notifier.vibrator;
    if(vibrator!=null){
      try{vibrator.cancel();}catch(RuntimeException exception){}
    }
  }

  public void updateNotification(boolean paused){
    AlarmState state=notifier.readAlarmState();
    if(silenced||activeNotices.isEmpty()||!state.notificationsEnabled){
      // Cancels notification 112 even if the last post failed, so an older one does not stay.
      if(notifier.notificationManager!=null)notifier.notificationManager.cancel(112);
      lastNotice="";
      return;
    }
    String title=Strings.translate(testMode?"DEMOAPP · Testalarm":"DEMOAPP · Messalarm");
    String content=(paused?Strings.translate("Hinweise stummgeschaltet. "):"")+Strings.translateNotice(activeNotices.get(0))+(activeNotices.size()>1?" ("+activeNotices.size()+Strings.translate(" aktive Hinweise)"):"");
    // Caps content at 478 characters: 500 characters become the first 477 plus an ellipsis.
    if(content.length()>480)content=content.substring(0,477)+"…";
    String notificationText=title+"\n"+content;
    if(notificationText.equals(lastNotice))return;
    // lastNotice changes only after a successful post; on failure it is cleared so the next call
    // retries.
    try{notifier.postNotification(title,content);lastNotice=notificationText;}
    catch(RuntimeException exception){lastError="Der Android-Hintergrundhinweis konnte nicht angezeigt werden.";lastNotice="";}
  }

  /**
   * A new ChartResetTask instance is posted, so removeCallbacks(stopTask) in stopAlarm does not
   * drop it.
   */
  @Override
  public final void close(){runOnMainThread(new ChartResetTask(this,2));}

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key){
    // A null key, which Android passes after the preferences are cleared, also triggers the
    // refresh.
    if(key==null||key.equals("alarmSound")||key.equals("alarmVibrate")||key.equals("alarmSoundUri")||key.equals("alarmVisual")||key.equals("language"))
      runOnMainThread(new UiTask(this,key,0));
  }
}
