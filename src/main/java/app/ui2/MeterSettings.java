/*
 * Holds what has been read from one meter and decides which setting writes are allowed.
 * applyCharacteristic parses each read by key into typed fields. It first clears that key's entry
 * in messages and, on a parse error, stores the error text there before rethrowing; handleRecords
 * does the parsing for the tagged replies of the records channel. getWriteBlockReason combines
 * readiness, profile checks, those messages and the stored GATT property bits into a reason, which
 * is empty when the write is allowed. writeRequest runs that check first and then validates the
 * request's values.
 */
package app.ui2;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Settings and state of one meter, filled from characteristic reads. The access checks use the
 * standard GATT property bits. A key without properties counts as 0 and allows nothing.
 */
public final class MeterSettings {
    public final String deviceModel;
    /**
     * Property bits per characteristic key, filled from outside; canRead, canWrite and canNotify
     * test them.
     */
    public final LinkedHashMap<String, Integer> properties = new LinkedHashMap<>();
    /**
     * Last error per characteristic key, plus "profile" for a model mismatch; a "profile" or
     * "name" entry blocks the matching writes.
     */
    public final LinkedHashMap<String, String> messages = new LinkedHashMap<>();
    /**
     * Unit codes offered by the device in the order received, each mapped to its name; only codes
     * that pressureUnitName knows are kept.
     */
    public final LinkedHashMap<Integer, String> units = new LinkedHashMap<>();
    /**
     * Copy of the last accepted status read; set to null when a status read fails.
     */
    public byte[] status;
    public Long interval;
    public Long intervalMin;
    public Long intervalMax;
    public Integer storageUnit;
    public Integer storageInterval;
    public String name = "";
    public String model = "";
    public String firmware = "";
    public String hardware = "";
    public Integer battery;
    public Boolean recordFlag;
    public boolean profileMatched = true;
    public boolean extendedStatus;
    public boolean ready;
    public boolean modelChecked;
    /**
     * Emptied when a kind-3 records reply reports a different range, total or flags.
     */
    public List<SampleKey> recordList = Collections.emptyList();
    public Long recordStart;
    public Long recordEnd;
    public Long recordTotal;
    public int recordFlags;

    public MeterSettings(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * Decodes strictly, so malformed bytes reach the catch instead of becoming replacement
     * characters, then strips trailing NUL padding: bytes 41 42 00 00 give "AB". Invalid text is
     * passed to Failures.throwIllegalArgument.
     */
    public static String decodeUtf8(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString().replaceAll("\\x00+$", "");
        } catch (CharacterCodingException e) {
            Failures.throwIllegalArgument("Gerätetext ist nicht gültig UTF-8.");
            return null;
        }
    }

    /**
     * Reads four bytes from offset as a little-endian unsigned value: FF FF FF FF gives
     * 4294967295, not -1. Callers check the array length first.
     */
    public static long readUint32LE(int offset, byte[] data) {
        return Integer.toUnsignedLong(ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    /**
     * Codes 0 to 10 and 15 to 21 have names; 11 to 14 and all others give null, which callers
     * treat as an unknown unit.
     */
    public static String pressureUnitName(int code) {
        switch (code) {
            case 0:
                return "kPa";
            case 1:
                return "psi";
            case 2:
                return "kgf/cm²";
            case 3:
                return "bar";
            case 4:
                return "MPa";
            case 5:
                return "mH₂O";
            case 6:
                return "mbar";
            case 7:
                return "Pa";
            case 8:
                return "cmH₂O";
            case 9:
                return "mmHg";
            case 10:
                return "Torr";
            default:
                switch (code) {
                    case 15:
                        return "inHg";
                    case 16:
                        return "inH₂O";
                    case 17:
                        return "inWC";
                    case 18:
                        return "mTorr";
                    case 19:
                        return "atm";
                    case 20:
                        return "mmH₂O";
                    case 21:
                        return "cmHg";
                    default:
                        return null;
                }
        }
    }

    public final void applyCharacteristic(String key, byte[] data) {
        // Clearing first means a successful read removes an older error for the same key.
        this.messages.remove(key);
        try {
            // Each case confirms its hash match with equals, so an unknown key matches no case and
            // changes nothing beyond the removed message.
            switch (key.hashCode()) {
                case -892481550:
                    if (key.equals("status")) {
                        // Needs at least three bytes, with byte 2 at most 5 and byte 1 a known
                        // unit code: 00 03 02 passes with unit 3.
                        if (data.length < 3 || (data[2] & 255) > 5 || pressureUnitName(data[1] & 255) == null) {
                            throw new IllegalArgumentException("Druckstatus unvollständig oder unbekannt.");
                        }
                        this.status = data.clone();
                        return;
                    }
                    break;
                case -555337285:
                    if (key.equals("firmware")) {
                        this.firmware = decodeUtf8(data);
                        return;
                    }
                    break;
                case -331239923:
                    if (key.equals("battery")) {
                        // Cleared before validation so a bad reading leaves null rather than the
                        // previous level; the valid range is 0 to 100.
                        this.battery = null;
                        if (data.length < 1 || (data[0] & 255) > 100) {
                            throw new IllegalArgumentException("Ungültiger Batteriestand.");
                        }
                        this.battery = Integer.valueOf(data[0] & 255);
                        return;
                    }
                    break;
                case 3373707:
                    if (key.equals("name")) {
                        this.name = decodeUtf8(data);
                        return;
                    }
                    break;
                case 104069929:
                    if (key.equals("model")) {
                        String text = decodeUtf8(data);
                        this.model = text;
                        String detectedModel = ModelDetector.detectModel(text);
                        // A null detection leaves the profile state unchanged and an exact match
                        // clears any mismatch message. Any other result stores a mismatch under
                        // "profile", which getWriteBlockReason returns for every action until a
                        // matching read clears it.
                        if (detectedModel == null || detectedModel.equals(this.deviceModel)) {
                            if (this.deviceModel.equals(detectedModel)) {
                                this.messages.remove("profile");
                                this.profileMatched = true;
                                return;
                            }
                            return;
                        }
                        this.messages.put("profile", "Ausgelesenes Modell " + detectedModel + " widerspricht dem gewählten Profil " + this.deviceModel + ". Keine Änderungen freigegeben.");
                        return;
                    }
                    break;
                case 111433583:
                    if (key.equals("units")) {
                        this.units.clear();
                        // Byte 1 is the count and the codes follow from byte 2: 00 03 00 03 0C
                        // yields kPa and bar, while 12 has no name and is skipped.
                        if (data.length < 2 || data.length < (data[1] & 255) + 2) {
                            throw new IllegalArgumentException("Einheitenliste unvollständig.");
                        }
                        for (int index = 0; index < (data[1] & 255); index++) {
                            int unitCode = data[index + 2] & 255;
                            String unitName = pressureUnitName(unitCode);
                            if (unitName != null) {
                                this.units.put(Integer.valueOf(unitCode), unitName);
                            }
                        }
                        return;
                    }
                    break;
                case 116909544:
                    if (key.equals("hardware")) {
                        this.hardware = decodeUtf8(data);
                        return;
                    }
                    break;
                case 570418373:
                    if (key.equals("interval")) {
                        // All three are cleared first, so a failed read leaves no old bounds for
                        // encodeMillis.
                        this.interval = null;
                        this.intervalMin = null;
                        this.intervalMax = null;
                        if (data.length < 12) {
                            throw new IllegalArgumentException("Messintervall benötigt 12 Byte.");
                        }
                        long value = readUint32LE(0, data);
                        long min = readUint32LE(4, data);
                        long max = readUint32LE(8, data);
                        // The three values are the current interval, minimum and maximum: min 100,
                        // max 60000 and value 1000 pass, while min 0 or a value outside the bounds
                        // fails.
                        if (min == 0 || min > max || value < min || value > max) {
                            throw new IllegalArgumentException("Ungültige Messintervallgrenzen.");
                        }
                        this.interval = Long.valueOf(value);
                        this.intervalMin = Long.valueOf(min);
                        this.intervalMax = Long.valueOf(max);
                        return;
                    }
                    break;
                case 1082596930:
                    if (key.equals("records")) {
                        handleRecords(data);
                        return;
                    }
                    break;
            }
        } catch (IllegalArgumentException e) {
            // On failure status is dropped, and the message is kept under the key for
            // getWriteBlockReason while the exception still reaches the caller.
            if (key.equals("status")) {
                this.status = null;
            }
            this.messages.put(key, e.getMessage());
            throw e;
        }
    }

    /**
     * Byte 0 selects the reply kind. A reply that fits no accepted kind and length, such as kind 5
     * with byte 1 = 2, reaches the final throw.
     */
    public final void handleRecords(byte[] data) {
        if (data.length == 0) {
            Failures.throwIllegalArgument("Leere Speicherantwort.");
            return;
        }
        int kind = data[0] & 255;
        if (kind == 5 && data.length >= 2 && (data[1] & 255) <= 1) {
            this.recordFlag = Boolean.valueOf(data[1] == 1);
            return;
        }
        // Kind 4 carries a unit and a little-endian 16-bit value: 04 00 1E 00 is unit 0, value 30.
        // The value is checked before any field is set, so a rejected reply keeps the previous
        // values.
        if (kind == 4 && data.length >= 4) {
            int unit = data[1] & 255;
            int value = (data[2] & 255) | ((data[3] & 255) << 8);
            checkStorageInterval(unit, value);
            this.storageUnit = Integer.valueOf(unit);
            this.storageInterval = Integer.valueOf(value);
            return;
        }
        if (kind == 3 && data.length >= 13) {
            long start = readUint32LE(1, data);
            long end = readUint32LE(5, data);
            long total = readUint32LE(9, data);
            // Flags come from bytes 13 and 14 only for the profile named and an exactly 32-byte
            // reply; otherwise they are 0.
            int flags = (this.deviceModel.equals("MD-S261") && data.length == 32) ? (data[13] & 255) | ((data[14] & 255) << 8) : 0;
            // A reversed range is rejected only when total is above 0 and flags are at most 1, and
            // flags may never exceed total: total 0 with start after end passes.
            if ((total > 0 && start > end && flags <= 1) || flags > total) {
                Failures.throwIllegalArgument("Ungültiger Speicherzeitraum.");
                return;
            }
            // A changed memory range invalidates records read before
            if (!Objects.equals(this.recordStart, Long.valueOf(start)) || !Objects.equals(this.recordEnd, Long.valueOf(end)) || !Objects.equals(this.recordTotal, Long.valueOf(total)) || this.recordFlags != flags) {
                this.recordList = Collections.emptyList();
            }
            this.recordStart = Long.valueOf(start);
            this.recordEnd = Long.valueOf(end);
            this.recordTotal = Long.valueOf(total);
            this.recordFlags = flags;
            return;
        }
        throw new IllegalArgumentException("Speicherantwort " + kind + " unvollständig oder unbekannt.");
    }

    public final byte[] encodeMillis(long millis) {
        // Needs interval bounds from an earlier read. The int cast keeps the low 32 bits, so
        // values above Integer.MAX_VALUE still encode as unsigned; 1000 gives E8 03 00 00.
        if (this.intervalMin == null || this.intervalMax == null || millis < this.intervalMin.longValue() || millis > this.intervalMax.longValue() || millis > 4294967295L) {
            Failures.throwIllegalArgument("Ganze Millisekunden innerhalb der ausgelesenen Gerätegrenzen eingeben.");
            return null;
        }
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) millis).array();
    }

    public final byte[] buildStorageInterval(int unit, int value) {
        if (!this.deviceModel.equals("MD-S281") && !this.deviceModel.equals("MD-S261")) {
            Failures.throwIllegalArgument("Speicherintervall-Schreibformat nicht freigegeben.");
            return null;
        }
        checkStorageInterval(unit, value);
        // The layout is kind 4, unit and a 16-bit value, the same as kind-4 replies in
        // handleRecords; byte order affects only the value. Unit 0 and 30 give 04 00 1E 00
        // little-endian or 04 00 00 1E big-endian, and the value check caps at 1000, so the short
        // cast cannot overflow.
        return ByteBuffer.allocate(4).order(this.deviceModel.equals("MD-S261") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).put((byte) 4).put((byte) unit).putShort((short) value).array();
    }

    public final boolean isStatusValid() {
        byte[] status = this.status;
        // The valid length depends on the profile: at least 11 bytes for one model and exactly 8
        // for two others, while every other profile counts as invalid.
        if (status != null && ((this.deviceModel.equals("MD-S261") && status.length >= 11) || ((this.deviceModel.equals("MD-S211") || this.deviceModel.equals("MD-S281")) && this.status.length == 8))) {
            return true;
        }
        return false;
    }

    public final boolean isSupportedModel() {
        // The fourth model accepted by getWriteBlockReason is not listed, so actions that call
        // this stay blocked for it.
        return Arrays.asList("MD-S211", "MD-S281", "MD-S261").contains(this.deviceModel);
    }

    public final boolean canNotify(String key) {
        return (this.properties.getOrDefault(key, 0).intValue() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
    }

    public final boolean canRead(String key) {
        return (this.properties.getOrDefault(key, 0).intValue() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public final LinkedHashMap<Integer, String> getDisplayOptions() {
        LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
        // Option codes differ by profile: one model uses 1 and 2, and two others use 0 to 4 with
        // different labels for 2 and 3. Any other profile gets an empty map, which blocks the
        // display action.
        if (this.deviceModel.equals("MD-S281")) {
            options.put(1, "MAX");
            options.put(2, "MIN");
        } else if (this.deviceModel.equals("MD-S211") || this.deviceModel.equals("MD-S261")) {
            options.put(0, "MAX");
            options.put(1, "MIN");
            options.put(2, this.deviceModel.equals("MD-S211") ? "Temperatur °C" : "Temperatur");
            options.put(3, this.deviceModel.equals("MD-S211") ? "Temperatur °F" : "Luftfeuchte (% r. F.)");
            options.put(4, "Messbereichsende (FS)");
        }
        return options;
    }

    public final boolean hasExtendedStatus() {
        // A valid status always counts; otherwise only one profile with extendedStatus set and a
        // status of exactly 10 bytes qualifies.
        if (!isStatusValid()) {
            byte[] status = this.status;
            return this.deviceModel.equals("MD-S261") && this.extendedStatus && status != null && status.length == 10;
        }
        return true;
    }

    public final String getWriteBlockReason(int action) {
        // General checks come first in a fixed order (ready, known model, mismatch message,
        // confirmed profile), so their reasons take precedence over any per-action reason; an
        // empty string means allowed.
        if (!this.ready) {
            return "Gerät verbinden und Einstellungen neu lesen.";
        }
        if (!Arrays.asList("MD-S151", "MD-S211", "MD-S281", "MD-S261").contains(this.deviceModel)) {
            return "Für dieses Modell sind die Steuerformate noch nicht freigegeben.";
        }
        if (this.messages.containsKey("profile")) {
            return this.messages.get("profile");
        }
        if (!this.profileMatched) {
            return "Die Modellzuordnung beruht bisher auf dem Funknamen oder gespeicherten Profil. Livewerte sind lesbar, Geräteänderungen bleiben bis zur Bestätigung durch Modellkennung oder Modelltext gesperrt.";
        }
        // The action's index in ActionCodes.Modes picks the check; indexes without a case fall to
        // default, which needs records write and notify.
        switch (ActionCodes.Modes.indexOf(action)) {
            case 0:
                if (this.status == null || !canRead("status") || !canWrite("status") || this.units.isEmpty()) {
                    return "Keine gültige angebotene Druckeinheitenliste, kein gültiger Status oder kein rücklesbarer Schreibzugriff.";
                }
                break;
            case 1:
                if (!canRead("interval") || !canWrite("interval") || this.interval == null) {
                    return "Das Gerät liefert keine gültigen Messintervallgrenzen oder keinen rücklesbaren Schreibzugriff.";
                }
                break;
            case 2:
                if (getDisplayOptions().isEmpty() || !hasExtendedStatus() || !canRead("status") || !canWrite("status")) {
                    return "Für diese Firmware fehlt ein bestätigtes erweitertes Statusformat oder der Schreibzugriff. Direkt am Gerät einstellen.";
                }
                break;
            case 3:
                if (!canRead("name") || !canWrite("name") || this.messages.containsKey("name")) {
                    return "Der Namenskanal 1540 bzw. 2A00 ist nicht les- und schreibbar.";
                }
                break;
            case 4:
                if (!isSupportedModel() || !canWrite("time")) {
                    return "Gerätezeit für dieses Modell oder diesen Zugriff nicht verfügbar.";
                }
                break;
            case 8:
                // For this profile the write is refused before any access check.
                if (this.deviceModel.equals("MD-S211")) {
                    return "DigiLog: Speicherintervall ist lesbar, sein Schreibformat ist nicht eindeutig belegt.";
                }
                if (!isSupportedModel() || !canWrite("records") || !canNotify("records")) {
                    return "Das passende Gerät bietet keinen Speicherkanal mit Schreiben und Antworten an.";
                }
                break;
            case 9:
                // Accepts any stored status for one model but needs a valid status for the others,
                // plus live write and status read.
                if (this.status == null || (!this.deviceModel.equals("MD-S151") && !isStatusValid()) || !canWrite("live") || !canRead("status")) {
                    return "Nullstellungsformat oder benötigter Zugriff für dieses Modell nicht bestätigt.";
                }
                break;
            default:
                if (!isSupportedModel() || !canWrite("records") || !canNotify("records")) {
                    return "Das passende Gerät bietet keinen Speicherkanal mit Schreiben und Antworten an.";
                }
                break;
        }
        return "";
    }

    public final int getStatusCode() {
        byte[] status = this.status;
        // Byte 1 is returned, which applyCharacteristic accepts only as a known unit code; -1
        // means no status of at least three bytes is held.
        if (status != null && status.length >= 3) {
            return status[1] & 255;
        }
        return -1;
    }

    public final void writeRequest(SettingsRecord request) {
        long value = request.interval;
        int action = request.action;
        int selected = request.code;
        // Checks without sending anything: first getWriteBlockReason, then the request's values
        // for that action; indexes without a case need only the block check.
        String writeBlockReason = getWriteBlockReason(action);
        if (!writeBlockReason.isEmpty()) {
            Failures.throwIllegalArgument(writeBlockReason);
            return;
        }
        switch (ActionCodes.Modes.indexOf(action)) {
            case 0:
                if (!this.units.containsKey(Integer.valueOf(selected))) {
                    Failures.throwIllegalArgument("Diese Druckeinheit wurde vom Gerät nicht angeboten.");
                    return;
                }
                break;
            case 1:
                // Called for its range check; the encoded bytes are not used here.
                encodeMillis(value);
                break;
            case 2:
                if (!getDisplayOptions().containsKey(Integer.valueOf(selected))) {
                    Failures.throwIllegalArgument("Zweitanzeige passt nicht zum Modell.");
                    return;
                }
                break;
            case 3:
                String newName = request.name;
                // Allows 1 to 20 ASCII letters, digits, underscores or hyphens: "Tank_1" passes,
                // while an empty name or one of 21 characters fails.
                if (newName == null || !newName.matches("[A-Za-z0-9_-]{1,20}")) {
                    Failures.throwIllegalArgument("Name: 1 bis 20 Buchstaben A-Z, Ziffern, Bindestriche oder Unterstriche.");
                    return;
                }
                newName.getBytes(StandardCharsets.UTF_8);
                break;
            case 8:
                // Here code carries the unit and the interval field carries the storage value.
                buildStorageInterval(selected, (int) value);
                break;
            case 9:
            case 10:
                if (!request.confirmed) {
                    Failures.throwIllegalArgument("Die gesonderte Bestätigung dieser Aktion fehlt.");
                    return;
                }
                break;
        }
    }

    public final void checkStorageInterval(int unit, int value) {
        // Unit 0 allows 1 to 60 and unit 1 allows 1 to 30. Unit 2 is allowed only for one profile,
        // from 100 to 1000 and not below the read interval, so it fails while interval is null:
        // with interval 250, 200 is rejected and 500 accepted.
        if (unit == 0) {
            if (value >= 1 && value <= 60) {
                return;
            }
        } else if (unit == 1) {
            if (value >= 1 && value <= 30) {
                return;
            }
        } else if (unit == 2 && this.deviceModel.equals("MD-S261") && value >= 100 && value <= 1000) {
            if (this.interval != null && value >= this.interval.longValue()) {
                return;
            }
        }
        Failures.throwIllegalArgument("Speicherintervall: 1 bis 60 s oder 1 bis 30 min; S261 zusätzlich 100 bis 1000 ms, nicht kürzer als das Messintervall.");
    }

    public final boolean canWrite(String key) {
        // Tests only the write bit; write-without-response alone does not count.
        return (this.properties.getOrDefault(key, 0).intValue() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }
}
