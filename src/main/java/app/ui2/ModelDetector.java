/*
 * Turns a device's numeric format code or its free-form model text into a canonical model string,
 * and checks a live reading against an assigned model. resolve prefers the code and uses the name
 * or a stored model only when the code is absent or 0. Text passes through normalize, then the
 * ordered prefix rules in modelFromText, then modelPattern; detectModel returns the marker
 * "mehrdeutig" when its matches disagree. verifyModel builds on detectModel and either returns a
 * supported model or rejects the result with a message. Every member is static and no state is
 * kept.
 */
package app.ui2;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ModelDetector {
    /**
     * Allows an optional prefix and whitespace, underscore or hyphen separators, so "S 151" and
     * "S-151" match alike; the look-arounds stop matches inside longer letter-digit tokens, and
     * both callers uppercase the text first.
     */
    public static final Pattern modelPattern = Pattern.compile("(?<![A-Z0-9])(?:MD[\\s_-]*)?S[\\s_-]*(211T|281P|151|211|281|261|331|152|955)(?![A-Z0-9])");

    /**
     * A known code gives a model confirmed by that code. An unknown non-zero code, such as 8,
     * gives an empty model with no text lookup. A null or 0 code takes the model from the fallback
     * or the name, with the first flag computed below.
     */
    public static Option resolve(Integer code, boolean allowStoredNameFallback, String name, String fallbackModel) {
        String codeModel = code == null ? null : modelForCode(code);
        if (codeModel != null) return new Option(true, codeModel, true);
        if (code != null && code != 0) {
            // Unbekannter Formatcode: kein Modell aus dem Text übernehmen.
            return new Option(true, "", false);
        }

        String fallback = fallbackModel == null ? "" : fallbackModel;
        String nameModel = modelFromText(name);
        boolean hasFallback = fallback.chars().anyMatch(c -> !Character.isWhitespace(c));
        boolean probe = true;
        // The first flag turns false only when stored-name fallback is off, the code is null (0
        // does not qualify), no fallback model is given, and the name neither yields a model nor
        // starts with one of the listed prefixes.
        if (!allowStoredNameFallback && code == null && !hasFallback) {
            String text = normalize(name);
            probe = nameModel != null
                    || matchesPrefix(text, "SM")
                    || matchesPrefix(text, "SMBDPG")
                    || matchesPrefix(text, "DPG");
        }
        // A non-blank fallback model wins over one read from the name; the last flag is false
        // because no code confirmed the model.
        return new Option(probe, hasFallback ? fallback : nameModel, false);
    }


    /**
     * Codes without a case, such as 0 or 8, give null.
     */
    public static String modelForCode(int code) {
        switch (code) {
            case 1: return "MD-S151";
            case 2: return "MD-S331";
            case 3: return "MD-S281";
            case 4: return "MD-S211";
            case 5: return "MD-S152";
            case 6: return "MD-S955";
            case 7: return "MD-S261";
            case 9: return "MD-S211T";
            case 10: return "MD-S281P";
            default: return null;
        }
    }

    /**
     * Every regex hit must agree, and the prefix rules must agree with the regex; if one side
     * finds nothing, the other side's result is returned, and null when both find nothing.
     */
    public static String detectModel(String model) {
        String text = normalize(model);
        String resolved = null;
        Matcher matcher = modelPattern.matcher(text);
        while (matcher.find()) {
            String candidate = "MD-S" + matcher.group(1);
            if (resolved != null && !resolved.equals(candidate)) return "mehrdeutig";
            resolved = candidate;
        }
        String semantic = modelFromText(text);
        if (resolved != null && semantic != null && !resolved.equals(semantic)) return "mehrdeutig";
        return resolved != null ? resolved : semantic;
    }

    /**
     * Prefix rules are tried in order, with longer prefixes before the shorter ones they start
     * with, so the more specific rule wins; conflicting regex hits give null here instead of the
     * marker.
     */
    public static String modelFromText(String model) {
        String text = normalize(model);
        if (matchesPrefix(text, "WLB-DDPG-ECO")) return "MD-S261";
        if (matchesPrefix(text, "WLB-DDPG")) return "MD-S211";
        if (matchesPrefix(text, "WLB-DPG")) return "MD-S281";
        if (matchesPrefix(text, "WLB-PT")) return "MD-S151";
        if (matchesPrefix(text, "WLB-TT")) return "MD-S331";
        if (matchesPrefix(text, "SL")) return "MD-S281";
        if (matchesPrefix(text, "DIGILOG") || matchesPrefix(text, "DIGI-LOG")) return "MD-S211";
        if (matchesPrefix(text, "DTF")) return "MD-S151";
        if (matchesPrefix(text, "DTT")) return "MD-S331";

        String resolved = null;
        Matcher matcher = modelPattern.matcher(text);
        while (matcher.find()) {
            String candidate = "MD-S" + matcher.group(1);
            if (resolved != null && !resolved.equals(candidate)) return null;
            resolved = candidate;
        }
        return resolved;
    }

    /**
     * Null becomes empty, and underscores become hyphens so the prefix rules only need the hyphen
     * form.
     */
    public static String normalize(String model) {
        return model == null ? "" : model.trim().toUpperCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * The prefix must be the whole text or be followed by a hyphen or a space: "SL" matches "SL-2"
     * and "SL 2" but not "SLX".
     */
    public static boolean matchesPrefix(String model, String prefix) {
        return model.equals(prefix) || model.startsWith(prefix + "-") || model.startsWith(prefix + " ");
    }


    public static boolean isSupportedModel(String model) {
        return "MD-S151".equals(model) || "MD-S211".equals(model)
                || "MD-S281".equals(model) || "MD-S261".equals(model);
    }

    /**
     * Checks in order for conflicting live ids, a live model that contradicts a non-blank
     * assignment, no known model, the temperature-sensor model and unsupported models; only a
     * supported model is returned.
     */
    public static String verifyModel(String assignedModel, String liveModel) {
        String assigned = assignedModel == null ? "" : assignedModel;
        String live = detectModel(liveModel);
        if ("mehrdeutig".equals(live)) {
            Failures.throwIllegalArgument("Das Gerät meldet mehrere Modellkennungen. Zuordnung prüfen.");
            return null;
        }
        if (live != null && assigned.chars().anyMatch(c -> !Character.isWhitespace(c))
                && !live.equals(assigned)) {
            throw new IllegalArgumentException("Ausgelesenes Modell " + live
                    + " widerspricht der Zuordnung " + assigned + ". Verbindung ohne "
                    + "Geräteänderung beendet.");
        }
        // Once the checks above pass, the live reading replaces the assignment.
        if (live != null) assigned = live;
        if (assigned.chars().allMatch(Character::isWhitespace)) {
            Failures.throwIllegalArgument("Gerät gefunden, Modell noch unbekannt. Der lesbare Modelltext bestätigt kein unterstütztes Messprofil. Keine Einstellungen geändert.");
            return null;
        }
        if ("MD-S331".equals(assigned)) {
            Failures.throwIllegalArgument("DTT / MD-S331: Temperatursensor erkannt. Das eigene Temperatur-Messprofil ist in dieser Version noch nicht verfügbar. Keine Druckbefehle gesendet.");
            return null;
        }
        if (!isSupportedModel(assigned)) {
            throw new IllegalArgumentException(
                    "Gerät erkannt. Das Messformat " + assigned
                            + " ist noch nicht freigegeben.");
        }
        return assigned;
    }
}
