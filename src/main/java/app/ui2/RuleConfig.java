/*
 * Holds one device's editable settings as public mutable fields. copy returns an independent
 * duplicate that an editor can change and discard without touching the original.
 */
package app.ui2;

/**
 * A device's stored record. Its defaults are analog, lower 0 and upper 600, yellowFrom 400 and
 * redFrom 500, empty strings and a null channelColor.
 */
public final class RuleConfig {
    public boolean demo;
    public boolean addressConfirmed;
    /**
     * This is the only nullable field, and copy passes the same Integer through, which is enough
     * because Integer is immutable.
     */
    public Integer channelColor;
    public long lastSeenAt;
    public String name = "";
    public String unit = "";
    public String sensorId = "";
    public String pointId = "";
    public String printedAddress = "";
    public String serial = "";
    public String dialLabel = "";
    public String photoPath = "";
    public String displayUnit = "";
    public String certificateName = "";
    public String certificatePath = "";
    public boolean analog = true;
    public double lower = 0.0;
    public double upper = 600.0;
    public String rangeUnit = "";
    public int rangeDecimals = 0;
    /**
     * Nothing in this class keeps lower, yellowFrom, redFrom and upper in order.
     */
    public double yellowFrom = 400.0;
    public double redFrom = 500.0;

    /**
     * Each field is assigned by hand, so a new field must be added here too, or copies fall back
     * to its default. Sharing the String references is harmless because Strings are immutable.
     */
    public final RuleConfig copy() {
        RuleConfig copy = new RuleConfig();
        copy.name = this.name;
        copy.unit = this.unit;
        copy.sensorId = this.sensorId;
        copy.pointId = this.pointId;
        copy.printedAddress = this.printedAddress;
        copy.serial = this.serial;
        copy.dialLabel = this.dialLabel;
        copy.photoPath = this.photoPath;
        copy.displayUnit = this.displayUnit;
        copy.certificateName = this.certificateName;
        copy.certificatePath = this.certificatePath;
        copy.demo = this.demo;
        copy.addressConfirmed = this.addressConfirmed;
        copy.analog = this.analog;
        copy.channelColor = this.channelColor;
        copy.lower = this.lower;
        copy.upper = this.upper;
        copy.rangeUnit = this.rangeUnit;
        copy.rangeDecimals = this.rangeDecimals;
        copy.yellowFrom = this.yellowFrom;
        copy.redFrom = this.redFrom;
        copy.lastSeenAt = this.lastSeenAt;
        return copy;
    }
}
