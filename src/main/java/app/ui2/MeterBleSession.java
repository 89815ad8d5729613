/*
 * Runs one Bluetooth LE GATT session with a pressure measuring device. connect resets all state
 * and opens the link. Read, write and subscribe requests wait in a FIFO queue, and processQueue
 * starts at most one of them, tracked in currentOp under a handler timeout. The static
 * onCharacteristicResponse finishes that request and pumps the queue again, while
 * onCharacteristicChanged sends status, live and records notifications to the parser, the
 * settings, a pending unit change or an archive download. User actions must first pass
 * canStartOperation, which claims the session until finishOperation releases it. Errors flow
 * through handleError, failArchive, finishUnitChange or disconnectWithError, and the last of these
 * ends in reset.
 */
package app.ui2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.ui.ViewFactory;

import de.lanlerel.messen.SessionHub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stateful Bluetooth session for one measuring device.  GATT operations run
 * one at a time from a queue; device actions must be started on the Android
 * main thread.
 */
public final class MeterBleSession {
    /**
     * shortUuid puts the short ID onto the Bluetooth base UUID. HISTORY_UUID below carries the
     * same 1523 in its first group, but under the device's own base.
     */
    public static final UUID RECORDS_UUID16 = shortUuid("1523");
    public static final UUID SERVICE_UUID = UUID.fromString("df470000-9da9-47cb-abf2-44ba6959979b");
    public static final UUID HISTORY_UUID = UUID.fromString("df471523-9da9-47cb-abf2-44ba6959979b");
    /**
     * Status and live notifications are recognised by these fixed UUIDs. Records notifications are
     * recognised by the UUID of whatever characteristic is mapped under "records".
     */
    public static final UUID STATUS_UUID = UUID.fromString("df47152b-9da9-47cb-abf2-44ba6959979b");
    public static final UUID LIVE_UUID = UUID.fromString("df471524-9da9-47cb-abf2-44ba6959979b");
    /**
     * This is the Client Characteristic Configuration descriptor. processQueue writes the notify
     * or indicate value into it when a subscribe request runs.
     */
    public static final UUID CCC_DESCRIPTOR_UUID = shortUuid("2902");

    public final Context appContext;
    /**
     * Every timer and deferred call goes through this main-looper handler, so session state is
     * only changed on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ViewFactory callback;
    public final String deviceName;
    /**
     * This flag is copied into session.profileMatched when the object is built and again on every
     * reset.
     */
    public final boolean explicitProfile;

    /**
     * gatt is null until connect succeeds. reset clears the field before it disconnects and closes
     * the old handle, so isCurrentGatt turns down callbacks that arrive late from that handle.
     */
    public BluetoothGatt gatt;
    /**
     * When the request that completes is this one, onCharacteristicResponse runs the deferred
     * action. tryRunNow also treats this request as one it may defer behind.
     */
    public GattRequest connectingOp;
    /**
     * Maps logical keys such as "records", "status" and "live" to characteristics that
     * mapCharacteristic found. reset clears it, and read and write helpers refuse any key that is
     * absent.
     */
    public final LinkedHashMap<String, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    public MeterSettings session;
    public String model;
    /**
     * Requests wait here in FIFO order, and processQueue takes them from the front.
     */
    public final ArrayDeque<GattRequest> queue = new ArrayDeque<>();
    public PressureStatusParser history;
    /**
     * This is non-null while a GATT operation is waiting for its answer. processQueue starts
     * nothing new until it is cleared.
     */
    public GattRequest currentOp;
    public boolean connected;
    /**
     * This is set when an outstanding answer is given up. From then on processQueue and
     * onCharacteristicResponse do nothing, and canStartOperation refuses new actions, until reset
     * clears it.
     */
    public boolean cancelled;
    public boolean closed;
    public boolean liveActive;
    /**
     * While set, processQueue does nothing. In this class only reset clears it.
     */
    public boolean queueHeld;
    public volatile boolean ready;
    /**
     * Holds the records command that is waiting for a reply. A records notification counts as the
     * reply only when its first byte equals the command's id.
     */
    public PendingTask pendingArchive;
    public Runnable pendingRun;
    /**
     * Holds the last status packet that parsed correctly. A notification with the same bytes skips
     * parsing.
     */
    public byte[] lastStatus;
    /**
     * The user action claimed by canStartOperation. finishOperation, or reset, delivers it once
     * and then clears it.
     */
    public ResultCallback pendingAction;
    /**
     * Set by tryRunNow and run once by runPendingCallback, which clears it before running.
     */
    public Runnable deferredAction;
    public byte[] archiveData;
    public boolean unitChanging;
    public boolean awaitingConfirm;
    /**
     * Once this is true, ensureRecordsReady runs its follow-up at once and does not queue a
     * subscribe request.
     */
    public boolean recordsReady;
    public SessionState archiveSession;
    /**
     * Blocks record commands and record downloads after a failed or unanswered records exchange.
     * Only reset clears it.
     */
    public boolean archiveBroken;
    public long liveSeen;
    /**
     * This limits the debug hex log of live packets to one per 1000 ms.
     */
    public long lastLiveTime;
    public PressureUnitState unitChange;
    public boolean watchdogDisabled;
    public boolean liveDisabled;
    public ViewFactory pendingCallback;
    /**
     * Each timer is one fixed instance, so a later removeCallbacks cancels exactly that pending
     * post. The int argument picks the task's behaviour.
     */
    public final DeviceTask unitTimeout = new DeviceTask(this, 0);
    public final DeviceTask liveTimeoutTask = new DeviceTask(this, 1);
    public final DeviceTask connectTimeout = new DeviceTask(this, 2);
    public final DeviceTask liveRead = new DeviceTask(this, 3);
    public final DeviceTask archiveWatchdog = new DeviceTask(this, 4);
    public final DeviceTask archiveAbort = new DeviceTask(this, 5);
    public final DeviceTask archiveTimeout = new DeviceTask(this, 6);
    public final DeviceTask liveWatchdog = new DeviceTask(this, 7);
    public final DeviceTask opTimeout = new DeviceTask(this, 8);
    public final DeviceTask statusWatchdog = new DeviceTask(this, 9);
    public final DeviceTask silenceWatchdog = new DeviceTask(this, 10);
    /**
     * This is handed to connectGatt, so GATT events for this session arrive through it.
     */
    public final GattCallbackBridge gattCallback = new GattCallbackBridge(this);

    /**
     * model starts as the device name and history is built for that name. reset later restores
     * both.
     */
    public MeterBleSession(Context context, String deviceName, boolean explicitProfile, ViewFactory callback) {
        appContext = context.getApplicationContext();
        this.deviceName = deviceName;
        this.history = new PressureStatusParser(deviceName);
        model = deviceName;
        this.explicitProfile = explicitProfile;
        session = new MeterSettings(deviceName);
        session.profileMatched = explicitProfile;
        this.callback = callback;
    }

    /**
     * Calls Failures.throwIllegalArgument when condition is false and returns normally otherwise.
     * Callers here catch IllegalArgumentException and IllegalStateException and turn them into
     * user messages.
     */
    public static void require(String message, boolean condition) {
        if (condition) {
            return;
        }
        Failures.throwIllegalArgument(message);
    }

    /**
     * Completes the request in currentOp when a read or write answer arrives. An answer counts
     * only if the current request is not an RSSI read and it matches that request's flags and
     * characteristic UUID. Any other answer is ignored.
     */
    public static void onCharacteristicResponse(MeterBleSession instance, BluetoothGattCharacteristic characteristic,
                                                boolean write, boolean success, int statusCode, byte[] value) {
        GattRequest request = instance.currentOp;
        if (request == null || request.sentinel || request.enable != write
                || (request.value != null) != success
                || !request.characteristic.getUuid().equals(characteristic.getUuid())) {
            return;
        }
        // The operation timer is cancelled before currentOp is cleared, so it cannot fire for a
        // request that has already finished.
        instance.mainHandler.removeCallbacks(instance.opTimeout);
        GattRequest completed = instance.currentOp;
        instance.currentOp = null;
        // This comparison is made before the success handler runs, since that handler may queue
        // new work or change session state.
        boolean completedConnectionOp = completed == instance.connectingOp;

        // Once the session is cancelled, late answers are dropped and the queue is not pumped
        // again.
        if (!instance.cancelled) {
            // A GATT error status goes to the request's failure handler if it has one. Otherwise
            // the whole connection is dropped.
            if (statusCode != BluetoothGatt.GATT_SUCCESS) {
                if (completed.onFailure != null) {
                    completed.onFailure.accept("Bluetooth-Antwort mit Fehlercode " + statusCode);
                } else {
                    instance.disconnectWithError("Bluetooth-Antwort mit Fehlercode " + statusCode);
                }
            } else if (completed.onSuccess != null) {
                // A malformed value rejected by the success handler becomes handleError. That ends
                // the running action instead of throwing into the Bluetooth callback.
                try {
                    completed.onSuccess.accept(value);
                } catch (IllegalArgumentException | IllegalStateException ex) {
                    instance.handleError(ex.getMessage());
                }
            }
            // After the connection request completes, the deferred action runs first. If live data
            // is already flowing, the queue is empty and no unit change is waiting, processQueue
            // is skipped, and so are its idle-time watchdogs.
            if (completedConnectionOp) {
                instance.runPendingCallback();
                if (instance.liveActive && instance.queue.isEmpty() && instance.unitChange == null) {
                    return;
                }
            }
            // This starts the next queued request. If the queue is empty, processQueue runs
            // pendingRun and its idle checks instead.
            instance.processQueue();
        }
    }

    /**
     * Handles a notification. now is the caller's clock value; it is used to throttle live logging
     * and is passed to the pressure parser.
     */
    public static void onCharacteristicChanged(MeterBleSession instance, UUID characteristicUuid, byte[] packet, long now) {
        if (instance.closed) {
            return;
        }
        LinkedHashMap<String, BluetoothGattCharacteristic> characteristics = instance.characteristics;
        // The hex logs run only in debuggable builds. Live packets are logged only for MD-S261 and
        // at most once per second. For example, packets at 0, 400 and 1100 ms log at 0 and 1100.
        if (characteristics.containsKey("records")
                && characteristics.get("records").getUuid().equals(characteristicUuid)) {
            instance.logHex("records", packet);
        }
        if (STATUS_UUID.equals(characteristicUuid)) {
            instance.logHex("status", packet);
        }
        if (LIVE_UUID.equals(characteristicUuid) && instance.model.equals("MD-S261") && now - instance.lastLiveTime >= 1000L) {
            instance.lastLiveTime = now;
            instance.logHex("live", packet);
        }
        try {
            if (STATUS_UUID.equals(characteristicUuid)) {
                // Every status packet updates the settings. Parsing and the unit check run only
                // when the bytes differ from the last status that parsed correctly.
                instance.session.applyCharacteristic("status", packet);
                if (!Arrays.equals(instance.lastStatus, packet)) {
                    instance.history.parseStatus(packet);
                    instance.lastStatus = copyBytes(packet);
                    PressureUnitState unitChange = instance.unitChange;
                    if (unitChange != null) {
                        // A pending unit change learns whether the device now reports the
                        // requested unit. Clearing unitChanging lets live packets be parsed again.
                        unitChange.hasUnit = instance.session.getStatusCode() == unitChange.unit;
                        unitChange.valid = false;
                        instance.unitChanging = false;
                    }
                    instance.callback.notifySession("Status aktualisiert. Warte auf einen neuen Messwert.");
                    instance.mainHandler.removeCallbacks(instance.statusWatchdog);
                    return;
                }
            } else if (LIVE_UUID.equals(characteristicUuid)) {
                // Between beginSettingChange and the next new status packet, live packets are
                // dropped.
                if (!instance.unitChanging) {
                    MeasurementUpdate update = instance.history.parsePressure(packet, now);
                    if (PressureStatusParser.isStatusPacket(instance.model, packet)) {
                        instance.session.extendedStatus = true;
                    }
                    boolean wasLive = instance.liveActive;
                    instance.liveActive = true;
                    // The first live packet after a period without live data arms liveWatchdog
                    // after 500 ms.
                    if (!wasLive) {
                        instance.scheduleQueueTimeout(500L);
                    }
                    instance.mainHandler.removeCallbacks(instance.silenceWatchdog);
                    instance.mainHandler.removeCallbacks(instance.liveTimeoutTask);
                    // The live timeout is rearmed at max(15 s, 3 × interval), with interval read
                    // as milliseconds. An interval of 10000 gives 30000 ms, and an interval of
                    // 2000 gives 15000 ms.
                    Long interval = instance.session.interval;
                    instance.mainHandler.postDelayed(instance.liveTimeoutTask, interval != null
                            ? Math.max(15000L, interval * 3L) : 15000L);
                    instance.callback.applyRangeUpdate(update);
                    PressureUnitState unitChange = instance.unitChange;
                    if (unitChange != null) {
                        // Each reading is checked against the pending unit change. If that makes
                        // the change complete while no request is running or queued, it finishes
                        // as confirmed.
                        unitChange.checkReading(update);
                        if (instance.currentOp == null && instance.queue.isEmpty() && instance.unitChange.isComplete()) {
                            instance.finishUnitChange(false);
                            return;
                        }
                    }
                }
            } else if (characteristics.containsKey("records")
                    && characteristics.get("records").getUuid().equals(characteristicUuid)) {
                // During an archive download, records packets whose first byte is 1 or 7 are
                // history data. All other records packets are checked against the pending command.
                if (instance.archiveSession != null && packet.length > 0) {
                    int type = packet[0] & 0xff;
                    if (type == 1 || type == 7) {
                        instance.handleHistoryData(packet);
                        return;
                    }
                }
                PendingTask pending = instance.pendingArchive;
                if (pending != null && packet.length > 0) {
                    int type = packet[0] & 0xff;
                    int id = pending.id;
                    if (type == id) {
                        // Replies to command 6, the per-record request sent by collectRecords, are
                        // not applied to the settings. They go only to the waiting callback.
                        if (id != 6) {
                            instance.session.applyCharacteristic("records", packet);
                        }
                        instance.pendingArchive.payload = copyBytes(packet);
                        instance.deliverPendingData();
                        return;
                    }
                }
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
            if (instance.archiveSession != null
                    && characteristics.get("records") != null
                    && characteristics.get("records").getUuid().equals(characteristicUuid)) {
                instance.failArchive(ex.getMessage());
            } else if (instance.pendingArchive != null
                    && characteristics.get("records") != null
                    && characteristics.get("records").getUuid().equals(characteristicUuid)) {
                instance.handleError(ex.getMessage());
            } else {
                instance.callback.notifySession(ex.getMessage());
                if (STATUS_UUID.equals(characteristicUuid)) {
                    // After a bad status packet, the last status and the parser are cleared, so
                    // the next identical packet is parsed again. A pending unit change is treated
                    // as confirmed only if it asked for unit -1, and the 20 s status watchdog is
                    // restarted.
                    instance.lastStatus = null;
                    instance.history.reset();
                    PressureUnitState unitChange = instance.unitChange;
                    if (unitChange != null) {
                        unitChange.hasUnit = -1 == unitChange.unit;
                        unitChange.valid = false;
                    }
                    instance.mainHandler.removeCallbacks(instance.statusWatchdog);
                    instance.mainHandler.postDelayed(instance.statusWatchdog, 20000L);
                }
            }
        }
    }

    /**
     * Expands a 16-bit ID with the Bluetooth base UUID. For example, "2902" becomes
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static UUID shortUuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * null becomes an empty array, so the stored payloads and the status comparison never hold
     * null.
     */
    public static byte[] copyBytes(byte[] value) {
        return value == null ? new byte[0] : Arrays.copyOf(value, value.length);
    }

    /**
     * An exception without a message shows its simple class name. For example, a bare
     * NullPointerException gives "NullPointerException".
     */
    public static String messageOf(RuntimeException ex) {
        return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
    }

    public final void sendCommand(int command, Runnable runnable) {
        sendRecordsCommand(new byte[]{(byte) command}, runnable);
    }

    /**
     * Only one records command is outstanding at a time, because pendingArchive is replaced. The
     * first byte is the id the reply must repeat, and the 8 s reply timer is restarted for each
     * command. Commands are refused while the channel is locked.
     */
    public final void sendRecordsCommand(byte[] packet, Runnable runnable) {
        require("Der Speicherkanal ist nach einem unvollständigen Download gesperrt. Livewerte bleiben aktiv. Vor einem neuen Speicherabruf bewusst neu verbinden.",
                !archiveBroken);
        int id = packet[0] & 0xff;
        pendingArchive = new PendingTask(id, runnable);
        mainHandler.removeCallbacks(archiveTimeout);
        mainHandler.postDelayed(archiveTimeout, 8000L);
        writeWithResponse("records", packet, new GattTask(this, pendingArchive, id, 0), false);
    }

    /**
     * Queues a read of the characteristic stored under key. The key must be mapped and readable by
     * the session settings, or require fails before anything is queued.
     */
    public final void readCharacteristic(String key, Consumer consumer) {
        BluetoothGattCharacteristic characteristic = characteristics.get(key);
        boolean readable = characteristic != null && session.canRead(key);
        require("Rücklesen für " + key + " nicht verfügbar.", readable);
        queue.add(new GattRequest(characteristic, false, null,
                new TaskConsumer(this, key, consumer, 2), new GattEventConsumer(this, 0), false));
        processQueue();
    }

    /**
     * Fetches the records one index at a time by sending {6, index}. AddRecordTask gets the list,
     * the index, the window and the consumer. Once the list holds window.slots entries, the mapped
     * values must add up to window.limit, and an unmodifiable copy is delivered. For example, with
     * 3 slots, indexes 0, 1 and 2 are requested.
     */
    public final void collectRecords(RecordingWindow window, ArrayList list, Consumer consumer) {
        int size = list.size();
        if (size == window.slots) {
            require("Die Aufzeichnungen passen nicht zum gemeldeten Gerätespeicher. Bitte erneut prüfen.",
                    list.stream().mapToLong(new ToLongMapper(1)).sum() == window.limit);
            consumer.accept(List.copyOf(list));
            return;
        }
        // The index is sent as one unsigned byte, so it must be between 0 and 255.
        MeasurementUtils.requireValid("Aufzeichnungsnummer außerhalb des Bluetooth-Formats.", size >= 0 && size < 256);
        sendRecordsCommand(new byte[]{6, (byte) size}, new AddRecordTask(this, list, size, window, consumer));
    }

    /**
     * Queues a status read only while a unit change is pending and the session is not cancelled.
     * The GattEventConsumer instances handle the result.
     */
    public final void requestStatus() {
        if (unitChange != null && !cancelled) {
            queue.add(new GattRequest(characteristics.get("status"), false, null,
                    new GattEventConsumer(this, 6), new GattEventConsumer(this, 7), false));
            processQueue();
        }
    }

    /**
     * Checks one history notification and stores its records in the open import. Type 1 holds one
     * record starting at offset 1. Type 7, for MD-S261 only, holds count records of 25 bytes each.
     */
    public final void handleHistoryData(byte[] packet) {
        SessionState state = archiveSession;
        require("Speicherdaten ohne bestätigten Zeitraum empfangen.", state != null && state.window != null);
        String currentModel = model;
        int scale = state.count;
        ViewFactory listener = state.listener;
        LinkedHashMap recent = state.entries;
        MeasurementUtils.requireValid("Modell oder Druckskalierung des Gerätespeichers fehlt.",
                MeasurementUtils.isSupportedModel(currentModel) && scale >= 0 && scale <= 5);
        MeasurementUtils.requireValid("Leeres Historienpaket.", packet.length > 0);
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        ArrayList<DeviceRecord> records = new ArrayList<>();
        int type = packet[0] & 0xff;
        boolean s261 = currentModel.equals("MD-S261");
        if (type == 1) {
            MeasurementUtils.requireValid("Unvollständiger Historieneintrag.", packet.length >= 18);
            // Models other than MD-S281 need either exactly 18 bytes or at least 22. Extra fields
            // are decoded only from packets of 22 bytes or more.
            boolean extrasComplete = currentModel.equals("MD-S281") || packet.length == 18 || packet.length >= 22;
            MeasurementUtils.requireValid("Unvollständige Zusatzfelder der Historie (" + packet.length + " Byte).", extrasComplete);
            MeasurementUtils.requireValid("Unvollständige S261-Historie.", !s261 || packet.length >= 22);
            records.add(new DeviceRecord(buffer, 1, !currentModel.equals("MD-S281") && packet.length >= 22,
                    s261, scale, packet.length - 1));
        } else {
            if (type != 7 || !s261) {
                Failures.throwIllegalArgument("Dieses Historienformat passt nicht zum verbundenen Gerät.");
                return;
            }
            MeasurementUtils.requireValid("Unvollständiger Historienblock.", packet.length >= 2);
            // The block length must be count × 25 + 2. For example, count 4 needs 102 bytes, with
            // records at offsets 2, 27, 52 and 77.
            int count = packet[1] & 0xff;
            MeasurementUtils.requireValid("Die Länge des Historienblocks passt nicht zur Eintragszahl.",
                    count > 0 && packet.length == count * 25 + 2);
            for (int index = 0; index < count; index++) {
                records.add(new DeviceRecord(buffer, index * 25 + 2, true, true, scale, 25));
            }
        }
        for (DeviceRecord record : records) {
            // In paused mode every record counts against pendingWindow.limit, and records outside
            // the time window are skipped without error. In the normal path such a record fails
            // the check below.
            if (state.paused) {
                require("Mehr Werte empfangen als vom Gerät angekündigt.",
                        (state.lastSample += 1L) <= state.pendingWindow.limit);
                if (!MeasurementUtils.isInTimeRange(record, state.window)) {
                    continue;
                }
            }
            boolean inside = MeasurementUtils.isInTimeRange(record, state.window);
            long timestamp = record.timestampMillis;
            MeasurementUtils.requireValid("Ein Historienwert liegt außerhalb des angeforderten Gerätezeitraums.", inside);
            // A repeated timestamp with identical raw bytes is ignored as a retransmission. The
            // same timestamp with different bytes is an error.
            DeviceRecord previous = (DeviceRecord) recent.get(timestamp);
            if (previous != null) {
                require("Widersprüchliche Speicherwerte zum gleichen Gerätezeitpunkt.", Arrays.equals(previous.rawBytes, record.rawBytes));
                continue;
            }
            // New records must have strictly rising timestamps, must arrive before the completion
            // check has started, and must not go past window.limit.
            require("Ungeordnete oder unerwartete Speicherdaten empfangen.", !state.dirty && timestamp > state.lastIndex);
            require("Mehr Werte empfangen als vom Gerät angekündigt.", state.firstTime < state.window.limit);
            SessionHub hub = (SessionHub) listener.third;
            try {
                ((DeviceImportSession) listener.first).writePoint(record);
                if (record.temperatureCelsius != null) {
                    hub.defaultMeta.temperatureCount += 1L;
                }
                if (record.humidityPercent != null) {
                    hub.defaultMeta.humidityCount += 1L;
                }
            } catch (IOException ex) {
                // The IOException is wrapped in IllegalStateException so that the caller's catch
                // sends it to failArchive.
                throw new IllegalStateException("Speicherdaten konnten nicht gesichert werden: " + ex.getMessage(), ex);
            }
            state.firstTime += 1L;
            state.lastIndex = timestamp;
            recent.put(timestamp, record);
            // Only the most recent timestamps are kept for duplicate detection.
            if (recent.size() > 512) {
                // A LinkedHashMap keeps insertion order, so the first key is the oldest timestamp
                // stored.
                recent.remove(recent.keySet().iterator().next());
            }
        }
        // The 15 s download watchdog is rearmed after every accepted packet.
        mainHandler.removeCallbacks(archiveWatchdog);
        mainHandler.postDelayed(archiveWatchdog, 15000L);
        long now = SystemClock.elapsedRealtime();
        // Progress is reported at most every 150 ms, but it is always reported when the count
        // reaches the expected total.
        if (now - state.startTime >= 150L
                || (state.paused ? state.lastSample : state.firstTime) == state.getElapsed()) {
            state.startTime = now;
            listener.updateProgress(state.paused ? state.lastSample : state.firstTime, state.getElapsed());
        }
        checkArchiveComplete();
    }

    /**
     * Re-reads the device properties as a claimed action. It builds a fresh settings object that
     * keeps the known properties, status, profile flags and the claimed mark, then queues reads in
     * a fixed order. Keys that are not mapped or not readable are skipped.
     */
    public final void checkConnection(ResultCallback callback) {
        if (tryRunNow(new UiTask(this, callback, 7))) {
            return;
        }
        if (!canStartOperation(callback, false)) {
            return;
        }
        MeterSettings next = new MeterSettings(model);
        next.properties.putAll(this.session.properties);
        next.status = lastStatus == null ? null : lastStatus.clone();
        next.profileMatched = session.profileMatched;
        next.extendedStatus = session.extendedStatus;
        // The new settings object must carry the claimed mark itself, because the old one is
        // dropped. finishOperation later clears the mark on this object.
        next.modelChecked = true;
        session = next;
        String[] order = {"model", "firmware", "hardware", "battery", "units", "interval", "name", "status"};
        for (String property : order) {
            BluetoothGattCharacteristic characteristic = characteristics.get(property);
            if (characteristic == null || !this.session.canRead(property)) {
                continue;
            }
            queue.add(new GattRequest(characteristic, false, null,
                    new ValueConsumer(this, property, 0),
                    new ValueConsumer(this, property, 1), false));
        }
        // processQueue runs pendingRun once, when it finds the queue empty, so task 13 runs after
        // every property read has completed or failed.
        pendingRun = new DeviceTask(this, 13);
        processQueue();
    }

    /**
     * Returns the session to its disconnected state. An open archive is finished first so its
     * listener hears of the interruption. Then timers, flags and the queue are cleared, the GATT
     * handle is released, and the claimed action and the deferred callback run last.
     */
    public final void reset() {
        if (archiveSession != null) {
            finishArchiveSession("Speicherdownload unterbrochen. Bereits empfangene Werte bleiben im Archiv.", false);
        }
        connected = false;
        ready = false;
        mainHandler.removeCallbacks(opTimeout);
        mainHandler.removeCallbacks(statusWatchdog);
        mainHandler.removeCallbacks(silenceWatchdog);
        mainHandler.removeCallbacks(liveTimeoutTask);
        mainHandler.removeCallbacks(archiveTimeout);
        mainHandler.removeCallbacks(liveWatchdog);
        mainHandler.removeCallbacks(unitTimeout);
        unitChange = null;
        cancelled = false;
        watchdogDisabled = false;
        pendingArchive = null;
        // The claimed action is saved here but delivered only after the handle is closed, so it
        // sees a session that is already reset.
        ResultCallback action = pendingAction;
        pendingAction = null;
        pendingRun = null;
        unitChanging = false;
        awaitingConfirm = false;
        recordsReady = false;
        archiveBroken = false;
        mainHandler.removeCallbacks(liveRead);
        connectingOp = null;
        liveDisabled = false;
        liveSeen = 0L;
        queueHeld = false;
        mainHandler.removeCallbacks(connectTimeout);
        closed = false;
        model = deviceName;
        history = new PressureStatusParser(model);
        characteristics.clear();
        session = new MeterSettings(model);
        session.profileMatched = explicitProfile;
        queue.clear();
        currentOp = null;
        history.reset();
        lastStatus = null;
        BluetoothGatt active = gatt;
        // The field is cleared before the handle is closed, so callbacks arriving during close
        // fail isCurrentGatt.
        gatt = null;
        if (active != null) {
            try {
                active.disconnect();
            } catch (RuntimeException ignored) {
                // The handle is closed below either way.
            }
            try {
                active.close();
            } catch (RuntimeException ignored) {
                // Nothing left to release.
            }
        }
        if (action != null) {
            action.deliver("Verbindung beendet. Geräteaktion nicht bestätigt.", false);
        }
        runPendingCallback();
    }

    /**
     * Both fields are cleared before the action runs, so the action may defer a new one through
     * tryRunNow.
     */
    public final void runPendingCallback() {
        Runnable action = deferredAction;
        deferredAction = null;
        pendingCallback = null;
        if (action != null) {
            action.run();
        }
    }

    /**
     * A live read is planned only for a connected, ready MD-S261 whose live characteristic is
     * readable and whose live reading has not been turned off. Any earlier plan is always
     * cancelled first.
     */
    public final void scheduleLiveRead(long delay) {
        mainHandler.removeCallbacks(liveRead);
        if (connected && ready && model.equals("MD-S261") && session.canRead("live") && !liveDisabled) {
            mainHandler.postDelayed(liveRead, delay);
        }
    }

    /**
     * Rearms liveWatchdog while the session is connected and ready and watchdogDisabled is not
     * set. The old post is always removed first.
     */
    public final void scheduleQueueTimeout(long delay) {
        mainHandler.removeCallbacks(liveWatchdog);
        if (connected && ready && !watchdogDisabled) {
            mainHandler.postDelayed(liveWatchdog, delay);
        }
    }

    /**
     * Opens an import for the window in the hub's recorder and stores it in listener.first, which
     * handleHistoryData writes into. It then reports zero progress, arms the 15 s watchdog and
     * sends the request packet, with DeviceDownloadStep as the success handler.
     */
    public final void startArchive(SessionState state, byte[] packet) {
        ViewFactory listener = state.listener;
        RecordingWindow window = state.window;
        String label = state.label;
        int scale = state.count;
        try {
            listener.first = ((SessionHub) listener.third).recorder.startImport((RuleConfig) listener.second, window, label, scale);
        } catch (IOException ex) {
            throw new IllegalStateException("Archiv konnte nicht angelegt werden: " + ex.getMessage(), ex);
        }
        state.listener.updateProgress(0L, state.getElapsed());
        mainHandler.postDelayed(archiveWatchdog, 15000L);
        writeWithResponse("records", packet, new DeviceDownloadStep(this, state, 1), false);
    }

    /**
     * Starts the next queued request if the session is connected, idle, not cancelled and not
     * held. A sentinel request reads the RSSI, an enable request subscribes, a request with a
     * value writes, and any other request reads.
     */
    public final void processQueue() {
        if (!connected || currentOp != null || cancelled || queueHeld) {
            return;
        }
        GattRequest request = queue.pollFirst();
        currentOp = request;
        boolean started = false;
        if (request != null) {
            try {
                BluetoothGattCharacteristic characteristic = request.characteristic;
                if (request.sentinel) {
                    started = gatt.readRemoteRssi();
                } else if (request.enable) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
                    if (descriptor == null) {
                        disconnectWithError("Benachrichtigungsfreigabe fehlt für " + characteristic.getUuid());
                        return;
                    }
                    // Notification must be turned on both locally and in the device's descriptor.
                    // Notify is chosen when the characteristic supports it, and indicate
                    // otherwise.
                    if (!gatt.setCharacteristicNotification(characteristic, true)) {
                        disconnectWithError("Android hat das lokale Messdaten-Abonnement abgelehnt.");
                        return;
                    }
                    byte[] value;
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    } else {
                        value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    }
                    // Below API 33 the descriptor is written with the older setValue and
                    // writeDescriptor calls. Newer versions pass the value and check for
                    // BluetoothStatusCodes.SUCCESS.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        descriptor.setValue(value);
                        started = gatt.writeDescriptor(descriptor);
                    } else if (gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS) {
                        started = true;
                    }
                } else {
                    byte[] value = request.value;
                    if (value == null) {
                        started = gatt.readCharacteristic(characteristic);
                    } else {
                        boolean unconfirmed = awaitingConfirm;
                        // awaitingConfirm stays set once any write flagged noResponse has been
                        // sent. Only canStartOperation and finishOperation clear it, and
                        // handleError reads it to decide whether to disconnect.
                        awaitingConfirm = request.noResponse | unconfirmed;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            characteristic.setValue(currentOp.value);
                            started = gatt.writeCharacteristic(characteristic);
                        } else if (BackCompat.writeCharacteristic(gatt, characteristic, value) == BluetoothStatusCodes.SUCCESS) {
                            started = true;
                        }
                    }
                }
                // If Android will not start the request, an RSSI read is published as unknown, a
                // unit change is forced to finish, a request with a failure handler reports to it
                // and the queue moves on, and anything else drops the connection.
                if (!started) {
                    GattRequest rejected = currentOp;
                    if (rejected.sentinel) {
                        onRssiRead(null, -1);
                        return;
                    }
                    if (unitChange != null) {
                        currentOp = null;
                        unitChange.message = "Android hat den angeforderten Bluetooth-Vorgang abgelehnt.";
                        finishUnitChange(true);
                        return;
                    }
                    currentOp = null;
                    if (rejected != null && rejected.onFailure != null) {
                        rejected.onFailure.accept("Android hat den Bluetooth-Vorgang abgelehnt. Ergebnis nicht bestätigt.");
                        processQueue();
                        return;
                    }
                    disconnectWithError("Android hat den Bluetooth-Vorgang abgelehnt. Ergebnis nicht bestätigt.");
                    return;
                }
                mainHandler.removeCallbacks(opTimeout);
                // Each request that starts gets a 10 s timer, which the matching response callback
                // cancels.
                mainHandler.postDelayed(opTimeout, 10000L);
                return;
            } catch (RuntimeException ex) {
                // Exceptions thrown while starting a request are handled in the same order as a
                // refused start.
                GattRequest failed = currentOp;
                if (failed != null && failed.sentinel) {
                    onRssiRead(null, -1);
                    return;
                }
                if (unitChange != null) {
                    currentOp = null;
                    unitChange.message = "Bluetooth-Vorgang: " + messageOf(ex);
                    finishUnitChange(true);
                    return;
                }
                String message = "Bluetooth-Vorgang fehlgeschlagen: " + messageOf(ex);
                GattRequest rejected = currentOp;
                currentOp = null;
                if (rejected != null && rejected.onFailure != null) {
                    rejected.onFailure.accept(message);
                    processQueue();
                    return;
                }
                disconnectWithError(message);
                return;
            }
        }
        // The queue is empty here. pendingRun is cleared before it runs, so it can queue more work
        // or set a new pendingRun.
        mainHandler.removeCallbacks(opTimeout);
        Runnable next = pendingRun;
        if (next != null) {
            pendingRun = null;
            next.run();
        }
        if (connected && currentOp == null && queue.isEmpty()) {
            if (unitChange != null && unitChange.isComplete()) {
                finishUnitChange(false);
            }
            // These steps run only while no user action holds the claim. They report the
            // connection state, arm the 20 s status watchdog while no unit is known, and arm the
            // silence watchdog when no live data has arrived. The silence delay is max(30 s, 2 ×
            // interval + 1 s), so an interval of 20000 gives 41000 ms.
            if (!session.modelChecked) {
                String status = liveActive ? "Verbunden · Live-Messwerte" : "Verbunden, Messdaten werden geprüft";
                if (callback.isConnected()) {
                    ((BleDeviceManager) callback.third).sessionHub.onConnectionStatus((String) callback.first, status);
                }
                if (history.unitName == null) {
                    mainHandler.postDelayed(statusWatchdog, 20000L);
                }
                if (!liveActive) {
                    Long interval = session.interval;
                    long delay = interval != null ? Math.max(30000L, interval * 2L + 1000L) : 30000L;
                    mainHandler.postDelayed(silenceWatchdog, delay);
                }
            }
        }
    }

    /**
     * Clears the parsed status, so the device's next status packet counts as new, and drops live
     * packets until that packet arrives.
     */
    public final void beginSettingChange() {
        unitChanging = true;
        history.reset();
        lastStatus = null;
        callback.notifySession("Geräteeinstellung wird geändert. Warte auf neuen Status und Messwert.");
    }

    /**
     * Queues a write of value to the characteristic stored under key, with runnable run on
     * success. Records requests are hex-logged unless noResponse is set.
     */
    public final void writeWithResponse(String key, byte[] value, Runnable runnable, boolean noResponse) {
        BluetoothGattCharacteristic characteristic = characteristics.get(key);
        boolean writable = characteristic != null && session.canWrite(key);
        require("Schreiben mit Antwort für " + key + " nicht verfügbar.", writable);
        if (key.equals("records") && !noResponse) {
            logHex("request", value);
        }
        queue.add(new GattRequest(characteristic, false, value,
                new ResultConsumer(runnable, 0), new GattEventConsumer(this, 0), noResponse));
        processQueue();
    }

    /**
     * Checks in this order: the main thread, a ready connection (and live data if requireLive),
     * the cancelled state, and an idle queue. Only when all pass does it claim the session, store
     * the action and return true. Any refusal is reported through the action.
     */
    public final boolean canStartOperation(ResultCallback action, boolean requireLive) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Failures.throwIllegalState("Geräteaktionen auf dem Hauptthread aufrufen.");
            return false;
        }
        if (!connected || !ready || closed || (requireLive && !liveActive)) {
            action.deliver("Zuerst verbinden und einen gültigen Messwert abwarten.", false);
            return false;
        }
        if (cancelled) {
            action.deliver("Eine Bluetooth-Antwort ist ausgeblieben. Messwerte können weiter empfangen werden; vor weiteren Geräteaktionen bewusst neu verbinden.",
                    false);
            return false;
        }
        if (!session.modelChecked && currentOp == null && queue.isEmpty()) {
            session.modelChecked = true;
            awaitingConfirm = false;
            pendingAction = action;
            return true;
        }
        action.deliver("Ein Bluetooth-Vorgang läuft bereits. Bitte abwarten.", false);
        return false;
    }

    /**
     * If the status already reports the requested unit, the action finishes successfully and no
     * command is sent. Otherwise it writes the unit byte to the status characteristic, flagged
     * noResponse, and waits for a matching status and reading.
     */
    public final void setUnit(int unit) {
        if (this.session.getStatusCode() == unit) {
            finishOperation("Gerät meldet bereits die Einheit " + MeterSettings.pressureUnitName(unit)
                    + ". Kein Änderungsbefehl gesendet.", true);
            return;
        }
        beginSettingChange();
        unitChange = new PressureUnitState(unit);
        this.session.messages.remove("unitConfirmation");
        Long interval = this.session.interval;
        // The timeout is max(8 s, 2 × interval + 1 s). For example, an interval of 5000 gives
        // 11000 ms.
        long timeout = interval != null ? Math.max(8000L, interval * 2L + 1000L) : 8000L;
        mainHandler.postDelayed(unitTimeout, timeout);
        BluetoothGattCharacteristic characteristic = characteristics.get("status");
        queue.add(new GattRequest(characteristic, false, new byte[]{(byte) unit},
                new GattEventConsumer(this, 2), new GattEventConsumer(this, 3), true));
        processQueue();
    }

    /**
     * Clears the record range, total, flags and list from the current settings, so values from a
     * previous read are not kept.
     */
    public final void eraseArchiveInfo() {
        MeterSettings settings = this.session;
        settings.recordStart = null;
        settings.recordTotal = null;
        settings.recordEnd = null;
        settings.recordFlags = 0;
        settings.recordList = Collections.emptyList();
    }

    /**
     * Calls from other threads are posted back to the main thread. connected is read before reset
     * clears it, so the manager entry is removed and the disconnect reported only for a session
     * that was connected.
     */
    public final void disconnectWithError(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new UiTask(this, message, 5));
            return;
        }
        boolean wasConnected = connected;
        reset();
        if (wasConnected) {
            String address = (String) callback.first;
            BleDeviceManager manager = (BleDeviceManager) callback.third;
            if (callback.isConnected()) {
                ConcurrentHashMap sessions = manager.connections;
                SessionHub hub = manager.sessionHub;
                sessions.remove(address);
                hub.onConnectionStatus(address, "Getrennt");
                hub.onMeasurementError(address, message);
            }
        }
    }

    /**
     * Acts only when the current request is a sentinel RSSI read. It publishes the value, or null
     * if the read failed or the value is not plausible, rearms the 10 s liveWatchdog, runs the
     * deferred action and then pumps any queued requests.
     */
    public final void onRssiRead(Integer rssi, int status) {
        GattRequest request = currentOp;
        if (request != null && request.sentinel) {
            mainHandler.removeCallbacks(opTimeout);
            currentOp = null;
            // An implausible or failed value is published as an unknown RSSI.
            if (status == BluetoothGatt.GATT_SUCCESS && MeasurementUtils.isValidRssi(rssi)) {
                callback.updateLimit(rssi, System.currentTimeMillis());
            } else {
                callback.updateLimit(null, 0L);
            }
            scheduleQueueTimeout(10000L);
            runPendingCallback();
            if (!queue.isEmpty()) {
                processQueue();
            }
        }
    }

    /**
     * Must run on the main thread, and other threads are posted there. reset clears any old link,
     * and connected is set before connectGatt. The connection uses autoConnect false and LE
     * transport, and the 20 s operation timer bounds the setup.
     */
    public final void connect(BluetoothDevice device) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new UiTask(this, device, 6));
            return;
        }
        reset();
        connected = true;
        liveActive = false;
        if (callback.isConnected()) {
            ((BleDeviceManager) callback.third).sessionHub.onConnectionStatus((String) callback.first, "Verbindung wird hergestellt");
        }
        try {
            gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                disconnectWithError("Android konnte die Bluetooth-Verbindung nicht anlegen.");
                return;
            }
            mainHandler.removeCallbacks(opTimeout);
            mainHandler.postDelayed(opTimeout, 20000L);
        } catch (RuntimeException ex) {
            disconnectWithError("Verbindung konnte nicht starten: " + messageOf(ex));
        }
    }

    /**
     * Sends an error to whatever is running: first an archive download, then a unit change, then a
     * records command that has not been answered. Otherwise it ends the claimed action, and if an
     * unconfirmed write was sent, it also disconnects.
     */
    public final void handleError(String message) {
        if (archiveSession != null) {
            failArchive(message);
            return;
        }
        if (unitChange != null) {
            unitChange.message = message;
            finishUnitChange(true);
            return;
        }
        // A records command without the unconfirmed-write flag locks the records channel. Any
        // outstanding request is given up, which marks the session cancelled.
        if (pendingArchive != null && !awaitingConfirm) {
            // An unanswered record request locks the record channel until reconnect.
            archiveBroken = true;
            if (currentOp != null) {
                cancelled = true;
                currentOp = null;
                mainHandler.removeCallbacks(opTimeout);
            }
            queue.clear();
            pendingRun = null;
            finishOperation(message + " Livewerte bleiben aktiv. Vor einem neuen Speicherabruf bewusst neu verbinden.", false);
            return;
        }
        boolean unconfirmed = awaitingConfirm;
        queue.clear();
        pendingRun = null;
        finishOperation(message + (unconfirmed ? " Änderung nicht bestätigt. Zur Sicherheit neu verbinden." : ""),
                false);
        if (unconfirmed) {
            disconnectWithError("Geräteaktion nicht bestätigt. Bitte neu verbinden.");
        }
    }

    /** Defers the action while only the connection setup or an RSSI read is running. */
    public final boolean tryRunNow(Runnable runnable) {
        // Defers only while the session is connected, ready and has no claimed action, no other
        // deferred action and nothing queued. The running request must be the RSSI read or the
        // connection request.
        if (connected && ready && !session.modelChecked && deferredAction == null && queue.isEmpty()) {
            GattRequest request = currentOp;
            if (request != null && (request.sentinel || request == connectingOp)) {
                deferredAction = runnable;
                return true;
            }
        }
        return false;
    }

    public final boolean isDebuggable() {
        // Reads the debuggable flag from the application's ApplicationInfo. logHex writes nothing
        // when this returns false.
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. For example, {0x01, (byte)
     * 0xAF} becomes "01AF", logged with the model, label and length.
     */
    public final void logHex(String label, byte[] packet) {
        if (!isDebuggable()) {
            return;
        }
        char[] digits = "0123456789ABCDEF".toCharArray();
        StringBuilder builder = new StringBuilder();
        for (byte value : packet) {
            builder.append(digits[(value & 0xff) >>> 4]);
            builder.append(digits[value & 0xf]);
        }
        Log.i("Gaugewerk-History", model + " " + label + " " + packet.length + " " + builder);
    }

    /**
     * Starts an archive download for the window. If it is deferred behind the setup, the listener
     * is kept in pendingCallback. A locked channel or an unsupported model is reported straight to
     * the listener.
     */
    public final void readRecords(RecordingWindow window, SampleKey choice, ViewFactory listener) {
        if (tryRunNow(new UiUpdateTask(this, window, choice, listener, 0))) {
            pendingCallback = listener;
            return;
        }
        if (archiveBroken) {
            listener.finishArchive("Der Speicherkanal ist nach einem unvollständigen Download gesperrt. Livewerte bleiben aktiv. Vor einem neuen Speicherabruf bewusst neu verbinden.", false);
            return;
        }
        if (!MeasurementUtils.isSupportedModel(model)) {
            listener.finishArchive("Gerätespeicher für dieses Modell noch nicht unterstützt.", false);
            return;
        }
        if (!canStartOperation(new ResultCallback(listener, 2), false)) {
            return;
        }

        // The claimed ResultCallback is dropped, so finishArchiveSession reports only through
        // listener.finishArchive and not twice.
        pendingAction = null;
        archiveSession = new SessionState(listener);
        // A stalled download is aborted after 30 minutes.
        mainHandler.postDelayed(archiveAbort, 1800000L);
        // If the records channel is missing or the subscribe request cannot be queued, the
        // download fails through failArchive, which also removes the abort timer set above.
        try {
            require("Das Gerät bietet keinen lesbaren Speicherkanal an.", session.canWrite("records") && session.canNotify("records"));
            ensureRecordsReady(new DeviceStorageTask(this, window, choice, 0));
        } catch (IllegalArgumentException | IllegalStateException ex) {
            failArchive(ex.getMessage());
        }
    }

    /**
     * Subscribes to records notifications before running runnable. DownloadConsumer gets the
     * follow-up and handles the subscribe result.
     */
    public final void ensureRecordsReady(Runnable runnable) {
        if (recordsReady) {
            runnable.run();
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristics.get("records");
        require("Speicherantworten nicht verfügbar.", characteristic != null && session.canNotify("records"));
        queue.add(new GattRequest(characteristic, true, null,
                new DownloadConsumer(this, runnable, 0), new GattEventConsumer(this, 0), false));
        processQueue();
    }

    /**
     * Releases the claim set by canStartOperation, clears the write and command state, and
     * delivers the stored action once.
     */
    public final void finishOperation(String message, boolean success) {
        session.modelChecked = false;
        unitChanging = false;
        awaitingConfirm = false;
        pendingRun = null;
        pendingArchive = null;
        mainHandler.removeCallbacks(archiveTimeout);
        ResultCallback action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.deliver(message, success);
        }
    }

    /**
     * Returns at once when no download is open, so a second call does nothing. archiveSession is
     * cleared before the listener is called, so a failArchive reached from those callbacks also
     * returns at once.
     */
    public final void finishArchiveSession(String message, boolean success) {
        SessionState state = archiveSession;
        if (state == null) {
            return;
        }
        ViewFactory listener = state.listener;
        archiveSession = null;
        mainHandler.removeCallbacks(archiveWatchdog);
        mainHandler.removeCallbacks(archiveAbort);
        listener.updateProgress(state.paused ? state.lastSample : state.firstTime, state.getElapsed());
        queue.clear();
        finishOperation(message, success);
        listener.finishArchive(message, success);
    }

    /**
     * Runs the pending command's callback only when pending.done is set and a reply payload is
     * stored. The payload is moved to archiveData and the reply timer is cancelled.
     */
    public final void deliverPendingData() {
        PendingTask pending = pendingArchive;
        if (pending != null && pending.done) {
            byte[] payload = pending.payload;
            if (payload != null) {
                Runnable next = pending.callback;
                archiveData = payload;
                pendingArchive = null;
                mainHandler.removeCallbacks(archiveTimeout);
                next.run();
            }
        }
    }

    /**
     * Without force, it finishes only when no request is running or queued and the change is
     * complete. With force, a request still waiting for its answer is given up, and the session
     * stays cancelled until reset.
     */
    public final void finishUnitChange(boolean force) {
        PressureUnitState change = unitChange;
        if (change == null || !(force || currentOp == null && queue.isEmpty() && change.isComplete())) {
            return;
        }
        boolean confirmed = change.isComplete();
        if (currentOp != null) {
            cancelled = true;
            watchdogDisabled = true;
            mainHandler.removeCallbacks(liveWatchdog);
        }
        queue.clear();
        mainHandler.removeCallbacks(unitTimeout);
        mainHandler.removeCallbacks(opTimeout);
        unitChange = null;
        String message;
        if (confirmed) {
            message = "Gerät bestätigt die Einheit " + MeterSettings.pressureUnitName(change.unit) + " durch neuen Status und Messwert.";
        } else {
            message = "Einheitenänderung noch nicht bestätigt. Display und folgende Messwerte prüfen. Der Befehl wird nicht automatisch wiederholt.";
        }
        // The change's own message, such as a failure text, is added to the summary.
        if (!change.message.isBlank()) {
            message = message + " " + change.message;
        }
        if (cancelled) {
            message = message.concat(" Messwertempfang bleibt möglich; vor weiteren Geräteaktionen bewusst neu verbinden.");
        }
        // An unconfirmed result is kept in the settings messages under unitConfirmation. A
        // confirmed result removes it.
        AbstractMap messages = this.session.messages;
        if (confirmed) {
            messages.remove("unitConfirmation");
        } else {
            messages.put("unitConfirmation", message);
        }
        finishOperation(message, confirmed);
    }

    /**
     * Locks the records channel, gives up any outstanding request, and ends the download with a
     * message saying live values continue.
     */
    public final void failArchive(String message) {
        if (archiveSession == null) {
            return;
        }
        archiveBroken = true;
        if (currentOp != null) {
            cancelled = true;
            currentOp = null;
            mainHandler.removeCallbacks(opTimeout);
        }
        finishArchiveSession(message + " Livewerte bleiben aktiv. Vor einem neuen Speicherabruf bewusst neu verbinden.", false);
    }

    /** Callbacks from a superseded GATT object are ignored. */
    public final boolean isCurrentGatt(BluetoothGatt active) {
        // Returns false after reset, since connected is false and gatt is null.
        return connected && gatt == active;
    }

    /**
     * Starts the completion step once the counter reaches the expected total. dirty is set so this
     * runs only once, and it rejects any further history records. The received count must equal
     * window.limit, and a status read then completes the download.
     */
    public final void checkArchiveComplete() {
        SessionState state = archiveSession;
        if (state != null && state.active && !state.dirty && state.window != null
                && (state.paused ? state.lastSample : state.firstTime) == state.getElapsed()) {
            require("Die ausgewählte Aufzeichnung wurde unvollständig übertragen.", state.firstTime == state.window.limit);
            state.dirty = true;
            mainHandler.removeCallbacks(archiveWatchdog);
            readCharacteristic("status", new DownloadConsumer(this, state, 1));
        }
    }

    /**
     * Looks up the service and characteristic by their 16-bit IDs. If either is missing, nothing
     * is mapped, and later read, write or subscribe calls for that key fail their checks.
     */
    public final void mapCharacteristic(BluetoothGatt active, String serviceId, String characteristicId, String key) {
        BluetoothGattService service = active.getService(shortUuid(serviceId));
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(shortUuid(characteristicId));
            if (characteristic != null) {
                characteristics.put(key, characteristic);
            }
        }
    }

    /**
     * A claimed action that clears the known record info and recordFlag, subscribes to the records
     * channel, and then runs task 16. A missing channel or unsupported model ends the action
     * through handleError.
     */
    public final void readIdentity(ResultCallback callback) {
        if (tryRunNow(new UiTask(this, callback, 8))) {
            return;
        }
        if (!canStartOperation(callback, false)) {
            return;
        }
        eraseArchiveInfo();
        session.recordFlag = null;
        try {
            require("Das Gerät bietet keinen lesbaren Speicherkanal an.",
                    MeasurementUtils.isSupportedModel(model) && session.canWrite("records") && session.canNotify("records"));
            ensureRecordsReady(new DeviceTask(this, 16));
        } catch (IllegalArgumentException | IllegalStateException ex) {
            handleError(ex.getMessage());
        }
    }
}
