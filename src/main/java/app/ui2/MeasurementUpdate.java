package app.ui2;

/**
 * One parsed live packet: the value and the meter's range in the status unit, with temperature and
 * humidity where the meter sends them. The device-order bounds and raw integers of the packet are
 * not kept.
 */
public final class MeasurementUpdate {
    public final double value;
    public final double lower;
    public final double upper;
    public final String unit;
    public final int decimals;
    public final long timestamp;
    public final Double temperature;
    public final Double humidity;

    public MeasurementUpdate(double value, double lower, double upper, String unit, int decimals, long timestamp,
                             Double temperature, double deviceMin, double deviceMax, int rawValue, int rawMin,
                             int rawMax, Double humidity) {
        this.value = value;
        this.lower = lower;
        this.upper = upper;
        this.unit = unit;
        this.decimals = decimals;
        this.timestamp = timestamp;
        this.temperature = temperature;
        this.humidity = humidity;
    }
}
