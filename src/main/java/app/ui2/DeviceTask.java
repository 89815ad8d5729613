/*
 * Runs one step of a Bluetooth meter session, chosen by an integer action code and applied to the
 * MeterBleSession it holds. The steps share the session's request queue, its current and
 * connecting operation, and the flags connected, ready, cancelled, liveDisabled and
 * watchdogDisabled. Those flags decide whether a timed check acts, reschedules itself or does
 * nothing. Action 20 sets up a newly connected device and fills the queue, actions 3 and 7 re-arm
 * the periodic live read and the queue watchdog, and action 8 settles an operation that got no
 * answer. Actions 14 to 23 form command chains in which each sendCommand or write is handed the
 * next DeviceTask to run.
 */
package app.ui2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;

import app.ui.ViewFactory;
import de.lanlerel.messen.SessionHub;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class DeviceTask implements Runnable {
    public final MeterBleSession target;
    public final int action;

    public DeviceTask(MeterBleSession target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Codes 0 to 23 have their own branch and every other value goes to default. Action 21
        // creates action 24, so the chain started by 16 ends in default.
        switch(action) {
            case 0:
                target.finishUnitChange(true);
                return;
            case 1:
                if (target.connected) {
                    // The staleness notice is shown only while still connected. The whole ternary
                    // is divided by 1000 to give seconds: a null interval gives 15, an interval of
                    // 2000 ms gives max(15000, 6000) / 1000 = 15, and 10000 ms gives 30000 / 1000
                    // = 30.
                    final Long staleInterval = target.session.interval;
                    target.callback.notifySession("Seit " + (staleInterval != null ? Math.max(15000L, staleInterval * 3L) : 15000L) / 1000L + " Sekunden kein gültiger Messwert. Anzeige ist veraltet.");
                }
                return;
            case 2:
                // Releases the hold set in action 20 after an accepted MTU request. The pending
                // connectTimeout is removed first, and when queueHeld is already false nothing
                // runs, so the queue is not started twice.
                if (target.queueHeld) {
                    target.queueHeld = false;
                    target.mainHandler.removeCallbacks(target.connectTimeout);
                    target.processQueue();
                }
                return;
            case 3:
                // Restarts the periodic live read only while connected and ready and neither
                // liveDisabled nor cancelled is set; otherwise the cycle stops without
                // rescheduling.
                if (target.connected && target.ready && !target.liveDisabled && !target.cancelled) {
                    final Long liveInterval = target.session.interval;
                    long restartDelay;
                    // The delay follows the reported interval but never goes below 100 ms: null
                    // gives 1000, 50 gives 100, and 2000 gives 2000.
                    if (liveInterval == null) {
                        restartDelay = 1000L;
                    } else {
                        restartDelay = Math.max(100L, liveInterval);
                    }
                    // A new read is queued only when the session is open, the model check is
                    // pending or a unit change is running, and the queue is idle. The last live
                    // value must also be older than max(1500, 3 × delay), and liveSeen <= 0 counts
                    // as never seen. With a delay of 1000 ms the limit is 3000 ms; otherwise the
                    // read is only rescheduled.
                    if (!target.closed
                            && (!target.session.modelChecked || target.unitChange != null)
                            && target.currentOp == null
                            && target.queue.isEmpty()
                            && (target.liveSeen <= 0L || SystemClock.elapsedRealtime() - target.liveSeen >= Math.max(1500L, restartDelay * 3L))) {
                        // The request is kept as connectingOp so that the timeout in action 8 can
                        // tell a stuck live read apart from other operations.
                        final GattRequest connectingOp = new GattRequest(target.characteristics.get("live"), false, null, new ClearingConsumer(target, restartDelay), new GattEventConsumer(target, 4), false);
                        target.connectingOp = connectingOp;
                        target.queue.add(connectingOp);
                        target.processQueue();
                    } else {
                        target.scheduleLiveRead(restartDelay);
                    }
                }
                return;
            case 4:
                target.failArchive("15 Sekunden lang keine weiteren Speicherdaten empfangen.");
                return;
            case 5:
                target.failArchive("Zeitlimit des Speicherdownloads erreicht. Empfangene Daten bleiben erhalten.");
                return;
            case 6:
                target.handleError("Keine bestätigte Antwort vom Aufzeichnungskanal. Nicht automatisch wiederholen.");
                return;
            case 7:
                // Watchdog step with the same guards as the live read, except that it checks
                // watchdogDisabled. With live data flowing, the model unchecked and the queue
                // idle, it queues a no-argument GattRequest; otherwise it re-arms itself after 2
                // seconds.
                if (target.connected && target.ready && !target.watchdogDisabled && !target.cancelled) {
                    if (target.liveActive && !target.session.modelChecked && target.currentOp == null && target.queue.isEmpty()) {
                        target.queue.add(new GattRequest());
                        target.processQueue();
                    } else {
                        target.scheduleQueueTimeout(2000L);
                    }
                }
                return;
            case 8:
                final ViewFactory callback = target.callback;
                final ArrayDeque<GattRequest> queue = target.queue;
                // Timeout handling in priority order: an archive download fails but keeps its
                // data, then a stuck live read, then a running unit change, then a sentinel
                // operation, and anything else disconnects.
                if (target.archiveSession != null) {
                    target.failArchive("Bluetooth-Antwort während des Speicherdownloads ausgeblieben. Empfangene Daten bleiben erhalten.");
                } else {
                    final GattRequest op = target.currentOp;
                    // Only the live read tracked as connectingOp reaches this branch. It is
                    // dropped without disconnecting.
                    if (op != null && op == target.connectingOp) {
                        target.currentOp = null;
                        target.connectingOp = null;
                        // liveDisabled and cancelled both block actions 3 and 7, so the unanswered
                        // read is not retried and the watchdog stops. The rest of the queue is
                        // cleared before the pending callback runs.
                        target.liveDisabled = true;
                        target.cancelled = true;
                        queue.clear();
                        callback.notifySession("Keine Antwort auf den Live-Abruf. Benachrichtigungen bleiben aktiv. Vor weiteren Geräteaktionen neu verbinden.");
                        target.runPendingCallback();
                    } else if (target.unitChange != null) {
                        target.unitChange.message = "Bluetooth-Antwort auf die Einheitenaktion fehlt.";
                        target.finishUnitChange(true);
                    } else if (op != null && op.sentinel) {
                        target.currentOp = null;
                        target.watchdogDisabled = true;
                        callback.updateLimit(null, 0L);
                        target.runPendingCallback();
                        if (!queue.isEmpty()) {
                            target.processQueue();
                        }
                    } else {
                        target.disconnectWithError("Bluetooth-Vorgang ohne Antwort. Verbindung beendet.");
                    }
                }
                return;
            case 9:
                // Disconnects when no unit name has been parsed by the time this check runs.
                if (target.connected && target.history.unitName == null) {
                    target.disconnectWithError("Kein gültiger Einheitenstatus empfangen. Firmware und Einheit prüfen.");
                }
                return;
            case 10:
                // For MD-S261 with a known unit, missing live data only produces a notice and the
                // connection stays up; every other case without live data disconnects.
                if (target.connected && !target.liveActive && target.model.equals("MD-S261") && target.history.unitName != null) {
                    target.callback.notifySession("Gerät ist verbunden, sendet bisher aber keine Livewerte. Lesbare Einstellungen und Gerätespeicher können geprüft werden.");
                } else if (target.connected && !target.liveActive) {
                    target.disconnectWithError("Keine gültigen Live-Messwerte innerhalb des erwarteten Messintervalls.");
                }
                return;
            case 11:
                target.finishOperation("Handy-Ortszeit gesendet. Dieses Format liefert keine Rücklesebestätigung. Geräteuhr am Manometer prüfen.", true);
                return;
            case 12:
                // Reads the "status" characteristic and hands the result to event consumer code 1.
                target.readCharacteristic("status", new GattEventConsumer(target, 1));
                return;
            case 13:
                final MeterSettings settings = target.session;
                // Marks the settings as read. The final text depends on whether any per-feature
                // messages were collected.
                settings.ready = true;
                target.finishOperation(settings.messages.isEmpty()
                        ? "Geräteeinstellungen gelesen. Änderungen werden erst mit der jeweiligen Schaltfläche gesendet."
                        : "Geräteeinstellungen gelesen. Einzelne Funktionen sind gesperrt, siehe Hinweise.", true);
                return;
            case 14:
                // MD-S211 sends command 3 and ends in action 18. Other models send command 4, then
                // command 3 through action 19, and end in action 23.
                if (target.model.equals("MD-S211")) {
                    target.sendCommand(3, new DeviceTask(target, 18));
                } else {
                    target.sendCommand(4, new DeviceTask(target, 19));
                }
                return;
            case 15:
                // Writes the single byte 2 to "records". Action 17 then sends command 3, and
                // action 22 checks the count that command reports.
                target.writeWithResponse("records", new byte[]{2}, new DeviceTask(target, 17), true);
                return;
            case 16:
                // Command 5 is followed by command 3 (action 21) and then action 24, which lands
                // in default.
                target.sendCommand(5, new DeviceTask(target, 21));
                return;
            case 17:
                target.sendCommand(3, new DeviceTask(target, 22));
                return;
            case 18:
                target.finishOperation("Aufzeichnungsstatus und Anzahl vom Gerät gelesen.", true);
                return;
            case 19:
                target.sendCommand(3, new DeviceTask(target, 23));
                return;
            case 20:
                final LinkedHashMap<String, BluetoothGattCharacteristic> characteristics = target.characteristics;
                final ArrayDeque<GattRequest> queue2 = target.queue;
                if (target.connected) {
                    String detected;
                    try {
                        // verifyModel checks the advertised name against the configured model.
                        // When it rejects them, the connection ends with its message and nothing
                        // is queued.
                        detected = ModelDetector.verifyModel(target.deviceName, target.session.model);
                    } catch (IllegalArgumentException ex) {
                        target.disconnectWithError(ex.getMessage());
                        return;
                    }
                    // Expected model derived from the configured model; compared with the detected
                    // one below.
                    final String expectedModel = ModelDetector.detectModel(target.session.model);
                    // With an explicit profile every profile counts as matched.
                    final boolean profileMatched = target.explicitProfile || detected.equals(expectedModel);
                    // Builds fresh settings for the detected model, carrying over the old
                    // properties and messages, keeping the configured model name and dropping the
                    // "profile" message. Session, model and status parser are then replaced
                    // together so that they describe the same model.
                    final MeterSettings detectedSettings = new MeterSettings(detected);
                    final AbstractMap messages = detectedSettings.messages;
                    detectedSettings.properties.putAll(target.session.properties);
                    messages.putAll(target.session.messages);
                    detectedSettings.model = target.session.model;
                    detectedSettings.profileMatched = profileMatched;
                    messages.remove("profile");
                    target.session = detectedSettings;
                    target.model = detected;
                    target.history = new PressureStatusParser(target.model);
                    target.lastStatus = null;
                    target.closed = false;
                    final ViewFactory callback2 = target.callback;
                    final String address = (String)callback2.first;
                    final BleDeviceManager bleDeviceManager = (BleDeviceManager)callback2.third;
                    // The detected model is stored under the device address. The hub's device
                    // record is updated only when the hub knows the address and the model is
                    // supported.
                    if (callback2.isConnected()) {
                        bleDeviceManager.savedNames.put(address, detected);
                        bleDeviceManager.reportedModels.put(address, detected);
                        final SessionHub hub = bleDeviceManager.sessionHub;
                        final ChannelStatus channelStatus = hub.findDevice(address);
                        if (channelStatus != null && ModelDetector.isSupportedModel(detected)) {
                            // A stored sensor id that differs from the detected model produces an
                            // error instead of being overwritten; an empty id counts as
                            // unassigned.
                            if (!channelStatus.channel.sensorId.isEmpty() && !channelStatus.channel.sensorId.equals(detected)) {
                                hub.onMeasurementError(address, "Die Modellkennung passt nicht zum gespeicherten Gerätepass.");
                            } else {
                                try {
                                    // A missing record or a conflicting stored model is raised as
                                    // IOException. It lands in the catch below as a notice, so a
                                    // storage problem does not stop the connection setup.
                                    final RuleConfig stored = hub.deviceRepository.findDevice(channelStatus.channel.name);
                                    if (stored == null) {
                                        throw new IOException("Gerätepass fehlt.");
                                    }
                                    if (!stored.sensorId.isEmpty() && !stored.sensorId.equals(detected)) {
                                        throw new IOException("Gespeicherte Modellzuordnung widerspricht dem Gerät.");
                                    }
                                    channelStatus.channel = hub.deviceRepository.updateDeviceWith(stored.name, new ResultConsumer(detected, 2));
                                    final DiscoveredDevice discoveredDevice = hub.discoveredDevices.get(address);
                                    if (discoveredDevice != null) {
                                        discoveredDevice.model = detected;
                                    }
                                    hub.notifyActivity(true);
                                }
                                catch (IOException ex) {
                                    hub.noticeText = "Gerätezuordnung konnte nicht gespeichert werden: " + ex.getMessage();
                                    hub.notifyActivity(true);
                                }
                            }
                        }
                    }
                    // connected is checked again after the calls above. When it is now false,
                    // nothing is queued.
                    if (!target.connected) {
                        return;
                    }
                    // "status" and "live" must be present in the map, because statusCharacteristic
                    // is dereferenced without a null check.
                    final BluetoothGattCharacteristic statusCharacteristic = characteristics.get("status");
                    final BluetoothGattCharacteristic liveCharacteristic = characteristics.get("live");
                    // Queue order: the status request flagged true, then the flagged-false status
                    // request if readable, and the same pattern for live (read only on MD-S261)
                    // and interval. The interval read's results go to event consumers 12 and 13.
                    queue2.add(new GattRequest(statusCharacteristic, true));
                    // The second status request is only added when the characteristic is readable.
                    if ((statusCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        queue2.add(new GattRequest(statusCharacteristic, false));
                    }
                    queue2.add(new GattRequest(liveCharacteristic, true));
                    if (target.model.equals("MD-S261") && target.session.canRead("live")) {
                        queue2.add(new GattRequest(liveCharacteristic, false, null, null, new GattEventConsumer(target, 11), false));
                    }
                    final BluetoothGattCharacteristic intervalCharacteristic = characteristics.get("interval");
                    if (target.model.equals("MD-S261") && intervalCharacteristic != null && target.session.canNotify("interval")) {
                        queue2.add(new GattRequest(intervalCharacteristic, true));
                    }
                    if (intervalCharacteristic != null && target.session.canRead("interval")) {
                        queue2.add(new GattRequest(intervalCharacteristic, false, null, new GattEventConsumer(target, 12), new GattEventConsumer(target, 13), false));
                    }
                    // The first live read is scheduled 1 second ahead, independent of when the
                    // queue starts.
                    target.scheduleLiveRead(1000L);
                    if (target.model.equals("MD-S261") && characteristics.containsKey("records")) {
                        try {
                            // On MD-S261 with a "records" characteristic, an MTU of 492 is
                            // requested. When the request is accepted, queueHeld keeps the queue
                            // from starting until action 2 releases it. A SecurityException, as
                            // Android throws without Bluetooth connect permission, counts as not
                            // held.
                            target.queueHeld = target.gatt.requestMtu(492);
                        } catch (SecurityException ex) {
                            target.queueHeld = false;
                        }
                        if (target.queueHeld) {
                            // connectTimeout is posted 5 seconds out and then removed by action 2.
                            // The early return skips processQueue while the hold is active.
                            target.mainHandler.postDelayed(target.connectTimeout, 5000L);
                            return;
                        }
                    }
                    target.processQueue();
                }
                return;
            case 21:
                target.sendCommand(3, new DeviceTask(target, 24));
                return;
            case 22:
                // require gets a true condition only when the device reports exactly 0 entries;
                // null or any other count, such as 3, makes it false.
                final Long recordTotal = target.session.recordTotal;
                MeterBleSession.require("Leerer Gerätespeicher nicht bestätigt. Löschbefehl wird nicht wiederholt.", recordTotal != null && recordTotal == 0L);
                target.finishOperation("Gerät bestätigt 0 gespeicherte Einträge.", true);
                return;
            case 23:
                target.finishOperation("Aufzeichnungsstatus, Speicherintervall und Anzahl vom Gerät gelesen.", true);
                return;
            default:
                // The archive download starts only when recording is known to be stopped (FALSE,
                // not null) and at least one recording exists; otherwise the operation finishes
                // with an empty message.
                if (Boolean.FALSE.equals(target.session.recordFlag) && target.session.recordFlags > 0) {
                    final RecordingWindow window = MeasurementUtils.parseStorageResponse(target.model, target.archiveData);
                    final GattEventConsumer gattEventConsumer = new GattEventConsumer(target, 5);
                    // The slot count parsed from archiveData is limited to 256, and collectRecords
                    // starts with an empty list and event consumer code 5.
                    MeterBleSession.require("Das Gerät meldet mehr Aufzeichnungen, als der Bluetooth-Index adressieren kann.", window.slots <= 256);
                    target.collectRecords(window, new ArrayList<>(), gattEventConsumer);
                } else {
                    target.finishOperation("", true);
                }
        }
    }
}
