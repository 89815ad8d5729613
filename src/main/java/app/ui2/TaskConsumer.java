/*
 * One Consumer type serves four callbacks, chosen by mode, and casts owner, state and extra to the
 * types that mode expects. Mode 0 refills a folder spinner from the archive store. Mode 1 checks a
 * record list read from a meter and starts an archive download. Mode 2 applies a characteristic
 * value it read and passes it on. Any other mode sends command 3 with a follow-up storage task.
 */
package app.ui2;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class TaskConsumer implements Consumer {
    public final int mode;
    public final Object owner;
    public final Object state;
    public final Object extra;

    public TaskConsumer(Object owner, Object state, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.state = state;
        this.extra = extra;
    }

    @Override
    public final void accept(Object value) {
        switch (this.mode) {
            case 0:
                ArchiveView view = (ArchiveView) this.owner;
                ArrayList names = (ArrayList) this.state;
                Spinner spinner = (Spinner) this.extra;
                String selectedFolder = (String) value;
                try {
                    // names is rebuilt in place with the empty string at index 0, so positions in
                    // names match positions in the spinner.
                    names.clear();
                    names.add("");
                    names.addAll(view.store.listFolders());
                    ArrayList labels = new ArrayList(names);
                    // Only the display copy gets the label for entry 0; names keeps "" so choosing
                    // it maps back to no folder.
                    labels.set(0, Strings.text("Ohne Ordner"));
                    spinner.setAdapter(ArchiveView.makeAdapter(view.themedContext, view.settings, labels, false));
                    // If selectedFolder is not in the list, indexOf gives -1, so the selection falls back
                    // to 0, the no-folder entry.
                    spinner.setSelection(Math.max(0, names.indexOf(selectedFolder)));
                } catch (Exception failure) {
                    ArchiveView.showError(view.activity, failure);
                }
                break;
            case 1: {
                MeterBleSession session = (MeterBleSession) this.owner;
                SessionState state = (SessionState) this.state;
                SampleKey selected = (SampleKey) this.extra;
                List records = (List) value;
                // With no preselected record the last one is taken; an empty list gives -1 here,
                // which the next check rejects.
                int index = selected == null ? records.size() - 1 : selected.slot;
                MeterBleSession.require("Die ausgew\u00e4hlte Aufzeichnung ist nicht mehr im Ger\u00e4t.", index >= 0 && index < records.size());
                SampleKey record = (SampleKey) records.get(index);
                // With a preselection, the record found at its slot must still have the same key,
                // otherwise the list changed since the preview and the download stops.
                MeterBleSession.require("Die ausgew\u00e4hlte Aufzeichnung hat sich seit der Vorschau ge\u00e4ndert. Bitte erneut pr\u00fcfen.", selected == null || record.sameKeyAs(selected));
                // Any record that FilterPredicate(record, 0) matches aborts with the overlap
                // message before any session state is changed.
                MeterBleSession.require("Ger\u00e4teaufzeichnungen \u00fcberlappen sich zeitlich. Die Werte lassen sich per Bluetooth nicht eindeutig zuordnen.", records.stream().noneMatch(new FilterPredicate(record, 0)));
                session.session.recordList = records;
                state.source = record;
                state.window = record.source;
                // The one-byte command {1} is used when the pending window has one slot or the
                // record's timestamp is below 1000; otherwise {7, slot} names the record, e.g.
                // slot 4 gives {7, 4}.
                byte[] command = state.pendingWindow.slots == 1 || record.timestamp < 1000L ? new byte[]{1} : new byte[]{7, (byte) record.slot};
                // paused is set only when the one-byte command is used while the device holds more
                // than one record.
                state.paused = command.length == 1 && records.size() > 1;
                session.startArchive(state, command);
                break;
            } case 2: {
                MeterBleSession session = (MeterBleSession) this.owner;
                String key = (String) this.state;
                Consumer next = (Consumer) this.extra;
                byte[] data = (byte[]) value;
                if (key.equals("status")) {
                    session.logHex("status-read", data);
                }
                // The value is applied to the session before next runs, so the next step sees the
                // updated state.
                session.session.applyCharacteristic(key, data);
                next.accept(data);
                break;
            } default: {
                MeterBleSession session = (MeterBleSession) this.owner;
                RecordingWindow window = (RecordingWindow) this.state;
                SampleKey record = (SampleKey) this.extra;
                byte[] data = (byte[]) value;
                // The bytes received here are not read; command 3 is sent with a mode 2
                // DeviceStorageTask for the same window and record.
                session.sendCommand(3, new DeviceStorageTask(session, window, record, 2));
                break;
            }
        }
    }
}
