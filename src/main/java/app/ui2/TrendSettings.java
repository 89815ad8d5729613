/*
 * Holds the trend chart display options stored in SharedPreferences under keys starting with
 * "trend.". load builds a new instance, falling back to defaults for an unknown mode or unit and
 * copying the stored channel sets into its own sets. copy returns an instance with the same values
 * and its own separate sets, so editing one set leaves the other unchanged.
 */
package app.ui2;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class TrendSettings {
    // 1 = COMMON, 2 = PERCENT, 3 = SEPARATE
    public int mode = 1;
    public String unit = "auto";
    public String zoneChannel = "";
    public boolean fullRange, alarms, zoneLines, zoneBands;
    public final HashSet<String> hiddenChannels = new HashSet<>(), minMaxChannels = new HashSet<>();

    public static TrendSettings load(SharedPreferences preferences) {
        TrendSettings settings = new TrendSettings();
        try {
            // A missing key gives "COMMON"; a stored null value throws NullPointerException, which
            // is not caught here.
            String name = preferences.getString("trend.mode", "COMMON");
            if (name == null) {
                throw new NullPointerException("Name is null");
            }
            int mode;
            if (name.equals("COMMON")) {
                mode = 1;
            } else if (name.equals("PERCENT")) {
                mode = 2;
            } else if (name.equals("SEPARATE")) {
                mode = 3;
            } else {
                // Any IllegalArgumentException from this call skips the assignment below, and mode
                // stays at 1.
                Failures.throwIllegalArgument("No enum constant de.valora.messen.TrendOptions.Mode.".concat(name));
                mode = 0;
            }
            settings.mode = mode;
        } catch (IllegalArgumentException ignored) {
            // Unknown names keep the default mode.
        }
        settings.unit = preferences.getString("trend.unit", "auto");
        // Any unit other than "auto" that isKnownUnit rejects falls back to "auto".
        if (!settings.unit.equals("auto") && !PressureUnits.isKnownUnit(settings.unit)) settings.unit = "auto";
        settings.zoneChannel = preferences.getString("trend.zoneChannel", "");
        settings.fullRange = preferences.getBoolean("trend.fullRange", false);
        settings.alarms = preferences.getBoolean("trend.alarms", false);
        settings.zoneLines = preferences.getBoolean("trend.zoneLines", false);
        settings.zoneBands = preferences.getBoolean("trend.zoneBands", false);
        // The stored sets are copied into this object's own sets rather than kept as they are
        // returned.
        Set<String> hidden = preferences.getStringSet("trend.hidden", new HashSet<>());
        settings.hiddenChannels.addAll(hidden);
        Set<String> minMax = preferences.getStringSet("trend.minMax", new HashSet<>());
        settings.minMaxChannels.addAll(minMax);
        return settings;
    }

    /**
     * The strings are shared, while the two channel sets are new copies.
     */
    public TrendSettings copy() {
        TrendSettings copy = new TrendSettings();
        copy.mode = mode;
        copy.unit = unit;
        copy.zoneChannel = zoneChannel;
        copy.fullRange = fullRange;
        copy.alarms = alarms;
        copy.zoneLines = zoneLines;
        copy.zoneBands = zoneBands;
        copy.hiddenChannels.addAll(hiddenChannels);
        copy.minMaxChannels.addAll(minMaxChannels);
        return copy;
    }
}
