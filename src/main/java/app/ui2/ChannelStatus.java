/*
 * Holds the changing display state of one measurement channel: its label, colors, unit, latest
 * value, temperature and humidity, seen minimum and maximum, signal strength, status texts and
 * connection state, which starts as connecting.
 */
package app.ui2;

public final class ChannelStatus {
    public RuleConfig channel;
    public String label;
    public final int color;
    public String unit = "bar";
    public boolean active;
    public double lastValue;
    public Double temperature;
    public Double humidity;
    public String statusText = "Verbindung wird hergestellt";
    public String note = "";
    public double minSeen = Double.POSITIVE_INFINITY;
    public double maxSeen = Double.NEGATIVE_INFINITY;
    public String hint = "Gerät eingeschaltet und Bluetooth aktiv lassen.";
    public String detail = "Verbindung wird hergestellt";
    public Integer rssi;
    public int seriesColor;
    public int displayMode = 2;
    public long rssiTime;
    public long lastSeen;
    public ConnectionState connectionState = ConnectionState.CONNECTING;

    public ChannelStatus(RuleConfig channel, int color) {
        this.channel = channel;
        // Setting the top byte makes the color fully opaque, so 0x3366cc becomes 0xff3366cc; the
        // series color is the channel's own color made opaque the same way when one is set,
        // otherwise this one.
        int displayColor = color | 0xff000000;
        this.color = displayColor;
        seriesColor = channel.channelColor != null ? channel.channelColor | 0xff000000 : displayColor;
        label = channel.pointId;
    }
}
