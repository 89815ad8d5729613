/*
 * Maps values to long keys in one of two modes, using a source object fixed at construction.
 */
package app.ui2;

import java.util.LinkedHashMap;
import java.util.function.ToLongFunction;

import org.json.JSONObject;

public final class LongValueFunction implements ToLongFunction {
    public final int mode;
    public final Object source;

    public LongValueFunction(Object source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object value) {
        switch (this.mode) {
            case 0:
                JSONObject entry = (JSONObject) value;
                JSONObject reference = (JSONObject) this.source;
                // Mode 0 measures each entry against the reference JSONObject held in source,
                // using MeasurementUtils.getRelativeTime.
                return MeasurementUtils.getRelativeTime(entry, reference);
            default:
                LinkedHashMap map = (LinkedHashMap) this.source;
                String key = (String) value;
                // Other modes look the key up in the LinkedHashMap held in source and return its
                // RuleConfig's lastSeenAt. An absent key gives 0.
                if (map.containsKey(key)) {
                    return ((RuleConfig) map.get(key)).lastSeenAt;
                }
                return 0L;
        }
    }
}
