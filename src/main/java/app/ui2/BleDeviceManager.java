/*
 * Drives Bluetooth LE discovery and connections for meter devices and reports results to a
 * SessionHub. startDiscovery runs a 12-second unfiltered scan whose hits arrive in onScanResult,
 * which detects the model, caches names and codes per normalized address and publishes a
 * DiscoveredDevice. connect checks those caches and may first run a short address-filtered scan
 * via startLeScan, whose end calls onTargetedScanFinished to connect again. It then creates a
 * MeterBleSession held in connections. shutdown, startDiscovery, connect and disconnect repost
 * themselves to the main-thread handler when called on another thread, so their bodies run only on
 * the main looper. Once shutdown sets released, startDiscovery, connect and onTargetedScanFinished
 * return early.
 */
package app.ui2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import de.lanlerel.messen.SessionHub;

import app.ui.ViewFactory;

import app.ui2.ArchiveListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Sucht Geräte, verbindet und trennt sie und meldet die Ergebnisse an die Sitzung. */
public final class BleDeviceManager {
    public final Context context;
    public final BluetoothAdapter bluetoothAdapter;
    public final SessionHub sessionHub;
    /**
     * Bound to the main looper; the thread checks below post work here, and the scan timeout and
     * targeted-scan retry tasks are scheduled on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Per-address label from the last scan hit, possibly empty; connect accepts a blank name only
     * for addresses present here.
     */
    public final HashMap<String, String> savedNames = new HashMap<>();
    public final ArchiveListener profileStore = new ArchiveListener(4);
    /**
     * Model names accepted by setModelCode, keyed by normalized address.
     */
    public final HashMap<String, String> reportedModels = new HashMap<>();
    /**
     * Sessions keyed by normalized address; an entry exists from connect until disconnect or
     * shutdown removes it.
     */
    public final ConcurrentHashMap<String, MeterBleSession> connections = new ConcurrentHashMap<>();
    /**
     * Targeted scans in flight, keyed by address; an address here counts as active in isActive,
     * and the stored callback lets onTargetedScanFinished ignore superseded scans.
     */
    public final ConcurrentHashMap<String, BleScanCallback2> pendingScans = new ConcurrentHashMap<>();
    /**
     * Distinct addresses seen since the last startDiscovery; foundCount grows only when an address
     * is added here for the first time.
     */
    public final HashSet<String> seenAddresses = new HashSet<>();
    public BleScanCallback scanCallback;
    public UiTask scanTimeout;
    public BluetoothLeScanner leScanner;
    public boolean released;
    public int foundCount;

    public BleDeviceManager(SessionHub contextHub, SessionHub sessionHub) {
        // Stores the application context rather than contextHub itself.
        this.context = contextHub.getApplicationContext();
        this.sessionHub = sessionHub;
        BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
        // bluetoothAdapter stays null when no BluetoothManager is available; startDiscovery and
        // connect test it before scanning or connecting.
        this.bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /** Wertet einen Treffer der Gerätesuche aus und meldet ihn an die Sitzung. */
    public static void onScanResult(BleDeviceManager manager, ScanResult result) {
        SessionHub hub = manager.sessionHub;
        ArchiveListener store = manager.profileStore;
        // Results without a scan record are dropped because the model code, service list and
        // advertised name all come from it.
        if (result == null) return;
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) return;
        try {
            BluetoothDevice device = result.getDevice();
            // Normalized the same way as in connect and disconnect, so the per-address maps share
            // one key per device.
            String address = normalizeAddress(device.getAddress());
            if (!BluetoothAdapter.checkBluetoothAddress(address)) return;
            // Null when neither service UUID carries data; see readModelCode.
            Integer modelCode = readModelCode(scanRecord);
            // Nur in debugfähigen Builds protokollieren.
            if ((manager.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.i("MeterApp-History", "SCAN " + address + " modelCode=" + modelCode);
            }
            List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
            // True when the advertised service list contains HISTORY_UUID, RECORDS_UUID16 or
            // SERVICE_UUID, or when SERVICE_UUID carries service data.
            boolean advertisesMeterService = (serviceUuids != null
                    && (serviceUuids.contains(new ParcelUuid(MeterBleSession.HISTORY_UUID))
                    || serviceUuids.contains(new ParcelUuid(MeterBleSession.RECORDS_UUID16))
                    || serviceUuids.contains(new ParcelUuid(MeterBleSession.SERVICE_UUID))))
                    | scanRecord.getServiceData(new ParcelUuid(MeterBleSession.SERVICE_UUID)) != null;
            String deviceName = scanRecord.getDeviceName();
            // Falls back from the advertised name to the device's name and then to a fixed
            // placeholder, so deviceName is never null or blank past this point.
            if (deviceName == null || isBlank(deviceName)) deviceName = device.getName();
            if (deviceName == null || isBlank(deviceName)) deviceName = "Ohne Bluetooth-Namen";
            // Combines the code, the service flag, the radio name and any model set through
            // setModelCode; hits not marked as probe are neither counted nor published.
            Option detection = ModelDetector.resolve(
                    modelCode, advertisesMeterService, deviceName, manager.reportedModels.get(address));
            if (!detection.probe) return;
            String modelName = detection.label;
            // Captured before modelCodes is updated below; the change check further down uses this
            // earlier value.
            String storedProfile = store.profileName(address);
            // Missing and zero codes are not stored, so they never overwrite a code seen earlier.
            if (modelCode != null && modelCode != 0) {
                store.modelCodes.put(address, modelCode);
            }
            // A stored code blanks the label; otherwise a stored profile name replaces the
            // detector's label, e.g. detector label X with stored profile Y publishes Y.
            if (store.modelCodeFor(address) != null) {
                modelName = "";
            } else if (store.profileName(address) != null) {
                modelName = store.profileName(address);
            }
            // connect relies on this entry: a blank name is accepted only for addresses present
            // here, and a non-blank name must match this label or the model set via setModelCode.
            manager.savedNames.put(address, modelName);
            // HashSet.add returns true only on first sight, so repeated advertisements of one
            // device count once per discovery run.
            if (manager.seenAddresses.add(address)) {
                manager.foundCount++;
            }
            // With a non-zero code and a stored profile, any session or pending scan for the
            // address is ended when the detection did not come from the code or the final label
            // differs from that profile.
            if (modelCode != null && modelCode != 0 && storedProfile != null
                    && (!detection.fromCode || !storedProfile.equals(modelName))) {
                manager.disconnect(address);
                hub.onMeasurementError(address, "Modellkennung dieser Adresse hat sich geändert. Zuordnung prüfen.");
            }
            int rssi = result.getRssi();
            AbstractMap devices = hub.discoveredDevices;
            // isNew is true only when the address is not yet in hub.discoveredDevices; the entry
            // is replaced on every hit so the RSSI stays current.
            boolean isNew = !devices.containsKey(address);
            devices.put(address, new DiscoveredDevice(address, deviceName, modelName, rssi));
            hub.notifyActivity(isNew);
        } catch (SecurityException exception) {
            manager.stopDiscovery();
            hub.onSearchStatus("Bluetooth-Freigabe fehlt.");
        }
    }

    /** Beendet eine gezielte Suche und verbindet danach direkt. */
    public static void onTargetedScanFinished(BleDeviceManager manager, BleScanCallback2 callback) {
        if (!manager.released) {
            String address = callback.deviceAddress;
            // startLeScan replaces the map entry for a repeated address, so a callback from an
            // earlier scan no longer matches and is ignored.
            if (manager.pendingScans.get(address) == callback) {
                manager.stopLeScan(address);
                // Passing false for discoveredLegacy keeps connect from starting another targeted
                // scan, so this second pass goes on to set up the session.
                manager.connect(address, callback.deviceName, false);
            }
        }
    }

    /** Beendet die Suche und alle App-Verbindungen. */
    public final void shutdown() {
        // Off the main thread the call reposts itself as SyncStep code 0 and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new SyncStep(this, 0));
            return;
        }
        // released is set before teardown, so a repeated call and later startDiscovery or connect
        // calls return early.
        if (released) return;
        released = true;
        stopDiscovery();
        // Keys and values are copied first because stopLeScan removes entries from pendingScans
        // while the loop runs.
        for (String address : new ArrayList<>(pendingScans.keySet())) stopLeScan(address);
        for (MeterBleSession connection : new ArrayList<>(connections.values())) {
            connection.disconnectWithError("App-Verbindung beendet.");
        }
        connections.clear();
        savedNames.clear();
        // Codes learned from advertisements are dropped along with the name and model caches.
        profileStore.modelCodes.clear();
        reportedModels.clear();
    }

    public final void startDiscovery() {
        // Same main-thread rule as shutdown, with SyncStep code 1.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new SyncStep(this, 1));
            return;
        }
        if (released) return;
        // Stopping first keeps at most one discovery scan running; the counters then start from
        // zero for this run.
        stopDiscovery();
        foundCount = 0;
        seenAddresses.clear();
        try {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                sessionHub.onSearchStatus("Bluetooth ist nicht verfügbar oder ausgeschaltet.");
                return;
            }
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) {
                sessionHub.onSearchStatus("Bluetooth-Suche ist momentan nicht verfügbar.");
                return;
            }
            scanCallback = new BleScanCallback(this);
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // An empty filter list reports every advertiser; onScanResult does the filtering.
            leScanner.startScan(Collections.emptyList(), scanSettings, scanCallback);
            sessionHub.onSearchStatus("Suche läuft für 12 Sekunden");
            // The timeout task fires after 12000 ms, matching the status text; stopDiscovery
            // removes it if discovery ends earlier.
            scanTimeout = new UiTask(this, scanCallback, 13);
            handler.postDelayed(scanTimeout, 12000L);
        } catch (RuntimeException exception) {
            // Any runtime failure, including a missing permission, clears the partial scan state
            // before the failure is reported.
            stopDiscovery();
            sessionHub.onSearchStatus("Bluetooth-Suche konnte nicht starten. Bluetooth-Freigabe prüfen.");
        }
    }

    /** Prüft die Modellkennung des Geräts und baut danach die Verbindung auf. */
    public final void connect(String address, String name, boolean discoveredLegacy) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // PhotoExportTask carries all three arguments for the repeated call on the main
            // thread.
            handler.post(new PhotoExportTask(this, address, name, discoveredLegacy));
            return;
        }
        if (released) return;
        address = normalizeAddress(address);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            sessionHub.onMeasurementError(address, "Ungültige Bluetooth-Adresse.");
            return;
        }
        // A stored code from modelCodeFor blocks connecting before any name check, so neither a
        // profile nor a radio name can override it.
        Integer unsupportedModelCode = profileStore.modelCodeFor(address);
        if (unsupportedModelCode != null) {
            sessionHub.onMeasurementError(
                    address,
                    "Dieses Gerät meldet die noch nicht unterstützte Modellkennung " + unsupportedModelCode
                            + ". Ein gespeichertes Profil oder Funkname darf sie nicht ersetzen. Keine Geräteänderung gesendet.");
            return;
        }
        // A non-blank name must be a supported model; MD-S331 gets its own message.
        if (name != null && !isBlank(name) && !ModelDetector.isSupportedModel(name)) {
            sessionHub.onMeasurementError(
                    address,
                    "MD-S331".equals(name)
                            ? "DTT / MD-S331: Temperatursensor erkannt. Das eigene Temperatur-Messprofil ist in dieser Version noch nicht verfügbar."
                            : "Gerät erkannt. Das Messformat dieses Modells ist noch nicht freigegeben.");
            return;
        }
        // From here name is non-null, possibly blank.
        if (name == null) name = "";
        String expectedModel = profileStore.profileName(address);
        // A non-blank name must equal any stored profile name; a blank name skips this check.
        if (expectedModel != null && !isBlank(name) && !expectedModel.equals(name)) {
            sessionHub.onMeasurementError(address, "Die empfangene Modellkennung passt nicht zum gespeicherten Profil.");
            return;
        }
        String previouslyReportedModel = savedNames.get(address);
        String registeredModel = reportedModels.get(address);
        // Ohne Namen genügt eine Adresse, die bei der Suche schon gefunden wurde.
        boolean knownWithoutName = isBlank(name) && savedNames.containsKey(address);
        // Example: name "" with the address in savedNames passes; name "A" passes only if
        // savedNames or reportedModels holds "A" for this address; anything else asks for a new
        // search.
        if (!knownWithoutName && !name.equals(previouslyReportedModel) && !name.equals(registeredModel)) {
            sessionHub.onMeasurementError(address, "Bitte das Gerät erneut suchen. Eine passende Modellkennung ist erforderlich.");
            return;
        }
        try {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                sessionHub.onMeasurementError(address, "Bluetooth ist ausgeschaltet oder nicht verfügbar.");
                return;
            }
            // A session or targeted scan already exists, so only its status is reported instead of
            // opening a second one.
            if (isActive(address)) {
                sessionHub.onConnectionStatus(address, isConnected(address) ? "Verbunden" : "Verbindung wird hergestellt");
                return;
            }
            // Nur gemeldete Kennungen: erst gezielt nach dem Gerät suchen.
            if (discoveredLegacy && expectedModel == null && name.equals(registeredModel) && startLeScan(address, name)) return;
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // autoConnect is requested only when the name equals the stored profile name.
            boolean useAutoConnect = !isBlank(name) && name.equals(profileStore.profileName(address));
            // ViewFactory is built before the session exists, so it receives this one-slot holder,
            // which is filled right after construction and before session.connect runs.
            final MeterBleSession[] targetHolder = new MeterBleSession[1];
            MeterBleSession session = new MeterBleSession(
                    context,
                    name,
                    useAutoConnect,
                    new ViewFactory(this, address, targetHolder));
            targetHolder[0] = session;
            // Registered before connecting, so isActive already reports the address while the
            // connection is being set up.
            connections.put(address, session);
            session.connect(device);
        } catch (RuntimeException exception) {
            // Runtime failures, such as a missing permission, are reported as a failed start for
            // this address.
            sessionHub.onMeasurementError(address, "Bluetooth-Verbindung konnte nicht starten. Berechtigungen prüfen.");
        }
    }

    public final void disconnect(String address) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posts UiTask code 12 with the address when called off the main thread.
            handler.post(new UiTask(this, address, 12));
            return;
        }
        address = normalizeAddress(address);
        // Ends both a pending targeted scan and a live session; Getrennt is reported only if
        // either existed and the manager is not released.
        boolean scanWasPending = stopLeScan(address);
        MeterBleSession session = connections.remove(address);
        if (session != null) session.disconnectWithError("Verbindung vom Anwender getrennt.");
        if (!released && (session != null || scanWasPending)) sessionHub.onConnectionStatus(address, "Getrennt");
    }

    public final boolean isActive(String address) {
        address = normalizeAddress(address);
        return connections.containsKey(address) || pendingScans.containsKey(address);
    }

    public final boolean isConnected(String address) {
        MeterBleSession connection = connections.get(normalizeAddress(address));
        // A session that is not yet ready counts as active in isActive but not as connected here.
        return connection != null && connection.ready;
    }

    public final void setModelCode(String address, String modelCode) {
        address = normalizeAddress(address);
        // Requires a valid address and a model ModelDetector supports; the failure is raised
        // through Failures.throwIllegalArgument.
        if (!BluetoothAdapter.checkBluetoothAddress(address) || !ModelDetector.isSupportedModel(modelCode)) {
            Failures.throwIllegalArgument("Vollständige MAC-Adresse und unterstütztes Gerätemodell erforderlich.");
            return;
        }
        // A code stored for the address rules out any manually set model.
        if (profileStore.modelCodeFor(address) != null) {
            Failures.throwIllegalArgument(
                    "Das Gerät meldet eine noch nicht unterstützte Modellkennung. Das gespeicherte Profil kann diese Kennung nicht ersetzen.");
            return;
        }
        String expectedModel = savedNames.get(address);
        // A non-empty scan label must match; an empty or missing label accepts any supported
        // model.
        if (expectedModel != null && !expectedModel.isEmpty() && !expectedModel.equals(modelCode)) {
            Failures.throwIllegalArgument("Die empfangene Modellkennung passt nicht zum gespeicherten Profil.");
            return;
        }
        // connect accepts this value as a name and, with discoveredLegacy set and no stored
        // profile, first runs a targeted scan for it.
        reportedModels.put(address, modelCode);
    }

    /** Liefert eine Kopie der zuletzt gelesenen Geräteeinstellungen. */
    public final MeterSettings snapshot(String address) {
        MeterBleSession connection = connections.get(normalizeAddress(address));
        // Null when no session exists for the address.
        if (connection == null) return null;
        MeterSettings source = connection.session;
        // Map contents are added with putAll to the maps of a new MeterSettings and the status
        // bytes are cloned, with null staying null.
        MeterSettings copy = new MeterSettings(source.deviceModel);
        copy.properties.putAll(source.properties);
        copy.messages.putAll(source.messages);
        copy.units.putAll(source.units);
        byte[] status = source.status;
        copy.status = status != null ? status.clone() : null;
        copy.interval = source.interval;
        copy.intervalMin = source.intervalMin;
        copy.intervalMax = source.intervalMax;
        copy.storageUnit = source.storageUnit;
        copy.storageInterval = source.storageInterval;
        copy.name = source.name;
        copy.model = source.model;
        copy.firmware = source.firmware;
        copy.hardware = source.hardware;
        copy.battery = source.battery;
        copy.recordFlag = source.recordFlag;
        copy.profileMatched = source.profileMatched;
        copy.extendedStatus = source.extendedStatus;
        copy.ready = source.ready;
        copy.modelChecked = source.modelChecked;
        copy.recordList = source.recordList;
        copy.recordStart = source.recordStart;
        copy.recordEnd = source.recordEnd;
        copy.recordTotal = source.recordTotal;
        copy.recordFlags = source.recordFlags;
        return copy;
    }

    /**
     * Returns true when an address-filtered scan was started; returns false when no scanner is
     * available or starting fails, in which case the pending entry is removed again.
     */
    public final boolean startLeScan(String address, String deviceName) {
        try {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) return false;
            BleScanCallback2 callback =
                    new BleScanCallback2(this, address, deviceName, scanner);
            // Registered before startScan so the catch block and onTargetedScanFinished can find
            // it.
            pendingScans.put(address, callback);
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceAddress(address)
                    .build();
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(Collections.singletonList(scanFilter), scanSettings, callback);
            // callback.retryTask runs after 3000 ms unless stopLeScan removes it first.
            handler.postDelayed(callback.retryTask, 3000L);
            return true;
        } catch (RuntimeException exception) {
            stopLeScan(address);
            return false;
        }
    }

    public static Integer readModelCode(ScanRecord scanRecord) {
        if (scanRecord == null) return null;
        byte[] codeBytes =
                scanRecord.getServiceData(new ParcelUuid(MeterBleSession.RECORDS_UUID16));
        // RECORDS_UUID16 data is preferred; HISTORY_UUID is used when that data is missing or
        // empty.
        if (codeBytes == null || codeBytes.length == 0) {
            codeBytes = scanRecord.getServiceData(new ParcelUuid(MeterBleSession.HISTORY_UUID));
        }
        if (codeBytes == null || codeBytes.length == 0) return null;
        // Masking gives an unsigned value from 0 to 255, e.g. byte 0xC8 yields 200 rather than
        // -56.
        return codeBytes[0] & 0xFF;
    }

    public final void stopDiscovery() {
        // Fields are copied and cleared before stopping, so a second call finds nothing to stop.
        BleScanCallback callback = scanCallback;
        BluetoothLeScanner scanner = leScanner;
        scanCallback = null;
        leScanner = null;
        if (scanTimeout != null) handler.removeCallbacks(scanTimeout);
        scanTimeout = null;
        if (callback != null && scanner != null) {
            try {
                // Errors from stopScan are ignored because the state is already cleared.
                scanner.stopScan(callback);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public final boolean stopLeScan(String address) {
        // Returns true only when a targeted scan was pending; its retry task is cancelled before
        // the scan itself is stopped.
        BleScanCallback2 callback = pendingScans.remove(address);
        if (callback == null) return false;
        handler.removeCallbacks(callback.retryTask);
        try {
            callback.scanner.stopScan(callback);
        } catch (RuntimeException ignored) {
        }
        return true;
    }

    public static String normalizeAddress(String address) {
        // Null maps to an empty string, which checkBluetoothAddress rejects.
        if (address == null) return "";
        try {
            return MeasurementUtils.normalizeMac(address);
        } catch (IllegalArgumentException exception) {
            // When MeasurementUtils.normalizeMac rejects the input, it is only trimmed and
            // upper-cased with Locale.ROOT, e.g. " ab " becomes "AB".
            return address.trim().toUpperCase(java.util.Locale.ROOT);
        }
    }

    /** Leer oder nur Leerraum im Sinne von Character.isWhitespace. */
    private static boolean isBlank(String text) {
        // Steps by code point so supplementary characters are tested whole; an empty string counts
        // as blank.
        int length = text.length();
        for (int index = 0; index < length; ) {
            int codePoint = text.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) return false;
            index += Character.charCount(codePoint);
        }
        return true;
    }

}
