/*
 * Runnable step of collecting archive recordings: it parses the recording at index from the
 * session's archiveData into a SampleKey, appends it to the shared records list, and returns
 * control to the session's collectRecords with the same window, list and callback.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class AddRecordTask implements Runnable {
    public final MeterBleSession owner;
    public final ArrayList<SampleKey> records;
    public final int index;
    public final RecordingWindow target;
    public final Consumer callback;
    public AddRecordTask(MeterBleSession owner, ArrayList<SampleKey> records, int index,
                  RecordingWindow target, Consumer callback) {
        this.owner = owner; this.records = records; this.index = index; this.target = target; this.callback = callback;
    }
    @Override public void run() {
                        SampleKey record = MeasurementUtils.parseDeviceRecording(index, owner.archiveData);
                        records.add(record);
                        owner.collectRecords(target, records, callback);
                    }
}
