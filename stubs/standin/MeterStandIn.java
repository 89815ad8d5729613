package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Bluetooth LE pressure meter (an MD-S211 "DigiLog" unless told otherwise). It
 * plays the meter's side of the conversation MeterBleSession expects, through Robolectric's
 * ShadowBluetoothLeScanner and ShadowBluetoothGatt: the advertisement with the model code as
 * service data 0x1523, the measuring service df471523 with status, live, records, interval and
 * unit-list characteristics, device information and battery, the status and live notifications,
 * settings reads and writes, and the records commands (5 flag, 4 storage interval, 3 memory,
 * 2 erase, 1 stream) with their type-1 data packets. It sits between the shadow "radio" and the app's
 * BluetoothGattCallback and answers writes the way the meter does: acknowledge, then notify.
 */
public final class MeterStandIn extends BluetoothGattCallback {
    static final String BASE = "-9da9-47cb-abf2-44ba6959979b";
    public static final UUID SERVICE = UUID.fromString("df471523" + BASE);
    public static final UUID STATUS = UUID.fromString("df47152b" + BASE);
    public static final UUID LIVE = UUID.fromString("df471524" + BASE);
    public static final UUID RECORDS = UUID.fromString("df471530" + BASE);
    public static final UUID INTERVAL = UUID.fromString("df471525" + BASE);
    public static final UUID UNITS = UUID.fromString("df47152a" + BASE);
    static final UUID CCC = shortUuid("2902");

    public final String address;
    public final String name;
    public final int modelCode;
    public final String modelText;
    final Handler radio = new Handler(Looper.getMainLooper());
    public BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic status, live, records, interval;

    /** Status: pressure unit 3 (bar) with 2 decimals, temperature in °C (mode 11) with 1 decimal. */
    public byte[] statusPacket = {0, 3, 2, 11, 1, 0, 0, 0};
    /** The internal recording: flag, time range in device seconds and the stored entries. */
    public boolean recording;
    /** The measuring interval the meter reports, in ms (limits 500 to 60000). */
    public int intervalMs = 1000;
    /** The pressure units the meter offers: count, then the codes (bar, psi, mbar). */
    byte[] unitList = {0, 3, 3, 1, 6};
    public long recordStart = 1_700_000_000L;
    public final List<byte[]> entries = new ArrayList<>();

    public MeterStandIn(String address, String name, int modelCode, String modelText) {
        this.address = address;
        this.name = name;
        this.modelCode = modelCode;
        this.modelText = modelText;
    }

    public static UUID shortUuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Switches the phone's Bluetooth on and waits for the app to open a GATT link to this meter. */
    public MeterStandIn switchOn() {
        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(opened -> radio.post(() -> answerConnection(opened)));
        return this;
    }

    /** Sends one advertisement to every scan the app runs. */
    public void advertise(int rssi) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    /** Flags, complete local name, and service data 0x1523 holding the model code. */
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        out.write(text.length + 1); out.write(0x09); out.write(text, 0, text.length);
        out.write(4); out.write(0x16); out.write(0x23); out.write(0x15); out.write(modelCode);
        return out.toByteArray();
    }

    /** Offers the services and reports the link as connected. */
    void answerConnection(BluetoothGatt opened) {
        gatt = opened;
        ShadowBluetoothGatt shadow = shadowOf(opened);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.setRssi(-61);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        status = characteristic(service, STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, statusPacket);
        live = characteristic(service, LIVE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        records = characteristic(service, RECORDS, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        interval = characteristic(service, INTERVAL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                intervalValue());
        characteristic(service, UNITS, BluetoothGattCharacteristic.PROPERTY_READ, unitList);
        BluetoothGattService information = new BluetoothGattService(shortUuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(information, shortUuid("2a24"), BluetoothGattCharacteristic.PROPERTY_READ, modelText.getBytes(StandardCharsets.UTF_8));
        characteristic(information, shortUuid("2a26"), BluetoothGattCharacteristic.PROPERTY_READ, "1.04".getBytes(StandardCharsets.UTF_8));
        BluetoothGattService battery = new BluetoothGattService(shortUuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(battery, shortUuid("2a19"), BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{87});
        for (BluetoothGattService offered : new BluetoothGattService[]{service, information, battery}) shadow.addDiscoverableService(offered);
        for (BluetoothGattCharacteristic notifying : new BluetoothGattCharacteristic[]{status, live, records}) shadow.allowCharacteristicNotification(notifying);
        shadow.notifyConnection(address);
    }

    /** The interval characteristic: the interval and its limits, each a little-endian uint32. */
    byte[] intervalValue() {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(intervalMs).putInt(500).putInt(60000).array();
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID id, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** One live packet: type 2, value and range as raw integers at 2 decimals, temperature at 1 decimal. */
    public void sendLive(int value, int min, int max, int temperature) {
        notify(live, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).put((byte) 0)
                .putInt(value).putInt(min).putInt(max).putShort((short) temperature).array());
    }

    /** The link breaks from the meter's side (out of reach, switched off) with the given GATT status. */
    public void dropLink(int gattStatus) {
        app.onConnectionStateChange(gatt, gattStatus, BluetoothGatt.STATE_DISCONNECTED);
    }

    public void sendStatus() {
        status.setValue(statusPacket);
        notify(status, statusPacket);
    }

    void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        app.onCharacteristicChanged(gatt, characteristic, value.clone());
    }

    /** Adds one stored value: device seconds, pressure, minimum and maximum raw, temperature in 0.1 °C. */
    public void store(long seconds, int pressure, int min, int max, int temperature) {
        entries.add(ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt((int) seconds).put((byte) 0)
                .putInt(max).putInt(min).putInt(pressure).putShort((short) temperature).put((byte) 0x0b).put((byte) 1).array());
    }

    byte[] memory() {
        long end = entries.isEmpty() ? recordStart : ByteBuffer.wrap(entries.get(entries.size() - 1)).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
        return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).putInt((int) recordStart).putInt((int) end)
                .putInt(entries.size()).array();
    }

    // The radio side: every callback goes on to the app; writes are answered afterwards.

    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { app.onConnectionStateChange(g, status, newState); }

    @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }

    @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }

    @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }

    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        app.onCharacteristicRead(g, c, value, status);
    }

    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
        // Once live notifications are on, the meter sends its status.
        if (descriptor.getCharacteristic() == live) radio.post(this::sendStatus);
    }

    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int result) {
        byte[] written = c.getValue().clone();
        if (c == interval) {
            // A new interval (4 bytes) is taken; reading it back gives value and limits again.
            intervalMs = ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN).getInt();
            interval.setValue(intervalValue());
        }
        app.onCharacteristicWrite(g, c, result);
        if (c == records) {
            radio.post(() -> answerRecords(written));
        } else if (c == status && written.length == 1) {
            // A unit change: the meter switches and reports its new status.
            statusPacket[1] = written[0];
            radio.post(this::sendStatus);
        }
    }

    void answerRecords(byte[] command) {
        switch (command[0]) {
            case 5:
                if (command.length > 1) recording = command[1] == 1;
                else notify(records, new byte[]{5, (byte) (recording ? 1 : 0)});
                break;
            case 4:
                notify(records, new byte[]{4, 0, 10, 0});
                break;
            case 3:
                notify(records, memory());
                break;
            case 2:
                entries.clear();
                break;
            case 1:
                for (byte[] entry : entries) notify(records, entry);
                break;
            default:
                break;
        }
    }
}
