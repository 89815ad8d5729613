package app.ui2;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/** Decoded record from the device memory. */
public final class DeviceRecord {
    /** Milliseconds from the whole seconds and the record's 1/100 second. */
    public final long timestampMillis;
    public final int rawValueB;
    public final int rawValueC;
    public final int rawValueD;
    public final double scaledB;
    public final double scaledC;
    public final double scaledD;
    public final Double temperatureCelsius;
    public final Integer rawTemperature;
    public final Integer temperatureUnit;
    public final Integer temperatureDecimals;
    public final Double humidityPercent;
    public final String hexDump;
    /** All bytes of this record. */
    public final byte[] rawBytes;

    /**
     * The record starts at data index `offset` and spans `length` bytes. Bytes 0..3 hold unsigned
     * seconds, byte 4 hundredths, then channels D, C and B. Bytes 17..20 hold temperature when
     * present. Bytes 21..24 hold humidity for six-channel records of length 0x19.
     */
    public DeviceRecord(ByteBuffer data, int offset, boolean temperatureCapable, boolean sixChannel,
            int scaleExponent, int length) {
        // byte 4 holds hundredths of a second (0..99).
        int subSecond = data.get(offset + 4) & 0xff;
        MeasurementUtils.requireValid("Ungültiger Sekundenbruchteil im Gerätespeicher.", subSecond <= 99);
        // Example: 1000 s and 25 hundredths give 1_000_250 ms.
        timestampMillis =
                Integer.toUnsignedLong(data.getInt(offset)) * 1_000L + subSecond * 10L;
        rawValueD = data.getInt(offset + 5);
        rawValueC = data.getInt(offset + 9);
        rawValueB = data.getInt(offset + 13);

        // Raw channel values carry a decimal exponent.
        double divisor = Math.pow(10.0, scaleExponent);
        scaledB = rawValueB / divisor;
        scaledC = rawValueC / divisor;
        scaledD = rawValueD / divisor;

        Double celsius = null;
        Integer rawTemperature = null;
        Integer unit = null;
        Integer decimals = null;
        if (temperatureCapable) {
            // Six-channel values are signed. Otherwise they are read as 0..65535, and only values
            // below 32768 are accepted.
            int temperature = data.getShort(offset + 17);
            if (!sixChannel) {
                temperature &= 0xffff;
            }
            unit = data.get(offset + 19) & 0xff;
            decimals = data.get(offset + 20) & 0xff;
            if (decimals <= 5 && (sixChannel || temperature < 32_768)
                    && (unit == 0xb || unit == 0xc || unit == 0xe)) {
                double value = temperature / Math.pow(10.0, decimals);
                // unit 0xc is Fahrenheit
                celsius = unit == 0xc ? (value - 32.0) / 1.8 : value;
            }
            // Raw fields are kept even when no Celsius value is produced.
            rawTemperature = temperature;
        }
        temperatureCelsius = celsius;
        this.rawTemperature = rawTemperature;
        temperatureUnit = unit;
        temperatureDecimals = decimals;

        Double humidity = null;
        if (sixChannel && length == 0x19) {
            int value = data.getShort(offset + 21);
            int humidityUnit = data.get(offset + 23) & 0xff;
            int humidityDecimals = data.get(offset + 24) & 0xff;
            // A raw 0 with 0 decimals counts as no reading. Results outside 0..100 % are dropped.
            if (humidityUnit == 0 && humidityDecimals <= 5 && (value != 0 || humidityDecimals != 0)) {
                double percent = value / Math.pow(10.0, humidityDecimals);
                if (percent >= 0.0 && percent <= 100.0) {
                    humidity = percent;
                }
            }
        }
        humidityPercent = humidity;
        rawBytes = Arrays.copyOfRange(data.array(), offset, offset + length);

        StringBuilder dump = new StringBuilder();
        // The dump starts after the timestamp, channel and, if present, temperature fields.
        int measurementStart = temperatureCapable ? 21 : 17;
        for (int index = measurementStart; index < length; index++) {
            dump.append(String.format(Locale.ROOT, "%02X",
                    data.get(offset + index) & 0xff));
        }
        hexDump = dump.toString();
    }
}
