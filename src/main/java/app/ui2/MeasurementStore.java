/*
 * Keeps an on-device archive of measurements under the app's files directory, one subdirectory per
 * measurement holding a metadata.json description and an events.jsonl journal with one JSON event
 * per line. While activeRecording and journalStream are both set, point, marker and data-gap
 * events are appended to the journal, and the in-memory metadata counters are updated after each
 * append. Stopping syncs the journal and then writes the final metadata. Listing, loading,
 * renaming and deleting read metadata through AtomicFile, and load rebuilds counts from the
 * journal. Construction creates the archive and marks measurements left in a recording or
 * importing state as interrupted.
 */
package app.ui2;

import android.os.SystemClock;
import android.util.AtomicFile;

import de.lanlerel.messen.SessionHub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most public entry points lock on the instance, so recording state and metadata writes are
 * serialized. Nested calls such as updateMetadata to addFolder to listFolders to listAllMetadata
 * re-enter the same monitor.
 */
public final class MeasurementStore {
    public final File archiveDir;
    /**
     * Holds the failure from constructor setup instead of throwing it. Every method that checks it
     * rethrows the same exception, so a store that could not read its archive rejects later calls.
     */
    public final java.io.IOException initError;
    /**
     * A point or gap marker is accepted only for an id in this set. It is cleared when a recording
     * stops or a journal write fails.
     */
    public final HashSet<String> activeDeviceIds = new HashSet<>();
    /**
     * Devices that got a data-gap marker and no point since. The next point from such a device is
     * written with afterGap true, and the device is then removed.
     */
    public final HashSet<String> gapDeviceIds = new HashSet<>();
    /**
     * Elapsed-realtime value of the last journal flush, used by appendEvent to limit non-forced
     * flushes to about one per second.
     */
    public long lastFlushElapsed;
    public JSONObject activeRecording;
    public FileOutputStream journalStream;
    /**
     * Elapsed-realtime base that every event's elapsedMs and the live durationMs are measured
     * from.
     */
    public long recordingStartElapsed;

    public MeasurementStore(SessionHub hub) {
        // getFilesDir is app-private storage, so the archive lives inside the app's own data
        // directory.
        archiveDir = new File(hub.getFilesDir(), "measurements");
        java.io.IOException failure = null;
        try {
            ensureDirectory(archiveDir);
            // Runs before any recording can start, so leftover recording or importing entries are
            // closed out first. A missing journal or damaged metadata here aborts setup and ends
            // up in initError.
            recoverInterrupted();
        } catch (java.io.IOException e) {
            failure = e;
        }
        initError = failure;
    }

    /**
     * Both fields must be set. appendEvent and stopRecording clear them together, so one being
     * null means no recording.
     */
    public synchronized boolean isRecording() {
        return activeRecording != null && journalStream != null;
    }

    public synchronized void addPoint(String deviceId, double value, Double temperatureC,
            Double humidityPercent, String unit, long receivedAt) throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        // Points that arrive while nothing is recording are dropped silently, not rejected, unlike
        // addMarker.
        if (!isRecording()) {
            return;
        }
        if (!activeDeviceIds.contains(deviceId)) {
            throw new java.io.IOException("Dieser Messpunkt gehört nicht zur gestarteten Aufnahme.");
        }
        // Rejects NaN and infinite values. Humidity must also lie in 0 to 100 inclusive, so 100.0
        // passes and 100.5 fails. A null temperature or humidity is allowed.
        if (!Double.isFinite(value)
                || temperatureC != null && !Double.isFinite(temperatureC)
                || humidityPercent != null && (!Double.isFinite(humidityPercent)
                || humidityPercent < 0 || humidityPercent > 100)) {
            throw new java.io.IOException("Ein ungültiger Messwert wurde nicht gespeichert.");
        }
        if (receivedAt <= 0L) {
            throw new java.io.IOException("Der Empfangszeitpunkt fehlt.");
        }
        JSONObject event = new JSONObject();
        putChecked(event, "type", "point");
        putChecked(event, "deviceId", deviceId);
        putChecked(event, "value", value);
        // A missing temperature is stored as explicit JSON null, while a missing humidity leaves
        // the key out entirely.
        putChecked(event, "temperatureC", temperatureC == null ? JSONObject.NULL : temperatureC);
        if (humidityPercent != null) {
            putChecked(event, "humidityPercent", humidityPercent);
        }
        putChecked(event, "unit", unit == null ? "" : unit);
        putChecked(event, "receivedAt", receivedAt);
        // Not clamped at zero, unlike markers, so this relies on recordingStartElapsed not lying
        // in the future.
        putChecked(event, "elapsedMs", SystemClock.elapsedRealtime() - recordingStartElapsed);
        if (gapDeviceIds.contains(deviceId)) {
            putChecked(event, "afterGap", true);
        }
        // Points use forceFlush false, so they may sit buffered for up to a second. If the write
        // fails, appendEvent has already cleared the recording and the counters below are never
        // touched.
        appendEvent(event, false);
        // Removing the gap flag only after a successful append means a failed write keeps afterGap
        // for the next point.
        gapDeviceIds.remove(deviceId);
        // optLong returns 0 for a missing key, so the first point sets pointCount to 1.
        putChecked(activeRecording, "pointCount",
                activeRecording.optLong("pointCount") + 1L);
        putChecked(activeRecording, "lastEventAt", receivedAt);
    }

    public synchronized void addMarker(String label) throws java.io.IOException {
        // Timestamps are taken before the checks so they reflect the moment of the call.
        long createdAt = System.currentTimeMillis();
        long elapsedMs = SystemClock.elapsedRealtime() - recordingStartElapsed;
        if (initError != null) {
            throw initError;
        }
        if (!isRecording()) {
            throw new java.io.IOException("Es läuft keine Aufnahme.");
        }
        JSONObject event = new JSONObject();
        putChecked(event, "type", "marker");
        putChecked(event, "id", java.util.UUID.randomUUID().toString());
        // A blank or null label gets a numbered default from the current count. With markerCount 2
        // the label becomes "Ereignis 3".
        String markerLabel = label == null || label.trim().isEmpty()
                ? "Ereignis " + (activeRecording.optLong("markerCount") + 1L)
                : label.trim();
        putChecked(event, "label", markerLabel);
        putChecked(event, "at", createdAt);
        putChecked(event, "elapsedMs", Math.max(0L, elapsedMs));
        putChecked(event, "origin", "manual");
        // Markers always force flush and fsync, so a marker is on disk before this method returns.
        appendEvent(event, true);
        putChecked(activeRecording, "markerCount",
                activeRecording.optLong("markerCount") + 1L);
        putChecked(activeRecording, "lastEventAt", createdAt);
    }

    public synchronized void addDataGapMarker(String deviceId, long at, String label)
            throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        // Gap reports for devices outside the recording, or with no recording running, are ignored
        // silently.
        if (!isRecording() || !activeDeviceIds.contains(deviceId)) {
            return;
        }
        JSONObject event = new JSONObject();
        putChecked(event, "type", "marker");
        putChecked(event, "id", java.util.UUID.randomUUID().toString());
        // Label is concatenated as given, so a null label becomes the text "null".
        putChecked(event, "label", "Datenlücke: " + label);
        putChecked(event, "at", at);
        putChecked(event, "elapsedMs", Math.max(0L,
                SystemClock.elapsedRealtime() - recordingStartElapsed));
        putChecked(event, "origin", "data-gap");
        putChecked(event, "gapDeviceId", deviceId);
        appendEvent(event, true);
        // Flags the device so its next point carries afterGap, and the device stays flagged until
        // a point arrives.
        gapDeviceIds.add(deviceId);
        putChecked(activeRecording, "markerCount",
                activeRecording.optLong("markerCount") + 1L);
        putChecked(activeRecording, "lastEventAt", at);
    }

    public synchronized void interruptRecording(String reason) throws java.io.IOException {
        // With no recording the marker is skipped, but stopRecording below still throws because
        // nothing is running.
        if (isRecording()) {
            addMarker("Unterbrochen: " + reason);
        }
        stopRecording(true);
    }

    public synchronized String stopRecording(boolean interrupted) throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        if (!isRecording()) {
            throw new java.io.IOException("Es läuft keine Aufnahme.");
        }
        String id = activeRecording.optString("id");
        // Flushing and syncing the journal before metadata is written means a finished status is
        // never on disk ahead of the events it describes.
        journalStream.flush();
        journalStream.getFD().sync();
        // The copy carries a fresh durationMs computed from recordingStartElapsed.
        JSONObject metadata = copyActiveMetadata();
        putChecked(metadata, "endedAt", System.currentTimeMillis());
        putChecked(metadata, "status", interrupted ? "interrupted" : "finished");
        putChecked(metadata, "interrupted", interrupted);
        // If this write fails, the recording state is still set, so the caller can retry
        // stopRecording.
        writeMetadata(measurementDir(id), metadata);
        // State is cleared before close, so even when close throws, the store no longer counts as
        // recording.
        FileOutputStream stream = journalStream;
        journalStream = null;
        activeRecording = null;
        activeDeviceIds.clear();
        stream.close();
        return id;
    }

    public synchronized ArrayList<JSONObject> listAllMetadata() throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        ArrayList<JSONObject> result = new ArrayList<>();
        // A null result means the directory could not be listed, which is reported as an
        // unreadable archive, not as empty.
        File[] directories = archiveDir.listFiles(new ImageFileFilter(1));
        if (directories == null) {
            throw new java.io.IOException("Das Messungsarchiv ist nicht lesbar.");
        }
        for (File directory : directories) {
            // The .bak check also finds a measurement whose last AtomicFile write left only the
            // backup, which readMetadata can then restore.
            boolean hasMetadata = new File(directory, "metadata.json").exists()
                    || new File(directory, "metadata.json.bak").exists();
            if (!hasMetadata) {
                continue;
            }
            // The running recording is reported from memory, which includes its live durationMs
            // and counters not yet written to disk.
            JSONObject metadata = activeRecording != null
                    && directory.getName().equals(activeRecording.optString("id"))
                    ? copyActiveMetadata()
                    : readMetadata(directory);
            result.add(metadata);
        }
        result.sort(new NumberComparator(1));
        return result;
    }

    public synchronized JSONObject loadMeasurement(String id) throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        File directory = measurementDir(id);
        // flush, without sync, is enough so the reader below sees bytes still buffered in the
        // stream.
        if (activeRecording != null && id.equals(activeRecording.optString("id"))) {
            journalStream.flush();
        }
        JSONObject metadata = activeRecording != null
                && id.equals(activeRecording.optString("id"))
                ? copyActiveMetadata() : readMetadata(directory);
        boolean archivedDeviceRecording = "device_memory".equals(metadata.optString("source"));
        // Device-memory imports above 60000 points are thinned for display. Every other
        // measurement loads all points and markers.
        ImportBuffers buffers = archivedDeviceRecording
                && metadata.optLong("pointCount") > 60000L
                ? readDownsampledJournal(directory, metadata.optLong("pointCount"))
                : readJournal(directory, true);
        putChecked(metadata, "points", buffers.points);
        putChecked(metadata, "markers", buffers.markers);
        // Counts are replaced with what the journal actually holds. In the downsampled path
        // markers are not collected, so markerCount becomes 0 and markers is empty.
        putChecked(metadata, "pointCount", buffers.minimum);
        putChecked(metadata, "markerCount", buffers.maximum);
        putChecked(metadata, "unreadableJournalLines", buffers.count);
        if (archivedDeviceRecording) {
            putChecked(metadata, "journalPath",
                    new File(directory, "events.jsonl").getCanonicalPath());
            // True when thinning dropped points. For 120000 counted points at most 60000 are
            // returned, so this is true.
            putChecked(metadata, "displayDownsampled",
                    buffers.points.length() < buffers.minimum);
        }
        return metadata;
    }

    public synchronized void updateMetadata(String id, String title, String folder)
            throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        // Empty is allowed here and clears the folder. A non-empty name is also registered in
        // folders.json.
        String cleanFolder = validateFolderName(folder, true);
        if (!cleanFolder.isEmpty()) {
            addFolder(cleanFolder);
        }
        File directory = measurementDir(id);
        JSONObject metadata;
        if (activeRecording != null && id.equals(activeRecording.optString("id"))) {
            try {
                // Copied directly, not through copyActiveMetadata, so no durationMs is added to
                // what gets written.
                metadata = new JSONObject(activeRecording.toString());
            } catch (org.json.JSONException e) {
                throw new java.io.IOException("Die Messungsbeschreibung konnte nicht kopiert werden.", e);
            }
        } else {
            metadata = readMetadata(directory);
        }
        // Rejected while a device import is still writing this measurement.
        if ("importing".equals(metadata.optString("status"))) {
            throw new java.io.IOException("Bitte zuerst den Speicherdownload beenden.");
        }
        putChecked(metadata, "title",
                title == null || title.trim().isEmpty() ? "Neue Messung" : title.trim());
        putChecked(metadata, "folder", cleanFolder);
        writeMetadata(directory, metadata);
        if (activeRecording != null && id.equals(activeRecording.optString("id"))) {
            // Replacing the live object with the written copy keeps later counter updates and
            // stopRecording from writing back the old title or folder.
            activeRecording = metadata;
        }
    }

    public synchronized void deleteMeasurement(String id) throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        if (activeRecording != null && id.equals(activeRecording.optString("id"))) {
            throw new java.io.IOException("Eine laufende Aufnahme kann nicht gelöscht werden.");
        }
        // The canonical path is used as the root, so collectFiles' containment test compares like
        // with like.
        File directory = measurementDir(id).getCanonicalFile();
        if (!directory.isDirectory()) {
            throw new java.io.IOException("Die Messung wurde nicht gefunden.");
        }
        if ("importing".equals(readMetadata(directory).optString("status"))) {
            throw new java.io.IOException("Bitte zuerst den Speicherdownload beenden.");
        }
        ArrayList<File> children = new ArrayList<>();
        // collectFiles lists children before their parent, so each directory is already empty when
        // its delete is attempted.
        collectFiles(directory, directory, children);
        for (File child : children) {
            // Deletion stops at the first failure. Files removed before it stay removed.
            if (!child.delete()) {
                throw new java.io.IOException("Die Messung konnte nicht vollständig gelöscht werden.");
            }
        }
    }

    /**
     * All-or-nothing: any invalid id throws, and no partial map is returned. The LinkedHashMap
     * keeps the caller's order, and a repeated id keeps one entry at its first position.
     */
    public LinkedHashMap<String, JSONObject> loadSelectedMetadata(ArrayList<String> ids)
            throws java.io.IOException {
        if (ids.isEmpty()) {
            throw new java.io.IOException("Bitte mindestens eine Messung auswählen.");
        }
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        for (String id : ids) {
            if (activeRecording != null && id.equals(activeRecording.optString("id"))) {
                throw new java.io.IOException("Eine laufende Aufnahme ist von der Mehrfachauswahl ausgenommen.");
            }
            File directory = measurementDir(id);
            if (!directory.isDirectory()) {
                throw new java.io.IOException("Eine ausgewählte Messung ist nicht mehr vorhanden. Bitte die Auswahl prüfen.");
            }
            // Symbolic links on the directory or either metadata file are refused instead of being
            // followed.
            if (Files.isSymbolicLink(directory.toPath())
                    || Files.isSymbolicLink(new File(directory, "metadata.json").toPath())
                    || Files.isSymbolicLink(new File(directory, "metadata.json.bak").toPath())) {
                throw new java.io.IOException("Ein unerwarteter Dateiverweis in der Auswahl wurde nicht verändert.");
            }
            JSONObject metadata = readMetadata(directory);
            // The id stored inside metadata must match the directory name, which catches a
            // description copied into the wrong folder.
            if (!id.equals(metadata.optString("id"))) {
                throw new java.io.IOException("Die Kennung einer ausgewählten Messung stimmt nicht mit ihrem Archivordner überein.");
            }
            if ("recording".equals(metadata.optString("status"))
                    || "importing".equals(metadata.optString("status"))) {
                throw new java.io.IOException("Bitte die ausgewählte Aufnahme zuerst beenden.");
            }
            result.put(id, metadata);
        }
        return result;
    }

    public synchronized ArrayList<String> listFolders() throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        TreeSet<String> folders = new TreeSet<>();
        File folderFile = new File(archiveDir, "folders.json");
        // AtomicFile can read from the backup when only folders.json.bak survives, so either file
        // counts as present.
        if (folderFile.exists() || new File(archiveDir, "folders.json.bak").exists()) {
            try {
                JSONArray array = new JSONArray(
                        new String(new AtomicFile(folderFile).readFully(), StandardCharsets.UTF_8));
                for (int index = 0; index < array.length(); index++) {
                    // Stored names are revalidated, so an empty, overlong or control-character
                    // entry makes the whole list fail as corrupt.
                    folders.add(validateFolderName(array.getString(index), false));
                }
            } catch (org.json.JSONException e) {
                throw new java.io.IOException("Die gespeicherte Ordnerliste ist beschädigt.", e);
            }
        }
        // Folders named only in measurement metadata are merged in, so a folder stays listed even
        // if folders.json lacks it.
        for (JSONObject metadata : listAllMetadata()) {
            String folder = metadata.optString("folder").trim();
            if (!folder.isEmpty()) {
                folders.add(folder);
            }
        }
        ArrayList<String> result = new ArrayList<>(folders);
        // The TreeSet removes exact duplicates only. "Labor" and "labor" both stay and are then
        // ordered case-insensitively.
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    public synchronized void addFolder(String folder) throws java.io.IOException {
        if (initError != null) {
            throw initError;
        }
        String clean = validateFolderName(folder, false);
        // The comparison is exact, so a case variant of an existing folder is added as a new
        // entry.
        ArrayList<String> folders = listFolders();
        if (folders.contains(clean)) {
            return;
        }
        folders.add(clean);
        folders.sort(String.CASE_INSENSITIVE_ORDER);
        JSONArray array = new JSONArray();
        for (String value : folders) {
            array.put(value);
        }
        // The written list includes folders merged from metadata, so this call also persists them
        // into folders.json.
        AtomicFile file = new AtomicFile(new File(archiveDir, "folders.json"));
        byte[] bytes = array.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = file.startWrite();
        try {
            output.write(bytes);
            file.finishWrite(output);
        } catch (java.io.IOException e) {
            file.failWrite(output);
            throw e;
        }
        // Reading back and comparing bytes catches a write that completed without error but stored
        // different content.
        if (!Arrays.equals(bytes, file.readFully())) {
            throw new java.io.IOException("Ordner konnten nicht sicher gespeichert werden.");
        }
    }

    public DeviceImportSession startImport(RuleConfig device, RecordingWindow window,
            String activeSessionKey, int startingDeviceSequence) throws java.io.IOException {
        synchronized (this) {
            if (initError != null) {
                throw initError;
            }
            // Demo devices and models that MeasurementUtils does not support are refused before
            // any session object is created.
            if (device.demo || !MeasurementUtils.isSupportedModel(device.sensorId)) {
                throw new java.io.IOException("Für dieses Gerät ist kein Speicherimport verfügbar.");
            }
            return new DeviceImportSession(this, device.copy(), window, activeSessionKey,
                    startingDeviceSequence);
        }
    }

    /**
     * Requires activeRecording to be set. The string round trip produces a separate JSONObject, so
     * adding durationMs does not change the live metadata.
     */
    public JSONObject copyActiveMetadata() throws java.io.IOException {
        JSONObject result;
        try {
            result = new JSONObject(activeRecording.toString());
        } catch (org.json.JSONException e) {
            throw new java.io.IOException("Die Messungsbeschreibung konnte nicht kopiert werden.", e);
        }
        putChecked(result, "durationMs",
                Math.max(0L, SystemClock.elapsedRealtime() - recordingStartElapsed));
        return result;
    }

    public File measurementDir(String id) throws java.io.IOException {
        // Only 1 to 80 letters, digits, underscores or hyphens pass, so separators, dots and "."
        // or ".." are rejected before a path is built.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new java.io.IOException("Ungültige Kennung der Messung.");
        }
        File directory = new File(archiveDir, id);
        // The canonical check also rejects an id whose directory is a link resolving outside the
        // archive.
        if (!directory.getCanonicalFile().getParentFile().equals(
                archiveDir.getCanonicalFile())) {
            throw new java.io.IOException("Ungültiger Archivpfad.");
        }
        return directory;
    }

    public void recoverInterrupted() throws java.io.IOException {
        File[] directories = archiveDir.listFiles(new ImageFileFilter(1));
        if (directories == null) {
            throw new java.io.IOException("Das Messungsarchiv ist nicht lesbar.");
        }
        for (File directory : directories) {
            boolean hasMetadata = new File(directory, "metadata.json").exists()
                    || new File(directory, "metadata.json.bak").exists();
            if (!hasMetadata) {
                continue;
            }
            JSONObject metadata = readMetadata(directory);
            String status = metadata.optString("status");
            if (!"recording".equals(status) && !"importing".equals(status)) {
                continue;
            }
            // Points are only counted here, not kept in memory, since only totals are needed.
            ImportBuffers journal = readJournal(directory, false);
            putChecked(metadata, "pointCount", journal.minimum);
            putChecked(metadata, "markerCount", journal.maximum);
            // journal.firstTime holds the largest receivedAt or marker time seen. An empty journal
            // leaves it at its initial value, and startedAt is used if larger.
            putChecked(metadata, "endedAt", Math.max(
                    metadata.optLong("startedAt"), journal.firstTime));
            // The largest elapsedMs in the journal becomes the duration of the interrupted
            // measurement.
            putChecked(metadata, "durationMs", journal.lastTime);
            putChecked(metadata, "status", "interrupted");
            putChecked(metadata, "interrupted", true);
            if ("device_memory".equals(metadata.optString("source"))) {
                putChecked(metadata, "downloadComplete", false);
                putChecked(metadata, "importDetail",
                        "Der Geräteimport wurde vor dem Abschluss unterbrochen.");
            }
            putChecked(metadata, "unreadableJournalLines", journal.count);
            writeMetadata(directory, metadata);
        }
    }

    /**
     * Each parsed event updates the buffers: points increment minimum, markers increment maximum,
     * and other types or unparsable lines increment count. firstTime keeps the largest wall time
     * and lastTime the largest elapsedMs.
     */
    public static ImportBuffers readJournal(File directory, boolean loadPoints)
            throws java.io.IOException {
        ImportBuffers result = new ImportBuffers();
        File file = new File(directory, "events.jsonl");
        // A missing journal is an error, unlike an empty one, which yields all-zero counts.
        if (!file.exists()) {
            throw new java.io.IOException("Die Messdaten-Datei fehlt.");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    JSONObject event = new JSONObject(line);
                    String type = event.optString("type");
                    if ("point".equals(type)) {
                        result.minimum++;
                        result.firstTime = Math.max(result.firstTime,
                                event.optLong("receivedAt"));
                        if (loadPoints) {
                            result.points.put(event);
                        }
                    } else if ("marker".equals(type)) {
                        result.maximum++;
                        result.firstTime = Math.max(result.firstTime, event.optLong("at"));
                        if (loadPoints) {
                            result.markers.put(event);
                        }
                    } else {
                        result.count++;
                    }
                    // Runs for events of any parsed type, including unknown ones, so they still
                    // extend the elapsed range.
                    result.lastTime = Math.max(result.lastTime, event.optLong("elapsedMs"));
                } catch (org.json.JSONException ignored) {
                    result.count++;
                }
            }
        }
        return result;
    }

    // Reads only point events; every other line is counted as unreadable.
    public static ImportBuffers readDownsampledJournal(File directory, long totalPointCount)
            throws java.io.IOException {
        ImportBuffers result = new ImportBuffers();
        final long targetPoints = 15_000;
        // Ceiling division into buckets, aiming at about 15000 buckets. For 60001 points, (60001 +
        // 14999) / 15000 = 5, so every 5 points become one bucket.
        long stride = Math.max(1, (totalPointCount + targetPoints - 1) / targetPoints);
        ArrayList<JSONObject> bucket = new ArrayList<>();
        File file = new File(directory, "events.jsonl");
        // No existence check here: a missing journal surfaces as the exception FileInputStream
        // throws when the file cannot be opened.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    JSONObject event = new JSONObject(line);
                    String type = event.optString("type");
                    if ("point".equals(type)) {
                        result.minimum++;
                        result.firstTime = Math.max(result.firstTime,
                                event.optLong("receivedAt"));
                        // Only points extend lastTime here, unlike readJournal, where markers and
                        // other events also count.
                        result.lastTime = Math.max(result.lastTime, event.optLong("elapsedMs"));
                        bucket.add(event);
                        // If totalPointCount undercounts the real journal, the stride stays fixed
                        // and more buckets are produced.
                        if (bucket.size() >= stride) {
                            appendDownsampled(result.points, bucket);
                            bucket.clear();
                        }
                    } else {
                        result.count++;
                    }
                } catch (org.json.JSONException ignored) {
                    result.count++;
                }
            }
        }
        // Flushes the final partial bucket. appendDownsampled ignores it when empty.
        appendDownsampled(result.points, bucket);
        return result;
    }

    // Keeps the first, lowest, highest and last point of the bucket in their original order.
    public static void appendDownsampled(JSONArray output, ArrayList<JSONObject> points) {
        if (points.isEmpty()) {
            return;
        }
        int minimum = 0;
        int maximum = 0;
        // Strict comparisons keep the first occurrence of a tied minimum or maximum. A missing
        // value reads as NaN, which never compares true and so is never chosen over another point.
        for (int index = 1; index < points.size(); index++) {
            if (points.get(index).optDouble("value")
                    < points.get(minimum).optDouble("value")) {
                minimum = index;
            }
            if (points.get(index).optDouble("value")
                    > points.get(maximum).optDouble("value")) {
                maximum = index;
            }
        }
        // The sorted set removes repeated indices and restores original order. For values 3, 1, 4,
        // 1, 5 it keeps indices 0, 1 and 4.
        TreeSet<Integer> keep = new TreeSet<>(
                Arrays.asList(0, minimum, maximum, points.size() - 1));
        for (Integer index : keep) {
            output.put(points.get(index));
        }
    }

    /**
     * Requires an open journalStream.
     */
    public void appendEvent(JSONObject event, boolean forceFlush) throws java.io.IOException {
        try {
            byte[] bytes = (event.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            journalStream.write(bytes);
            long now = SystemClock.elapsedRealtime();
            // Non-forced writes flush at most once a second. With the last flush at 5000 ms, a
            // write at 5600 ms stays buffered and one at 6000 ms flushes.
            if (forceFlush || now - lastFlushElapsed >= 1_000L) {
                journalStream.flush();
                journalStream.getFD().sync();
                lastFlushElapsed = now;
            }
        } catch (java.io.IOException e) {
            // Any write or sync failure ends the recording in memory. metadata.json is not
            // rewritten here.
            try {
                journalStream.close();
            } catch (java.io.IOException ignored) {
            }
            journalStream = null;
            activeRecording = null;
            activeDeviceIds.clear();
            throw new java.io.IOException("Aufnahme wegen eines Speicherfehlers unterbrochen.", e);
        }
    }

    public static JSONObject deviceToJson(RuleConfig device) throws java.io.IOException {
        JSONObject result = new JSONObject();
        // Keys are filled from differently named fields: name goes to id, unit to name, sensorId
        // to model and pointId to address. Null strings become empty.
        putChecked(result, "id", device.name);
        putChecked(result, "name", device.unit == null ? "" : device.unit);
        putChecked(result, "model", device.sensorId == null ? "" : device.sensorId);
        putChecked(result, "address", device.pointId == null ? "" : device.pointId);
        putChecked(result, "printedAddress",
                device.printedAddress == null ? "" : device.printedAddress);
        putChecked(result, "addressConfirmed", device.addressConfirmed);
        putChecked(result, "serial", device.serial == null ? "" : device.serial);
        putChecked(result, "displayUnit", device.displayUnit == null ? "" : device.displayUnit);
        putChecked(result, "demo", device.demo);
        putChecked(result, "certificateName", device.certificateName == null ? "" : device.certificateName);
        putChecked(result, "certificatePath",
                device.certificatePath == null ? "" : device.certificatePath);
        putChecked(result, "rangeMin", device.lower);
        putChecked(result, "rangeMax", device.upper);
        boolean hasUnit = false;
        // Scans code points for any non-whitespace one; range unit and decimals are written only
        // then. rangeUnit must not be null.
        for (int offset = 0; offset < device.rangeUnit.length();) {
            int character = device.rangeUnit.codePointAt(offset);
            if (!Character.isWhitespace(character)) {
                hasUnit = true;
                break;
            }
            offset += Character.charCount(character);
        }
        // rangeUnit and rangeDecimals are written only when rangeUnit has a non-whitespace
        // character.
        if (hasUnit) {
            putChecked(result, "rangeUnit", device.rangeUnit);
            putChecked(result, "rangeDecimals", device.rangeDecimals);
        }
        if (DifferenceConfig.isDifferenceId(device.name)) {
            putChecked(result, "calculation", "A-B");
            // At most one split, so "P1 minus P2 minus P3" gives sourceA "P1" and sourceB "P2
            // minus P3". Without the separator no sources are written.
            String[] sources = device.serial.split(" minus ", 2);
            if (sources.length == 2) {
                putChecked(result, "sourceA", sources[0]);
                putChecked(result, "sourceB", sources[1]);
            }
            // Overwrites any rangeUnit set above, so difference channels always carry bar.
            putChecked(result, "rangeUnit", "bar");
        }
        if (device.channelColor != null) {
            // Forces a fully opaque alpha byte, for example 0x336699 becomes 0xff336699, stored as
            // a negative int.
            putChecked(result, "channelColor", 0xff000000 | device.channelColor);
        }
        return result;
    }

    public static void putChecked(JSONObject object, String key, Object value)
            throws java.io.IOException {
        try {
            // org.json rejects NaN and infinite numbers and null keys with JSONException, which is
            // rethrown as IOException naming the key.
            object.put(key, value);
        } catch (org.json.JSONException e) {
            throw new java.io.IOException("Ungültige Messungsangabe: " + key, e);
        }
    }

    public static void ensureDirectory(File directory) throws java.io.IOException {
        // An existing directory passes unchanged. mkdirs also creates missing parents.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new java.io.IOException("Der lokale Aufnahmeordner konnte nicht erstellt werden.");
        }
    }

    public static String validateFolderName(String value, boolean allowEmpty)
            throws java.io.IOException {
        String clean = value == null ? "" : value.trim();
        // Checked after trimming: "  Labor  " returns "Labor". An empty result is allowed only
        // with allowEmpty, and anything over 100 characters or containing a control character is
        // refused.
        if ((allowEmpty || !clean.isEmpty()) && clean.length() <= 100
                && !clean.matches(".*[\\p{Cntrl}].*")) {
            return clean;
        }
        throw new java.io.IOException("Bitte einen Ordnernamen mit 1 bis 100 Zeichen angeben.");
    }

    public static void collectFiles(File directory, File root,
            ArrayList<File> files) throws java.io.IOException {
        // root must already be canonical. Appending the separator stops a sibling such as "abc2"
        // from passing as being inside "abc".
        File canonical = directory.getCanonicalFile();
        if (!canonical.equals(root) && !canonical.getPath().startsWith(
                root.getPath() + File.separator)) {
            throw new java.io.IOException("Ein unerwarteter Verweis im Messungsordner wurde nicht gelöscht.");
        }
        // Tested on the uncanonicalized path, so a link is refused even when it points back inside
        // the root.
        if (Files.isSymbolicLink(directory.toPath())) {
            throw new java.io.IOException("Ein unerwarteter Dateiverweis wurde nicht gelöscht.");
        }
        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children == null) {
                throw new java.io.IOException("Der Messungsordner ist nicht lesbar.");
            }
            for (File child : children) {
                collectFiles(child, root, files);
            }
        }
        // Added after its children, giving the deepest-first order deletion depends on.
        files.add(directory);
    }

    public static JSONObject readMetadata(File directory) throws java.io.IOException {
        // AtomicFile reads the backup when one exists, so an interrupted write is rolled back to
        // the previous content.
        AtomicFile file = new AtomicFile(new File(directory, "metadata.json"));
        try {
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new java.io.IOException("Die Archivbeschreibung ist beschädigt: "
                    + directory.getName(), e);
        }
    }

    public static void writeMetadata(File directory, JSONObject metadata)
            throws java.io.IOException {
        AtomicFile file = new AtomicFile(new File(directory, "metadata.json"));
        byte[] bytes = metadata.toString().getBytes(StandardCharsets.UTF_8);
        // finishWrite commits the new file and failWrite discards it, so on failure the previous
        // metadata stays in place.
        FileOutputStream output = file.startWrite();
        try {
            output.write(bytes);
            file.finishWrite(output);
        } catch (java.io.IOException e) {
            file.failWrite(output);
            throw e;
        }
        // Read-back comparison catches a completed write whose stored bytes differ from what was
        // sent.
        if (!Arrays.equals(bytes, file.readFully())) {
            throw new java.io.IOException("Die gespeicherte Messungsbeschreibung stimmt nicht überein.");
        }
    }

    public static String formatRange(JSONObject metadata) {
        // Difference channels and any measurement with a calculation get no range text.
        if (DifferenceConfig.isDifferenceId(metadata.optString("id"))
                || !metadata.optString("calculation").isEmpty()) {
            return "";
        }
        double lower = metadata.optDouble("rangeMin");
        double upper = metadata.optDouble("rangeMax");
        String unit = metadata.optString("rangeUnit");
        // Missing values fall back to optDouble's NaN, optInt's 0 and optString's empty text
        // before formatting.
        int decimals = metadata.optInt("rangeDecimals");
        return MeasurementUtils.formatRange(lower, upper, decimals, unit);
    }

    public static String resolveDisplayUnit(JSONObject metadata, String fallbackUnit) {
        String preference = metadata.optString("displayUnit").trim();
        // An explicit preference wins unless it is empty or "auto". fallbackUnit must not be null,
        // and an empty fallback gives bar.
        if (!preference.isEmpty() && !"auto".equals(preference)) {
            return preference;
        }
        if (fallbackUnit.isEmpty()) {
            return "bar";
        }
        return fallbackUnit;
    }
}
