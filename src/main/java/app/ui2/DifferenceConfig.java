/*
 * Holds a difference computed from two device measurement points, with JSON reading and writing, a
 * copy, validation and a conversion to a RuleConfig for calculation. fromJson fills a new instance
 * and validates it before returning, so parsed data must pass the same checks as validate. toJson
 * writes the same keys that fromJson reads, so an instance survives a round trip.
 */
package app.ui2;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Difference definition computed from two device measurement points. */
public final class DifferenceConfig {
    /**
     * Each new instance gets a random id with the "difference." prefix, which passes
     * isDifferenceId and the id pattern in validate.
     */
    public String id = "difference." + UUID.randomUUID();
    public String name = "Differenz";
    public String sourceA = "";
    public String sourceB = "";
    public String unit = "bar";
    public double rangeMinBar = -600.0;
    public double rangeMaxBar = 600.0;
    public boolean analog = false;
    public boolean explicit = true;
    public int color = 0xff8052ab;

    public static boolean isDifferenceId(String id) {
        // True for the bare id "difference" or any id with the "difference." prefix; null gives
        // false.
        return "difference".equals(id) || id != null && id.startsWith("difference.");
    }

    public static DifferenceConfig fromJson(JSONObject source) throws JSONException {
        DifferenceConfig difference = new DifferenceConfig();
        // id, name, both sources and both range values are required, so getString or getDouble
        // throws JSONException when one is missing. unit, analog, explicit and color fall back to
        // the field defaults.
        difference.id = source.getString("id");
        difference.name = source.getString("name");
        difference.sourceA = source.getString("sourceA");
        difference.sourceB = source.getString("sourceB");
        difference.unit = source.optString("unit", "bar");
        difference.rangeMinBar = source.getDouble("rangeMinBar");
        difference.rangeMaxBar = source.getDouble("rangeMaxBar");
        difference.analog = source.optBoolean("analog", false);
        difference.explicit = source.optBoolean("explicit", true);
        difference.color = source.optInt("color", 0xff8052ab);
        difference.validate();
        return difference;
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("sourceA", sourceA)
                .put("sourceB", sourceB)
                .put("unit", unit)
                .put("rangeMinBar", rangeMinBar)
                .put("rangeMaxBar", rangeMaxBar)
                .put("analog", analog)
                .put("explicit", explicit)
                .put("color", color);
    }

    /**
     * Every field is a primitive or a String, so a field-by-field copy gives an independent
     * instance.
     */
    public final DifferenceConfig copy() {
        DifferenceConfig difference = new DifferenceConfig();
        difference.id = id;
        difference.name = name;
        difference.sourceA = sourceA;
        difference.sourceB = sourceB;
        difference.unit = unit;
        difference.rangeMinBar = rangeMinBar;
        difference.rangeMaxBar = rangeMaxBar;
        difference.analog = analog;
        difference.explicit = explicit;
        difference.color = color;
        return difference;
    }

    /**
     * The fields are mapped by position, not by name: id goes to name, name to unit, unit to
     * displayUnit, and color to channelColor. For -600..600 the range is 1200, so yellowFrom is 200
     * and redFrom is 400.
     */
    public final RuleConfig toCalcSpec(String categories, boolean visible) {
        RuleConfig spec = new RuleConfig();
        spec.name = id;
        spec.unit = name;
        spec.sensorId = "Berechnung";
        spec.pointId = categories;
        spec.serial = sourceA + " minus " + sourceB;
        spec.displayUnit = unit;
        spec.demo = visible;
        spec.analog = analog;
        spec.channelColor = color;
        spec.lower = rangeMinBar;
        spec.upper = rangeMaxBar;
        double range = spec.upper - spec.lower;
        spec.yellowFrom = spec.lower + range * 2.0 / 3.0;
        spec.redFrom = spec.lower + range * 5.0 / 6.0;
        return spec;
    }

    public final void validate() {
        // An id may have up to 100 letters, digits, dots, underscores and hyphens, for example
        // "difference.a1-b2".
        if (!isDifferenceId(id) || id.length() > 100 || !id.matches("[a-zA-Z0-9._-]+")) {
            Failures.throwIllegalArgument("Ungültige Differenzkennung.");
            return;
        }
        if (name == null || name.isBlank() || name.length() > 80) {
            Failures.throwIllegalArgument("Bitte einen Namen mit höchstens 80 Zeichen angeben.");
            return;
        }
        // Both sources must be set, must differ and must not be differences themselves, so one
        // difference cannot be built from another.
        if (sourceA == null || sourceA.isBlank() || sourceB == null || sourceB.isBlank()
                || sourceA.equals(sourceB) || isDifferenceId(sourceA) || isDifferenceId(sourceB)) {
            Failures.throwIllegalArgument("Bitte zwei unterschiedliche Gerätemesspunkte wählen.");
            return;
        }
        // A unit counts as supported when converting 1.0 of it to bar gives a non-null result.
        if (PressureUnits.convertToBar(1.0, unit) == null) {
            Failures.throwIllegalArgument("Bitte eine unterstützte Druckeinheit wählen.");
            return;
        }
        // The span check catches overflow: -1e308 and 1e308 are each finite, but their difference
        // is infinite, so this range is rejected.
        if (!Double.isFinite(rangeMinBar) || !Double.isFinite(rangeMaxBar)
                || rangeMinBar >= rangeMaxBar || !Double.isFinite(rangeMaxBar - rangeMinBar)) {
            Failures.throwIllegalArgument("Bitte eine aufsteigende, endliche Bezugsskala wählen.");
        }
    }
}
