/*
 * Loads up to twelve recording programs and a hundred history entries from shared preferences and
 * runs their schedule in tick(). Each tick first checks whether the recording this class started
 * still has the recorder's current id, then asks MeasurementUtils.updateAutomation for a decision
 * per armed program. activeProgramId and activeSessionId tie at most one program to the running
 * recording, and finishRecording stops only a recording matching both. addProgram writes the whole
 * list back and rolls back the map if saving fails.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import de.lanlerel.messen.SessionHub;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutomationController {
  public final SessionHub activity;
  public final SharedPreferences preferences;

  /**
   * Insertion-ordered; tick visits programs in this order, and each later program sees the
   * recorder state left by earlier ones in the same pass.
   */
  public final LinkedHashMap<String,RecordingAutomation> programs=new LinkedHashMap<>();
  public final LinkedHashMap<String,SensorRecord> programStates=new LinkedHashMap<>();
  public final ArrayList<String> history=new ArrayList<>();
  /**
   * Id of the program that started the running recording, paired with the recorder's id read at
   * that start; both are empty when no recording is owned.
   */
  public String activeProgramId="";
  public String activeSessionId="";
  /**
   * Compared in currentSampleValue with the difference key, so difference triggers only answer for
   * the expected session.
   */
  public final HashMap<String,String> lastSessions=new HashMap<>();
  public final HashMap<String,List<String>> channelsByProgram=new HashMap<>();
  /**
   * Set by any read failure; it blocks addProgram, because saving rewrites the stored list from
   * this map and would drop the unread entries.
   */
  public boolean loadFailed;
  public boolean busy;

  public AutomationController(SessionHub hub,SessionHub activity){
    this.activity=activity;
    preferences=hub.getSharedPreferences("preferences",Context.MODE_PRIVATE);
    try{
      JSONArray stored=new JSONArray(preferences.getString("automation.programs","[]"));
      for(int i=0;i<Math.min(12,stored.length());i++){
        // A bad entry is skipped and flagged while the others still load; RangePosition.valueOf
        // throws on an unknown kind and lands here too.
        try{
          JSONObject item=stored.getJSONObject(i);
          RecordingAutomation program=new RecordingAutomation();
          program.id=item.getString("id");program.name=item.getString("name");program.source=item.optString("sourceId");
          program.mode=MetricCodec.parseMode(item.getString("mode"));
          program.trigger=MetricCodec.parseMetric(item.optString("metric","PRESSURE"));
          program.zone=RangePosition.valueOf(item.optString("kind","ABOVE"));
          program.lower=item.optDouble("lower",0d);program.upper=item.optDouble("upper",10d);program.resetDelta=item.optDouble("hysteresis",0d);
          // Stored keys and fields differ: "delayMinutes" feeds startMinute, "startMinute" feeds
          // windowStartMinute, "endMinute" feeds windowEndMinute and "repeat" feeds active.
          // saveProgramsToPrefs writes the same mapping, so change both together.
          program.startMinute=item.optInt("delayMinutes",60);program.windowStartMinute=item.optInt("startMinute",480);program.windowEndMinute=item.optInt("endMinute",540);
          program.intervalMinutes=item.optInt("intervalMinutes",60);program.durationSeconds=item.optInt("durationSeconds",300);program.active=item.optBoolean("repeat",false);
          // Without the key, points keeps its default; saving writes the key back only when points
          // is non-null.
          if(item.has("recordChannels")){
            JSONArray points=item.getJSONArray("recordChannels");
            program.points=new ArrayList<>();
            for(int j=0;j<points.length();j++)program.points.add(points.getString(j));
          }
          program.validate();programs.put(program.id,program);
        }catch(Exception exception){loadFailed=true;activity.noticeText="Ein gespeichertes Aufnahmeprogramm ist ungültig. Bitte prüfen.";}
      }
      // A broken history string reaches the outer catch and sets loadFailed too, even when all
      // programs loaded.
      JSONArray items=new JSONArray(preferences.getString("automation.history","[]"));
      for(int i=0;i<Math.min(100,items.length());i++)history.add(items.getString(i));
    }catch(Exception exception){loadFailed=true;activity.noticeText="Aufnahmeprogramme konnten nicht vollständig gelesen werden. Bitte prüfen.";}
  }

  public boolean isArmed(String id){SensorRecord state=programStates.get(id);return state!=null&&state.active;}
  public void disarm(String id){
    SensorRecord state=programStates.get(id);RecordingAutomation program=programs.get(id);
    if(state==null||program==null)return;
    // If this program owns the recording and stopping fails, finishRecording has already disarmed
    // it with an error label, so returning here keeps that label.
    if(activeProgramId.equals(id)&&!finishRecording(program,"Automatik bewusst entschärft"))return;
    state.active=false;state.locked=false;state.label="Nicht scharf";logHistory(program,"Entschärft");activity.refreshAll();
  }

  public void disarmAll(){
    for(String id:new ArrayList<>(programStates.keySet()))if(isArmed(id))disarm(id);
  }

  public void logHistory(RecordingAutomation program,String message){
    String entry=Strings.formatTime(System.currentTimeMillis(),true)+" · "+program.name+" · "+message;
    // The newest entry goes first; the list is trimmed to 100 and saved asynchronously with
    // apply(), unlike programs, which use commit().
    history.add(0,entry);
    while(history.size()>100)history.remove(history.size()-1);
    JSONArray items=new JSONArray();for(String item:history)items.put(item);
    preferences.edit().putString("automation.history",items.toString()).apply();
  }

  public boolean finishRecording(RecordingAutomation program,String reason){
    // Only stop when the running recording is still the one this automation started.
    if(activeProgramId.equals(program.id)&&activity.recorder.isRecording()){
      String activeSessionId=this.activeSessionId;
      String currentRecordingId="";
      // Any failure while reading leaves the id empty.
      try{synchronized(activity.recorder){JSONObject current=activity.recorder.activeRecording;currentRecordingId=current==null?"":current.optString("id");}}catch(Exception ignored){}
      // A different id means the recording was replaced: it is left running, but ownership is
      // still released and true returned.
      if(activeSessionId.equals(currentRecordingId)){
        // The marker is added before stopping so it lands in this recording; on failure the
        // program is disarmed with the message as its label, ownership is kept and false is
        // returned.
        try{activity.recorder.addMarker("Automatik: "+program.name+" · "+reason);activity.stopRecording();logHistory(program,reason);}
        catch(Exception exception){String message="Automatischer Abschluss fehlgeschlagen. Aufnahme manuell prüfen: "+(exception.getMessage()==null?"Bitte Messsitzung prüfen":exception.getMessage());activity.noticeText=message;SensorRecord state=programStates.get(program.id);if(state!=null){state.active=false;state.locked=false;state.label=message;}logHistory(program,message);return false;}
      }
    }
    activeProgramId="";activeSessionId="";return true;
  }

  public boolean anyArmed(){for(SensorRecord state:programStates.values())if(state.active)return true;return false;}

  /**
   * Rewrites the whole list; commit() is synchronous, so a failed write surfaces as IOException.
   */
  public void saveProgramsToPrefs()throws IOException{
    JSONArray stored=new JSONArray();
    try{for(RecordingAutomation program:programs.values()){
      // Modes 1 to 4 map to DELAY, WINDOW, PERIODIC and CONDITION; any other mode throws
      // NullPointerException, which the JSONException catch does not wrap.
      JSONObject item=new JSONObject().put("id",program.id).put("name",program.name).put("sourceId",program.source)
          .put("mode",switch(program.mode){case 1->"DELAY";case 2->"WINDOW";case 3->"PERIODIC";case 4->"CONDITION";default->throw new NullPointerException();})
          .put("metric",MetricCodec.metricName(program.trigger)).put("kind",program.zone.name()).put("lower",program.lower).put("upper",program.upper).put("hysteresis",program.resetDelta)
          .put("delayMinutes",program.startMinute).put("startMinute",program.windowStartMinute).put("endMinute",program.windowEndMinute).put("intervalMinutes",program.intervalMinutes)
          .put("durationSeconds",program.durationSeconds).put("repeat",program.active);
      if(program.points!=null)item.put("recordChannels",new JSONArray(program.points));stored.put(item);}}
    catch(JSONException exception){throw new IOException("Aufnahmeprogramm ungültig.",exception);}
    if(!preferences.edit().putString("automation.programs",stored.toString()).commit())throw new IOException("Aufnahmeprogramme konnten nicht gespeichert werden.");
  }

  public ArrayList<RecordingAutomation> programSummaries(){ArrayList<RecordingAutomation> copies=new ArrayList<>();for(RecordingAutomation program:programs.values())copies.add(program.copy());return copies;}

  public void addProgram(RecordingAutomation program)throws IOException{
    // Checks run in this order: validate, load failure, armed state, then the cap.
    program.validate();
    if(loadFailed){Failures.throwIoException("Gespeicherte Programme sind beschädigt. Originale vor einer Reparatur sichern.");return;}
    if(isArmed(program.id)){Failures.throwIllegalArgument("Programm zuerst entschärfen.");return;}
    // The cap applies only to new ids: with twelve programs stored, replacing an existing id
    // passes, while a thirteenth id is rejected.
    if(!programs.containsKey(program.id)&&programs.size()>=12){Failures.throwIllegalArgument("Höchstens zwölf Aufnahmeprogramme.");return;}
    RecordingAutomation previous=programs.put(program.id,program.copy());
    // On a failed save the map is restored, either by removing a new id or by putting back the old
    // program, and refreshAll is skipped.
    try{saveProgramsToPrefs();}catch(IOException exception){if(previous==null)programs.remove(program.id);else programs.put(program.id,previous);throw exception;}
    activity.refreshAll();
  }

  /**
   * Returns null when no usable value exists. Difference sources answer only for trigger 1 and
   * when their key matches the program's last session. Trigger 2 yields the channel's temperature,
   * and other triggers the last value in bar.
   */
  public Double currentSampleValue(RecordingAutomation program){
    if(DifferenceConfig.isDifferenceId(program.source)){
      if(program.trigger!=1
          ||!activity.differenceKey(program.source).equals(lastSessions.get(program.id)))return null;
      return activity.differenceFor(program.source);
    }
    ChannelStatus channel=activity.devices.get(program.source);
    if(!activity.isLive(channel)||!activity.isFresh(channel))return null;
    if(program.trigger==2)return channel.temperature;
    return PressureUnits.convertToBar(channel.lastValue,channel.unit);
  }

  public void tick(){
    LinkedHashMap<String,RecordingAutomation> configuredPrograms=programs;
    LinkedHashMap<String,SensorRecord> states=programStates;
    HashMap<String,List<String>> addresses=channelsByProgram;
    // A nested call while a pass is running returns at once without touching state.
    if(busy)return;
    busy=true;boolean changed=false;
    // The finally block always clears busy and calls refreshAll once when anything changed.
    try{
      long now=System.currentTimeMillis();
      ZoneId zone=ZoneId.systemDefault();
      if(!activeProgramId.isEmpty()){
        // stillRecording holds only when the recorder runs and reports the id saved as
        // activeSessionId.
        boolean stillRecording=false;
        if(activity.recorder.isRecording()){
          String currentRecordingId="";
          try{synchronized(activity.recorder){JSONObject current=activity.recorder.activeRecording;currentRecordingId=current==null?"":current.optString("id");}}catch(Exception ignored){}
          stillRecording=activeSessionId.equals(currentRecordingId);
        }
        // The automated recording was ended or replaced outside the scheduler.
        if(!stillRecording){RecordingAutomation program=configuredPrograms.get(activeProgramId);SensorRecord state=states.get(activeProgramId);if(program!=null&&state!=null){MeasurementUtils.handleRecordingEnd(program,state,now);logHistory(program,"Aufnahme anderweitig beendet");}activeProgramId="";activeSessionId="";changed=true;}
      }
      // True when at least one live device has fresh data; it is combined below with hasLiveValues
      // for the program's own channels.
      boolean anyLive=false;for(ChannelStatus channel:activity.liveDevices())anyLive|=activity.isFresh(channel);
      for(RecordingAutomation program:configuredPrograms.values()){
        SensorRecord state=states.get(program.id);if(state==null||!state.active)continue;String previousLabel=state.label;
        // Only mode 4 (CONDITION in the stored form) gets a sample value. Decision 2 starts a
        // recording, and 3 ends it through finishRecording, running handleRecordingEnd only if the
        // stop succeeded. Any other decision only logs a new label that starts with "Intervall
        // ausgelassen".
        int decision=MeasurementUtils.updateAutomation(program,state,now,zone,program.mode==4?currentSampleValue(program):null,anyLive&&activity.hasLiveValues(addresses.get(program.id)),activity.recorder.isRecording());
        if(decision==2){
          changed=true;
          // Ownership is claimed right after startRecording, and the recorder's id is read into
          // activeSessionId before the automation state and marker are written; if any step
          // throws, a claimed recording is finished and the program is disarmed with the message.
          try{activity.startRecording(program.name+" · "+Strings.formatTime(now,true),addresses.get(program.id));activeProgramId=program.id;String currentRecordingId="";try{synchronized(activity.recorder){JSONObject current=activity.recorder.activeRecording;currentRecordingId=current==null?"":current.optString("id");}}catch(Exception ignored){}activeSessionId=currentRecordingId;MeasurementUtils.startAutoRecording(program,state,now,zone);logHistory(program,"Aufnahme automatisch gestartet");activity.recorder.addMarker("Automatik: "+program.name+" · Start");}
          catch(Exception exception){String message="Start nicht möglich: "+(exception.getMessage()==null?"Bitte Messsitzung prüfen":exception.getMessage());if(activeProgramId.equals(program.id))finishRecording(program,"Start wegen Speicherfehler abgebrochen");state.active=false;state.label=message;logHistory(program,message);activity.noticeText=message;}
        }else if(decision==3){changed=true;if(finishRecording(program,"Geplante Dauer beendet"))MeasurementUtils.handleRecordingEnd(program,state,now);}
        else if(!previousLabel.equals(state.label)&&state.label.startsWith("Intervall ausgelassen"))logHistory(program,state.label);
      }
    }finally{busy=false;if(changed)activity.refreshAll();}
  }
}
