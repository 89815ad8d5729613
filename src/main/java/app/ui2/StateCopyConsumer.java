package app.ui2;

import java.util.function.Consumer;

/**
 * Copies settings from target into each candidate, which must be a RuleConfig. Otherwise the cast
 * throws ClassCastException.
 */
public final class StateCopyConsumer implements Consumer {
    public final int mode;
    public final RuleConfig target;

    public StateCopyConsumer(RuleConfig target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void accept(Object candidate) {
        switch (mode) {
            case 0:
                RuleConfig value = (RuleConfig) candidate;
                value.analog = target.analog;
                // Mode 0 always copies analog, but copies the limits only into demo rules.
                // Other rules keep their own limits.
                if (value.demo) {
                    value.lower = target.lower;
                    value.upper = target.upper;
                    value.yellowFrom = target.yellowFrom;
                    value.redFrom = target.redFrom;
                }
                break;
            default:
                // Every other mode copies limits, rangeUnit, rangeDecimals and lastSeenAt but leaves analog
                // untouched.
                value = (RuleConfig) candidate;
                value.lower = target.lower;
                value.upper = target.upper;
                value.rangeUnit = target.rangeUnit;
                value.rangeDecimals = target.rangeDecimals;
                value.yellowFrom = target.yellowFrom;
                value.redFrom = target.redFrom;
                value.lastSeenAt = target.lastSeenAt;
                break;
        }
    }
}
