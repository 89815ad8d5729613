package app.ui2;

import java.util.function.Consumer;

/**
 * Copies settings from one rule onto each accepted rule.
 */
public final class SettingsCopier implements Consumer {
    /** Rule whose settings are copied. */
    public final RuleConfig source;
    /**
     * Both flags only decide whether label is written as the color; unit, end time and note are
     * always copied.
     */
    public final boolean copyBase;
    public final boolean copyExtra;
    /** Value set as color when either flag is set. */
    public final String label;

    /** Constructs the bulk-copy operation. */
    public SettingsCopier(RuleConfig source, boolean copyBase, boolean copyExtra, String label) { this.source=source; this.copyBase=copyBase; this.copyExtra=copyExtra; this.label=label; }

    /** Copies the settings onto one target rule. */
    @Override public void accept(Object value) { RuleConfig destination=(RuleConfig)value; destination.unit=source.unit; destination.serial=source.serial; destination.dialLabel=source.dialLabel; if(copyBase||copyExtra) destination.photoPath=label; }
}
