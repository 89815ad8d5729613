/*
 * Converts between pressure units and checks inputs for piston area and scale readings. Each
 * factor in unitFactors is pascals per unit, and unitFactor normalizes a spelling before looking
 * it up. Conversions pivot through bar, so both units must resolve, and failures come back as
 * null. effectiveArea, validateLossInputs, gridStep and snapToGrid instead pass invalid input to
 * Failures.throwIllegalArgument, and snapToGrid takes its step from gridStep for the same range.
 */
package app.ui2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Umrechnung der unterstützten Druckeinheiten; die Faktoren sind in Pascal angegeben. */
public abstract class PressureUnits {
    /**
     * Insertion order is kept: getUnitNames returns keys in this order, and unitFactor returns the
     * first key whose normalized form matches.
     */
    public static final LinkedHashMap<String, Double> unitFactors = new LinkedHashMap<>();

    static {
        unitFactors.put("bar", 100000.0);
        unitFactors.put("mbar", 100.0);
        unitFactors.put("\u00b5bar", 0.1);
        unitFactors.put("Pa", 1.0);
        unitFactors.put("hPa", 100.0);
        unitFactors.put("kPa", 1000.0);
        unitFactors.put("MPa", 1_000_000.0);
        unitFactors.put("psi", 6_894.757293168);
        unitFactors.put("N/mm²", 1_000_000.0);
        unitFactors.put("kgf/cm²", 98_066.5);
        unitFactors.put("kg/cm²", 98_066.5);
        unitFactors.put("atm", 101_325.0);
        unitFactors.put("mmH₂O", 9.80665);
        unitFactors.put("cmH₂O", 98.0665);
        unitFactors.put("mH₂O", 9806.65);
        unitFactors.put("inH₂O", 249.08891);
        unitFactors.put("ftH₂O", 2989.06692);
        unitFactors.put("mmHg", 133.322387415);
        unitFactors.put("cmHg", 1333.22387415);
        unitFactors.put("inHg", 3386.388640341);
        unitFactors.put("Torr", 133.32236842105263);
        unitFactors.put("mTorr", 0.13332236842105263);
        unitFactors.put("ksi", 6_894_757.293168);
    }

    public static double effectiveArea(double pistonDiameter, double rodDiameter) {
        if (!Double.isFinite(pistonDiameter) || !Double.isFinite(rodDiameter)
                || pistonDiameter <= 0 || rodDiameter < 0 || rodDiameter >= pistonDiameter) {
            Failures.throwIllegalArgument("Durchmesser prüfen. Die Stange muss kleiner als der Kolben sein.");
            return 0.0;
        }
        // Annulus area π(D²−d²)/4 in the square of the diameter unit; e.g. D=50, d=20 gives
        // π·2100/4 ≈ 1649.3, and d=0 gives the full piston face.
        double area = Math.PI * (pistonDiameter * pistonDiameter - rodDiameter * rodDiameter) / 4.0;
        // Finite diameters can still overflow when squared, e.g. 1e200, so the result is checked
        // again.
        if (!Double.isFinite(area) || area <= 0) {
            Failures.throwIllegalArgument("Keine gültige wirksame Fläche.");
            return 0.0;
        }
        return area;
    }

    /** Prüft die Fläche und den Verlustabschlag in Prozent. */
    public static void validateLossInputs(double areaMm2, double lossPercent) {
        if (!Double.isFinite(areaMm2) || areaMm2 <= 0
                || !Double.isFinite(lossPercent) || lossPercent < 0 || lossPercent > 90) {
            Failures.throwIllegalArgument("Fläche muss positiv sein. Verlustabschlag zwischen 0 und 90 %.");
        }
    }

    public static Double convertToBar(double value, String fromUnit) {
        Double factor = unitFactor(fromUnit);
        // Pascals per unit divided by 100000 gives bar per unit, e.g. psi: 6894.757/100000 ≈
        // 0.0689 bar.
        return scaleValue(value, factor == null ? null : factor / 100000.0);
    }

    public static Double convertFromBar(double valueBar, String toUnit) {
        Double factor = unitFactor(toUnit);
        return scaleValue(valueBar, factor == null ? null : 100000.0 / factor);
    }

    public static Double convertBetweenUnits(double value, String fromUnit, String toUnit) {
        Double bar = convertToBar(value, fromUnit);
        // Pivots through bar, e.g. 1 atm → 1.01325 bar → ×100000/6894.757 ≈ 14.696 psi; null if
        // either unit is unknown or the value is not finite.
        return bar == null ? null : convertFromBar(bar, toUnit);
    }

    public static Double unitFactor(String unit) {
        if (unit == null) {
            return null;
        }
        // Normalizes spelling: " kgf / cm^2 " becomes "kgf/cm2" after trimming, turning ² and ₂
        // into 2, removing spaces and carets, and lowercasing.
        String normalizedUnit = unit.trim()
                .replace("²", "2")
                .replace("₂", "2")
                .replace(" ", "")
                .replace("^", "")
                .toLowerCase(Locale.ROOT);
        // Aliases kg, kgf and kg/cm2 all become kgf/cm2, whose factor equals that of the kg/cm²
        // key.
        if (normalizedUnit.equals("kg/cm2") || normalizedUnit.equals("kg")
                || normalizedUnit.equals("kgf") || normalizedUnit.equals("kg/cm²")
                || normalizedUnit.equals("kgf/cm2")) {
            normalizedUnit = "kgf/cm2";
        }
        if (normalizedUnit.equals("mmh2o") || normalizedUnit.equals("mmwc")) {
            normalizedUnit = "mmh2o";
        }
        if (normalizedUnit.equals("inwc")) {
            normalizedUnit = "inh2o";
        }
        // Both "ubar" and the Greek small mu spelling are mapped to the micro-sign key.
        if (normalizedUnit.equals("ubar") || normalizedUnit.equals("\u03bcbar")) {
            normalizedUnit = "\u00b5bar";
        }
        // Keys get the same ²/₂ replacement and lowercasing, so case never distinguishes units:
        // "mpa" and "MPA" both return the MPa factor.
        for (Map.Entry<String, Double> entry : unitFactors.entrySet()) {
            String candidate = entry.getKey()
                    .replace("²", "2")
                    .replace("₂", "2")
                    .toLowerCase(Locale.ROOT);
            if (candidate.equals(normalizedUnit)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static boolean isKnownUnit(String unit) {
        return unitFactor(unit) != null;
    }

    /**
     * Null for a non-finite value, a null factor, or a product that overflows to infinity.
     */
    public static Double scaleValue(double value, Double factor) {
        if (!Double.isFinite(value) || factor == null) {
            return null;
        }
        double scaledValue = value * factor;
        return Double.isFinite(scaledValue) ? scaledValue : null;
    }

    public static double gridStep(double min, double max) {
        double span = max - min;
        if (!Double.isFinite(min) || !Double.isFinite(max) || !Double.isFinite(span) || span <= 0) {
            Failures.throwIllegalArgument("Messspanne prüfen.");
            return 0.0;
        }
        if (span < 0.01) {
            // Below 0.01 the step sits two decades under the span's decade, e.g. span 0.005:
            // floor(log10) = −3, step 1e−5; Double.MIN_VALUE keeps it positive if pow underflows.
            return Math.max(Double.MIN_VALUE, Math.pow(10.0, Math.floor(Math.log10(span)) - 2.0));
        }
        // Fixed steps otherwise: span under 10 gives 0.01, under 100 gives 0.1, up to 1000
        // inclusive gives 1, larger gives 10.
        if (span < 10) {
            return 0.01;
        }
        if (span < 100) {
            return 0.1;
        }
        if (span <= 1000) {
            return 1;
        }
        return 10;
    }

    public static double snapToGrid(double value, double min, double max) {
        double step = gridStep(min, max);
        if (!Double.isFinite(value)) {
            Failures.throwIllegalArgument("Ablesewert prüfen.");
            return 0.0;
        }
        if (value <= min) {
            return min;
        }
        if (value >= max) {
            return max;
        }
        // BigDecimal.valueOf uses each double's shortest decimal text, so a step such as 0.1 is
        // exact and the offset rounds half up in decimal, e.g. min 0, max 50, value 12.345: 123.45
        // steps → 123 → 12.3.
        BigDecimal minimum = BigDecimal.valueOf(min);
        BigDecimal stepSize = BigDecimal.valueOf(step);
        BigDecimal offset = BigDecimal.valueOf(value)
                .subtract(minimum)
                .divide(stepSize, 0, RoundingMode.HALF_UP);
        double snapped = minimum.add(offset.multiply(stepSize)).doubleValue();
        // Rounding up can pass max, e.g. max 15.06 and value 15.055 snap to 15.1, so the result is
        // clamped again.
        return Math.min(max, Math.max(min, snapped));
    }

    public static String[] getUnitNames() {
        return unitFactors.keySet().toArray(new String[0]);
    }

    public static String[] getUnitSymbols() {
        // A fresh array each call with 21 entries in display order; it omits kgf/cm² and mTorr,
        // and every entry resolves through unitFactor.
        return new String[]{
            "bar",
            "mbar",
            "\u00b5bar",
            "psi",
            "Pa",
            "hPa",
            "kPa",
            "MPa",
            "N/mm²",
            "kg/cm²",
            "mmH₂O",
            "cmH₂O",
            "mH₂O",
            "inH₂O",
            "ftH₂O",
            "mmHg",
            "cmHg",
            "inHg",
            "Torr",
            "atm",
            "ksi",
        };
    }

}
