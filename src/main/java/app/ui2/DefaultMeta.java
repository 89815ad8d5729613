package app.ui2;

/**
 * State of the device-memory download shown on the device page, and the defaults for a new
 * recording.
 */
public final class DefaultMeta {
    public boolean running;
    public String address = "";
    public String message = "";
    public String detail = "";
    public long total;
    public long received;
    public long firstTimestamp;
    public long lastTimestamp;
    public long temperatureCount;
    public long humidityCount;
    public String archivedSession = "";
    public String title;
    public String folder;
    public String comment;
}
