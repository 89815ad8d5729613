/*
 * Writes a ZIP archive of selected app files and two preference sets into a "backups" folder under
 * the app's files directory. createBackup gathers a sorted path-to-file map with
 * collectBackupFiles and snapshots both preference sets as JSON bytes with preferencesToJson. It
 * then streams each file into a ".zip.part" file while hashing it with SHA-256. After writing, it
 * collects, rehashes and re-serializes everything again, and any difference aborts the backup. A
 * manifest listing each entry's path, size and hash is written last, the part file is synced and
 * renamed to ".zip", and on failure both names are deleted; checkCancellation runs between steps
 * so an interrupt or a running recording stops the backup.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.BackupResult;

/**
 * Erstellt nicht-destruktive ZIP-Sicherungen der Messdaten, App-Einstellungen
 * und privaten App-Ressourcen. Aktive Originaldateien werden weder
 * verschoben, umbenannt noch verändert.
 */
public abstract class BackupManager {
    /**
     * Written as the final ZIP entry, after all other entries, so it can list them all.
     */
    private static final String MANIFEST = "manifest.json";

    /**
     * Bekannte App-Einstellungen, die in die Sicherung aufgenommen werden.
     */
    public static final HashSet<String> KNOWN_PREFERENCE_KEYS = new HashSet<>(Arrays.asList(
        "brandName", "brandLogoPath", "fontScale", "bold", "themeMode",
        "highContrast", "monochrome", "reduceMotion", "language",
        "pdfLandscape", "pdfCombined", "archivePressureDecimals",
        "keepScreenOn", "protectRecording", "dashboardColumns",
        "dashboardOrder", "showAddresses", "navigationHeight",
        "dashboardCompact", "compactColumns", "compact.temperature",
        "compact.minmax", "compact.range", "compact.mac", "compact.signal",
        "compact.bar", "compact.fit", "archiveQuery", "archiveFilter",
        "archivePeriod", "archiveFrom", "archiveUntil", "archiveRelativeCount",
        "archiveRelativeUnit", "launchAnimation", "chooseRecordingChannels",
        "floatingRecordButton", "recordButtonX", "recordButtonY",
        "alarmVisual", "alarmSound", "alarmVibrate", "alarmSoundUri",
        "automation.programs", "automation.history", "difference.channels",
        "difference.defaultHidden", "demo.configuration", "trend.mode",
        "trend.unit", "trend.zoneChannel", "trend.fullRange", "trend.alarms",
        "trend.zoneLines", "trend.zoneBands", "trend.hidden", "trend.minMax",
        "archiveFiltersExpanded", "archiveFilterVersion", "closedFolders",
        "calcInputUnit", "calcOutputUnit", "calcValue", "calcLower",
        "calcUpper", "calcAccuracy", "calcDiameter", "calcRod",
        "calcHydraulic", "calcSource", "calcAnalog", "calcDual",
        "calcReverse", "calcForceUnit", "calcTargetForce", "calcAreas",
        "calcPistonArea", "calcRingArea", "calcRodSide", "calcLossEnabled",
        "calcLoss", "calcDefaultsV4", "calcUnitsExplicit"));

    /**
     * Returns the final ZIP and the number of manifest entries, which is one per collected file
     * plus the two settings entries, so three files give 5. Every failure reaches the caller as an
     * IOException.
     */
    public static BackupResult createBackup(Context context,
                                            MeasurementStore store)
            throws IOException {
        // Runs before any folder or file is created, so an interrupt or a running recording aborts
        // with no side effects.
        checkCancellation(store);
        // Canonical root, so the later comparisons against canonical paths line up.
        File filesRoot = context.getFilesDir().getCanonicalFile();
        File backups = new File(filesRoot, "backups");
        if (!backups.isDirectory() && !backups.mkdirs()) {
            Failures.throwIoException("Der lokale Sicherungsordner konnte nicht erstellt werden.");
            return null;
        }
        // Rejects a backups folder that is a symbolic link or whose canonical parent is not the
        // files root, so the ZIP cannot be written outside the app's own folder.
        if (Files.isSymbolicLink(backups.toPath()) ||
                !backups.getCanonicalFile().getParentFile().equals(filesRoot)) {
            Failures.throwIoException("Der Sicherungsordner ist nicht gültig.");
            return null;
        }

        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.GERMANY).format(new Date());
        // The 8-character random suffix keeps two backups started in the same second from sharing
        // a name; ".part" marks the file as unfinished.
        File partialFile = new File(backups, "ACME-Sicherung-" + timestamp + "-" +
                UUID.randomUUID().toString().substring(0, 8) + ".zip.part");
        // Differs from the part name only in its suffix and exists only after the rename below.
        File outputFile = new File(backups, partialFile.getName().replace(".zip.part", ".zip"));
        // Set only after the rename succeeds; the finally block deletes both files while it is
        // false.
        boolean complete = false;
        TreeMap<String, File> files = collectBackupFiles(filesRoot);

        SharedPreferences mainPreferences =
                context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Serialized once up front; the same bytes go into the ZIP and are compared against a
        // fresh serialization at the end.
        byte[] preferencesBytes =
                preferencesToJson(mainPreferences, BackupManager::shouldBackupPreference).toString()
                        .getBytes(StandardCharsets.UTF_8);
        SharedPreferences alarmPreferences =
                context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        byte[] alarmBytes =
                preferencesToJson(alarmPreferences,
                        BackupManager::shouldBackupAlarmPreference).toString()
                        .getBytes(StandardCharsets.UTF_8);

        JSONArray entries = new JSONArray();
        // Hash per relative path of the bytes actually written, used for the comparison after
        // writing.
        HashMap<String, String> digestsBeforeZip = new HashMap<>();
        try {
            try (FileOutputStream fileStream = new FileOutputStream(partialFile);
                 ZipOutputStream zip = new ZipOutputStream(fileStream)) {
                for (Map.Entry<String, File> file : files.entrySet()) {
                    checkCancellation(store);
                    // The "files/" prefix keeps app files apart from the "settings/" entries and
                    // the manifest at the archive root.
                    String path = "files/" + file.getKey();
                    // Length taken before copying, to detect a file that grows or shrinks during
                    // the copy.
                    long size = file.getValue().length();
                    ZipEntry entry = new ZipEntry(path);
                    entry.setTime(file.getValue().lastModified());
                    zip.putNextEntry(entry);
                    // A fresh digest per file, so each hash covers exactly that file's bytes.
                    MessageDigest digest = newSha256Digest();
                    long copied = 0L;
                    try (FileInputStream input = new FileInputStream(file.getValue())) {
                        byte[] buffer = new byte[65_536];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked for every 64 KiB chunk, so even a large file can be
                            // cancelled mid-copy.
                            checkCancellation(store);
                            zip.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            copied += read;
                        }
                    }
                    zip.closeEntry();
                    // Example: a file 100000 bytes long when measured but 100512 bytes read means
                    // it changed during the copy, and the backup aborts.
                    if (copied != size) {
                        throw new IOException("Während der Sicherung wurden Daten oder Einstellungen geändert. Bitte die Aufnahme beenden und die Sicherung erneut starten.");
                    }
                    String hash = toHex(digest.digest());
                    digestsBeforeZip.put(file.getKey(), hash);
                    entries.put(fileEntryJson(path, copied, hash));
                }

                ZipEntry preferencesEntry = new ZipEntry("settings/preferences.json");
                zip.putNextEntry(preferencesEntry);
                zip.write(preferencesBytes);
                zip.closeEntry();
                // Settings entries are hashed from the in-memory bytes rather than re-read.
                entries.put(fileEntryJson("settings/preferences.json", preferencesBytes.length,
                        toHex(newSha256Digest().digest(preferencesBytes))));

                ZipEntry alarmEntry = new ZipEntry("settings/alarms.json");
                zip.putNextEntry(alarmEntry);
                zip.write(alarmBytes);
                zip.closeEntry();
                entries.put(fileEntryJson("settings/alarms.json", alarmBytes.length,
                        toHex(newSha256Digest().digest(alarmBytes))));

                checkCancellation(store);
                // Second walk after writing; the key sets must match exactly, so an added or
                // deleted file aborts.
                TreeMap<String, File> afterFiles = collectBackupFiles(filesRoot);
                if (!files.keySet().equals(afterFiles.keySet())) {
                    throw new IOException("Während der Sicherung wurden Daten oder Einstellungen geändert. Bitte die Aufnahme beenden und die Sicherung erneut starten.");
                }
                for (Map.Entry<String, File> file : afterFiles.entrySet()) {
                    checkCancellation(store);
                    // The key sets are equal here, so the lookup always finds a hash; each file is
                    // rehashed from disk and compared with the hash of the bytes put into the ZIP.
                    if (!digestsBeforeZip.get(file.getKey()).equals(sha256Of(file.getValue()))) {
                        throw new IOException("Während der Sicherung wurden Daten oder Einstellungen geändert. Bitte die Aufnahme beenden und die Sicherung erneut starten.");
                    }
                }
                // Re-serializes both preference sets with the same filters; any byte difference
                // means a setting changed during the backup.
                if (!Arrays.equals(preferencesBytes,
                        preferencesToJson(mainPreferences, BackupManager::shouldBackupPreference)
                                .toString().getBytes(StandardCharsets.UTF_8)) ||
                        !Arrays.equals(alarmBytes,
                                preferencesToJson(alarmPreferences,
                                        BackupManager::shouldBackupAlarmPreference)
                                        .toString().getBytes(StandardCharsets.UTF_8))) {
                    throw new IOException("Während der Sicherung wurden Daten oder Einstellungen geändert. Bitte die Aufnahme beenden und die Sicherung erneut starten.");
                }

                JSONObject manifest = new JSONObject();
                manifest.put("format", "ACME-App-Backup");
                manifest.put("schemaVersion", 1);
                manifest.put("createdAt", System.currentTimeMillis());
                manifest.put("applicationId", context.getPackageName());
                manifest.put("sourceFilesRoot", filesRoot.getPath());
                manifest.put("recordingActive", false);
                manifest.put("originalsUnchanged", true);
                manifest.put("included", "Messungsarchive, Gerätepässe, Gerätefotos, Originalzeugnisse einschließlich älterer Fassungen, Logos, vorhandene PDF-/CSV-Exporte, Alarmregeln und Alarmchronik sowie bekannte App-Einstellungen");
                manifest.put("excluded", "Temporäre QR-Dateien, QR-/Portalzugangslinks, andere Präferenzdateien, Ausgabefreigaben, Cache, Diagnosen, Testdateien und frühere Sicherungs-ZIPs");
                manifest.put("restoreAvailable", false);
                manifest.put("entries", entries);
                // Indented by two spaces; the manifest does not list itself among the entries.
                byte[] manifestBytes = manifest.toString(2).getBytes(StandardCharsets.UTF_8);
                ZipEntry manifestEntry = new ZipEntry(MANIFEST);
                zip.putNextEntry(manifestEntry);
                zip.write(manifestBytes);
                zip.closeEntry();
                // finish writes the ZIP directory, and the sync pushes the data to storage before
                // the rename makes the file look complete.
                zip.finish();
                fileStream.getFD().sync();
            }

            // Last check before the rename; a recording started now still discards the part file.
            checkCancellation(store);
            // A failed rename throws, and the finally block then removes the part file.
            if (!partialFile.renameTo(outputFile)) {
                throw new IOException("Die ZIP-Sicherung konnte nicht abgeschlossen werden.");
            }
            sha256Of(outputFile);
            complete = true;
            return new BackupResult(outputFile, entries.length());
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Die Sicherung konnte nicht vollständig erstellt werden.", error);
        } finally {
            if (!complete) {
                // Deleting outputFile as well covers a failure that occurs after the rename
                // succeeded.
                partialFile.delete();
                outputFile.delete();
            }
        }
    }

    /**
     * Builds {key: {"type": ..., "value": ...}} for each key passing keyFilter, e.g. a float 1.2
     * under fontScale becomes {"type":"float","value":1.2}. Values of other types are skipped, and
     * any exception becomes an IOException.
     */
    public static JSONObject preferencesToJson(SharedPreferences preferences,
                                                Predicate<String> keyFilter)
            throws IOException {
        try {
            JSONObject root = new JSONObject();
            // Copying into a TreeMap visits keys in sorted order regardless of the order of the
            // map getAll returns.
            for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
                String key = entry.getKey();
                if (!keyFilter.test(key)) {
                    continue;
                }
                Object value = entry.getValue();
                // alarmSoundUri is kept only when it is a String that is empty or passes
                // AppPreferences.isValidContentUri; any non-String value is dropped.
                if (key.equals("alarmSoundUri") &&
                        (!(value instanceof String) ||
                                (!((String) value).isEmpty() &&
                                        !AppPreferences.isValidContentUri((String) value)))) {
                    continue;
                }
                String type;
                if (value instanceof String) {
                    type = "string";
                } else if (value instanceof Boolean) {
                    type = "boolean";
                } else if (value instanceof Integer) {
                    type = "int";
                } else if (value instanceof Long) {
                    type = "long";
                } else if (value instanceof Float) {
                    type = "float";
                } else if (value instanceof Set) {
                    type = "stringSet";
                    // Items are turned into strings, then sorted and de-duplicated by the TreeSet,
                    // so the set's iteration order does not affect the output.
                    TreeSet<String> sorted = new TreeSet<>();
                    for (Object item : (Set<?>) value) {
                        sorted.add(String.valueOf(item));
                    }
                    value = new JSONArray(sorted);
                } else {
                    // Any other value type is left out of the backup.
                    continue;
                }
                root.put(key, new JSONObject().put("type", type).put("value", value));
            }
            return root;
        } catch (Exception error) {
            throw new IOException("Die App-Einstellungen konnten nicht gesichert werden.", error);
        }
    }

    /**
     * True for listed keys and for any key with the "deviceName_" prefix, e.g. "deviceName_3".
     */
    private static boolean shouldBackupPreference(String key) {
        if (KNOWN_PREFERENCE_KEYS.contains(key)) {
            return true;
        }
        return key.startsWith("deviceName_");
    }

    private static boolean shouldBackupAlarmPreference(String key) {
        // Only these two keys of the "alarms" preferences are backed up.
        return key.equals("rules") || key.equals("history");
    }

    /**
     * One manifest entry: the ZIP path, its size in bytes and its lowercase hex SHA-256.
     */
    public static JSONObject fileEntryJson(String path, long size, String sha256)
            throws JSONException {
        return new JSONObject()
            .put("path", path)
            .put("bytes", size)
            .put("sha256", sha256);
    }

    /**
     * Walks only these top-level names under the root; the result is keyed by relative path with
     * '/' separators and sorted, which fixes the ZIP entry order.
     */
    public static TreeMap<String, File> collectBackupFiles(File filesRoot) throws IOException {
        TreeMap<String, File> files = new TreeMap<>();
        String[] included = {
            "devices-v1.json", "devices-v1.json.bak", "measurements",
            "certificates", "device-photos", "branding", "exports"
        };
        for (String name : included) {
            File node = new File(filesRoot, name);
            // Ein Dateiverweis wird nicht still übersprungen;
            // die anschließende Prüfung bricht den Vorgang ab.
            if (node.exists() || Files.isSymbolicLink(node.toPath())) {
                collectFilesRecursive(filesRoot, node, files);
            }
        }
        return files;
    }

    /**
     * Recursive walk that aborts on an interrupt, any symbolic link, a canonical path outside the
     * root, or an unreadable folder. Regular files are added only when their relative path matches
     * the allow-list below; other files are skipped without error.
     */
    public static void collectFilesRecursive(File filesRoot, File node,
                                              TreeMap<String, File> files)
            throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            Failures.throwIoException("Die Sicherung wurde abgebrochen.");
            return;
        }
        if (Files.isSymbolicLink(node.toPath())) {
            Failures.throwIoException("Ein unerwarteter Dateiverweis kann nicht gesichert werden.");
            return;
        }
        File canonical = node.getCanonicalFile();
        // Appending the separator makes the root itself and a sibling such as "files2" fail the
        // prefix check.
        if (!canonical.getPath().startsWith(filesRoot.getCanonicalPath() + File.separator)) {
            Failures.throwIoException("Datei außerhalb des App-Archivs.");
            return;
        }
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children == null) {
                Failures.throwIoException("Ein Archivordner ist nicht lesbar.");
                return;
            }
            for (File child : children) {
                collectFilesRecursive(filesRoot, child, files);
            }
        } else if (node.isFile()) {
            // Relative to the root and built from the canonical path, with separators normalized
            // to '/' so the patterns and ZIP names always use '/'.
            String relative = filesRoot.toPath().relativize(canonical.toPath()).toString()
                    .replace(File.separatorChar, '/');
            // Example: "measurements/abc/events.jsonl" is kept, "measurements/abc/raw.bin" is
            // skipped, and "branding/logo.PNG" is skipped because matching is case-sensitive.
            if (!relative.equals("devices-v1.json") &&
                    !relative.equals("devices-v1.json.bak") &&
                    !relative.equals("measurements/folders.json") &&
                    !relative.equals("measurements/folders.json.bak") &&
                    !relative.matches("measurements/[^/]+/(metadata\\.json(\\.bak)?|events\\.jsonl)") &&
                    !relative.matches("certificates/[^/]+/[^/]+\\.pdf") &&
                    !relative.matches("device-photos/[^/]+/[^/]+\\.jpg") &&
                    !relative.matches("branding/[^/]+\\.(png|jpg|jpeg|webp)") &&
                    !relative.matches("exports/[^/]+\\.(pdf|csv)")) {
                return;
            }
            files.put(relative, canonical);
            // Checked after inserting, so the 50001st file aborts the walk.
            if (files.size() > 50_000) {
                Failures.throwIoException("Diese Vorabfassung kann höchstens 50.000 Dateien je Sicherung verarbeiten.");
            }
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns its lowercase hex SHA-256. An IOException is
     * rethrown through sneakyThrow, so callers can receive it although the signature does not
     * declare it.
     */
    public static String sha256Of(File file) {
        try {
            MessageDigest digest = newSha256Digest();
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Lets a long hash run stop on interrupt.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Vorgang abgebrochen.");
                    }
                    digest.update(buffer, 0, read);
                }
            }
            return toHex(digest.digest());
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * A missing SHA-256 algorithm surfaces as an unchecked IllegalStateException.
     */
    public static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception cause) {
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Two digits per byte; masking with 0xff maps negative bytes into 0 to 255, so byte -1 gives
     * "ff" and byte 10 gives "0a", and a 32-byte SHA-256 gives 64 characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte current : bytes) {
            value.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return value.toString();
    }

    /**
     * Checks the thread's interrupt flag first, then whether the store is recording; either one
     * stops the backup.
     */
    public static void checkCancellation(MeasurementStore store) {
        if (Thread.currentThread().isInterrupted()) {
            Failures.throwIoException("Die Sicherung wurde abgebrochen.");
            return;
        }
        if (store.isRecording()) {
            Failures.throwIoException("Bitte zuerst die laufende Aufnahme beenden. Ihre Messdaten bleiben unverändert.");
        }
    }

    // Wirft eine geprüfte Ausnahme weiter, ohne sie zu deklarieren.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
