package app.ui2;

/**
 * CSV columns of one recorded device: its key (M1, D1, …), the column indexes (-1 when absent),
 * the display unit and the description row text.
 */
public final class DeviceColumn {
    public String id;
    public String key;
    public int valueColumn;
    public int temperatureColumn;
    public int humidityColumn;
    public String unit;
    public String description;
}
