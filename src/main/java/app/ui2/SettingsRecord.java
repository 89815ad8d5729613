package app.ui2;

/**
 * One device action for the settings panel. action is the code from ActionCodes.Modes; interval,
 * code and name carry the value the action writes.
 */
public final class SettingsRecord {
    public final int action;
    public final long interval;
    public final int code;
    public final String name;
    public final boolean confirmed;

    public SettingsRecord(int action, long interval, int code, String name, boolean confirmed) {
        this.action = action;
        this.interval = interval;
        this.code = code;
        this.name = name;
        this.confirmed = confirmed;
    }

    /** An action without a value, e.g. reading the memory status. */
    public static SettingsRecord create(int action, boolean confirmed) {
        return new SettingsRecord(action, 0L, 0, "", confirmed);
    }
}
