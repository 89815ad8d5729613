package app.ui2;

/**
 * A mutable rule record. Its defaults are enabled, lower 0 and upper 600, minLimit 400 and
 * maxLimit 500, empty strings and a null group.
 */
public final class RuleConfig {
    public boolean armed;
    public boolean latched;
    public Integer group;
    public long timestamp;
    public String name = "";
    public String unit = "";
    public String sensorId = "";
    public String pointId = "";
    public String startTime = "";
    public String endTime = "";
    public String note = "";
    public String color = "";
    public String comment = "";
    public String tag = "";
    public String suffix = "";
    public boolean enabled = true;
    public double lower = 0.0;
    public double upper = 600.0;
    public String pattern = "";
    public int type = 0;
    public double minLimit = 400.0;
    public double maxLimit = 500.0;

    /**
     * Copies field by field, so a new field must be added here or copies fall back to its default.
     * Strings and Integer are immutable, so sharing them keeps the copy independent.
     */
    public final RuleConfig copy() {
        RuleConfig ruleConfig = new RuleConfig();
        ruleConfig.name = this.name;
        ruleConfig.unit = this.unit;
        ruleConfig.sensorId = this.sensorId;
        ruleConfig.pointId = this.pointId;
        ruleConfig.startTime = this.startTime;
        ruleConfig.endTime = this.endTime;
        ruleConfig.note = this.note;
        ruleConfig.color = this.color;
        ruleConfig.comment = this.comment;
        ruleConfig.tag = this.tag;
        ruleConfig.suffix = this.suffix;
        ruleConfig.armed = this.armed;
        ruleConfig.latched = this.latched;
        ruleConfig.enabled = this.enabled;
        ruleConfig.group = this.group;
        ruleConfig.lower = this.lower;
        ruleConfig.upper = this.upper;
        ruleConfig.pattern = this.pattern;
        ruleConfig.type = this.type;
        ruleConfig.minLimit = this.minLimit;
        ruleConfig.maxLimit = this.maxLimit;
        ruleConfig.timestamp = this.timestamp;
        return ruleConfig;
    }
}
