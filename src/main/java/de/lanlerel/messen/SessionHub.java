/*
 * Holds the process-wide measurement session for an Android app. It tracks Bluetooth-connected or
 * demo pressure channels keyed by name, a rolling chart history, and derived "A minus B"
 * difference channels stored as JSON in shared preferences. Callbacks such as onConnectionStatus,
 * onMeasurement and onMeasurementError update per-channel ChannelStatus objects, then recompute
 * difference states, feed the recorder, tick automations, evaluate alarms and ask the weakly
 * referenced MainActivity to redraw. A foreground MeasurementService is requested when connecting
 * or recording, and updateService releases it once nothing is recording, connected or armed.
 * onCreate must run before the other methods, because it creates deviceRepository, recorder,
 * alarmRules, automations and the Bluetooth manager that they dereference.
 */
package de.lanlerel.messen;

import android.app.Application;
import android.app.LocaleManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;

import app.ui2.ArchiveListener;

import app.ui.ViewFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.AlarmController;
import app.ui2.AlarmNotifier2;
import app.ui2.AlarmRunnable;
import app.ui2.AlarmState;
import app.ui2.AutomationController;
import app.ui2.BleDeviceManager;
import app.ui2.CancelUpdateTask;
import app.ui2.ChannelStatus;
import app.ui2.ChartResetTask;
import app.ui2.ConnectionState;
import app.ui2.DefaultMeta;
import app.ui2.DeviceStore;
import app.ui2.DifferenceConfig;
import app.ui2.DiscoveredDevice;
import app.ui2.Failures;
import app.ui2.FilterPredicate;
import app.ui2.MeasurementStore;
import app.ui2.MeasurementUtils;
import app.ui2.MeterSettings;
import app.ui2.ModelDetector;
import app.ui2.PollTask;
import app.ui2.PressureUnits;
import app.ui2.RecordingAutomation;
import app.ui2.ResultConsumer;
import app.ui2.RuleConfig;
import app.ui2.SearchCriteria;
import app.ui2.Sample;
import app.ui2.SessionDefaults;
import app.ui2.Strings;
import app.ui2.ThresholdConfig;

/**
 * Global runtime state for one app process: discovered/connected devices,
 * live measurement history, virtual difference channels and automation rules.
 */
public final class SessionHub extends Application {
    /**
     * Six color ints used round-robin for demo channels, as fallbacks in defaultColor and as the
     * pool for a new default difference color. Colors are compared after OR-ing 0xff000000, so
     * alpha bits never make two entries differ.
     */
    public static final int[] colorPalette = {-15444320, -16285064, -5481191, -8367445, -4905141, -10126062};

    /**
     * Persisted device profiles (RuleConfig) looked up by channel name; created in onCreate.
     */
    public DeviceStore deviceRepository;
    public final DefaultMeta defaultMeta = new DefaultMeta();
    /**
     * Live channel states keyed by profile name. Insertion order decides which two usable channels
     * updateDifferenceChannel picks as the automatic A and B.
     */
    public final LinkedHashMap<String, ChannelStatus> devices = new LinkedHashMap<>();
    /**
     * Scan results keyed by normalized address. Cleared at each search start and demo start;
     * onDeviceFound reads it to reuse a previously seen model code.
     */
    public final LinkedHashMap<String, DiscoveredDevice> discoveredDevices = new LinkedHashMap<>();
    /**
     * Chart history shared by device and difference channels. Every trim keeps at most 1800
     * entries, none older than 90 s before the newest timestamp; gap samples mark breaks in a
     * line.
     */
    public final ArrayList<Sample> samples = new ArrayList<>();

    public boolean demoMode;
    /**
     * Channel names feeding the reserved "difference" id; an empty string means no pair is chosen.
     * differenceFor and differenceKey read these fields, not the stored config, for that id.
     */
    public String differenceSourceA = "";
    public String differenceSourceB = "";
    public BleDeviceManager bluetoothScanner;
    public AlarmController alarmRules;
    public AutomationController automations;
    public AlarmNotifier2 notifier;
    /**
     * Re-entrancy guard for disconnectAll, whose alarm evaluation and recorder calls could lead
     * back into it.
     */
    public boolean updating;
    /**
     * Set when onCreate could not parse the stored differences; while set, saveDifferences refuses
     * to write so the stored JSON is not replaced by a partial map.
     */
    public boolean differencesCorrupted;
    public boolean searching;
    /**
     * True only inside tickDemo's channel loop, so onMeasurement skips per-channel difference,
     * automation and alarm work that tickDemo then performs once after the loop.
     */
    public boolean demoTicking;
    /**
     * While true, updateDifferenceChannel neither creates nor re-pairs the standard difference; it
     * mirrors the stored config's explicit flag or the "difference.defaultHidden" preference.
     */
    public boolean differenceHidden;
    /**
     * Keeps startService from requesting the foreground service twice; reset by every path that
     * stops the service or when the request fails.
     */
    public boolean serviceStarting;
    public boolean serviceDemo;
    /**
     * Base time for the demo sine curves in tickDemo.
     */
    public long demoStart;
    public String noticeText = "";
    public MeasurementStore recorder;
    public MeasurementService measurementService;
    /**
     * Weak so the hub never keeps a finished activity alive; an empty reference makes
     * notifyActivity a no-op and marks notifications as not visible.
     */
    public WeakReference<MainActivity> activityRef = new WeakReference<MainActivity>(null);

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Device channel names in the current recording; onMeasurement writes points only for these.
     */
    public final HashSet<String> recordedIds = new HashSet<>();
    /**
     * Persisted difference configs keyed by id, at most twelve; the id "difference" is the
     * standard difference that updateDifferenceChannel may manage automatically.
     */
    public final LinkedHashMap<String, DifferenceConfig> differences = new LinkedHashMap<>();
    /**
     * Computed ChannelStatus per difference id, created lazily by updateDifferenceStates and
     * dropped when a difference's sources change or it is removed.
     */
    public final LinkedHashMap<String, ChannelStatus> differenceStates = new LinkedHashMap<>();
    /**
     * Per difference id, the "lastSeenA|lastSeenB" pair of the last history sample, so one pair of
     * source readings is stored only once.
     */
    public final HashMap<String, String> lastSampleKeys = new HashMap<>();
    /**
     * Difference ids in the current recording; isRecordedChannel also counts their sources as
     * recorded.
     */
    public final HashSet<String> pendingRecordingIds = new HashSet<>();
    /**
     * Demo channel names that receive a simulated secondary temperature.
     */
    public final HashSet<String> temperatureIds = new HashSet<>();
    public String searchStatus = "";
    /**
     * A search lasts 12 s; searchCountdown holds the whole seconds shown in the status line.
     */
    public long searchDeadline;
    public int searchCountdown;
    /**
     * Wall-clock start of the current recording, 0 when none runs.
     */
    public long recordingStart;
    public int recordedPointCount;
    /**
     * Posted on uiHandler by scheduleRefresh.
     */
    public final PollTask refreshTask = new PollTask(this, 6);

    /**
     * Metadata strings start empty rather than null.
     */
    public SessionHub() {
        defaultMeta.title = "";
        defaultMeta.folder = "";
        defaultMeta.comment = "";
    }

    /**
     * Copies the three parts of a ViewFactory status triple into the status fields; each part is
     * cast to String.
     */
    public static void applyStatus(ChannelStatus status, ViewFactory lines) {
        status.statusText = (String) lines.first;
        status.hint = (String) lines.second;
        status.detail = (String) lines.third;
    }

    /** Removes colon separators from user-facing device identifiers. */
    public static String stripColons(String value) {
        // Example: "AA:BB:CC" becomes "AABBCC"; null yields "".
        return value == null ? "" : value.replace(":", "");
    }

    /**
     * True when any alarm rule or recording program names "difference" as its source.
     * updateDifferenceChannel and onCreate use this to avoid silently choosing sources for a
     * standard difference that rules depend on.
     */
    public final boolean usesDifference() {
        if (alarmRules != null) {
            for (ThresholdConfig rule : alarmRules.copyRules()) {
                if ("difference".equals(rule.sourceId)) return true;
            }
        }
        if (automations != null) {
            for (RecordingAutomation program : automations.programSummaries()) {
                if ("difference".equals(program.source)) return true;
            }
        }
        return false;
    }

    /**
     * Breaks the chart line and, while recording, the journal at the given time. It is called when
     * a channel stops being active, so charts don't join readings across the outage; a journal
     * write failure goes to onRecordingError.
     */
    public final void appendSample(ChannelStatus status, long timestamp) {
        samples.add(Sample.gap(status.channel.name, timestamp));
        if (recorder.isRecording()) {
            try { recorder.addDataGapMarker(status.channel.name, timestamp, status.channel.unit); }
            catch (IOException e) { onRecordingError(e); }
        }
    }

    /**
     * Labels are resolved by address through findDevice, and unknown ones are ignored. "Getrennt"
     * marks the channel disconnected and drops its signal strength. A channel the scanner does not
     * report connected becomes CONNECTING. A connected channel without fresh data becomes
     * CHECKING. A connected, fresh channel only takes the new status text.
     */
    public final void onConnectionStatus(String label, String status) {
        ChannelStatus state = findDevice(label);
        if (state == null) return;
        applyStatus(state, ViewFactory.fromStatusText(status));
        if ("Getrennt".equals(status)) {
            if (state.active) appendSample(state, System.currentTimeMillis());
            state.active = false; state.connectionState = ConnectionState.DISCONNECTED;
            state.rssi = null; state.rssiTime = 0L;
            // Recomputes differences at once, so one built on this channel goes stale without
            // waiting for the next reading.
            updateDifferenceStates(System.currentTimeMillis(), false);
        } else if (bluetoothScanner == null || !bluetoothScanner.isConnected(label)) {
            state.active = false; state.connectionState = ConnectionState.CONNECTING;
        } else if (!isFresh(state)) {
            state.connectionState = ConnectionState.CHECKING;
            // A live-values message is replaced with a checking text, because no fresh reading
            // backs it yet.
            if (status.contains("Live-Messwerte")) applyStatus(state, ViewFactory.fromStatusText("Verbunden, Messdaten werden geprüft"));
        }
        updateDifferenceChannel(); updateService(); notifyActivity(true);
    }

    /**
     * Marks the channel inactive and shows the error. A message starting with "Status
     * aktualisiert" is displayed but not stored as note, and yields CHECKING instead of STALE
     * while the scanner still holds the device. A channel the scanner no longer holds becomes
     * ERROR and loses its signal strength. An unknown label sets noticeText instead.
     */
    public final void onMeasurementError(String label, String message) {
        ChannelStatus state = findDevice(label);
        boolean visible = false;
        if (state != null) {
            boolean wasActive = state.active;
            ConnectionState previousConnection = state.connectionState;
            String previousStatus = state.statusText;
            String previousDetail = state.detail;
            if (wasActive) appendSample(state, System.currentTimeMillis());
            boolean updateStatus = message != null && message.startsWith("Status aktualisiert");
            // Only the first error since the last good reading is kept, because onMeasurement and
            // connectDevice reset note to empty; a null message stores a generic invalid-data
            // text.
            if (!updateStatus && state.note.isEmpty()) {
                state.note = message != null ? message : "Ungültige Messdaten";
            }
            String display = updateStatus ? message : state.note;
            state.active = false;
            applyStatus(state, ViewFactory.fromBluetoothMessage(display, bluetoothScanner != null && bluetoothScanner.isConnected(label)));
            if (bluetoothScanner != null && bluetoothScanner.isActive(label)) {
                state.connectionState = updateStatus ? ConnectionState.CHECKING : ConnectionState.STALE;
            } else {
                state.connectionState = ConnectionState.ERROR;
            }
            if (state.connectionState == ConnectionState.ERROR) { state.rssi = null; state.rssiTime = 0L; }
            // Redraw only when something the user sees changed: activity, connection state, status
            // text or detail.
            visible = wasActive || previousConnection != state.connectionState
                    || !previousStatus.equals(state.statusText) || !previousDetail.equals(state.detail);
        }
        // Without a matching channel the message goes into the global notice, and the activity is
        // always notified with visible still false.
        if (state == null) noticeText = (String) ViewFactory.fromBluetoothMessage(message, false).first;
        updateDifferenceStates(System.currentTimeMillis(), false);
        // Alarm rules are re-evaluated because this channel no longer supplies a value.
        if (alarmRules != null) alarmRules.evaluate(this);
        updateService(); if (visible || state == null) notifyActivity(visible);
    }

    /**
     * searching follows whether the scanner has a scan callback installed. While it does, a
     * countdown text replaces the incoming status. A failure starting with "Bluetooth" is shown as
     * the generic "Suche nicht möglich". Any stop resets the countdown.
     */
    public final void onSearchStatus(String status) {
        searching = bluetoothScanner != null && bluetoothScanner.scanCallback != null;
        searchStatus = searching ? "Suche läuft · noch " + searchCountdown + " Sekunden" : status;
        if (!searching && status.startsWith("Bluetooth")) {
            ViewFactory.fromBluetoothMessage(status, false);
            searchStatus = "Suche nicht möglich";
        }
        if (!searching) searchCountdown = 0;
        notifyActivity(true);
    }

    /**
     * Serializes every config into one JSON array under "difference.channels" with commit, so a
     * failed write surfaces as IOException. Callers pass a copy of the map and swap the in-memory
     * map only after this returns, so memory and storage stay aligned. While differencesCorrupted
     * is set it reports through Failures.throwIoException and returns without writing.
     */
    public final void saveDifferences(LinkedHashMap<String, DifferenceConfig> value) throws IOException {
        if (differencesCorrupted) {
            Failures.throwIoException("Gespeicherte Differenzen sind beschädigt. Originale zuerst prüfen.");
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (DifferenceConfig config : value.values()) array.put(config.toJson());
            if (!preferences().edit().putString("difference.channels", array.toString()).commit())
                throw new IOException("Differenzen konnten nicht gespeichert werden.");
        } catch (JSONException e) { throw new IOException(e); }
    }

    /**
     * All persisted settings live in the single private file "preferences".
     */
    public final SharedPreferences preferences() { return getSharedPreferences("preferences", MODE_PRIVATE); }

    /**
     * Non-finite values are dropped. A unit change resets min and max so extremes in different
     * units never mix. The chart stores the bar-converted value only when the unit converts.
     * Difference states are refreshed without history before automations tick, then refreshed with
     * history after the recorder write, so one reading updates them twice.
     */
    public final void onMeasurement(ChannelStatus state, double value, Double secondary, String unit, long timestamp) {
        if (!Double.isFinite(value)) return;
        if (!state.unit.equals(unit)) { state.minSeen = Double.POSITIVE_INFINITY; state.maxSeen = Double.NEGATIVE_INFINITY; }
        state.lastValue = value; state.temperature = secondary; state.unit = unit; state.lastSeen = timestamp;
        state.active = true; state.connectionState = ConnectionState.READY;
        applyStatus(state, ViewFactory.fromStatusText(demoMode ? "Demo · simulierte Messwerte" : "Verbunden · Live-Messwerte"));
        state.minSeen = Math.min(state.minSeen, value); state.maxSeen = Math.max(state.maxSeen, value);
        Double bar = PressureUnits.convertToBar(value, unit);
        if (bar != null) samples.add(new Sample(state.channel.name, state.channel.unit, state.seriesColor, timestamp, bar, false));
        state.note = ""; if (!demoTicking) { updateDifferenceChannel(); updateDifferenceStates(timestamp, false); }
        while (samples.size() > 1800 || !samples.isEmpty() && timestamp - samples.get(0).timestamp > 90_000) samples.remove(0);
        if (!demoTicking && automations != null) automations.tick();
        // Only channels selected when recording started are written, with the raw value and unit
        // rather than bar.
        if (recorder.isRecording() && recordedIds.contains(state.channel.name)) {
            try { recorder.addPoint(state.channel.name, value, secondary, state.humidity, unit, timestamp); }
            catch (IOException e) { onRecordingError(e); }
        }
        if (!demoTicking) updateDifferenceStates(timestamp, true);
        if (!demoTicking && alarmRules != null) alarmRules.evaluate(this);
    }

    /**
     * Demo profiles are reported through Failures and ignored. If the found device has no sensor
     * id but an earlier scan stored a model for the same normalized address, that model and signal
     * strength are reused without the support check. Otherwise the sensor id is used with signal
     * strength 0 and checkSupport set.
     */
    public final void onDeviceFound(RuleConfig device) {
        if (device.demo) {
            Failures.throwIllegalArgument("Dieses Gerät ist kein reales Bluetooth-Gerät.");
            return;
        }
        String normalized = MeasurementUtils.normalizeMac(device.pointId);
        DiscoveredDevice existing = discoveredDevices.get(normalized);
        if (device.sensorId.isEmpty() && existing != null && existing.model != null && !existing.model.isEmpty()) {
            connectDevice(new DiscoveredDevice(device.pointId, device.unit, existing.model, existing.rssi), false);
        } else connectDevice(new DiscoveredDevice(device.pointId, device.unit, device.sensorId, 0), true);
    }

    /**
     * Returns copies of the profiles of channels that are fresh, or real channels the scanner
     * still reports active. Demo channels count only while fresh.
     */
    public final ArrayList<RuleConfig> connectedDevices() {
        ArrayList<RuleConfig> result = new ArrayList<>();
        for (ChannelStatus status : devices.values()) {
            if (isFresh(status) || !status.channel.demo && bluetoothScanner != null && bluetoothScanner.isActive(status.label))
                result.add(status.channel.copy());
        }
        return result;
    }

    /** A selected channel set is live only when every selected source currently has data. */
    public final boolean hasLiveValues(List<String> ids) {
        boolean empty;
        if (ids == null) {
            empty = connectedDevices().isEmpty();
        } else {
            for (String id : ids) {
                boolean live = DifferenceConfig.isDifferenceId(id)
                        ? differenceFor(id) != null : isFresh(devices.get(id));
                if (!live) return false;
            }
            empty = ids.isEmpty();
        }
        return !empty;
    }

    /**
     * The sources of recorded differences also count, so connecting or disconnecting those devices
     * is treated as part of the recording.
     */
    public final boolean isRecordedChannel(String id) {
        if (recordedIds.contains(id)) return true;
        for (String difference : pendingRecordingIds) {
            DifferenceConfig config = differences.get(difference);
            if (config != null && (config.sourceA.equals(id) || config.sourceB.equals(id))) return true;
        }
        return false;
    }

    /**
     * Builds one hint line per active rule that is raised and not acknowledged; the wording
     * depends on the state's mode and active flag. The lines are posted to the notifier, and then
     * Android's notification, do-not-disturb, ringer, volume and vibrator state is turned into one
     * explanatory sentence string stored on alarmRules.
     */
    public final void updateNotificationHints() {
        if (alarmRules == null || notifier == null) return;
        ArrayList<String> active = new ArrayList<>();
        for (ThresholdConfig rule : alarmRules.rules.values()) {
            SearchCriteria state = alarmRules.states.get(rule.title);
            if (rule.active && state != null && state.raised && !state.acknowledged) {
                active.add(rule.unit + (state.mode == 7 ? ": keine aktuellen Daten, letzter Alarmhinweis bleibt bestehen"
                        : state.active ? ": Grenzalarm" : ": Grenzalarm beendet, Hinweis noch nicht quittiert"));
            }
        }
        // Outside demo and recording, with no active real device, alarm lines are dropped, so
        // hints appear only while measuring.
        if (!demoMode && !recorder.isRecording() && countActiveDevices() == 0) active.clear();
        boolean testActive = alarmRules.testActive;
        long mutedUntil = alarmRules.mutedUntil;
        long triggerCount = alarmRules.triggerCount;
        boolean visible = activityRef.get() != null;
        // At most 64 non-blank hint lines are shown.
        ArrayList<String> lines = new ArrayList<>();
        for (String line : active) {
            if (line != null && !line.isBlank()) {
                lines.add(line);
                if (lines.size() == 64) break;
            }
        }
        // The test-alarm line goes first and is added after the cap, so up to 65 lines can be
        // posted.
        if (testActive) lines.add(0, "Testalarm: keine echte Grenzverletzung");
        notifier.runOnMainThread(new AlarmRunnable(notifier, lines, testActive, mutedUntil, triggerCount, visible));
        // Reads the alarm state right after posting, independently of whether the posted runnable
        // has run.
        AlarmState status = notifier.notifier.readAlarmState();
        ArrayList<String> problems = new ArrayList<>();
        if (!status.notificationsEnabled) {
            problems.add(Strings.localize("Android-Hintergrundhinweise sind nicht freigegeben."));
        }
        if (status.interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
            problems.add(Strings.localize("Nicht stören oder eine unbekannte Android-Hinweisregel unterdrückt Ton und Vibration."));
        }
        int ringerMode = status.ringerMode;
        // Only one ringer problem is reported: silent, vibrate, or zero volume in normal mode, in
        // that order.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            problems.add(Strings.localize("Android ist lautlos: kein Ton und keine Vibration."));
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            problems.add(Strings.localize("Android steht auf Vibration: kein Alarmton."));
        } else if (status.notificationVolume <= 0) {
            problems.add(Strings.localize("Die Android-Benachrichtigungslautstärke steht auf null."));
        }
        if (!status.hasVibrator) {
            problems.add(Strings.localize("Keine verfügbare Vibration auf diesem Gerät."));
        }
        if (!notifier.lastError.isEmpty()) {
            problems.add(Strings.describe(notifier.lastError));
        }
        // Without problems a confirming sentence is stored, so the message is never empty.
        if (problems.isEmpty()) {
            problems.add(Strings.localize("Android erlaubt Hinweise. Ein neuer Alarm löst einmalig die gewählten Signale aus."));
        }
        String message = String.join(" ", problems);
        alarmRules.preparingMessage = message == null ? "" : message;
    }

    /**
     * Refused while recording or while programs are armed, and when any alarm rule or recording
     * program still uses the id. Storage is written first, and memory, computed state and history
     * are updated only afterwards. Removing the standard "difference" clears its sources and
     * stores defaultHidden, so updateDifferenceChannel does not recreate it.
     */
    public final void removeDifference(String id) throws IOException {
        if (recorder.isRecording() || automations != null && automations.anyArmed()) {
            Failures.throwIllegalState("Zuerst Aufnahme beenden und Programme entschärfen.");
            return;
        }
        if (alarmRules != null) for (ThresholdConfig rule : alarmRules.copyRules()) {
            if (id.equals(rule.sourceId))
                throw new IllegalStateException("Differenz wird von Alarmregel „" + rule.unit + "“ verwendet. Regel zuerst bearbeiten oder entfernen.");
        }
        if (automations != null) for (RecordingAutomation program : automations.programSummaries()) {
            if (id.equals(program.source))
                throw new IllegalStateException("Differenz wird von Aufnahmeprogramm „" + program.name + "“ verwendet. Programm zuerst bearbeiten oder entfernen.");
        }
        LinkedHashMap<String, DifferenceConfig> updated = new LinkedHashMap<>(differences);
        updated.remove(id); saveDifferences(updated);
        differences.clear(); differences.putAll(updated); differenceStates.remove(id); lastSampleKeys.remove(id);
        // Removes from the chart history the samples FilterPredicate matches for this id.
        samples.removeIf(new FilterPredicate(id, 3));
        if ("difference".equals(id)) {
            differenceSourceA = ""; differenceSourceB = "";
            differenceHidden = true; preferences().edit().putBoolean("difference.defaultHidden", true).apply();
        }
        notifyActivity(true);
    }

    /**
     * Allowed ids are the connected device names plus every difference whose two sources are both
     * connected. A null request means all allowed ids. Example: connected A and B with difference
     * d(A,B) gives [A, B, d]; a request for [A, C] is rejected.
     */
    public final ArrayList<String> resolveRecordingChannels(List<String> requested) {
        LinkedHashSet<String> allowed = new LinkedHashSet<>();
        for (RuleConfig device : connectedDevices()) allowed.add(device.name);
        for (DifferenceConfig difference : differences.values()) if (allowed.contains(difference.sourceA) && allowed.contains(difference.sourceB)) allowed.add(difference.id);
        ArrayList<String> result = requested == null ? new ArrayList<>(allowed) : new ArrayList<>(requested);
        if (!result.isEmpty() && allowed.containsAll(result)) return result;
        Failures.throwIllegalArgument("Für die gewählte Aufnahme fehlen verbundene Messpunkte. Geräte verbinden oder Auswahl anpassen.");
        return null;
    }

    /**
     * Validates a copy. Source changes, including a new difference, are refused while recording or
     * while programs are armed. Both sources need stored profiles. A new id is refused once twelve
     * exist, but editing one of twelve is allowed. Setting explicit means the standard difference
     * becomes hidden from automatic pairing in storeDifference.
     */
    public final void addDifference(DifferenceConfig config) throws IOException {
        DifferenceConfig copy = config.copy(); copy.validate();
        DifferenceConfig old = differences.get(copy.id);
        boolean changesSources = old == null || !old.sourceA.equals(copy.sourceA) || !old.sourceB.equals(copy.sourceB);
        if (changesSources && (recorder.isRecording() || automations != null && automations.anyArmed())) {
            Failures.throwIllegalState("Differenzquellen erst nach Aufnahmeende und Entschärfen der Programme bearbeiten.");
            return;
        }
        if (deviceRepository.findDevice(copy.sourceA) == null || deviceRepository.findDevice(copy.sourceB) == null) {
            Failures.throwIllegalArgument("Die gewählten Geräte sind nicht mehr vorhanden.");
            return;
        }
        if (old == null && differences.size() >= 12) {
            Failures.throwIllegalArgument("Höchstens zwölf Differenzen.");
            return;
        }
        copy.explicit = true; storeDifference(copy);
        updateDifferenceStates(System.currentTimeMillis(), false); notifyActivity(true);
    }

    /**
     * Not allowed in demo mode. Previous discoveries are cleared and a 12 s window begins;
     * searching is true only if the scanner installed a callback.
     */
    public final void startSearch() {
        if (demoMode) {
            Failures.throwIllegalState("Bitte zuerst die Demo beenden.");
            return;
        }
        ensureBluetooth();
        discoveredDevices.clear(); searchDeadline = System.currentTimeMillis() + 12_000; searchCountdown = 12;
        bluetoothScanner.startDiscovery(); searching = bluetoothScanner.scanCallback != null; notifyActivity(true); scheduleRefresh();
    }

    /**
     * Removing before posting keeps at most one refresh pending, 100 ms ahead.
     */
    public final void scheduleRefresh() {
        uiHandler.removeCallbacks(refreshTask);
        uiHandler.postDelayed(refreshTask, 100);
    }

    /**
     * Shows the reason, interrupts a running recording with it and then disconnects everything; a
     * failed interrupt appends its message to the notice.
     */
    public final void finishRecording(String reason) {
        serviceStarting = false; noticeText = reason;
        if (recorder.isRecording()) {
            try { recorder.interruptRecording(reason); } catch (IOException e) { noticeText = reason + " " + e.getMessage(); }
        }
        disconnectAll();
    }

    /**
     * Main thread only. For a difference, a null color becomes -8367445 (the same value as
     * colorPalette[3]) and the edited copy goes through addDifference with its checks. For a
     * device, the profile is updated in deviceRepository, the live channel takes the resulting
     * color, and finite history samples of that id are recolored; non-finite samples stay as they
     * are.
     */
    public final void setChannelColor(String id, Integer colorValue) throws IOException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Failures.throwIllegalState("Kennfarbe auf dem Hauptthread ändern.");
            return;
        }
        if (DifferenceConfig.isDifferenceId(id)) {
            DifferenceConfig config = copyDifference(id);
            if (config == null) {
                Failures.throwIllegalArgument("Differenz fehlt.");
                return;
            }
            config.color = colorValue == null ? -8367445 : colorValue; addDifference(config); return;
        }
        if (deviceRepository.findDevice(id) == null) {
            Failures.throwIllegalArgument("Der Gerätepass ist nicht mehr vorhanden.");
            return;
        }
        RuleConfig device = deviceRepository.updateDeviceWith(id, new ResultConsumer(colorValue, 3));
        ChannelStatus channel = devices.get(id);
        // Color precedence: the stored channel color first, then the live channel's base color, then
        // a freshly assigned default.
        int color = device.channelColor != null ? device.channelColor : channel == null ? defaultColor(device) : channel.color;
        if (channel != null) { channel.channel = device; channel.seriesColor = color; }
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            if (sample.key.equals(id) && sample.color != color && Double.isFinite(sample.value))
                samples.set(i, new Sample(sample.key, sample.label, color, sample.timestamp, sample.value, false));
        }
        notifyActivity(true);
    }

    /**
     * Computes the widest possible A minus B range in bar from both channels' ranges. Example: A
     * 0..10 bar and B 0..4 bar give low 0 − 4 = −4 and high 10 − 0 = 10. The config keeps its
     * previous range when a source is missing, a bound is non-finite, a range is empty or
     * inverted, or a unit does not convert.
     */
    public final void updateDifferenceBounds(DifferenceConfig config) {
        ChannelStatus left = devices.get(config.sourceA), right = devices.get(config.sourceB);
        if (left == null || right == null) return;
        double leftLower = left.channel.lower, leftUpper = left.channel.upper;
        double rightLower = right.channel.lower, rightUpper = right.channel.upper;
        double[] bounds = null;
        if (Double.isFinite(leftLower) && Double.isFinite(leftUpper) && Double.isFinite(rightLower) && Double.isFinite(rightUpper)
                && !(leftLower >= leftUpper) && !(rightLower >= rightUpper)) {
            Double leftLowerBar = PressureUnits.convertToBar(leftLower, left.unit);
            Double leftUpperBar = PressureUnits.convertToBar(leftUpper, left.unit);
            Double rightLowerBar = PressureUnits.convertToBar(rightLower, right.unit);
            Double rightUpperBar = PressureUnits.convertToBar(rightUpper, right.unit);
            if (leftLowerBar != null && leftUpperBar != null && rightLowerBar != null && rightUpperBar != null) {
                // Widest possible A minus B range from both analog ranges.
                double low = leftLowerBar - rightUpperBar;
                double high = leftUpperBar - rightLowerBar;
                if (Double.isFinite(low) && Double.isFinite(high) && Double.isFinite(high - low) && low < high) {
                    bounds = new double[]{low, high};
                }
            }
        }
        if (bounds != null) { config.rangeMinBar = bounds[0]; config.rangeMaxBar = bounds[1]; }
    }

    /**
     * Keeps the service while recording, while a real device is active or while a program is
     * armed, and only refreshes its notification then. Otherwise the field is cleared before
     * stopIfIdle, so a repeated call finds no service to stop.
     */
    public final void updateService() {
        if (recorder.isRecording() || countActiveDevices() > 0 || automations != null && automations.anyArmed()) {
            if (measurementService != null) measurementService.updateNotification(); return;
        }
        MeasurementService service = measurementService;
        if (service != null) { measurementService = null; serviceStarting = false; service.stopIfIdle(); }
    }

    /**
     * Feeds every channel a synthetic reading at position 0.45 ± 0.17 ± 0.03 of its range, that is
     * between 0.25 and 0.65. Example: a 0..10 range yields 2.5..6.5. Optional temperatures swing
     * between 20.5 and 24.5. The finally block clears demoTicking even if a measurement throws.
     */
    public final void tickDemo() {
        long now = System.currentTimeMillis();
        double elapsed = (now - demoStart) / 1000.0;
        demoTicking = true;
        try {
            int index = 0;
            for (ChannelStatus status : devices.values()) {
            // The index offsets the phase so the channels do not move in step.
            double position = 0.45 + 0.17 * Math.sin(elapsed / 6 + index * 0.7) + 0.03 * Math.sin(elapsed / 1.5 + index);
            double value = status.channel.lower + (status.channel.upper - status.channel.lower) * position;
            Double temperature = temperatureIds.contains(status.channel.name) ? 22.5 + 2 * Math.sin(elapsed / 12 + index) : null;
            onMeasurement(status, value, temperature, status.unit, now);
            applyStatus(status, ViewFactory.fromStatusText("Demo · simulierte Messwerte")); status.connectionState = ConnectionState.READY; index++;
            }
            // Differences are computed with history once, after all channels carry the same
            // timestamp now.
            updateDifferenceStates(now, true);
        } finally {
            demoTicking = false;
        }
        // Automations and alarms run once per tick, after every channel is updated.
        if (automations != null) automations.tick();
        if (alarmRules != null) alarmRules.evaluate(this);
    }

    /**
     * Builds "A [id] minus B [id]" from each profile's unit field and colon-free point id; a
     * source without a profile falls back to its raw name.
     */
    public final String differenceLabel(DifferenceConfig config) {
        RuleConfig left = deviceRepository.findDevice(config.sourceA), right = deviceRepository.findDevice(config.sourceB);
        return (left == null ? config.sourceA : left.unit + " [" + stripColons(left.pointId) + "]")
                + " minus " + (right == null ? config.sourceB : right.unit + " [" + stripColons(right.pointId) + "]");
    }

    /**
     * Refused while recording or while programs are armed. The settings are committed before
     * anything is torn down, so a failed save leaves the current session intact. Then Bluetooth
     * and the service stop, channel state is cleared, DEMO-1, DEMO-2 and so on are registered with
     * yellow at 2/3 and red at 5/6 of the span (0..6 bar gives 4 and 5), and a first tick fills
     * values.
     */
    public final void startDemo(ArchiveListener config) throws IOException {
        if (recorder.isRecording()) {
            Failures.throwIllegalState("Bitte zuerst die Aufnahme beenden.");
            return;
        }
        if (automations != null && automations.anyArmed()) {
            Failures.throwIllegalState("Aufnahmeprogramme vor einem Demo-Neustart entschärfen.");
            return;
        }
        config.prepare();
        ArrayList<SessionDefaults> settings = config.ranges;
        SharedPreferences.Editor editor = preferences().edit();
        config.prepare();
        JSONArray array = new JSONArray();
        try {
            for (SessionDefaults item : settings) {
                array.put(new JSONObject()
                        .put("name", item.deviceName)
                        .put("unit", item.unit)
                        .put("min", item.min)
                        .put("max", item.max)
                        .put("temperature", item.temperature)
                        .put("color", item.color));
            }
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        if (!editor.putString("demo.configuration", array.toString()).commit()) {
            Failures.throwIoException("Demo-Einstellungen konnten nicht gespeichert werden.");
            return;
        }
        if (bluetoothScanner != null) bluetoothScanner.shutdown();
        bluetoothScanner = null; searching = false; searchCountdown = 0;
        MeasurementService service = measurementService;
        if (service != null) { measurementService = null; serviceStarting = false; service.stopIfIdle(); }
        devices.clear(); samples.clear(); discoveredDevices.clear(); differenceStates.clear(); lastSampleKeys.clear(); temperatureIds.clear();
        demoMode = true; demoStart = System.currentTimeMillis();
        int index = 0;
        for (SessionDefaults item : settings) {
            RuleConfig device = deviceRepository.registerDevice("DEMO-" + (++index), item.deviceName, "MD-S211", true);
            device.unit = item.deviceName; device.lower = item.min; device.upper = item.max;
            double span = device.upper - device.lower; device.yellowFrom = device.lower + span * 2 / 3; device.redFrom = device.lower + span * 5 / 6;
            device.channelColor = item.color; deviceRepository.updateDevice(device);
            // Base colors cycle through the palette; the stored channelColor comes from the
            // settings item.
            int color = colorPalette[(index - 1) % colorPalette.length];
            ChannelStatus status = new ChannelStatus(device, color); status.unit = item.unit;
            devices.put(device.name, status);
            if (item.temperature) temperatureIds.add(device.name);
        }
        tickDemo(); updateDifferenceChannel(); updateDifferenceStates(System.currentTimeMillis(), false);
        notifyActivity(true); scheduleRefresh();
    }

    /**
     * Shows the cause and tries to close the recording with that text; a close failure is
     * appended. If the recorder has stopped, the hub's recording bookkeeping is reset so new
     * recordings and difference pairing work again.
     */
    public final void onRecordingError(IOException cause) {
        noticeText = "Aufnahme unterbrochen: " + cause.getMessage();
        try { if (recorder.isRecording()) recorder.interruptRecording(noticeText); }
        catch (Exception closeError) { noticeText += " Abschluss noch nicht gespeichert: " + closeError.getMessage(); }
        if (!recorder.isRecording()) { recordingStart = 0; recordedIds.clear(); pendingRecordingIds.clear(); updateDifferenceChannel(); }
        updateService(); notifyActivity(true);
    }

    /** Starts the foreground service once until it is stopped again. */
    public final void startService(boolean demo) {
        // serviceDemo is updated even when a start is already pending; a failed start clears the
        // guard so a later call can retry.
        serviceDemo = demo;
        if (serviceStarting) return;
        serviceStarting = true;
        try {
            startForegroundService(new Intent(this, MeasurementService.class).putExtra("demo", demo));
        } catch (RuntimeException e) {
            serviceStarting = false;
            throw new IllegalStateException("Hintergrundbetrieb konnte nicht starten. App öffnen und erneut versuchen.", e);
        }
    }

    /**
     * Maintains the standard "difference" automatically. It does nothing while recording, while
     * programs are armed or while hidden. If rules use it but none is stored, sources are not
     * guessed. If stored and used, its sources must both be usable. Otherwise the first two usable
     * channels in devices order are taken. With fewer than two, an unstored pair is cleared.
     * Storage happens only when sources or range changed.
     */
    public final void updateDifferenceChannel() {
        if (recorder.isRecording() || differenceHidden || automations != null && automations.anyArmed()) return;
        DifferenceConfig explicit = differences.get("difference");
        if (explicit == null && usesDifference()) return;
        ArrayList<ChannelStatus> usable = new ArrayList<>();
        if (explicit != null && usesDifference()) {
            ChannelStatus a = devices.get(explicit.sourceA), b = devices.get(explicit.sourceB);
            if (!isUsableDiffSource(a) || !isUsableDiffSource(b)) return;
            usable.add(a); usable.add(b);
        } else for (ChannelStatus status : devices.values()) if (isUsableDiffSource(status)) usable.add(status);
        if (usable.size() < 2) {
            if (explicit == null) { differenceSourceA = ""; differenceSourceB = ""; }
            return;
        }
        String a = usable.get(0).channel.name, b = usable.get(1).channel.name;
        DifferenceConfig value = explicit == null ? new DifferenceConfig() : explicit.copy();
        if (explicit == null) {
                // A new standard difference takes -8367445 unless a live channel or existing
                // difference already uses it; then it takes the first palette color that is still
                // free, compared with alpha forced.
                ArrayList<Integer> taken = new ArrayList<>();
                for (ChannelStatus status : devices.values()) if (isLive(status)) taken.add(status.seriesColor);
                for (DifferenceConfig config : differences.values()) taken.add(config.color);
                HashSet<Integer> colors = new HashSet<>();
                for (Integer channelColor : taken) if (channelColor != null) colors.add(channelColor | 0xff000000);
                int selected = -8367445;
                if (colors.contains(selected))
                    for (int color : colorPalette) if (!colors.contains(color | 0xff000000)) { selected = color | 0xff000000; break; }
                value.color = selected;
        }
        value.id = "difference"; value.name = explicit == null ? "Differenz A minus B" : value.name;
        value.sourceA = a; value.sourceB = b; value.explicit = false; updateDifferenceBounds(value);
        if (explicit == null || !a.equals(differenceSourceA) || !b.equals(differenceSourceB)
                || explicit.rangeMinBar != value.rangeMinBar || explicit.rangeMaxBar != value.rangeMaxBar) {
            // A save failure only shows in the notice; the in-memory map then keeps its previous
            // state.
            try { storeDifference(value); } catch (IOException e) { noticeText = e.getMessage(); }
        }
    }

    /**
     * Validates, persists a copy, then swaps the in-memory map and stores the display unit. A new
     * id or changed sources drop its computed state and history, since old values described
     * another pair. For the standard id the hub's source fields and hidden flag follow the config,
     * and the defaultHidden preference is removed.
     */
    public final void storeDifference(DifferenceConfig config) throws IOException {
        config.validate();
        LinkedHashMap<String, DifferenceConfig> updated = new LinkedHashMap<>(differences);
        updated.put(config.id, config.copy());
        saveDifferences(updated);
        DifferenceConfig previous = differences.get(config.id);
        differences.clear(); differences.putAll(updated);
        preferences().edit().putString("displayUnit." + config.id, config.unit).apply();
        if (previous == null || !previous.sourceA.equals(config.sourceA) || !previous.sourceB.equals(config.sourceB)) {
            differenceStates.remove(config.id); lastSampleKeys.remove(config.id);
            samples.removeIf(new FilterPredicate(config, 2));
        }
        if (config.id.equals("difference")) {
            differenceSourceA = config.sourceA; differenceSourceB = config.sourceB;
            differenceHidden = config.explicit;
            preferences().edit().remove("difference.defaultHidden").apply();
        }
    }

    /**
     * Keeps the service in step, redraws non-structurally and re-arms the periodic refresh.
     */
    public final void refreshAll() {
        updateService();
        notifyActivity(false);
        scheduleRefresh();
    }

    /**
     * Creates or updates one computed channel per difference, with thresholds at 2/3 and 5/6 of
     * its bar range. Without a value the channel goes STALE, adding a gap if it was active. With a
     * value, the decimals follow the coarser source step in bar, and lastSeen is the newer source
     * time. With storeHistory, a new source pair adds a history sample and, when this difference
     * is recorded, a journal point.
     */
    public final void updateDifferenceStates(long now, boolean storeHistory) {
        ArrayList<DifferenceConfig> configured = new ArrayList<>(differences.values());
        for (DifferenceConfig config : configured) {
            ChannelStatus source1 = devices.get(config.sourceA), source2 = devices.get(config.sourceB);
            ChannelStatus state = differenceStates.get(config.id);
            if (state == null) {
                state = new ChannelStatus(config.toCalcSpec(differenceLabel(config), demoMode), config.color);
                differenceStates.put(config.id, state);
            } else {
                state.channel.unit = config.name; state.channel.lower = config.rangeMinBar; state.channel.upper = config.rangeMaxBar;
                double range = state.channel.upper - state.channel.lower;
                state.channel.yellowFrom = state.channel.lower + range * 2 / 3; state.channel.redFrom = state.channel.lower + range * 5 / 6;
                state.channel.analog = config.analog;
                state.channel.channelColor = config.color; state.seriesColor = config.color;
            }
            Double value = differenceFor(config.id);
            boolean wasActive = state.active;
            state.unit = "bar"; state.temperature = null;
            if (value == null) {
                if (wasActive) appendSample(state, now);
                state.active = false; state.connectionState = ConnectionState.STALE;
                state.statusText = "Keine zeitnahen Vergleichswerte";
            } else {
                // Example: sources showing 0.01 bar and 0.1 bar steps give the digits for 0.1, so
                // the difference shows no false precision.
                state.displayMode = MeasurementUtils.getDecimalDigits(Math.max(
                        MeasurementUtils.convertStep(source1.displayMode, source1.unit, "bar"),
                        MeasurementUtils.convertStep(source2.displayMode, source2.unit, "bar")));
                state.lastValue = value;
                state.lastSeen = Math.max(source1.lastSeen, source2.lastSeen);
                state.active = true; state.connectionState = ConnectionState.READY;
                state.statusText = "Berechnet · " + stripColons(source1.label) + " minus " + stripColons(source2.label);
                state.minSeen = Math.min(state.minSeen, value); state.maxSeen = Math.max(state.maxSeen, value);
                // Example: source times 5000 and 5200 give key "5000|5200"; a second call before
                // either source updates finds the same key and stores nothing.
                String pairKey = source1.lastSeen + "|" + source2.lastSeen;
                if (storeHistory && !pairKey.equals(lastSampleKeys.get(config.id))) {
                    lastSampleKeys.put(config.id, pairKey);
                    samples.add(new Sample(config.id, config.name, config.color, state.lastSeen, value, false));
                    if (recorder.isRecording() && pendingRecordingIds.contains(config.id)) {
                        try {
                            synchronized (recorder) {
                                recorder.addPoint(config.id, value, null, null, "bar", state.lastSeen);
                            }
                        }
                        catch (IOException e) { onRecordingError(e); }
                    }
                }
            }
        }
        while (samples.size() > 1800 || !samples.isEmpty() && now - samples.get(0).timestamp > 90_000) samples.remove(0);
    }

    /**
     * Checks run first: no running recording, resolvable channels, live values for an explicit
     * selection, and at least one fresh source. Then the service is requested. Under the recorder
     * lock the manifest is built, events.jsonl is opened for appending and the metadata is
     * written; on a metadata failure the stream is closed again. Only after success does the
     * recorder take the manifest and stream.
     */
    public final void startRecording(String comment, List<String> requestedChannels) throws IOException {
        if (recorder.isRecording()) {
            Failures.throwIllegalState("Eine Aufnahme läuft bereits.");
            return;
        }
        List<String> selected = resolveRecordingChannels(requestedChannels);
        if (requestedChannels != null && !hasLiveValues(selected)) {
            Failures.throwIllegalState("Die gewählten Messpunkte liefern noch keine aktuellen Werte.");
            return;
        }
        ArrayList<RuleConfig> selectedDevices = new ArrayList<>();
        HashSet<String> selectedSources = new HashSet<>();
        boolean hasLiveSource = false;
        for (ChannelStatus status : devices.values()) if (selected.contains(status.channel.name)) {
            RuleConfig copy = status.channel.copy(); copy.channelColor = status.seriesColor;
            // The saved display unit is used if known; otherwise the live unit, if a reading was
            // seen, else empty.
            String displayUnit = preferences().getString("displayUnit." + copy.name, "auto");
            if (!PressureUnits.isKnownUnit(displayUnit)) displayUnit = status.lastSeen > 0 ? status.unit : "";
            copy.displayUnit = displayUnit; selectedDevices.add(copy); selectedSources.add(status.channel.name);
            hasLiveSource |= isFresh(status);
        }
        pendingRecordingIds.clear();
        for (DifferenceConfig config : differences.values()) if (selected.contains(config.id)) {
            selectedDevices.add(config.toCalcSpec(differenceLabel(config), demoMode)); pendingRecordingIds.add(config.id);
            hasLiveSource |= differenceFor(config.id) != null;
        }
        if (!hasLiveSource) {
            Failures.throwIllegalState("Es liegen noch keine aktuellen Messwerte vor.");
            return;
        }
        startService(demoMode);
        MeasurementStore store = recorder;
        boolean demo = demoMode;
        synchronized (store) {
            IOException failure = store.initError;
            // An initialization failure of the store is rethrown here, before any file is touched.
            if (failure != null) throw failure;
            if (store.isRecording()) throw new IOException("Es läuft bereits eine Aufnahme.");
            if (selectedDevices.isEmpty()) throw new IOException("Für die Aufnahme muss mindestens ein Messpunkt vorhanden sein.");
            JSONObject manifest = new JSONObject();
            JSONArray deviceArray = new JSONArray();
            HashSet<String> channelIds = new HashSet<>();
            for (RuleConfig device : selectedDevices) {
                if (device != null) {
                    String name = device.name;
                    // Names must be non-empty and unique, and each must match the session's demo
                    // flag; any violation aborts before any file is written.
                    if (name != null && !name.isEmpty() && channelIds.add(device.name)) {
                        if (device.demo != demo) throw new IOException("Demo- und echte Messgeräte getrennt aufzeichnen.");
                        deviceArray.put(MeasurementStore.deviceToJson(device));
                        continue;
                    }
                }
                throw new IOException("Die Messpunkte benötigen eindeutige Gerätekennungen.");
            }
            String sessionId = UUID.randomUUID().toString();
            long startedAt = System.currentTimeMillis();
            MeasurementStore.putChecked(manifest, "schemaVersion", 1);
            MeasurementStore.putChecked(manifest, "id", sessionId);
            MeasurementStore.putChecked(manifest, "title", comment != null && !comment.trim().isEmpty() ? comment.trim() : "Neue Messung");
            MeasurementStore.putChecked(manifest, "folder", "");
            MeasurementStore.putChecked(manifest, "demo", demo);
            MeasurementStore.putChecked(manifest, "startedAt", startedAt);
            MeasurementStore.putChecked(manifest, "endedAt", JSONObject.NULL);
            MeasurementStore.putChecked(manifest, "lastEventAt", startedAt);
            MeasurementStore.putChecked(manifest, "durationMs", 0);
            MeasurementStore.putChecked(manifest, "pointCount", 0);
            MeasurementStore.putChecked(manifest, "markerCount", 0);
            MeasurementStore.putChecked(manifest, "status", "recording");
            MeasurementStore.putChecked(manifest, "interrupted", Boolean.FALSE);
            MeasurementStore.putChecked(manifest, "timeBasis", "phone_receive_time");
            MeasurementStore.putChecked(manifest, "timeZoneId", TimeZone.getDefault().getID());
            MeasurementStore.putChecked(manifest, "devices", deviceArray);
            File directory = store.measurementDir(sessionId);
            MeasurementStore.ensureDirectory(directory);
            FileOutputStream stream = new FileOutputStream(new File(directory, "events.jsonl"), true);
            try {
                MeasurementStore.writeMetadata(directory, manifest);
            } catch (IOException e) {
                stream.close();
                throw e;
            }
            store.activeRecording = manifest;
            store.journalStream = stream;
            store.activeDeviceIds.clear();
            store.activeDeviceIds.addAll(channelIds);
            store.gapDeviceIds.clear();
            // Both elapsed fields get one elapsedRealtime value, so recording timing is not
            // affected by wall-clock changes.
            store.lastFlushElapsed = store.recordingStartElapsed = SystemClock.elapsedRealtime();
        }
        // Hub bookkeeping is updated after the lock, so recordedIds only fills once the store is
        // recording.
        recordingStart = System.currentTimeMillis(); recordedPointCount = 0; recordedIds.clear();
        recordedIds.addAll(selectedSources);
        pendingRecordingIds.contains("difference");
        if (measurementService != null) measurementService.updateNotification(); notifyActivity(true); scheduleRefresh();
    }

    /**
     * A source must be fresh, live, and have a finite, increasing range whose bounds both convert
     * to bar, because updateDifferenceBounds needs those bounds.
     */
    public final boolean isUsableDiffSource(ChannelStatus status) {
        return isFresh(status) && isLive(status) && Double.isFinite(status.channel.lower) && Double.isFinite(status.channel.upper)
                && status.channel.lower < status.channel.upper
                && PressureUnits.convertToBar(status.channel.lower, status.unit) != null
                && PressureUnits.convertToBar(status.channel.upper, status.unit) != null;
    }

    /**
     * Both channels must be fresh and live, with positive timestamps at most 2000 ms apart.
     * Example: A 3.2 bar at 10 000 and B 1.0 bar at 11 500 give 2.2; B at 12 500 gives null.
     * Values convert to bar first, so mixed units subtract correctly.
     */
    public final Double differenceValue(ChannelStatus a, ChannelStatus b) {
        if (a == null || b == null) return null;
        double av = a.lastValue; String au = a.unit; long at = a.lastSeen; boolean af = isFresh(a) && isLive(a);
        double bv = b.lastValue; String bu = b.unit; long bt = b.lastSeen; boolean bf = isFresh(b) && isLive(b);
        if (!af || !bf || at <= 0 || bt <= 0 || Math.abs(at - bt) > 2_000) return null;
        Double ab = PressureUnits.convertToBar(av, au), bb = PressureUnits.convertToBar(bv, bu);
        return ab == null || bb == null || !Double.isFinite(ab) || !Double.isFinite(bb) || !Double.isFinite(ab - bb) ? null : ab - bb;
    }

    /**
     * The structural flag is passed through so the activity can choose between rebuilding and only
     * refreshing values.
     */
    public final void notifyActivity(boolean structural) {
        MainActivity activity = activityRef.get();
        if (activity != null) activity.refreshDashboard(structural);
    }

    /**
     * Precedence: difference config color, live channel series color, stored profile color, then
     * defaultColor, which may persist a new default. Unknown ids get colorPalette[0].
     */
    public final int colorFor(String id) {
        DifferenceConfig config = differences.get(id); if (config != null) return config.color;
        ChannelStatus channel = devices.get(id); if (channel != null) return channel.seriesColor;
        RuleConfig device = deviceRepository.findDevice(id); if (device == null) return colorPalette[0];
        return device.channelColor != null ? device.channelColor : defaultColor(device);
    }

    /**
     * Disarms programs, stops a test alarm and resets charts, then marks and stops any recording
     * under the recorder lock. It shuts down Bluetooth and the service and marks every channel
     * disconnected. Real channels stay listed. Demo channels and history are cleared only after
     * alarm evaluation has seen the disconnected states.
     */
    public final void disconnectAll() {
        if (updating) return; updating = true;
        if (automations != null) automations.disarmAll();
        if (alarmRules != null) alarmRules.stopTest();
        if (notifier != null) notifier.runOnMainThread(new ChartResetTask(notifier, 1));
        boolean wasDemo = demoMode;
        if (recorder.isRecording()) {
            try {
                recorder.addMarker("Messsitzung beendet");
                synchronized (recorder) { recorder.stopRecording(false); }
            }
            catch (IOException e) { noticeText = e.getMessage(); }
        }
        recordingStart = 0; demoMode = false;
        if (bluetoothScanner != null) bluetoothScanner.shutdown(); bluetoothScanner = null;
        searching = false; searchCountdown = 0;
        MeasurementService service = measurementService;
        if (service != null) { measurementService = null; serviceStarting = false; service.stopIfIdle(); }
        recordedIds.clear(); pendingRecordingIds.clear();
        for (ChannelStatus status : devices.values()) {
            status.active = false; applyStatus(status, ViewFactory.fromStatusText("Getrennt"));
            status.connectionState = ConnectionState.DISCONNECTED; status.rssi = null; status.rssiTime = 0L;
        }
        if (alarmRules != null) alarmRules.evaluate(this);
        if (wasDemo) { devices.clear(); samples.clear(); differenceStates.clear(); lastSampleKeys.clear(); }
        updating = false; notifyActivity(true);
    }

    /**
     * Refused in demo mode and for a known but unsupported model, with a specific message for one
     * model code. An address the scanner already holds only redraws. While recording, only already
     * recorded channels may reconnect. A blank or placeholder name becomes the model's display
     * name. A stored sensor id that differs from the scanned model is refused.
     */
    public final void connectDevice(DiscoveredDevice device, boolean checkSupport) {
        if (demoMode) {
            Failures.throwIllegalState("Bitte zuerst die Demo beenden.");
            return;
        }
        if (device.model != null && !device.model.isEmpty() && !ModelDetector.isSupportedModel(device.model))
            throw new IllegalArgumentException("MD-S331".equals(device.model)
                    ? "DTT / MD-S331: Temperatursensor erkannt. Das eigene Temperatur-Messprofil ist in dieser Version noch nicht verfügbar. Es wurden keine Geräteeinstellungen geändert."
                    : "Gerät " + device.model + " erkannt. Das Messformat dieses Modells wird in dieser Version noch nicht unterstützt. Es wurden keine Geräteeinstellungen geändert.");
        String label = MeasurementUtils.normalizeMac(device.address);
        ensureBluetooth(); if (bluetoothScanner.isActive(label)) { notifyActivity(true); return; }
        ChannelStatus existing = findDevice(label);
        if (recorder.isRecording() && (existing == null || !isRecordedChannel(existing.channel.name))) {
            Failures.throwIllegalState("Neue Geräte bitte nach der laufenden Aufnahme hinzufügen.");
            return;
        }
        String model = device.model != null ? device.model : ""; if (checkSupport && !model.isEmpty()) bluetoothScanner.setModelCode(label, model);
        RuleConfig profile = deviceRepository.registerDevice(label,
                device.name == null || device.name.isBlank() || device.name.equals("Ohne Bluetooth-Namen") || device.name.equalsIgnoreCase(model)
                        ? MeasurementUtils.getModelDisplayName(model) : device.name, model, false);
        if (!profile.sensorId.isEmpty() && !model.isEmpty() && !profile.sensorId.equals(model)) {
            Failures.throwIllegalArgument("Die Modellkennung passt nicht zum gespeicherten Gerätepass. Zuordnung prüfen.");
            return;
        }
        // The service is requested before connecting so readings arriving right away are covered.
        startService(false);
        // An existing state is reused so its base color and history carry over, while min and max
        // start again.
        ChannelStatus state = existing == null ? new ChannelStatus(profile, defaultColor(profile)) : existing;
        // A stored channel color wins and is forced opaque. Otherwise the base color is kept.
        state.seriesColor = profile.channelColor == null ? state.color : profile.channelColor | 0xff000000;
        state.channel = profile; state.label = label; state.active = false; state.note = "";
        applyStatus(state, ViewFactory.fromStatusText("Verbindung wird hergestellt"));
        state.connectionState = ConnectionState.CONNECTING; state.rssi = null; state.rssiTime = 0L;
        state.minSeen = Double.POSITIVE_INFINITY; state.maxSeen = Double.NEGATIVE_INFINITY;
        devices.put(profile.name, state); notifyActivity(true); scheduleRefresh();
        // The stored sensor id is preferred over the scanned model.
        bluetoothScanner.connect(label, !profile.sensorId.isEmpty() ? profile.sensorId : model, true);
        updateDifferenceChannel();
    }

    /**
     * A difference is live only when both its sources are live, checked recursively. A device is
     * not live when DISCONNECTED or ERROR. Demo channels are live only in demo mode, and real
     * channels only while the scanner reports them connected.
     */
    public final boolean isLive(ChannelStatus status) {
        if (status == null) return false;
        if (DifferenceConfig.isDifferenceId(status.channel.name)) {
            DifferenceConfig config = differences.get(status.channel.name);
            return config != null && isLive(devices.get(config.sourceA)) && isLive(devices.get(config.sourceB));
        }
        if (status.connectionState == ConnectionState.DISCONNECTED || status.connectionState == ConnectionState.ERROR) return false;
        return status.channel.demo ? demoMode : bluetoothScanner != null && bluetoothScanner.isConnected(status.label);
    }

    public final ArrayList<ChannelStatus> liveDevices() {
        ArrayList<ChannelStatus> result = new ArrayList<>();
        for (ChannelStatus status : devices.values()) if (isLive(status)) result.add(status);
        return result;
    }

    /**
     * Counts only real channels the scanner reports active; demo channels never keep the service
     * alive.
     */
    public final int countActiveDevices() {
        int count = 0;
        for (ChannelStatus status : devices.values()) if (!status.channel.demo && bluetoothScanner != null && bluetoothScanner.isActive(status.label)) count++;
        return count;
    }

    /**
     * Reuses a persisted per-name default when one exists. Otherwise it takes the first palette
     * color not used by differences or by other profiles of the same kind, demo or real. If all
     * six are taken, the name's hash modulo 6 picks one. The choice is stored, so later calls
     * return the same color.
     */
    public final int defaultColor(RuleConfig device) {
        ArrayList<Integer> usedColors = new ArrayList<>();
        for (DifferenceConfig config : differences.values()) usedColors.add(config.color);
        SharedPreferences preferences = preferences();
        List<RuleConfig> configs = deviceRepository.loadDevices();
        String name = device.name;
        if (name == null || name.isEmpty()) {
            Failures.throwIllegalArgument("Gerätekennung und Farbpalette fehlen.");
            return 0;
        }
        String key = "channelDefaultColor." + device.name;
        if (preferences.contains(key)) return 0xff000000 | preferences.getInt(key, colorPalette[0]);
        // Keep Bluetooth and demo points in separate color namespaces.  A real
        // sensor must retain its color when demo points are created later.
        HashSet<Integer> used = new HashSet<>();
        for (Integer color : usedColors) if (color != null) used.add(0xff000000 | color);
        for (RuleConfig config : configs) {
            if (config.demo != device.demo || config.name.equals(device.name)) continue;
            String otherKey = "channelDefaultColor." + config.name;
            if (preferences.contains(otherKey)) used.add(0xff000000 | preferences.getInt(otherKey, colorPalette[0]));
            if (config.channelColor != null) used.add(0xff000000 | config.channelColor);
        }
        int fallback = colorPalette[Math.floorMod(device.name.hashCode(), colorPalette.length)] | 0xff000000;
        for (int paletteColor : colorPalette) {
            int candidate = paletteColor | 0xff000000;
            if (!used.contains(candidate)) { fallback = candidate; break; }
        }
        preferences.edit().putInt(key, fallback).apply();
        return fallback;
    }

    /**
     * With nothing stored, two default ranges named "DigiLog 1" and "DigiLog 2" get the first two
     * palette colors. Stored JSON is parsed with temperature defaulting to true and color to the
     * palette entry at the same index modulo 6. A parse error becomes IllegalArgumentException.
     */
    public final ArchiveListener loadDemoConfig() {
        String value = preferences().getString("demo.configuration", "");
        if (value.isEmpty()) {
            ArchiveListener config = new ArchiveListener(3);
            for (int i = 0; i < 2; i++) {
                SessionDefaults range = new SessionDefaults();
                range.deviceName = "DigiLog " + (i + 1); range.color = colorPalette[i]; config.ranges.add(range);
            }
            return config;
        }
        try {
            JSONArray array = new JSONArray(value);
            ArchiveListener config = new ArchiveListener(3);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                SessionDefaults range = new SessionDefaults();
                range.deviceName = object.getString("name"); range.unit = object.getString("unit");
                range.min = object.getDouble("min"); range.max = object.getDouble("max");
                range.temperature = object.optBoolean("temperature", true);
                range.color = object.optInt("color", colorPalette[i % colorPalette.length]);
                config.ranges.add(range);
            }
            config.prepare();
            return config;
        } catch (JSONException e) { throw new IllegalArgumentException("Gespeicherte Demo-Konfiguration ist ungültig.", e); }
    }

    /**
     * Reapplies the language and rebuilds the notification text after a configuration change.
     */
    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Strings.applyLanguage();
        if (measurementService != null) measurementService.updateNotification();
    }

    /**
     * On Android 13 and later, a one-time step hands a stored non-"system" language to
     * LocaleManager when no app locale is set; the flag is stored either way. Stores and
     * controllers are then created. Stored differences are parsed, and more than twelve entries, a
     * duplicate id or any parse error sets differencesCorrupted; entries read before the error
     * stay in the map.
     */
    @Override public final void onCreate() {
        super.onCreate();
        Strings.appContext = getApplicationContext();
        Strings.applyLanguage();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
            if (!preferences.getBoolean("languageMigrated", false)) {
                LocaleManager manager = getSystemService(LocaleManager.class);
                if (manager != null && manager.getApplicationLocales().isEmpty() && !preferences.getString("language", "system").equals("system")) {
                    manager.setApplicationLocales(LocaleList.forLanguageTags(
                            Strings.languageTag(preferences.getString("language", "de"))));
                }
                preferences.edit().putBoolean("languageMigrated", true).apply();
            }
        }
        Strings.applyLanguage();
        deviceRepository = new DeviceStore(this);
        deviceRepository.loadDevices();
        recorder = new MeasurementStore(this);
        try {
            JSONArray array = new JSONArray(preferences().getString("difference.channels", "[]"));
            if (array.length() > 12) throw new IllegalArgumentException("Zu viele Differenzen");
            for (int i = 0; i < array.length(); i++) {
                DifferenceConfig config = DifferenceConfig.fromJson(array.getJSONObject(i));
                if (differences.containsKey(config.id)) throw new IllegalArgumentException("Doppelte Kennung");
                differences.put(config.id, config);
            }
            DifferenceConfig standard = differences.get("difference");
            // A stored standard difference restores its sources and hidden flag; without one, the
            // saved defaultHidden preference decides.
            if (standard != null) { differenceSourceA = standard.sourceA; differenceSourceB = standard.sourceB; differenceHidden = standard.explicit; }
            else differenceHidden = preferences().getBoolean("difference.defaultHidden", false);
        } catch (Exception exception) {
            differencesCorrupted = true;
            noticeText = "Differenzen konnten nicht vollständig geladen werden. Gespeicherte Originale bleiben erhalten.";
        }
        // The notifier, alarm rules and automations must exist before usesDifference runs below.
        notifier = new AlarmNotifier2(this);
        alarmRules = new AlarmController(this, new CancelUpdateTask(this, 4),
                new ResultConsumer(this, 1));
        automations = new AutomationController(this, this);
        if (!differences.containsKey("difference") && usesDifference())
            noticeText = "Bisherige Regeln verwenden die Standarddifferenz. Bitte deren Geräte A und B einmal bewusst auswählen.";
        ensureBluetooth();
    }

    /**
     * The standard id uses the hub's source fields; other ids use their config, and an unknown id
     * yields null.
     */
    public final Double differenceFor(String id) {
        if ("difference".equals(id)) return differenceValue(devices.get(differenceSourceA), devices.get(differenceSourceB));
        DifferenceConfig config = differences.get(id); return config == null ? null : differenceValue(devices.get(config.sourceA), devices.get(config.sourceB));
    }

    /**
     * Returns a copy so callers cannot change the stored config without going through
     * addDifference.
     */
    public final DifferenceConfig copyDifference(String id) { DifferenceConfig config = differences.get(id); return config == null ? null : config.copy(); }

    public final ArrayList<DifferenceConfig> copyDifferences() {
        ArrayList<DifferenceConfig> result = new ArrayList<>();
        for (DifferenceConfig config : differences.values()) result.add(config.copy());
        return result;
    }

    /** Source pair of a difference as "sourceA|sourceB", empty when unknown. */
    public final String differenceKey(String id) {
        // For the standard id the hub's fields are used even without a stored config, giving "|"
        // when both are empty.
        DifferenceConfig config = differences.get(id); if ("difference".equals(id)) return differenceSourceA + "|" + differenceSourceB;
        return config == null ? "" : config.sourceA + "|" + config.sourceB;
    }

    /**
     * Looks the channel up by name, unlike findDevice, which matches by address. It adds a gap if
     * the channel was active, disconnects and marks DISCONNECTED, evaluates alarms, writes a
     * journal marker when the channel is recorded, and recomputes differences.
     */
    public final void disconnectDevice(String label) {
        ChannelStatus state = devices.get(label); if (state == null) return;
        if (state.active) appendSample(state, System.currentTimeMillis());
        if (bluetoothScanner != null) bluetoothScanner.disconnect(state.label);
        state.active = false; state.connectionState = ConnectionState.DISCONNECTED;
        applyStatus(state, ViewFactory.fromStatusText("Getrennt"));
        state.rssi = null; state.rssiTime = 0L;
        if (alarmRules != null) alarmRules.evaluate(this);
        if (recorder.isRecording() && isRecordedChannel(label)) {
            try { recorder.addMarker("Verbindung getrennt: " + state.channel.unit + " (" + stripColons(state.label) + ")"); }
            catch (IOException e) { onRecordingError(e); }
        }
        updateDifferenceStates(System.currentTimeMillis(), false); updateDifferenceChannel();
        updateService(); notifyActivity(true);
    }

    /**
     * Refused while recording. Disarms programs and clears demo channels and history, then
     * recreates the Bluetooth manager so real devices can connect again.
     */
    public final void exitDemo() {
        if (recorder.isRecording()) {
            Failures.throwIllegalState("Bitte zuerst die Aufnahme beenden.");
            return;
        }
        if (automations != null) automations.disarmAll();
        demoMode = false; devices.clear(); samples.clear(); differenceStates.clear(); lastSampleKeys.clear();
        updateService(); ensureBluetooth(); if (alarmRules != null) alarmRules.evaluate(this); notifyActivity(true);
    }

    /**
     * Created lazily; each real profile with a supported model has its model code registered, and
     * entries the manager rejects are skipped.
     */
    public final void ensureBluetooth() {
        if (bluetoothScanner == null) {
            bluetoothScanner = new BleDeviceManager(this, this);
            for (RuleConfig configured : deviceRepository.loadDevices()) {
                if (!configured.demo && ModelDetector.isSupportedModel(configured.sensorId)) {
                    try { bluetoothScanner.setModelCode(configured.pointId, configured.sensorId); }
                    catch (IllegalArgumentException ignored) { }
                }
            }
        }
    }

    /**
     * Stops under the recorder lock and returns the recorder's result, then resets hub bookkeeping
     * so difference pairing and the service state follow.
     */
    public final String stopRecording() throws IOException {
        String result;
        synchronized (recorder) { result = recorder.stopRecording(false); }
        recordingStart = 0; recordedIds.clear(); pendingRecordingIds.clear(); updateDifferenceChannel(); updateService(); notifyActivity(true); return result;
    }

    public final ChannelStatus findDevice(String label) {
        // A label that fails normalization is compared as given; matching is case-insensitive over
        // every channel.
        try { label = MeasurementUtils.normalizeMac(label); } catch (IllegalArgumentException ignored) { }
        for (ChannelStatus status : devices.values()) if (status.label.equalsIgnoreCase(label)) return status; return null;
    }

    /** True while the last sample lies within the freshness window. */
    public final boolean isFresh(ChannelStatus status) {
        // Example: lastSeen 20 s ago with a 15 s window is not fresh; an inactive channel is never
        // fresh.
        return status != null && status.active && System.currentTimeMillis() - status.lastSeen <= freshnessWindow(status);
    }

    /**
     * Three normal device intervals (each capped at one day), but at least 15 s;
     * 15 s when no interval is known.
     */
    public final long freshnessWindow(ChannelStatus status) {
        if (status == null || status.channel.demo || bluetoothScanner == null)
            return 15_000L;
        MeterSettings settings = bluetoothScanner.snapshot(status.label);
        if (settings == null || settings.interval == null || settings.interval <= 0L)
            return 15_000L;
        // Example: an interval of 10 000 ms gives 30 000; 2000 ms gives 6000, raised to 15 000;
        // two days is capped at one day and gives three days.
        return Math.max(15_000L, Math.min(settings.interval, 24L * 60L * 60L * 1_000L) * 3L);
    }
}
