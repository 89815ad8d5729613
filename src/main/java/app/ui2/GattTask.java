/*
 * Runs one of three deferred jobs chosen by mode, with owner, payload and code meaning something
 * different in each. Mode 0 finishes a pending archive task on a meter session and may schedule a
 * follow-up UI task. Mode 1 handles the result of GATT service discovery, with code as the status:
 * it checks the required service, collects characteristics into the session's map and starts the
 * request queue. Any other mode restores a scroll position in the main activity, with code as the
 * saved offset. Each branch first checks that the object it was created for is still current, so a
 * task that runs late does nothing.
 */
package app.ui2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Casts owner and payload by mode without checks, so constructor arguments must match the branch
 * they are meant for.
 */
public final class GattTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object payload;
    public final int code;

    public GattTask(Object owner, Object payload, int code, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MeterBleSession meterBleSession = (MeterBleSession) this.owner;
                PendingTask pendingTask = (PendingTask) this.payload;
                // If another archive task has replaced this one, the task is stale and leaves the
                // session untouched.
                if (meterBleSession.pendingArchive == pendingTask) {
                    pendingTask.done = true;
                    meterBleSession.deliverPendingData();
                    // Identity is checked again because deliverPendingData may change
                    // pendingArchive. The follow-up is posted only if this task is still pending,
                    // the profile is the one named, code is neither 3 nor 6 and records is
                    // readable; it runs 150 ms later as UiTask mode 11.
                    if (meterBleSession.pendingArchive == pendingTask && meterBleSession.model.equals("MD-S261") && this.code != 3 && this.code != 6 && meterBleSession.session.canRead("records")) {
                        meterBleSession.mainHandler.postDelayed(new UiTask(meterBleSession, pendingTask, 11), 150L);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                GattCallbackBridge bridge = (GattCallbackBridge) this.owner;
                BluetoothGatt bluetoothGatt = (BluetoothGatt) this.payload;
                MeterBleSession manager = bridge.manager;
                LinkedHashMap<String, BluetoothGattCharacteristic> characteristics = manager.characteristics;
                // Callbacks from an earlier BluetoothGatt are ignored, so a late discovery result
                // cannot act on a newer connection.
                if (manager.isCurrentGatt(bluetoothGatt)) {
                    // Discovery has answered, so the connect timeout is cancelled before every
                    // path below, the error paths included.
                    manager.mainHandler.removeCallbacks(manager.connectTimeout);
                    // Any status other than GATT_SUCCESS ends the connection.
                    if (this.code != BluetoothGatt.GATT_SUCCESS) {
                        manager.disconnectWithError("Diensterkennung fehlgeschlagen: " + this.code);
                        return;
                    }
                    BluetoothGattService service = bluetoothGatt.getService(MeterBleSession.HISTORY_UUID);
                    if (service == null) {
                        manager.disconnectWithError("Der bekannte Meokon-Messdienst fehlt. Dieses Protokoll wird noch nicht unterstützt.");
                        return;
                    }
                    if (manager.isDebuggable()) {
                        for (BluetoothGattCharacteristic discovered : service.getCharacteristics()) {
                            Log.i("GAUGEAPP-History", manager.model + " GATT " + discovered.getUuid() + " properties=" + discovered.getProperties());
                        }
                    }
                    BluetoothGattCharacteristic statusCharacteristic = service.getCharacteristic(MeterBleSession.STATUS_UUID);
                    BluetoothGattCharacteristic liveCharacteristic = service.getCharacteristic(MeterBleSession.LIVE_UUID);
                    // Both characteristics must support notify or indicate
                    if (statusCharacteristic == null || liveCharacteristic == null || (statusCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0 || (liveCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
                        manager.disconnectWithError("Status oder Live-Messdaten fehlen oder bieten keine Benachrichtigungen.");
                        return;
                    }
                    characteristics.put("status", statusCharacteristic);
                    characteristics.put("live", liveCharacteristic);
                    // Optional characteristics share one UUID template with a four-hex-digit part
                    // swapped in; absent ones are left out of the map.
                    for (String[] pair : new String[][]{new String[]{"units", "152a"}, new String[]{"interval", "1525"}, new String[]{"name", "1540"}, new String[]{"records", "1530"}, new String[]{"time", "1531"}}) {
                        BluetoothGattCharacteristic optional = service.getCharacteristic(UUID.fromString("df47" + pair[1] + "-9da9-47cb-abf2-44ba6959979b"));
                        if (optional != null) {
                            characteristics.put(pair[0], optional);
                        }
                    }
                    // When this service lacks a name characteristic, mapCharacteristic is asked to
                    // map one from another service under the same key.
                    if (!characteristics.containsKey("name")) {
                        manager.mapCharacteristic(bluetoothGatt, "1800", "2a00", "name");
                    }
                    manager.mapCharacteristic(bluetoothGatt, "180a", "2a24", "model");
                    manager.mapCharacteristic(bluetoothGatt, "180a", "2a26", "firmware");
                    manager.mapCharacteristic(bluetoothGatt, "180f", "2a19", "battery");
                    if (manager.model.equals("MD-S261")) {
                        manager.mapCharacteristic(bluetoothGatt, "180a", "2a27", "hardware");
                    }
                    // Runs after all mapCharacteristic calls, so each key in the map at this point
                    // has its property bits copied into session.properties.
                    for (Map.Entry<String, BluetoothGattCharacteristic> entry : characteristics.entrySet()) {
                        manager.session.properties.put(entry.getKey(), entry.getValue().getProperties());
                    }
                    manager.closed = true;
                    BluetoothGattCharacteristic modelCharacteristic = characteristics.get("model");
                    if (modelCharacteristic != null && manager.session.canRead("model")) {
                        // The model read is queued only when a model characteristic was mapped and
                        // is readable; otherwise the queue starts without it.
                        manager.queue.add(new GattRequest(modelCharacteristic, false, null, new GattEventConsumer(manager, 8), new GattEventConsumer(manager, 9), false));
                    }
                    manager.pendingRun = new DeviceTask(manager, 20);
                    manager.processQueue();
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.owner;
                ScrollView scrollView = (ScrollView) this.payload;
                // The activity may have replaced its scroll view since this task was posted, and
                // the saved offset then no longer applies.
                if (mainActivity.scrollView == scrollView) {
                    // A target row is looked up only on the device list with no open session and a
                    // non-empty filter, by the tag "device:" plus the filter with colons stripped.
                    View target = mainActivity.deviceLabel.equals("Geräte") && mainActivity.currentSessionId.isEmpty() && !mainActivity.activeFilter.isEmpty() ? mainActivity.contentLayout.findViewWithTag("device:" + SessionHub.stripColons(mainActivity.activeFilter)) : null;
                    // With a target, the view scrolls to 8 dp above the row's top, clamped at 0: a
                    // top of 300 px at 2 px per dp gives 284. Without one, code is restored as the
                    // offset.
                    scrollView.scrollTo(0, target == null ? this.code : Math.max(0, target.getTop() - mainActivity.dpToPx(8.0f)));
                    if (target != null) {
                        ChannelStatus device = mainActivity.sessionHub.findDevice(mainActivity.activeFilter);
                        if (device != null) {
                            ConnectionState connectionState = device.connectionState;
                            // The filter is cleared once the device is neither connecting nor
                            // checking, so later restores use the saved offset. While it is still
                            // connecting, or if no device is found, the filter stays and the jump
                            // repeats.
                            if (connectionState != ConnectionState.CONNECTING && connectionState != ConnectionState.CHECKING) {
                                mainActivity.activeFilter = "";
                            }
                        }
                    }
                    mainActivity.scrollRestorePending = false;
                    return;
                }
                return;
        }
    }
}
