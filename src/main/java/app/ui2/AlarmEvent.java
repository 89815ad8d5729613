package app.ui2;

/** Ein Eintrag der Alarmchronik: Regel, Quelle, Ereignisart, Text und Zeitpunkt. */
public final class AlarmEvent {
    public final String id;
    public final String ruleId;
    public final String ruleName;
    public final String sourceId;
    /** START, END, ACK, TEST_START or TEST_END. */
    public final String type;
    public final String message;
    /** Wall-clock time in milliseconds. */
    public final long at;

    public AlarmEvent(String id, String ruleId, String ruleName, String sourceId, String type, String message, long at) {
        this.id = id;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.sourceId = sourceId;
        this.type = type;
        this.message = message;
        this.at = at;
    }
}
