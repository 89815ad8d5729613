package app.ui2;

import de.lanlerel.messen.MainActivity;

import java.util.LinkedHashMap;
import java.util.function.ToLongFunction;

import org.json.JSONObject;

/**
 * Mode 0 gives the entry's time relative to the reference entry. Any other mode looks the string
 * key up in the channel map and returns its timestamp, or 0 when the key is missing.
 */
public final class LongValueFunction implements ToLongFunction {
    public final int mode;
    public final Object source;

    public LongValueFunction(Object obj, int i) {
        this.mode = i;
        this.source = obj;
    }

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        switch (this.mode) {
            case 0:
                JSONObject entry = (JSONObject) obj;
                JSONObject reference = (JSONObject) this.source;
                return MeasurementUtils.getRelativeTime(entry, reference);
            default:
                LinkedHashMap map = (LinkedHashMap) this.source;
                String str = (String) obj;
                int[] colors = MainActivity.chartColors;
                if (map.containsKey(str)) {
                    return ((RuleConfig) map.get(str)).timestamp;
                }
                return 0L;
        }
    }
}
