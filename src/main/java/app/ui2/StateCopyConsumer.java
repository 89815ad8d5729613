package app.ui2;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.function.Consumer;

/**
 * Copies settings from target into each candidate, which must be a RuleConfig. Otherwise the cast
 * throws ClassCastException.
 */
public final class StateCopyConsumer implements Consumer {
    public final int mode;
    public final RuleConfig target;

    public StateCopyConsumer(RuleConfig config, int copyMode) {
        mode = copyMode;
        target = config;
    }

    @Override
    public void accept(Object candidateObject) {
        switch (mode) {
            case 0:
                // Reading the static array makes sure the owning class is initialised.
                int[] unused = MainActivity.chartColors;
                RuleConfig value = (RuleConfig) candidateObject;
                value.enabled = target.enabled;
                // Mode 0 always copies enabled, but copies the limits only into armed rules.
                // Unarmed rules keep their own limits.
                if (value.armed) {
                    value.lower = target.lower;
                    value.upper = target.upper;
                    value.minLimit = target.minLimit;
                    value.maxLimit = target.maxLimit;
                }
                break;
            default:
                // Every other mode copies limits, pattern, type and timestamp but leaves enabled
                // untouched.
                int[] colors = SessionHub.colorPalette; value = (RuleConfig) candidateObject;
                value.lower = target.lower;
                value.upper = target.upper;
                value.pattern = target.pattern;
                value.type = target.type;
                value.minLimit = target.minLimit;
                value.maxLimit = target.maxLimit;
                value.timestamp = target.timestamp;
                break;
        }
    }
}
