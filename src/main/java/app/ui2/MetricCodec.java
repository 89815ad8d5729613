package app.ui2;

/**
 * Stored names of the measured quantity (1 pressure, 2 temperature) and of the program modes (1
 * to 4), as the alarm rules and recording programs save them.
 */
public abstract class MetricCodec {

    /** "PRESSURE" gives 1 and "TEMPERATURE" 2. Any other name is refused like an unknown enum name. */
    public static int parseMetric(String name) {
        switch (name) {
            case "PRESSURE": return 1;
            case "TEMPERATURE": return 2;
            default: throw new IllegalArgumentException("Unbekannte Messgröße: " + name);
        }
    }

    public static String metricName(int metric) {
        switch (metric) {
            case 1: return "PRESSURE";
            case 2: return "TEMPERATURE";
            default: throw new IllegalArgumentException("Unbekannte Messgröße: " + metric);
        }
    }

    /** The names saveProgramsToPrefs writes: DELAY 1, WINDOW 2, PERIODIC 3 and CONDITION 4. */
    public static int parseMode(String name) {
        switch (name) {
            case "DELAY": return 1;
            case "WINDOW": return 2;
            case "PERIODIC": return 3;
            case "CONDITION": return 4;
            default: throw new IllegalArgumentException("Unbekannte Aufnahmeart: " + name);
        }
    }

    /** A stored metadata text for the report; null gives "". */
    public static String decode(String text) {
        return text == null ? "" : text;
    }
}
