/*
 * Streams points downloaded from a device's memory into a new measurement folder. The constructor
 * creates a directory named by a random UUID, writes metadata with status importing and opens
 * events.jsonl. writePoint appends one JSON line per record. finish flushes and closes the stream,
 * then rewrites the metadata with the final count and status. Both methods are synchronized and
 * share the closed flag, so no point is written after finish, and a repeated finish only returns
 * the id.
 */
package app.ui2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceImportSession {
    /**
     * Kept in memory and written whole, once by the constructor and again by finish.
     */
    public final JSONObject meta=new JSONObject();
    public final String deviceId,unit;
    public final File dir;public final FileOutputStream fileStream;public final BufferedOutputStream out;
    /**
     * pointCount and both timestamps cover only the points actually written; firstTimestampMs is
     * the base for elapsedMs.
     */
    public long pointCount,firstTimestampMs,lastTimestampMs;public boolean closed;
    public DeviceImportSession(MeasurementStore store,RuleConfig device,RecordingWindow range,String unit,int decimals) throws IOException{deviceId=device.name;this.unit=unit;String id=UUID.randomUUID().toString();dir=store.measurementDir(id);MeasurementStore.ensureDirectory(dir);
        // range.start and range.end are in seconds: startedAt and endedAt hold them times 1000
        // (1700 s becomes 1700000 ms), while the reported fields keep the raw seconds.
        // expectedPointCount comes from range.limit and is compared with the written count in
        // finish.
        MeasurementStore.putChecked(meta,"schemaVersion",1);MeasurementStore.putChecked(meta,"id",id);MeasurementStore.putChecked(meta,"title",device.unit+" · Gerätespeicher");MeasurementStore.putChecked(meta,"folder","");MeasurementStore.putChecked(meta,"demo",false);MeasurementStore.putChecked(meta,"source","device_memory");MeasurementStore.putChecked(meta,"timeBasis","device_calendar");MeasurementStore.putChecked(meta,"timeZoneId","UTC");MeasurementStore.putChecked(meta,"importedAt",System.currentTimeMillis());MeasurementStore.putChecked(meta,"startedAt",range.start*1000L);MeasurementStore.putChecked(meta,"endedAt",range.end*1000L);MeasurementStore.putChecked(meta,"expectedPointCount",range.limit);MeasurementStore.putChecked(meta,"reportedStartSeconds",range.start);MeasurementStore.putChecked(meta,"reportedEndSeconds",range.end);MeasurementStore.putChecked(meta,"pointCount",0);MeasurementStore.putChecked(meta,"markerCount",0);MeasurementStore.putChecked(meta,"status","importing");MeasurementStore.putChecked(meta,"interrupted",false);MeasurementStore.putChecked(meta,"durationMs",0);MeasurementStore.putChecked(meta,"scalingUnit",unit);MeasurementStore.putChecked(meta,"scalingDecimals",decimals);
        // This overwrites the caller's device.displayUnit when either value is not a known unit. If
        // the first metadata write fails, the open stream is closed before the error is rethrown.
        if(!PressureUnits.isKnownUnit(device.displayUnit)||!PressureUnits.isKnownUnit(unit))device.displayUnit=unit;MeasurementStore.putChecked(meta,"devices",new JSONArray().put(MeasurementStore.deviceToJson(device)));fileStream=new FileOutputStream(new File(dir,"events.jsonl"));out=new BufferedOutputStream(fileStream,32768);try{MeasurementStore.writeMetadata(dir,meta);}catch(IOException error){out.close();throw error;}}
    /**
     * Rejects writes after finish, and rejects any timestamp that is not strictly greater than the
     * previous one (1000 followed by 1000 fails) before anything is written. Each line holds
     * scaled and raw values, optional temperature and humidity, and elapsedMs since the first
     * point. Every 256 points the buffer is flushed and synced to disk, which limits loss if the
     * process dies mid-import.
     */
    public final synchronized void writePoint(DeviceRecord record)throws IOException{if(closed)throw new IOException("Der Geräteimport ist bereits abgeschlossen.");if(pointCount==0)firstTimestampMs=record.timestampMillis;if(pointCount>0&&record.timestampMillis<=lastTimestampMs)throw new IOException("Gerätezeiten sind nicht eindeutig aufsteigend.");JSONObject json=new JSONObject();MeasurementStore.putChecked(json,"type","point");MeasurementStore.putChecked(json,"deviceId",deviceId);MeasurementStore.putChecked(json,"value",record.scaledB);MeasurementStore.putChecked(json,"unit",unit);MeasurementStore.putChecked(json,"temperatureC",record.temperatureCelsius==null?JSONObject.NULL:record.temperatureCelsius);if(record.humidityPercent!=null)MeasurementStore.putChecked(json,"humidityPercent",record.humidityPercent);MeasurementStore.putChecked(json,"deviceTime",record.timestampMillis);MeasurementStore.putChecked(json,"receivedAt",record.timestampMillis);MeasurementStore.putChecked(json,"elapsedMs",record.timestampMillis-firstTimestampMs);MeasurementStore.putChecked(json,"deviceMinimum",record.scaledC);MeasurementStore.putChecked(json,"deviceMaximum",record.scaledD);MeasurementStore.putChecked(json,"devicePressureRaw",record.rawValueB);MeasurementStore.putChecked(json,"deviceMinimumRaw",record.rawValueC);MeasurementStore.putChecked(json,"deviceMaximumRaw",record.rawValueD);if(record.rawTemperature!=null){MeasurementStore.putChecked(json,"deviceTemperatureRaw",record.rawTemperature);MeasurementStore.putChecked(json,"deviceTemperatureUnitCode",record.temperatureUnit);MeasurementStore.putChecked(json,"deviceTemperatureDecimals",record.temperatureDecimals);}if(!record.hexDump.isEmpty())MeasurementStore.putChecked(json,"deviceUnknownExtensionHex",record.hexDump);out.write((json+"\n").getBytes(StandardCharsets.UTF_8));pointCount++;lastTimestampMs=record.timestampMillis;if(pointCount%256==0){out.flush();fileStream.getFD().sync();}}
    /**
     * The import counts as complete only if the caller reports all expected points and the written
     * count equals expectedPointCount; 500 of 512 gives the status interrupted. closed is set even
     * when the final sync fails. When any point was written, startedAt and endedAt switch from the
     * reported range to the first and last written timestamps.
     */
    public final synchronized String finish(String importDetail,boolean hasAllExpectedPoints)throws IOException{if(closed)return meta.optString("id");boolean complete=hasAllExpectedPoints&&pointCount==meta.optLong("expectedPointCount");try{out.flush();fileStream.getFD().sync();}finally{closed=true;out.close();}if(pointCount>0){MeasurementStore.putChecked(meta,"startedAt",firstTimestampMs);MeasurementStore.putChecked(meta,"endedAt",lastTimestampMs);}MeasurementStore.putChecked(meta,"pointCount",pointCount);MeasurementStore.putChecked(meta,"durationMs",pointCount>0?lastTimestampMs-firstTimestampMs:0L);MeasurementStore.putChecked(meta,"status",complete?"finished":"interrupted");MeasurementStore.putChecked(meta,"interrupted",!complete);MeasurementStore.putChecked(meta,"importDetail",importDetail);MeasurementStore.putChecked(meta,"downloadComplete",complete);MeasurementStore.writeMetadata(dir,meta);return meta.optString("id");}
}
