/*
 * Provides the static helpers that the app's screens and services share, grouped around a few
 * flows. Alarm rules are checked by validateAlarm and then stepped by evaluateAlarm, which returns
 * a new state plus an event code. Recording programs are stepped by updateAutomation, started by
 * startAutoRecording and reset by handleRecordingEnd, with getTimeWindow and advanceSchedule
 * computing their times. Recorded and device-downloaded measurements become semicolon CSV through
 * writeCsvExport and writeDeviceImportCsv, both using convertValueUnit, formatTimestamp and
 * writeCsvRow, while exports reach a Storage Access Framework folder that persistTreeUri keeps in
 * the "storage-output" preferences. Device photos move from a cache edit folder into private
 * per-device folders through AtomicFile transactions, and the remaining helpers format numbers and
 * axes, parse device replies, store colour bands and build small widgets.
 */
package app.ui2;

import static app.ui2.Failures.throwIllegalArgument;
import static app.ui2.Failures.throwIoException;
import static app.ui2.Strings.current;
import static app.ui2.Strings.translate;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.R;
import de.lanlerel.messen.SessionHub;
import de.lanlerel.messen.SharedFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hilfsfunktionen für Alarme, Messwertanzeige, CSV-Export, Gerätefotos und Aufnahmeautomatik. */
public abstract class MeasurementUtils {

    /**
     * Wertet eine Alarmregel für einen neuen Messwert aus. Liefert den neuen Zustand und einen
     * Ereigniscode (0 keine Änderung, 1 Alarm ausgelöst, 3 Alarm beendet).
     */
    public static ThresholdResult evaluateAlarm(ThresholdConfig alarm, SearchCriteria state,
                                                Double value, boolean valueIsCurrent, long now) {
        // Validation runs before the state is touched, so when validateAlarm throws for a bad rule
        // no new state or event is produced and the caller's state stays as it was.
        validateAlarm(alarm);
        // The result is built from state.copy() and the passed state is not modified here, so the
        // caller decides whether to store the returned state; a null state starts from a new
        // SearchCriteria.
        SearchCriteria result = state == null ? new SearchCriteria() : state.copy();
        if (!alarm.active) {
            // The previous active flag is read before the reset. Disabling a rule that was in
            // alarm therefore yields event 3 once, and each later call on the disabled rule yields
            // 0 because active is already false.
            boolean release = result.active;
            result.mode = 1;
            result.raised = false;
            result.acknowledged = false;
            result.active = false;
            result.timestamp = -1L;
            result.value = null;
            result.text = "";
            return new ThresholdResult(result, release ? 3 : 0);
        }
        // Without a current finite value the state becomes mode 7 and no event fires. active
        // is kept, so an active alarm neither ends nor restarts, and the cleared timestamp restarts
        // any delay once values return.
        if (!valueIsCurrent || value == null || !Double.isFinite(value)) {
            result.mode = 7;
            result.value = null;
            result.timestamp = -1L;
            return new ThresholdResult(result, 0);
        }
        // From here on the value is current and finite; it is stored and the text cleared on every
        // remaining path.
        result.value = value;
        result.text = "";
        // Ending an active alarm needs the value to pass the bound by the hysteresis. Example:
        // ABOVE with max 10 and hysteresis 0.5 fires above 10 and ends only at 9.5 or below.
        if (result.active) {
            // Ein aktiver Alarm endet erst jenseits der Hysterese.
            boolean back = switch (alarm.position) {
                case ABOVE -> value <= alarm.max - alarm.hysteresis;
                case BELOW -> value >= alarm.min + alarm.hysteresis;
                // INSIDE ends only well outside the band: with min 2, max 6 and hysteresis 0.5 the
                // value must drop below 1.5 or rise above 6.5.
                case INSIDE -> value < alarm.min - alarm.hysteresis
                        || value > alarm.max + alarm.hysteresis;
                // OUTSIDE ends only inside the narrowed band: with min 2, max 6 and hysteresis 0.5
                // the value must lie within 2.5 to 5.5. validateAlarm keeps that band non-empty.
                case OUTSIDE -> value >= alarm.min + alarm.hysteresis
                        && value <= alarm.max - alarm.hysteresis;
            };
            if (back) {
                // Clearing the timestamp means a later breach starts its delay from scratch
                // instead of reusing an old start time.
                result.active = false;
                // raised stays set after the end unless acknowledged was set.
                result.raised = !result.acknowledged;
                result.timestamp = -1L;
                result.mode = 6;
                return new ThresholdResult(result, 3);
            }
            // The alarm stays active. Mode 5 is used instead of 4 when acknowledged is set.
            result.mode = result.acknowledged ? 5 : 4;
            return new ThresholdResult(result, 0);
        }
        // Starting uses the bare bounds without hysteresis. INSIDE includes both bounds and
        // OUTSIDE excludes them, so with min 2 and max 6 the value 2 counts as INSIDE but not as
        // OUTSIDE.
        boolean breach = switch (alarm.position) {
            case ABOVE -> value > alarm.max;
            case BELOW -> value < alarm.min;
            case INSIDE -> value >= alarm.min && value <= alarm.max;
            case OUTSIDE -> value < alarm.min || value > alarm.max;
        };
        if (!breach) {
            // A value back in range cancels a running delay, so the next breach waits the full
            // delay again.
            result.timestamp = -1L;
            // Mode 6 is kept once reached, or while raised is set, until the next breach.
            result.mode = result.raised || result.mode == 6 ? 6 : 2;
            return new ThresholdResult(result, 0);
        }
        // The first breach records now as its start. A stored start later than now is replaced as
        // well, so the delay is then measured from now instead of waiting for the clock to catch
        // up.
        if (result.timestamp < 0 || now < result.timestamp) {
            result.timestamp = now;
        }
        // Die Verzögerung läuft ab der ersten Überschreitung.
        if (now - result.timestamp < alarm.delaySeconds * 1000L) {
            result.mode = 3;
            return new ThresholdResult(result, 0);
        }
        // Firing sets raised and clears any earlier acknowledgement, so a new alarm has to be
        // acknowledged again; event 1 is returned only here.
        result.raised = true;
        result.acknowledged = false;
        result.active = true;
        result.timestamp = -1L;
        result.mode = 4;
        return new ThresholdResult(result, 1);
    }

    /** Prüft, ob ein RSSI-Wert im plausiblen Bereich liegt. */
    public static boolean isValidRssi(Integer value) {
        // Both limits are inclusive and null counts as invalid, so -127 and 20 pass while -128 and
        // 21 fail.
        return value != null && value >= -127 && value <= 20;
    }

    /** Prüft auf eine nicht leere, höchstens 25 MiB große reguläre Datei ohne symbolischen Link. */
    public static boolean isRegularSmallFile(File file) {
        // The size limit is 25 × 1024 × 1024 bytes and empty files fail. isFile follows symbolic
        // links, so the extra isSymbolicLink check is what rejects a link pointing to a regular
        // file.
        return file.isFile()
                && file.length() > 0
                && file.length() <= 26_214_400L
                && !Files.isSymbolicLink(file.toPath());
    }

    /** Prüft die Farbbereiche einer Skala und speichert sie nach Anfang sortiert zurück. */
    public static void validateGaugeZones(List<MeasuredValue> zones) {
        // More than twelve zones fail before any other check; an empty list is accepted and left
        // unchanged.
        if (zones.size() > 12) {
            throwIllegalArgument("Bitte höchstens 12 Farbbereiche anlegen.");
            return;
        }
        if (zones.isEmpty()) {
            return;
        }
        // Sorting works on a copy, so on any rejection the caller's list keeps its original order
        // and content; it is replaced only after every check has passed.
        var ordered = new ArrayList<>(zones);
        ordered.sort(Comparator.comparingDouble(z -> z.value));
        // previous starts below every allowed start so the first zone passes the ordering test.
        // Each later start must be strictly greater, so two zones with the same start are
        // rejected.
        double previous = -1d;
        for (var zone : ordered) {
            // Starts are fractions of the scale in [0, 1): for example 0, 0.5 and 0.8 pass, while
            // 1.0, a negative value or NaN fail.
            if (!Double.isFinite(zone.value) || zone.value < 0 || zone.value >= 1
                    || zone.value <= previous) {
                throwIllegalArgument("Bereichsanfänge müssen unterschiedlich und innerhalb der Skala liegen.");
                return;
            }
            // The zone's name is held in unit; it needs non-blank text and at most 40 characters,
            // counted before trimming.
            if (zone.unit == null || zone.unit.trim().isEmpty() || zone.unit.length() > 40) {
                throwIllegalArgument("Bitte jedem Bereich einen Namen mit bis zu 40 Zeichen geben.");
                return;
            }
            previous = zone.value;
        }
        // After sorting, the smallest start must be zero within 1e-9, so every point of the scale
        // falls into some zone.
        if (Math.abs(ordered.get(0).value) > 1e-9) {
            throwIllegalArgument("Der erste Bereich muss am Skalenanfang beginnen. "
                    + "Wählen Sie Weiß, wenn er ohne Farbe erscheinen soll.");
            return;
        }
        // The list is replaced in place with the sorted copy, so callers get their zones in
        // ascending order and must pass a modifiable list.
        zones.clear();
        zones.addAll(ordered);
    }

    /** Legt im freigegebenen Ausgabeordner eine neue Datei an und kopiert die Quelle geprüft hinein. */
    public static void exportToTree(Context context, File source, String mimeType) throws IOException {
        // A missing tree and a tree without both read and write grants lead to the same rejection,
        // so nothing is created unless hasPersistedTreePermission confirms the grant.
        Uri tree = getOutputTreeUri(context);
        if (!hasPersistedTreePermission(context, tree)) {
            throwIoException("Der Ausgabeordner ist nicht freigegeben. Bitte einen Speicherort auswählen.");
            return;
        }
        Uri created = null;
        try {
            // New documents are created directly in the root document of the chosen tree.
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree));
            // makeSafeFileName appends a random suffix, so exporting the same source twice creates
            // two documents instead of clashing on one name.
            created = DocumentsContract.createDocument(
                    context.getContentResolver(), parent, mimeType, makeSafeFileName(source.getName()));
            if (created == null) throw new IOException("Die Ausgabedatei konnte nicht angelegt werden.");
            copyToUri(context, source, created);
        } catch (Exception e) {
            // Any failure after the document exists removes it again, so the folder is not left
            // holding a partial or unverified copy. A failing delete is ignored so that the
            // original error still surfaces.
            if (created != null) {
                try { DocumentsContract.deleteDocument(context.getContentResolver(), created); }
                catch (Exception ignored) {}
            }
            // copyToUri raises its IOException through sneakyThrow, so it arrives here as a plain
            // Exception; this check rethrows it unchanged, while any other exception is replaced
            // by the generic message.
            if (e instanceof IOException io) throw io;
            throwIoException("Die Datei konnte im gewählten Ordner nicht vollständig gespeichert werden.");
        }
    }

    /** Prüft Name, Quelle, Grenzen, Hysterese und Verzögerung einer Alarmregel. */
    public static void validateAlarm(ThresholdConfig alarm) {
        // The rule's name is stored in unit and needs 1 to 80 characters after trimming; a null
        // rule fails here as well.
        if (alarm == null || alarm.unit == null || alarm.unit.trim().isEmpty()
                || alarm.unit.trim().length() > 80) {
            throwIllegalArgument("Bitte einen Alarmnamen mit bis zu 80 Zeichen eingeben.");
            return;
        }
        // sourceId must name a measuring point or a difference and may hold at most 160
        // characters, counted untrimmed.
        if (alarm.sourceId == null || alarm.sourceId.isBlank()
                || alarm.sourceId.length() > 160) {
            throwIllegalArgument("Bitte einen Messpunkt oder die Differenz auswählen.");
            return;
        }
        // metric 0 is treated as not chosen.
        if (alarm.metric == 0 || alarm.position == null) {
            throwIllegalArgument("Messgröße und Alarmart auswählen.");
            return;
        }
        // Sources named "difference" or starting with "difference." are pressure differences, so
        // they accept only metric 1.
        if ((alarm.sourceId.equals("difference") || alarm.sourceId.startsWith("difference."))
                && alarm.metric != 1) {
            throwIllegalArgument("Die Differenz ist eine Druckdifferenz in bar.");
            return;
        }
        // Each position checks only the bounds it uses further down: ABOVE never needs min, BELOW
        // never needs max, and min < max is demanded only for INSIDE and OUTSIDE.
        if (!Double.isFinite(alarm.min) || !Double.isFinite(alarm.max)
                || !Double.isFinite(alarm.hysteresis) || alarm.hysteresis < 0) {
            throwIllegalArgument("Grenzen müssen gültig und die Hysterese mindestens null sein.");
            return;
        }
        // The delay is limited to 0..300 seconds inclusive, which keeps delaySeconds * 1000L in
        // evaluateAlarm small.
        if (alarm.delaySeconds < 0 || alarm.delaySeconds > 300) {
            throwIllegalArgument("Die Verzögerung muss zwischen 0 und 300 Sekunden liegen.");
            return;
        }
        // OUTSIDE ends only inside min+h to max-h, so that band must be non-empty.
        // Example: bounds 2 and 6 allow a hysteresis below 2.
        if (alarm.position == RangePosition.OUTSIDE
                && (!(alarm.min < alarm.max)
                    || alarm.hysteresis >= (alarm.max - alarm.min) / 2d)) {
            throwIllegalArgument("Untergrenze muss kleiner als Obergrenze sein. "
                    + "Die Hysterese muss kleiner als die halbe Bereichsbreite sein.");
            return;
        }
        // INSIDE ends beyond min - hysteresis and max + hysteresis, so both sums must stay finite;
        // min -1e308 with hysteresis 1e308, for example, overflows to negative infinity and is
        // rejected.
        if (alarm.position == RangePosition.INSIDE
                && (!(alarm.min < alarm.max)
                    || !Double.isFinite(alarm.min - alarm.hysteresis)
                    || !Double.isFinite(alarm.max + alarm.hysteresis))) {
            throwIllegalArgument("Untergrenze muss kleiner als Obergrenze sein; "
                    + "Hysterese und Grenzen müssen endlich bleiben.");
            return;
        }
        // && binds tighter than ||, so ABOVE checks only max - hysteresis and BELOW only min +
        // hysteresis, while the other positions pass this test untouched.
        if (alarm.position == RangePosition.ABOVE
                        && !Double.isFinite(alarm.max - alarm.hysteresis)
                || alarm.position == RangePosition.BELOW
                        && !Double.isFinite(alarm.min + alarm.hysteresis)) {
            throwIllegalArgument("Grenze und Hysterese sind zusammen zu groß.");
        }
    }

    /** Sucht den einen Gerätepass zu einer Adresse; mehrdeutige Treffer werden abgelehnt. */
    public static RuleConfig findDeviceByAddress(ArrayList<RuleConfig> rules,
                                                 String address,
                                                 boolean demo) {
        // found holds the first matching rule. A later match under another name is an error, while
        // the same name matching again simply replaces it.
        RuleConfig found = null;
        for (var rule : rules) {
            // Only rules whose demo flag equals demo are considered. The address is normalized
            // only once such a rule is met, so with no candidate rules an invalid address returns
            // null without an error.
            if (rule == null || rule.demo != demo) continue;
            // normalizeDeviceId rejects an unusable address, and each candidate's pointId is
            // normalized the same way, so an invalid stored pointId also aborts the search.
            String normalized = normalizeDeviceId(address, demo);
            boolean matches = normalized.equals(normalizeDeviceId(rule.pointId, demo));
            // For real devices a confirmed MAC in printedAddress counts as a second match alongside
            // pointId.
            if (!matches && !demo && rule.addressConfirmed && rule.printedAddress != null
                    && !rule.printedAddress.trim().isEmpty()) {
                // printedAddress is compared in normalized form, so aa-bb-cc-dd-ee-ff matches the
                // address AA:BB:CC:DD:EE:FF.
                matches = normalized.equals(normalizeMac(rule.printedAddress));
            }
            if (!matches) continue;
            if (found != null && !found.name.equals(rule.name)) {
                throwIllegalArgument("Diese Adresse passt zu mehreren Gerätepässen. "
                        + "Bitte die Zuordnung am Gerät prüfen.");
                return null;
            }
            found = rule;
        }
        // null means that no rule of the requested kind matched.
        return found;
    }

    /** Prüft Anzahl, Namen und aufsteigende Grenzen der Temperaturbereiche; der erste Bereich hat keine eigene Grenze. */
    public static void validateTemperatureBands(List<ColorRange> bands) {
        // Up to twelve bands are allowed and an empty list passes; null is rejected.
        if (bands == null || bands.size() > 12) {
            throwIllegalArgument("Bitte null bis zwölf Temperaturbereiche anlegen.");
            return;
        }
        double previous = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < bands.size(); i++) {
            var band = bands.get(i);
            // Even the first band needs a finite threshold, although its value never takes part in
            // the ordering and saveTemperatureBands stores it as 0.
            if (band == null || !Double.isFinite(band.threshold)) {
                throwIllegalArgument("Bitte endliche Temperaturgrenzen eingeben.");
                return;
            }
            if (band.label == null || band.label.trim().isEmpty()
                    || band.label.trim().length() > 40) {
                throwIllegalArgument("Bitte jedem Bereich einen Namen mit bis zu 40 Zeichen geben.");
                return;
            }
            // Only bands from index 1 update previous, so the first threshold is ignored:
            // thresholds 99, 40, 60 pass, while 0, 60, 40 fail because 40 is not above 60.
            if (i > 0) {
                if (band.threshold <= previous) {
                    throwIllegalArgument("Temperaturgrenzen müssen von oben nach unten ansteigen und unterschiedlich sein.");
                    return;
                }
                previous = band.threshold;
            }
        }
    }

    /** Zeigt, welcher eigene Ordner bei neuen Exporten verwendet wird. */
    public static String getExportFolderName(Context context) {
        // Three outcomes: no folder stored, a folder whose grant was lost, or the display name
        // read from the provider.
        Uri tree = getOutputTreeUri(context);
        if (tree == null) return translate("Bei jedem Export auswählen");
        if (!hasPersistedTreePermission(context, tree)) {
            return translate("Ordnerfreigabe nicht mehr verfügbar. Bitte erneut auswählen.");
        }
        try {
            var document = DocumentsContract.buildDocumentUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree));
            // Only the display-name column is requested, so it is column 0 of the cursor.
            try (Cursor c = context.getContentResolver().query(document,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) return c.getString(0);
            }
        } catch (Exception ignored) {}
        // An empty or null cursor and any provider error all end here with the not-reachable text.
        return translate("Gewählter Android-Ordner (derzeit nicht erreichbar)");
    }

    /** Lässt nur vorhandene Dateien aus dem privaten App-Speicher zum Export zu. */
    public static File requireAppFile(Context context, File file) {
        try {
            // Both paths are canonical, so .. segments and links are resolved before comparing.
            // Appending the separator makes the root itself and a sibling such as files-old fail
            // the prefix test.
            File root = context.getFilesDir().getCanonicalFile();
            File source = file.getCanonicalFile();
            if (source.getPath().startsWith(root.getPath() + File.separator)
                    && source.isFile() && !Files.isSymbolicLink(file.toPath())) {
                return source;
            }
            throwIoException("Nur eine vorhandene Datei aus dem App-Archiv kann exportiert werden.");
            return null;
        } catch (IOException e) {
            // The method declares no checked exception; sneakyThrow passes the IOException from
            // canonicalisation or from throwIoException on unchanged.
            throw sneakyThrow(e);
        }
    }

    /** Formatiert mit fester Stellenzahl zur Schrittweite und zeigt sehr kleine Werte als Null. */
    public static String formatNumber(double value, double step) {
        if (!Double.isFinite(value)) return "…";
        // The format follows the locale of the current language setting, and grouping is off, so
        // 12345 prints without separators.
        NumberFormat format = NumberFormat.getNumberInstance(current().locale);
        format.setGroupingUsed(false);
        int digits = getDecimalDigits(step);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        // Values smaller than half of the last shown digit print as zero. Example with step 0.01:
        // two digits, so -0.004 prints as zero with two decimals instead of a negative zero, while
        // 0.006 rounds to 0.01.
        double displayed = Math.abs(value) < Math.pow(10.0, -digits) * 0.5d ? 0.0d : value;
        return format.format(displayed);
    }

    /** Akzeptiert leeres Foto oder ein Foto im privaten Ordner des Gerätepasses bzw. seiner MAC. */
    public static String validatePhotoPath(Context context, RuleConfig rule,
                                           String value) throws IOException {
        // An empty or null value means the rule has no photo and is returned as the empty string.
        if (value == null || value.isEmpty()) return "";
        File candidate = new File(value);
        File canonical = candidate.getCanonicalFile();
        // validateUuid rejects a rule name that is not a canonical UUID, so the rule name cannot
        // lead the folder outside device-photos.
        File device = new File(new File(context.getFilesDir(), "device-photos"), validateUuid(rule.name));
        // The first accepted place is the rule's own folder: the file's canonical parent must be
        // that folder, the folder must not be a link, and the name must be 36 characters of
        // lowercase hex digits and hyphens followed by .jpg.
        boolean currentFolder = device.getCanonicalFile().equals(canonical.getParentFile())
                && !Files.isSymbolicLink(device.toPath())
                && canonical.getName().matches("[0-9a-f-]{36}\\.jpg");
        // Demo rules have no MAC photo, because their pointId is not a MAC and
        // getDevicePhotoFile would reject it.
        File macPhoto = rule.demo ? null : getDevicePhotoFile(context, rule.pointId);
        // The second accepted place is the MAC photo; neither that file nor its mac directory may
        // be a link, and the canonical paths must be equal.
        boolean macFile = macPhoto != null
                && !Files.isSymbolicLink(macPhoto.toPath())
                && !Files.isSymbolicLink(macPhoto.getParentFile().toPath())
                && canonical.equals(macPhoto.getCanonicalFile());
        // The path as given must not itself be a link, even when it resolves to an accepted file.
        if ((!currentFolder && !macFile) || Files.isSymbolicLink(candidate.toPath())) {
            throwIoException("Das Foto liegt nicht im privaten Geräteordner.");
            return null;
        }
        // The canonical path is returned, so stored photo paths can be compared with File.equals
        // against other canonical files.
        return canonical.getPath();
    }

    /** Prüft, ob für den Ordner eine dauerhafte Lese- und Schreibfreigabe besteht. */
    public static boolean hasPersistedTreePermission(Context context, Uri tree) {
        if (tree == null) return false;
        // Only an exact Uri match counts, and it must carry both read and write, since export
        // writes each copy and then reads it back for checking.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(tree) && permission.isReadPermission()
                    && permission.isWritePermission()) return true;
        }
        return false;
    }

    /** Liefert Beginn und Ende des aktuellen Uhrzeitfensters in Epoch-Millisekunden. */
    public static long[] getTimeWindow(RecordingAutomation plan, long now, ZoneId zone) {
        ZonedDateTime current = Instant.ofEpochMilli(now).atZone(zone);
        LocalDate startDate = current.toLocalDate();
        // Minutes since midnight in the given zone, so 02:30 gives 150.
        int currentMinute = current.getHour() * 60 + current.getMinute();
        // The window runs from windowStartMinute to windowEndMinute, in minutes after midnight. A
        // smaller end means the window runs past midnight.
        boolean overnight = plan.windowEndMinute < plan.windowStartMinute;
        // Example window 22:00 to 06:00 (1320 to 360): at 02:00 (120) the window began yesterday
        // at 22:00 and ends today at 06:00; at 07:00 it is today's 22:00 to tomorrow's 06:00,
        // still ahead. Equal start and end are not overnight and give an empty window.
        if (overnight && currentMinute < plan.windowEndMinute) startDate = startDate.minusDays(1);
        // atZone resolves a local time inside a daylight-saving gap by moving it later, so begin
        // and end are real instants even on switch days.
        ZonedDateTime begin = startDate.atTime(plan.windowStartMinute / 60, plan.windowStartMinute % 60).atZone(zone);
        ZonedDateTime end = startDate.plusDays(overnight ? 1 : 0)
                .atTime(plan.windowEndMinute / 60, plan.windowEndMinute % 60).atZone(zone);
        return new long[]{begin.toInstant().toEpochMilli(), end.toInstant().toEpochMilli()};
    }

    /** Prüft, ob ein Gerätezeitpunkt innerhalb des Speicherabschnitts (Sekunden) liegt. */
    public static boolean isInTimeRange(DeviceRecord point, RecordingWindow status) {
        long deviceTime = point.timestampMillis;
        // status.start and end are seconds while the device time is milliseconds; adding 999 ms
        // keeps the whole last second, so end 100 admits times up to 100,999 ms.
        return deviceTime >= status.start * 1000L
                && deviceTime <= status.end * 1000L + 999L;
    }

    /** Schreibt eine aufgezeichnete Messung mit Kopfzeilen, Messkanälen und Ereignismarken als CSV. */
    public static void writeCsvExport(OutputStreamWriter stream, JSONObject measurement)
            throws IOException {
        // Columns are keyed by device id in the order the devices are listed, which fixes the
        // column order of every row.
        var columns = new LinkedHashMap<String, DeviceColumn>();
        var deviceArray = measurement.optJSONArray("devices");
        var pointArray = measurement.optJSONArray("points");
        var markerArray = measurement.optJSONArray("markers");
        // rows first holds only readings, so the unit lookup below sees points only; markers join
        // after the header rows are written.
        var rows = new ArrayList<JSONObject>();
        if (pointArray != null) {
            for (int i = 0; i < pointArray.length(); i++) {
                var point = pointArray.optJSONObject(i);
                if (point != null) rows.add(point);
            }
        }
        // Column 0 is the time. Each device claims its columns in turn, and firstDataColumn ends
        // as the index of the event column. Example: a reading device with humidity plus one
        // difference use 1–3 for M1 pressure, temperature and humidity, 4 for D1 and 5 for events,
        // giving six cells per row.
        int firstDataColumn = 1;
        if (deviceArray != null) {
            int readings = 0;
            int differences = 0;
            for (int i = 0; i < deviceArray.length(); i++) {
                var device = deviceArray.optJSONObject(i);
                if (device == null) continue;
                var column = new DeviceColumn();
                column.temperatureColumn = -1;
                column.humidityColumn = -1;
                column.id = device.optString("id");
                // A device counts as a difference by its id or by calculation "A-B"; differences
                // are numbered D1, D2 … separately from readings M1, M2 …
                boolean difference = DifferenceConfig.isDifferenceId(column.id)
                        || "A-B".equals(device.optString("calculation"));
                if (difference) {
                    differences++;
                    column.key = "D" + differences;
                } else {
                    readings++;
                    column.key = "M" + readings;
                }
                column.valueColumn = firstDataColumn++;
                // Differences get a pressure column only, so their temperature and humidity
                // indexes stay -1.
                if (!difference) column.temperatureColumn = firstDataColumn++;
                // Only the model code compared here adds a humidity column.
                if (!difference && "MD-S261".equals(device.optString("model"))) {
                    column.humidityColumn = firstDataColumn++;
                }
                // The unit of this device's first recorded point is handed to resolveDisplayUnit;
                // a device without points passes an empty unit.
                String recordedUnit = "";
                for (var point : rows) {
                    if (column.id.equals(point.optString("deviceId"))) {
                        recordedUnit = point.optString("unit");
                        break;
                    }
                }
                column.unit = MeasurementStore.resolveDisplayUnit(device, recordedUnit);
                column.description = column.key + ": " + device.optString("name")
                        + ", " + device.optString("model")
                        + ", " + device.optString("address");
                String measurementRange = MeasurementStore.formatRange(device);
                if (!measurementRange.isEmpty()) {
                    column.description += " · Messbereich: " + measurementRange;
                }
                if (difference) column.description += "; A=" + device.optString("sourceA")
                        + "; B=" + device.optString("sourceB");
                columns.put(column.id, column);
            }
        }
        // With no usable device nothing is written, since every reading would lack a column.
        if (columns.isEmpty()) {
            throwIoException("Die Aufnahme enthält keine zugeordneten Messpunkte.");
            return;
        }
        // Every row has firstDataColumn + 1 cells. At least one device exists here, so
        // firstDataColumn is at least 2 and header[1] never collides with the last cell.
        var header = new Object[firstDataColumn + 1];
        Arrays.fill(header, "");
        header[0] = "Format"; header[1] = "LANLEREL-CSV-1";
        // The last cell of the first row sums up demo or real, interrupted or finished, and the
        // count of unreadable journal lines when it is above zero.
        header[firstDataColumn] = (measurement.optBoolean("demo") ? "DEMO" : "Messung")
                + " · " + (measurement.optBoolean("interrupted") ? "Unterbrochen" : "Abgeschlossen")
                + (measurement.optInt("unreadableJournalLines") > 0
                ? " · Nicht lesbare Journalzeilen: "
                    + measurement.optInt("unreadableJournalLines") : "");
        writeCsvRow(stream, header);
        header = new Object[firstDataColumn + 1]; Arrays.fill(header, "");
        header[0] = "Titel"; header[1] = measurement.optString("title");
        if (!measurement.optString("folder").isEmpty()) header[firstDataColumn] =
                "Ordner: " + measurement.optString("folder");
        writeCsvRow(stream, header);
        ZoneId zone;
        // An unknown or malformed zone id falls back to UTC. The zone affects only the Start row,
        // since data rows use relative times.
        try {
            zone = ZoneId.of(measurement.optString("timeZoneId", "UTC"));
        } catch (Exception ignored) {
            zone = ZoneId.of("UTC");
        }
        header = new Object[firstDataColumn + 1]; Arrays.fill(header, "");
        header[0] = "Start";
        header[1] = DateTimeFormatter.ISO_OFFSET_DATE_TIME
                .format(Instant.ofEpochMilli(measurement.optLong("startedAt"))
                        .atZone(zone));
        writeCsvRow(stream, header);
        header = new Object[firstDataColumn + 1]; Arrays.fill(header, "");
        header[0] = "Zuordnung";
        // Each device's description is repeated over all of its columns, so every column can be
        // traced back to its device.
        for (var column : columns.values()) {
            header[column.valueColumn] = column.description;
            if (column.temperatureColumn >= 0) header[column.temperatureColumn] = column.description;
            if (column.humidityColumn >= 0) header[column.humidityColumn] = column.description;
        }
        header[firstDataColumn] = "Ereignismarken";
        writeCsvRow(stream, header);
        header = new Object[firstDataColumn + 1]; Arrays.fill(header, "");
        header[0] = "Einheiten";
        for (var column : columns.values()) {
            header[column.valueColumn] = column.unit;
            if (column.temperatureColumn >= 0) header[column.temperatureColumn] = "°C";
            if (column.humidityColumn >= 0) header[column.humidityColumn] = "% r. F.";
        }
        writeCsvRow(stream, header);
        header = new Object[firstDataColumn + 1]; Arrays.fill(header, "");
        // This sixth row carries the column keys such as M1_Druck, below the five header rows
        // written above.
        header[0] = "Zeit";
        for (var column : columns.values()) {
            header[column.valueColumn] = column.key + "_Druck";
            if (column.temperatureColumn >= 0) header[column.temperatureColumn] = column.key + "_Temperatur";
            if (column.humidityColumn >= 0) header[column.humidityColumn] = column.key + "_Luftfeuchte";
        }
        header[firstDataColumn] = "Ereignis";
        writeCsvRow(stream, header);
        // Markers are read into rows only now, so they follow the readings in the list before
        // sorting.
        if (markerArray != null) {
            for (int i = 0; i < markerArray.length(); i++) {
                var marker = markerArray.optJSONObject(i);
                if (marker != null) rows.add(marker);
            }
        }
        // List.sort is stable, so entries with equal relative time keep their order: readings in
        // their stored order, then markers.
        rows.sort(Comparator.comparingLong(r -> getRelativeTime(r, measurement)));
        Object[] row = null;
        long rowTime = -1;
        long rowReceivedAt = -1;
        var rowDevices = new HashSet<String>();
        for (var entry : rows) {
            // Readings carry receivedAt, markers carry at instead and never need a device column.
            boolean reading = entry.has("receivedAt");
            var column = columns.get(entry.optString("deviceId"));
            if (reading && column == null) {
                throwIoException("Ein Messwert hat keinen zugeordneten Kanal.");
                return;
            }
            long time = getRelativeTime(entry, measurement);
            long receivedAt = entry.optLong(reading ? "receivedAt" : "at");
            // Neue Zeile bei anderer Zeit, anderem Empfangszeitpunkt oder erneutem Wert desselben Geräts.
            if (row == null || time != rowTime || receivedAt != rowReceivedAt
                    || reading && rowDevices.contains(entry.optString("deviceId"))) {
                // The finished row is written only when a new one begins. Example: M1 and M2 with
                // the same time and receivedAt share one row, but a second M1 value with the same
                // stamps starts a new row because M1 is already in rowDevices.
                if (row != null) writeCsvRow(stream, row);
                row = new Object[firstDataColumn + 1]; Arrays.fill(row, "");
                row[0] = formatTimestamp(time);
                rowDevices.clear();
            }
            if (!reading) {
                String label = entry.optString("label");
                // Several markers in one row are joined with " | " in their sorted order.
                if (!row[firstDataColumn].toString().isEmpty()) {
                    label = row[firstDataColumn] + " | " + label;
                }
                row[firstDataColumn] = label;
            } else {
                // The reading is converted into the column's unit. convertValueUnit throws for a
                // missing or non-finite value, so such a reading aborts the export instead of
                // leaving an empty cell.
                row[column.valueColumn] = convertValueUnit(entry.optDouble("value", Double.NaN),
                        entry.optString("unit"), column.unit, column.key);
                double temperature = entry.optDouble("temperatureC", Double.NaN);
                // Temperature and humidity cells stay empty when the device has no such column or
                // the value is missing or not finite.
                if (column.temperatureColumn >= 0 && Double.isFinite(temperature)) {
                    row[column.temperatureColumn] = temperature;
                }
                rowDevices.add(entry.optString("deviceId"));
                double humidity = entry.optDouble("humidityPercent", Double.NaN);
                if (column.humidityColumn >= 0 && Double.isFinite(humidity)) {
                    row[column.humidityColumn] = humidity;
                }
            }
            rowTime = time;
            rowReceivedAt = receivedAt;
        }
        // The last open row is written after the loop, because rows are otherwise written only
        // when the next one starts.
        if (row != null) writeCsvRow(stream, row);
    }

    /** Fügt ein beschriftetes einzeiliges Eingabefeld hinzu, optional für vorzeichenbehaftete Dezimalzahlen. */
    public static EditText addEditField(LinearLayout parent, ContextThemeWrapper context,
                                        String label, String value, boolean number) {
        addLabel(parent, context, label);
        var field = new EditText(context);
        field.setText(value);
        field.setSingleLine();
        field.setContentDescription(label);
        // With number set the keyboard allows a sign and a decimal point; otherwise the field
        // keeps plain text input.
        if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        parent.addView(field);
        return field;
    }

    /** Schreibt einen vom Gerät geladenen Speicherabruf aus dem Journal als CSV. */
    public static void writeDeviceImportCsv(OutputStreamWriter stream, JSONObject measurement,
                                            File journal) throws IOException {
        // Only the first device is exported, always under the key M1.
        var device = measurement.optJSONArray("devices").optJSONObject(0);
        // storedUnit is the scaling unit at download time; points without their own unit are taken
        // to be in it.
        var storedUnit = measurement.optString("scalingUnit", "bar");
        var unit = MeasurementStore.resolveDisplayUnit(device, storedUnit);
        var deviceInfo = "M1: " + device.optString("name") + ", " + device.optString("model")
                + ", " + device.optString("address");
        var measurementRange = MeasurementStore.formatRange(device);
        if (!measurementRange.isEmpty()) {
            deviceInfo += " · Messbereich: " + measurementRange;
        }
        // The same model check as in writeCsvExport decides whether appendOptionalRow inserts a
        // humidity cell before the event column of every row.
        boolean hasHumidity = "MD-S261".equals(device.optString("model"));
        // Each row passes the humidity cell first, then six base cells: label or time, pressure,
        // temperature, device minimum, device maximum and event.
        writeCsvRow(stream, appendOptionalRow(hasHumidity, "", "Format", "LANLEREL-CSV-1",
                "", "", "", "Vom Gerät geladen; "
                + (measurement.optBoolean("downloadComplete")
                ? "vollständig" : "unvollständig")));
        writeCsvRow(stream, appendOptionalRow(hasHumidity, "", "Titel",
                measurement.optString("title"), "", "", "", measurement.optString("folder")));
        // The device clock has no zone, so the start is formatted in UTC without an offset, which
        // shows the stored wall-clock time unchanged.
        writeCsvRow(stream, appendOptionalRow(hasHumidity,
                "Luftfeuchte als Richtwert",
                "Start",
                DateTimeFormatter.ISO_LOCAL_DATE_TIME
                    .format(Instant.ofEpochMilli(measurement.optLong("startedAt"))
                        .atZone(ZoneId.of("UTC"))), "", "", "",
                "Gerätezeit ohne Zeitzone; Druckskalierung beim Abruf: "
                    + storedUnit + ", "
                    + measurement.optInt("scalingDecimals") + " Nachkommastellen"));
        writeCsvRow(stream, appendOptionalRow(
                hasHumidity, deviceInfo, "Zuordnung", deviceInfo, deviceInfo, deviceInfo, deviceInfo, ""));
        writeCsvRow(stream, appendOptionalRow(
                hasHumidity, "% r. F.", "Einheiten", unit, "°C", unit, unit, ""));
        writeCsvRow(stream, appendOptionalRow(hasHumidity,
                "M1_Luftfeuchte", "Zeit", "M1_Druck", "M1_Temperatur",
                "M1_Geraet_Minimum", "M1_Geraet_Maximum", "Ereignis"));
        // rows counts only the point lines written, for the comparison with pointCount at the end.
        long rows = 0;
        try (var lines = new BufferedReader(new InputStreamReader(
                new FileInputStream(journal), StandardCharsets.UTF_8))) {
            String line;
            while ((line = lines.readLine()) != null) {
                try {
                    JSONObject point = new JSONObject(line);
                    // Lines of any other type are skipped and not counted.
                    if (!"point".equals(point.optString("type"))) continue;
                    String pointUnit = point.optString("unit", storedUnit);
                    double humidity = point.optDouble("humidityPercent", Double.NaN);
                    // getDouble throws JSONException when value, deviceMinimum or deviceMaximum is
                    // missing, which becomes the IOException below; a null temperature leaves its
                    // cell empty.
                    writeCsvRow(stream, appendOptionalRow(hasHumidity,
                            Double.isFinite(humidity) ? humidity : "",
                            formatTimestamp(point.optLong("elapsedMs")),
                            convertValueUnit(point.getDouble("value"), pointUnit,
                                    unit, "M1"),
                            point.isNull("temperatureC")
                                    ? "" : point.getDouble("temperatureC"),
                            convertValueUnit(point.getDouble("deviceMinimum"), pointUnit,
                                    unit, "M1"),
                            convertValueUnit(point.getDouble("deviceMaximum"), pointUnit,
                                    unit, "M1"),
                            ""));
                    rows++;
                } catch (JSONException parse) {
                    // One unreadable line stops the whole export, unlike writeCsvExport, which
                    // only shows the stored unreadableJournalLines count.
                    throw new IOException("Eine Zeile des Geräteimports ist "
                            + "nicht lesbar. Export nicht vollständig.", parse);
                }
            }
        }
        // The count check runs after all rows have gone to the stream, so on a mismatch the stream
        // already holds them when the error is raised.
        if (rows != measurement.optLong("pointCount")) {
            throwIoException("Die CSV-Eintragszahl stimmt nicht mit dem Archiv überein.");
        }
    }

    /** Teilt mehrere PDF- und CSV-Dateien über eine gemeinsame Share-Aktion. */
    public static Intent createShareIntent(Context context, ArrayList<File> files,
                                           boolean includePdf, boolean includeCsv)
            throws IOException {
        if (files.isEmpty()) {
            throwIoException("Es sind keine Dateien zum Teilen vorhanden.");
            return null;
        }
        var uris = new ArrayList<Uri>();
        for (File file : files) uris.add(SharedFiles.getContentUri(context, file));
        var intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType(includePdf && includeCsv ? "*/*"
                        : includePdf ? "application/pdf" : "text/csv")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Every URI is also placed in the ClipData, so the read grant from
        // FLAG_GRANT_READ_URI_PERMISSION covers all shared files; uris.get(0) exists because the
        // empty case was rejected above.
        ClipData clip = ClipData.newUri(
                context.getContentResolver(), "Ausgewählte Messungen", uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        intent.setClipData(clip);
        return intent;
    }

    /** Schreibt eine CSV-Zeile: Semikolon als Trenner, Dezimalkomma, alle Felder in Anführungszeichen. */
    public static void writeCsvRow(OutputStreamWriter stream, Object[] cells) throws IOException {
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) stream.write(';');
            Object rawValue = cells[i];
            String value;
            if (rawValue == null) value = "";
            else if (rawValue instanceof Number n) {
                // Numbers use the shortest decimal form of the double, without exponent or
                // trailing zeros and with a comma: 1.50 gives 1,5, 100.0 gives 100 and 1e-7 gives
                // 0,0000001. BigDecimal.valueOf throws NumberFormatException for NaN or infinity,
                // so only finite numbers may be passed.
                value = BigDecimal.valueOf(n.doubleValue()).stripTrailingZeros()
                        .toPlainString().replace('.', ',');
            } else {
                // Carriage returns, line feeds and tabs become spaces, so every record stays on
                // one line.
                value = rawValue.toString().replaceAll("[\\r\\n\\t]", " ");
                // Text, der mit einem Formelzeichen beginnt, wird nicht als Formel gelesen.
                if (!value.isBlank() && "=+-@".indexOf(value.stripLeading().charAt(0)) >= 0) {
                    // Example: the text "-5 bar" is written as "'-5 bar", while a negative Number
                    // cell is not touched because it takes the branch above.
                    value = "'" + value;
                }
            }
            stream.write('"');
            // Quotes inside the value are doubled, as CSV requires inside quoted fields.
            stream.write(value.replace("\"", "\"\""));
            stream.write('"');
        }
        // Records end with CR LF.
        stream.write("\r\n");
    }

    /** Fügt eine kleine Feldbeschriftung hinzu. */
    public static void addLabel(LinearLayout parent, ContextThemeWrapper context,
                                String text) {
        var label = new TextView(context);
        label.setText(text);
        // setTextSize takes scaled pixels here, while the padding values are raw pixels.
        label.setTextSize(15);
        label.setPadding(0, 12, 0, 4);
        parent.addView(label);
    }

    /** Kopiert eine App-Datei an eine content-URI und prüft die Kopie per Größe und SHA-256. */
    public static void copyToUri(Context context, File source, Uri target) {
        try {
            // Only the containment check matters; the returned canonical file is not used and
            // source is read as passed.
            requireAppFile(context, source);
            // Only content URIs are accepted, so a file target is rejected before anything is
            // written.
            if (target == null || !"content".equals(target.getScheme())) {
                throwIoException("Bitte einen Android-Speicherort auswählen.");
                return;
            }
            try {
                // The reference hash and size are taken before copying; sha256Of has to yield the
                // same hex form that toHex gives for the digest below, or the comparison fails.
                String expectedHash = BackupManager.sha256Of(source);
                long expectedSize = source.length();
                try (var input = new FileInputStream(source);
                     OutputStream output = context.getContentResolver()
                             .openOutputStream(target, "wt")) {
                    if (output == null) throw new IOException("Die Ausgabedatei ist nicht schreibbar.");
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Interruption is checked once per 64 KiB chunk; the source is only read,
                        // so it stays intact when the copy stops.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Die Ausgabe wurde abgebrochen. "
                                    + "Die interne Datei bleibt erhalten.");
                        }
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                }
                // Die Kopie wird vollständig zurückgelesen und mit Größe und SHA-256 des Originals verglichen.
                var digest = MessageDigest.getInstance("SHA-256");
                long copiedSize = 0;
                try (var verify = context.getContentResolver().openInputStream(target)) {
                    if (verify == null) throw new IOException("Die Ausgabedatei konnte nicht geprüft werden.");
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = verify.read(buffer)) != -1; ) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Die Ausgabe wurde abgebrochen. "
                                    + "Die interne Datei bleibt erhalten.");
                        }
                        digest.update(buffer, 0, read);
                        copiedSize += read;
                    }
                }
                // Both the byte count and the hex SHA-256 must match, so a provider that alters or
                // truncates the content fails here.
                if (copiedSize != expectedSize || !expectedHash.equals(
                        BackupManager.toHex(digest.digest()))) {
                    throw new IOException("Die gespeicherte Kopie stimmt nicht mit dem Original überein. "
                            + "Die interne Datei bleibt erhalten.");
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Other exceptions, such as a missing digest algorithm or a runtime error from the
                // provider, are turned into the generic message.
                throwIoException("Die Ausgabedatei konnte nicht vollständig gespeichert und geprüft werden.");
            }
        } catch (IOException e) {
            // IOExceptions leave through sneakyThrow although the method declares none;
            // exportToTree catches them as Exception and rethrows them unchanged.
            throw sneakyThrow(e);
        }
    }

    /** Liefert die Signalstufe 0 bis 4 oder -1, wenn der RSSI-Wert fehlt oder älter als 35 s ist. */
    public static int getSignalLevel(Integer rssi, long first, long last) {
        // A reading is used only when first is positive, last is not before first and the gap
        // between them is at most 35,000 ms.
        if (!isValidRssi(rssi) || first <= 0L || last < first
                || last - first > 35_000L) return -1;
        // Example: -70 dBm gives 3, -90 gives 1 and -100 gives 0.
        if (rssi >= -60) return 4;
        if (rssi >= -75) return 3;
        if (rssi >= -85) return 2;
        if (rssi >= -95) return 1;
        return 0;
    }

    /** Liest die gespeicherten Temperaturbereiche eines Messkanals oder die Standardbereiche. */
    public static ArrayList<ColorRange> loadTemperatureBands(SharedPreferences preferences,
                                                             String key) {
        // Bands are stored per channel under "temperatureBands." plus the key; nothing stored
        // means the default bands.
        String encoded = preferences.getString("temperatureBands." + key, "");
        if (encoded == null || encoded.isEmpty()) {
            return defaultZones();
        }
        try {
            var array = new JSONArray(encoded);
            var zones = new ArrayList<ColorRange>();
            for (int i = 0; i < array.length(); i++) {
                var item = array.getJSONObject(i);
                // Colours are forced fully opaque when read back.
                zones.add(new ColorRange(item.getDouble("fromC"),
                        0xff000000 | item.getInt("color"), item.getString("label")));
            }
            // A parse error or failed validation returns the defaults as a whole, never a partly
            // read list.
            validateTemperatureBands(zones);
            return zones;
        } catch (Exception ignored) {
            return defaultZones();
        }
    }

    /** Liest die gespeicherten Farbbereiche einer Skala oder die Standardbereiche des Geräts. */
    public static ArrayList<MeasuredValue> loadGaugeZones(SharedPreferences preferences, RuleConfig rule) {
        // Zones are read under "gaugeZones." plus the rule name, the same key form that
        // saveGaugeZones writes with its key parameter.
        String json = preferences.getString("gaugeZones." + rule.name, "");
        if (json.isEmpty()) return defaultZonesFor(rule);
        try {
            var array = new JSONArray(json);
            var result = new ArrayList<MeasuredValue>();
            for (int i = 0; i < array.length(); i++) {
                var object = array.getJSONObject(i);
                result.add(new MeasuredValue(object.getDouble("from"),
                        object.getInt("color"), object.getString("label")));
            }
            // validateGaugeZones also sorts result in place, so zones come back in ascending
            // order; any error yields the device defaults.
            validateGaugeZones(result);
            return result;
        } catch (Exception ignored) {
            return defaultZonesFor(rule);
        }
    }

    /** Dekodiert die Antwort auf die Speicherabfrage (Little-Endian). */
    public static RecordingWindow parseStorageResponse(String model, byte[] bytes) {
        // At least 13 bytes are needed for the three 32-bit fields, and the first byte must equal
        // the fixed marker value.
        requireValid("Unvollständige Antwort auf die Speicherabfrage.",
                bytes != null && bytes.length >= 13 && bytes[0] == 0x03);
        var buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // A record count is read only for the one model code and an exact 32-byte reply, as an
        // unsigned 16-bit value at offset 13; otherwise it is 0.
        int recordCount = model.equals("MD-S261") && bytes.length == 32
                ? Short.toUnsignedInt(buffer.getShort(13)) : 0;
        // The fields at offsets 1, 5 and 9 are read as unsigned 32-bit values and passed to
        // RecordingWindow in that order.
        return new RecordingWindow(Integer.toUnsignedLong(buffer.getInt(1)),
                    Integer.toUnsignedLong(buffer.getInt(5)),
                    Integer.toUnsignedLong(buffer.getInt(9)), recordCount);
    }

    /** Liefert den Versionsnamen der App. */
    public static String getAppVersion(Activity activity) {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return translate("Version nicht verfügbar");
        }
    }

    /** Wählt eine runde 1/2/2,5/5/10-Schrittweite innerhalb einer Dekade. */
    public static double niceStep(double roughStep) {
        // Non-finite, zero or negative input gives NaN, which callers must be ready for.
        if (!Double.isFinite(roughStep) || roughStep <= 0) return Double.NaN;
        // decade is the power of ten at or below the input. Example 0.37: decade 0.1, fraction
        // 3.7, raised to 5, result 0.5; 23 gives 25 and exactly 10 stays 10.
        double decade = Math.pow(10.0, Math.floor(Math.log10(roughStep)));
        // For inputs so small that the power of ten underflows to zero, the input is returned
        // unchanged.
        if (decade == 0) return roughStep;
        double fraction = roughStep / decade;
        double niceFraction = fraction <= 1 ? 1
                : fraction <= 2 ? 2 : fraction <= 2.5 ? 2.5 : fraction <= 5 ? 5 : 10;
        return niceFraction * decade;
    }

    /** Normalisiert eine Demo-Kennung oder eine MAC-Adresse. */
    public static String normalizeDeviceId(String address, boolean demo) {
        if (demo) {
            // Demo ids are trimmed and uppercased and then need 1 to 64 characters starting with a
            // letter or digit, so " demo-1 " becomes "DEMO-1".
            String id = address == null ? "" : address.trim().toUpperCase(Locale.ROOT);
            if (id.matches("[A-Z0-9][A-Z0-9:_-]{0,63}")) return id;
            throwIllegalArgument("Das virtuelle Gerät benötigt eine eindeutige Demo-Kennung.");
            return null;
        }
        return normalizeMac(address);
    }

    /** Akzeptiert ausschließlich vollständige MAC-Adressen und liefert sie als AA:BB:CC:DD:EE:FF. */
    public static String normalizeMac(String address) {
        String value = address == null ? "" : address.trim();
        // Three shapes are accepted: twelve hex digits, or six pairs joined all by colons or all
        // by hyphens; mixed separators fail.
        boolean macFormat = value.matches("(?i)[0-9a-f]{12}")
                || value.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")
                || value.matches("(?i)([0-9a-f]{2}-){5}[0-9a-f]{2}");
        if (!macFormat) {
            throwIllegalArgument("Bitte eine vollständige MAC-Adresse mit sechs Hexadezimal-Paaren eingeben.");
            return null;
        }
        String compact = value.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
        // The three fixed placeholder values listed here are refused even though their format is
        // valid.
        if (compact.equals("000000000000") || compact.equals("FFFFFFFFFFFF")
                || compact.equals("020000000000")) {
            throwIllegalArgument("Diese Platzhalteradresse kann keinem Gerätepass zugeordnet werden.");
            return null;
        }
        var result = new StringBuilder(17);
        // A colon goes before every pair after the first, so A1B2C3D4E5F6 becomes
        // A1:B2:C3:D4:E5:F6.
        for (int i = 0; i < compact.length(); i += 2) {
            if (i > 0) result.append(':');
            result.append(compact, i, i + 2);
        }
        return result.toString();
    }

    /** Formatiert ohne nachgestellte Nullen und mit Dezimalkomma. */
    public static String formatDecimal(double value) {
        // Uses the shortest decimal form of the double and always a comma, whatever the locale:
        // 2.50 gives 2,5 and 3.0 gives 3.
        return BigDecimal.valueOf(value).stripTrailingZeros()
                .toPlainString().replace('.', ',');
    }

    /** Formatiert passend zur Skalengröße; sehr große oder kleine Werte in Exponentialschreibweise. */
    public static String formatScaled(double value, double scale) {
        // Values below a millionth of the scale are shown as zero, so with scale 10 the value 5e-6
        // prints as 0.
        if (Math.abs(value) < Math.abs(scale) * 1e-6) value = 0;
        // Magnitudes from one million up, or non-zero below 1e-5, use two-decimal exponent form
        // with "e+" shortened: 1234567 gives 1.23e06 and 0.0000015 gives 1.50e-06, with the
        // locale's decimal mark.
        if (Math.abs(value) >= 1_000_000d || Math.abs(value) > 0 && Math.abs(value) < 1e-5) {
            return String.format(current().locale, "%.2e", value).replace("e+", "e");
        }
        NumberFormat format = NumberFormat.getNumberInstance(current().locale);
        format.setGroupingUsed(false);
        // digits is the count of decimals needed to reach the scale, one more is allowed, and the
        // result is clamped to 0..8: scale 0.05 gives 2, so up to 3 decimals, while scale 100
        // gives none.
        int digits = (int) Math.ceil(-Math.log10(Math.abs(scale)));
        format.setMaximumFractionDigits(Math.max(0, Math.min(8, digits + 1)));
        return format.format(value);
    }

    /** Öffnet eine vorbereitete Rückmelde-E-Mail oder zeigt ohne Mail-App die Adresse an. */
    public static void sendFeedbackMail(MainActivity activity, AppPreferences preferences, boolean errorReport) {
        String version = getAppVersion(activity);
        // The subject carries the app version and the kind of message chosen by errorReport.
        String subject = "ACME Meter " + version + " · "
                + translate(errorReport ? "Fehlermeldung" : "Verbesserungsvorschlag");
        String body = errorReport
                ? translate("Hallo LANLEREL-Team,\n\nbei LANLEREL Messen ")
                        + version + translate(" ist mir Folgendes aufgefallen:\n\n"
                        + "Was ist passiert?\n\n"
                        + "Was hatte ich erwartet?\n\n"
                        + "So lässt es sich nachstellen:\n\n"
                        + "Gerät und Android-Version (optional):\n\n"
                        + "Viele Grüße\n")
                : translate("Hallo LANLEREL-Team,\n\nfür LANLEREL Messen ")
                        + version + translate(" habe ich folgenden Verbesserungsvorschlag:\n\n\n"
                        + "Viele Grüße\n");
        // Subject and body go both into the mailto URI and into the extras, so a mail app reading
        // either one receives the prepared text.
        Intent mail = new Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:support@acme.example?subject=" + Uri.encode(subject)
                        + "&body=" + Uri.encode(body)));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(mail);
        } catch (ActivityNotFoundException ignored) {
            // With no app for ACTION_SENDTO a dialog shows the address instead and offers a copy
            // button handled by DialogChoiceListener with the prepared intent.
            createDialogBuilder(activity, preferences)
                    .setTitle(translate("Keine E-Mail-App verfügbar"))
                    .setMessage(translate("Richten Sie eine E-Mail-App ein oder schreiben Sie von einem "
                            + "anderen Gerät an ") + "support@acme.example"
                            + translate(". Bitte nennen Sie LANLEREL Messen ")
                            + getAppVersion(activity) + ".")
                    .setPositiveButton(translate("Adresse und Betreff kopieren"),
                            new DialogChoiceListener(activity, mail, 7))
                    .setNegativeButton(translate("Schließen"), null)
                    .show();
        }
    }

    /** Rechnet einen Wert in Prozent des Skalenbereichs um. */
    public static double toPercentOfRange(double value, MeasurementSeries scale) {
        if (scale == null || !scale.isValid() || !Double.isFinite(value)) {
            // A null or invalid scale and a non-finite value give NaN instead of a percentage.
            return Double.NaN;
        }
        // Example: start 0, end 10 and value 2.5 give 25; values outside the scale give results
        // below 0 or above 100, and a non-finite quotient becomes NaN.
        double result = (value - scale.start) / (scale.end - scale.start) * 100d;
        return Double.isFinite(result) ? result : Double.NaN;
    }

    /** Liefert den privaten Fotopfad für eine MAC-Adresse. */
    public static File getDevicePhotoFile(Context context, String address) {
        // The path is files/device-photos/mac/ plus the twelve hex digits without colons and .jpg,
        // such as A1B2C3D4E5F6.jpg; normalizeMac rejects anything that is not a full MAC, demo ids
        // included.
        return new File(new File(new File(
                context.getFilesDir(), "device-photos"), "mac"),
                normalizeMac(address).replace(":", "") + ".jpg");
    }

    /**
     * Prüft den Auslöser eines scharfen Aufnahmeprogramms und setzt den Statustext.
     * Liefert 1 (warten), 2 (Aufnahme starten) oder 3 (Aufnahme beenden).
     */
    public static int updateAutomation(RecordingAutomation plan, SensorRecord status, long now,
                                       ZoneId zone, Double sourceValue, boolean valuesAvailable,
                                       boolean otherRecording) {
        // A disarmed program only waits.
        if (!status.active) return 1;
        // locked marks a running automatic recording whose stop time startAutoRecording put into
        // updatedAt; reaching it asks the caller to stop with 3.
        if (status.locked) {
            if (now >= status.updatedAt) {
                status.label = "Aufnahme wird beendet";
                return 3;
            }
            status.label = "Automatische Aufnahme läuft";
            // Until the stop time the running recording only refreshes its label.
            return 1;
        }
        // Each mode sets due and the status text. Unknown mode values leave due false, so the
        // program just waits.
        boolean due = false;
        // Programmart: 1 Wartezeit, 2 Uhrzeitfenster, 3 Intervall, 4 Messwertbedingung.
        switch (plan.mode) {
            case 1:
                due = now >= status.createdAt;
                // Remaining minutes round up and show at least 1: 61 s left gives 2 Min., 1 ms
                // gives 1 Min.
                status.label = due ? "Startzeit erreicht"
                        : "Scharf · noch " + Math.max(1L, (status.createdAt - now + 59_999L) / 60_000L) + " Min.";
                break;
            case 2:
                long[] window = getTimeWindow(plan, now, zone);
                // Due only inside [begin, end) and only while lastSeenAt, set by
                // startAutoRecording, differs from this window's begin, so each window starts at
                // most one recording.
                due = now >= window[0] && now < window[1] && status.lastSeenAt != window[0];
                status.label = "Scharf · wartet auf Uhrzeitfenster";
                break;
            case 4:
                // Without a current finite value the condition neither re-arms nor fires.
                if (sourceValue == null || !Double.isFinite(sourceValue)) {
                    status.label = "Wartet auf aktuelle Werte der Quelle";
                    break;
                }
                double v = sourceValue;
                // Erst nach Rückkehr jenseits der Hysterese darf die Bedingung wieder auslösen.
                if (!status.synced) switch (plan.zone) {
                    case ABOVE -> {
                        // Example ABOVE with upper 5 and resetDelta 0.5: after a recording, which
                        // clears synced, the value must fall to 4.5 or below before a value above
                        // 5 can start again.
                        if (v <= plan.upper - plan.resetDelta) status.synced = true;
                    }
                    case BELOW -> {
                        if (v >= plan.lower + plan.resetDelta) status.synced = true;
                    }
                    case INSIDE -> {
                        if (v < plan.lower - plan.resetDelta || v > plan.upper + plan.resetDelta) {
                            status.synced = true;
                        }
                    }
                    case OUTSIDE -> {
                        if (v >= plan.lower + plan.resetDelta
                                && v <= plan.upper - plan.resetDelta) {
                            status.synced = true;
                        }
                    }
                }
                // The trigger itself uses the bare bounds, and the switch runs only when synced is
                // already true.
                due = status.synced && switch (plan.zone) {
                    case ABOVE -> v > plan.upper;
                    case BELOW -> v < plan.lower;
                    case INSIDE ->
                            v >= plan.lower && v <= plan.upper;
                    case OUTSIDE ->
                            v < plan.lower || v > plan.upper;
                };
                status.label = due ? "Startbedingung erfüllt"
                        : "Scharf · wartet auf Grenzwert";
                break;
            case 3:
                // Interval programs become due at createdAt, the next slot kept up to date by
                // advanceSchedule.
                due = now >= status.createdAt;
                status.label = due ? "Intervall erreicht"
                        : "Scharf · noch " + Math.max(1L, (status.createdAt - now + 59_999L) / 60_000L) + " Min.";
                break;
        }
        // Not due: the program waits with the label set above.
        if (!due) return 1;
        // A due start is blocked when another recording runs or values are missing. Modes 1, 2 and
        // 4 stay due and retry on the next call while their condition still holds.
        if (valuesAvailable && !otherRecording) return 2;
        status.label = otherRecording ? "Andere Aufnahme läuft" : "Keine aktuellen Messwerte für den Start";
        // Only interval programs skip a blocked slot: createdAt jumps to the next future slot and
        // the label says the interval was left out.
        if (plan.mode == 3) {
            advanceSchedule(plan, status, now);
            status.label = "Intervall ausgelassen: " + status.label;
        }
        return 1;
    }

    /** Erzeugt PDF- und/oder CSV-Dateien für mehrere beendete Aufnahmen ohne Duplikate. */
    public static ArrayList<File> buildExportFiles(Context context, MeasurementStore store,
                                                   ArrayList<String> ids, boolean includePdf, boolean includeCsv)
            throws IOException {
        // An empty selection or no chosen format fails before anything is created.
        if (ids.isEmpty() || !includePdf && !includeCsv) {
            throwIoException("Bitte Messungen und Dateiformat auswählen.");
            return null;
        }
        // Duplicate ids are dropped while keeping their first-seen order.
        ArrayList<String> unique = new ArrayList<>(new LinkedHashSet<>(ids));
        for (String id : unique) {
            String activeId;
            // activeRecording is read under the store's monitor. All ids are checked before the
            // first file is built, so one running recording fails the whole batch without partial
            // files.
            synchronized (store) {
                activeId = store.activeRecording == null ? ""
                        : store.activeRecording.optString("id");
            }
            // A measurement whose stored status is still "recording" is refused as well, even when
            // it is not the active one.
            if (id.equals(activeId)
                    || "recording".equals(store.loadMeasurement(id).optString("status"))) {
                throwIoException("Eine laufende Aufnahme bitte zuerst beenden.");
                return null;
            }
        }
        var exporter = new ReportExporter(context);
        var files = new ArrayList<File>();
        for (String id : unique) {
            // Each measurement is loaded again here for the export instead of reusing the copy
            // from the status check.
            JSONObject measurement = store.loadMeasurement(id);
            // Files are added in id order, the PDF before the CSV of each measurement.
            if (includePdf) files.add(exporter.exportPdfLocalized(measurement));
            if (includeCsv) files.add(exporter.exportCsv(measurement));
        }
        return files;
    }

    /** Verschiebt den nächsten Intervallstart auf den ersten Termin nach jetzt. */
    public static void advanceSchedule(RecordingAutomation plan, SensorRecord status, long now) {
        long interval = plan.intervalMinutes * 60_000L;
        if (status.createdAt <= now) {
            // Example interval 10 min: createdAt 0 and now 1,500,000 ms give 1,500,000 / 600,000 +
            // 1 = 3 steps, so createdAt becomes 1,800,000. A createdAt equal to now moves one full
            // interval, and a future createdAt stays.
            status.createdAt += interval * ((now - status.createdAt) / interval + 1L);
        }
    }

    /** Kopiert eine Datei in eine begonnene AtomicFile-Schreibtransaktion und liefert deren offenen Stream. */
    public static FileOutputStream copyToAtomicFile(File source, AtomicFile target)
            throws IOException {
        File parent = target.getBaseFile().getParentFile();
        // && binds tighter than ||: the directory is created when missing, and neither it nor the
        // target may be a link, whether or not the directory already existed.
        if (!parent.isDirectory() && !parent.mkdirs()
                || Files.isSymbolicLink(parent.toPath())
                || Files.isSymbolicLink(target.getBaseFile().toPath())) {
            throwIoException("Der Gerätefoto-Ordner konnte nicht angelegt werden.");
            return null;
        }
        // From here the caller owns the transaction and must end it with finishWrite or failWrite
        // on the returned stream.
        FileOutputStream output = target.startWrite();
        try (var input = new FileInputStream(source)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            // The data is synced to disk before the stream is handed back, so a later finishWrite
            // commits complete content.
            output.getFD().sync();
            return output;
        } catch (IOException e) {
            // On a copy failure the transaction is discarded here and no stream is returned, so
            // the existing base file stays as it was.
            target.failWrite(output);
            throw e;
        }
    }

    /** Erzeugt eine Diagrammachse mit runder Schrittweite, Rand und passender Auflösung. */
    public static ValueRange buildAxisScale(double minimum, double maximum, String unit,
                                            int precision, int maximumTicks) {
        double range = maximum - minimum;
        // Invalid or reversed bounds give a NaN axis with step 1.
        if (!Double.isFinite(range) || range < 0) return new ValueRange(Double.NaN, Double.NaN, 1, unit);
        // Padding is 8 % of the range on each side; flat data gets 5 % of |minimum| but at least
        // 0.01, so min = max = 2 gives 1.9 to 2.1 before rounding.
        double padding = range > 0 ? range * 0.08d : Math.max(0.01d, Math.abs(minimum) * 0.05d);
        double lowerBound = minimum - padding;
        double upperBound = maximum + padding;
        double extreme = Math.max(Math.abs(minimum), Math.abs(maximum));
        // A negative precision means no display limit and uses 1e-12 as resolution.
        double resolution = Math.pow(10.0, -(precision < 0 ? 12 : precision));
        // The raw step is the padded span per tick, but never below the resolution or four ulps of
        // the largest bound, which keeps steps above double spacing for large values. Example min
        // 0, max 10, 5 ticks, precision 1: span 11.6, raw 2.32, niceStep gives 2.5.
        double step = niceStep(Math.max(Math.max(resolution, Math.ulp(extreme) * 4d),
                (2d * padding + range) / Math.max(1, maximumTicks)));
        if (precision >= 0) {
            // The step is rounded up to a multiple of the resolution, and the 1e-9 keeps an exact
            // multiple from being pushed one higher; precision 0 with step 0.25 gives 1.
            step = Math.max(resolution, Math.ceil(step / resolution - 1e-9d) * resolution);
        }
        // Bounds snap outward to whole steps, so in the example above -0.8 and 10.8 become -2.5
        // and 12.5.
        lowerBound = Math.floor(lowerBound / step) * step;
        upperBound = Math.ceil(upperBound / step) * step;
        return new ValueRange(lowerBound, upperBound, step, unit);
    }

    /** Rechnet einen Wert in die Einheit des Kanals um; scheitert die Umrechnung, wird abgebrochen. */
    public static double convertValueUnit(double value, String fromUnit, String toUnit,
                                          String deviceId) throws IOException {
        Double converted;
        // Identical unit names skip conversion, but a non-finite value is still rejected below.
        if (fromUnit.equals(toUnit)) {
            converted = value;
        } else {
            converted = PressureUnits.convertBetweenUnits(value, fromUnit, toUnit);
        }
        // A null from PressureUnits.convertBetweenUnits or a non-finite result aborts the caller's
        // export, naming the channel key in the message.
        if (converted == null || !Double.isFinite(converted)) {
            throw new IOException("Die Einheit des Kanals " + deviceId
                    + " konnte nicht umgerechnet werden.");
        }
        return converted;
    }

    /** Formatiert mit so vielen Nachkommastellen, wie die Schrittweite braucht. */
    public static String formatWithStep(double value, double step) {
        // digits is ceil(-log10 step) clamped to 0..12; the 1e-9 keeps 0.01 at 2 digits when log10
        // is slightly off through rounding.
        int digits = Math.max(0, Math.min(12, (int) Math.ceil(-Math.log10(step) - 1e-9d)));
        double scaled = Math.pow(10.0, digits) * step;
        // A step that is not whole at that digit count gets one more digit: 0.25 first gives 1
        // digit, 2.5 is not whole, so 2; 0.5 stays at 1.
        if (digits < 12 && Math.abs(scaled - Math.rint(scaled)) > 1e-7d) digits++;
        return formatFixed(value, digits);
    }

    /** Liefert den Anzeigenamen eines Gerätemodells. */
    public static String getModelDisplayName(String model) {
        // null and blank codes give the generic word, and unknown codes are shown as they are.
        if (model == null) return "Gerät";
        return switch (model) {
            case "MD-S211" -> "DigiLog";
            case "MD-S331" -> "DTT";
            case "MD-S151" -> "DTF";
            case "MD-S281" -> "Digi-S281";
            case "MD-S261" -> "Digi-S261";
            default -> model.isBlank() ? "Gerät" : model;
        };
    }

    /** Formatiert mit höchstens der angegebenen Zahl Nachkommastellen (Standard acht). */
    public static String formatFixed(double value, int decimals) {
        // A negative count selects the default of eight.
        if (decimals < 0) decimals = 8;
        NumberFormat format = NumberFormat.getNumberInstance(current().locale);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(decimals);
        // Values under half a unit of the last digit become 0, so -0.004 with 2 decimals prints as
        // 0 rather than a negative zero. Only a maximum is set, so 1.50 prints as 1.5.
        double tolerance = Math.pow(10.0, -decimals) * 0.5d;
        if (Math.abs(value) < tolerance) value = 0d;
        return format.format(value);
    }

    /** Beschreibt einen Messbereich als "von … bis Einheit" oder liefert einen leeren Text. */
    public static String formatRange(double lower, double upper, int decimals, String unitLabel) {
        if (unitLabel == null || unitLabel.isBlank()) return "";
        boolean valid = Double.isFinite(lower) && Double.isFinite(upper) && lower < upper;
        if (!valid) return "";
        // decimals is clamped to 0..8 and turned into a step for formatNumber, which then prints
        // exactly that many decimals: decimals 1 for 0 and 16 bar gives "0.0 … 16.0 bar" with the
        // locale's decimal mark.
        double step = Math.pow(10.0, -Math.max(0, Math.min(8, decimals)));
        return formatNumber(lower, step) + " … "
                + formatNumber(upper, step) + " " + unitLabel;
    }

    /** Lehnt eine bestätigte MAC ab, die schon zu einem anderen Gerätepass gehört. */
    public static void checkDuplicateMac(RuleConfig current, ArrayList<RuleConfig> all) {
        // Only confirmed MACs of real devices are compared, and a rule is never compared
        // with itself by name.
        if (current.demo || !current.addressConfirmed) return;
        // normalizeMac rejects a malformed printedAddress of this rule and of any other confirmed
        // real rule met in the loop, so one bad stored address stops the check.
        String mac = normalizeMac(current.printedAddress);
        for (var other : all) {
            // Rules with the same name are skipped, so saving a rule again does not clash with its
            // own stored copy.
            if (!other.demo && other.addressConfirmed && !current.name.equals(other.name)
                    && mac.equals(normalizeMac(other.printedAddress))) {
                throwIllegalArgument("Diese bestätigte MAC-Adresse gehört bereits zu einem anderen Gerätepass.");
                return;
            }
        }
    }

    /** Übernimmt das Foto der bisherigen MAC für eine neue MAC; liefert die bisherige Fotodatei. */
    public static File storeDevicePhoto(Context context, RuleConfig rule, String address) throws IOException {
        // The old photo is the one at the rule's current pointId, before the address changes.
        File oldPhoto = getDevicePhotoFile(context, rule.pointId);
        if (!isRegularSmallFile(oldPhoto)) {
            // Without a usable old photo, photoPath is cleared only if it pointed at that MAC
            // file; nothing is copied and null is returned.
            if (!rule.photoPath.isEmpty()
                    && new File(rule.photoPath).equals(oldPhoto.getCanonicalFile())) {
                rule.photoPath = "";
            }
            return null;
        }
        File target = getDevicePhotoFile(context, address);
        // An existing usable photo at the new MAC is kept as is; the copy happens only when that
        // place is empty or unusable.
        if (!isRegularSmallFile(target)) {
            AtomicFile atomic = new AtomicFile(target);
            FileOutputStream output = copyToAtomicFile(oldPhoto, atomic);
            // The expected size is read before committing so the stored file can be checked
            // afterwards.
            long expectedSize = oldPhoto.length();
            atomic.finishWrite(output);
            File stored = atomic.getBaseFile();
            if (!isRegularSmallFile(stored) || stored.length() != expectedSize) {
                throwIoException("Das Gerätefoto konnte nicht vollständig gespeichert werden.");
                return null;
            }
        }
        // photoPath gets the canonical path of the new MAC photo; the old file is returned and not
        // deleted here.
        rule.photoPath = target.getCanonicalPath();
        return oldPhoto;
    }

    /** Liefert den letzten Bereich, dessen Anfang der Wert erreicht. */
    public static MeasuredValue findZoneForValue(List<MeasuredValue> zones, double value) {
        if (zones == null || zones.isEmpty()) return null;
        MeasuredValue active = zones.get(0);
        // Zones are expected in ascending order as validateGaugeZones leaves them, and the last
        // zone whose start is reached wins. Example starts 0, 0.667, 0.833 with value 0.7 give the
        // second; a value below every start, or NaN, keeps the first.
        for (MeasuredValue zone : zones) if (value >= zone.value) active = zone;
        return active;
    }

    /** Übernimmt einen schreibbaren Storage-Access-Framework-Ordner dauerhaft als Ausgabeordner. */
    public static void persistTreeUri(Context context, Uri tree, int flags) throws IOException {
        // Only content tree URIs from the Storage Access Framework are taken.
        if (tree == null || !"content".equals(tree.getScheme())
                || !DocumentsContract.isTreeUri(tree)) {
            throwIoException("Bitte einen Android-Ordner auswählen.");
            return;
        }
        // Both read and write grants must be among the picker's flags; write alone fails, since
        // copies are read back for checking.
        int required = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (required != (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            throwIoException("Der Ordner muss Schreiben und Prüfen der exportierten Dateien erlauben.");
            return;
        }
        // The previous folder is remembered so that its grant is released only after the new one
        // is stored.
        Uri oldTree = getOutputTreeUri(context);
        try {
            // The grant is taken first, and the folder checks below then run under it.
            context.getContentResolver().takePersistableUriPermission(tree, required);
            Uri treeDocument = DocumentsContract.buildDocumentUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree));
            try (var cursor = context.getContentResolver().query(treeDocument,
                    new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_FLAGS},
                    null, null, null)) {
                // The root must be a directory that allows creating documents; otherwise the tree
                // is refused.
                if (cursor == null || !cursor.moveToFirst()
                        || !DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0))
                        || (cursor.getLong(1) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0) {
                    throw new IOException("Dieser Ordner unterstützt keine neue Dateiausgabe. "
                            + "Bitte einen anderen Ordner wählen.");
                }
            }
            // commit() writes synchronously and reports success, so a failed save is detected
            // before the old grant is given up.
            if (!context.getSharedPreferences("storage-output", Context.MODE_PRIVATE)
                    .edit().putString("outputTree", tree.toString()).commit()) {
                throw new IOException("Die Ordnerfreigabe konnte nicht dauerhaft gespeichert werden.");
            }
            // The old grant is released only after success and only when a different folder was
            // chosen; a failure while releasing is ignored.
            if (oldTree != null && !oldTree.equals(tree)) {
                try {
                    context.getContentResolver().releasePersistableUriPermission(oldTree, required);
                } catch (Exception ignored) {}
            }
        } catch (IOException e) {
            // On failure the new grant is released, except when the same folder was chosen again,
            // so the previously working folder keeps its grant.
            if (!tree.equals(oldTree)) {
                try { context.getContentResolver().releasePersistableUriPermission(tree, required); }
                catch (Exception ignored) {}
            }
            throw e;
        } catch (Exception e) {
            if (!tree.equals(oldTree)) {
                try { context.getContentResolver().releasePersistableUriPermission(tree, required); }
                catch (Exception ignored) {}
            }
            throwIoException("Die dauerhafte Ordnerfreigabe konnte nicht gespeichert werden. "
                    + "Bitte einen anderen Ordner wählen.");
        }
    }

    /** Liefert den Temperaturbereich, in den der Wert fällt. */
    public static ColorRange findBandForTemp(List<ColorRange> bands, double temperature) {
        if (bands == null || bands.isEmpty() || !Double.isFinite(temperature)) return null;
        // The first band applies below every later threshold, whatever its own threshold holds.
        ColorRange result = bands.get(0);
        for (int i = 1; i < bands.size(); i++) {
            // The scan stops at the first threshold above the value. With the default bands at 0,
            // 40 and 60, 45 °C gives the second band and -5 °C the first.
            if (temperature >= bands.get(i).threshold) result = bands.get(i);
            else break;
        }
        return result;
    }

    /** Löscht ein altes Foto und meldet, wenn das nicht gelingt. */
    public static void deleteFileOrWarn(File file) {
        // A file that does not exist counts as removed.
        if (file.exists() && !file.delete()) {
            throwIoException("Der Gerätepass ist gespeichert, aber das bisherige lokale Foto "
                    + "konnte nicht entfernt werden. Bitte erneut versuchen.");
        }
    }

    /** Wählt bar, mbar oder Pa nach der Größe der Skalen bzw. der Messwerte (in bar). */
    public static String pickPressureUnit(List<MeasurementSeries> scales, List<Double> values) {
        double maximumBar = 0;
        boolean hasScale = false;
        for (MeasurementSeries scale : scales) {
            // Each valid scale contributes its span or its larger end in absolute terms, whichever
            // is bigger; invalid scales are skipped.
            double end = scale.end;
            if (!scale.isValid()) continue;
            double start = scale.start;
            maximumBar = Math.max(maximumBar, Math.max(end - start,
                    Math.max(Math.abs(start), Math.abs(end))));
            hasScale = true;
        }
        // Values are consulted only when no scale is valid, and non-finite ones are ignored.
        if (!hasScale) for (double value : values) {
            if (Double.isFinite(value)) maximumBar = Math.max(maximumBar, Math.abs(value));
        }
        // 1 bar or more, or nothing to measure, gives bar; from 0.001 bar gives mbar; below that
        // Pa. Example scale 0 to 0.05 gives mbar and 0 to 0.0005 gives Pa.
        if (maximumBar == 0 || maximumBar >= 1) return "bar";
        if (maximumBar >= 1e-3) return "mbar";
        return "Pa";
    }

    /** Meldet die Nachricht, wenn die Bedingung nicht erfüllt ist. */
    public static void requireValid(String message, boolean condition) {
        if (!condition) throwIllegalArgument(message);
    }

    /** Liefert die Teilstriche einer Achse, höchstens 24. */
    public static ArrayList<Double> buildTicks(ValueRange scale) {
        var result = new ArrayList<Double>();
        double range = scale.upper - scale.lower;
        // The step count is rounded so that floating error such as 5.9999999 still gives 6 steps.
        double raw = range / scale.step;
        long steps = Math.round(raw);
        // Ticks are steps + 1, capped at 24, and each is lower + i × step instead of a running
        // sum. Example -2.5 to 12.5 with step 2.5: 6 steps, 7 ticks.
        int ticks = (int) Math.min(24, steps + 1);
        for (int i = 0; i < ticks; i++) {
            result.add(scale.lower + i * scale.step);
        }
        return result;
    }

    /** Prüft, dass die Kennung eines Gerätepasses eine UUID in Normalform ist. */
    public static String validateUuid(String value) {
        if (value == null) {
            throwIllegalArgument("Dem Gerätepass fehlt seine Kennung.");
            return null;
        }
        try {
            // UUID.fromString also accepts short groups such as 1-2-3-4-5; comparing with the
            // canonical text rejects those. Upper-case input passes, and the lower-case canonical
            // form is returned.
            String normalized = UUID.fromString(value).toString();
            if (!normalized.equalsIgnoreCase(value)) throw new IllegalArgumentException();
            return normalized;
        } catch (IllegalArgumentException ignored) {
            throwIllegalArgument("Die Gerätepass-Kennung ist ungültig.");
            return null;
        }
    }

    /** Zeigt den Anzeigenamen zusammen mit dem Modellcode, wenn beide verschieden sind. */
    public static String getModelLabel(String model) {
        String name = getModelDisplayName(model);
        // A known code shows as its display name with the code in brackets, while an unknown code
        // appears only once.
        return model == null || model.isBlank() || name.equals(model) ? name
                : name + " (" + model + ")";
    }

    /** Rechnet die Auflösung einer Stellenzahl in eine andere Einheit um. */
    public static double convertStep(int precision, String sourceUnit, String targetUnit) {
        // precision is clamped to 0..8, so 2 gives 0.01 in the source unit before conversion; a
        // failed, non-finite or non-positive result becomes NaN.
        double sourceStep = Math.pow(10.0, -Math.max(0, Math.min(8, precision)));
        Double converted = PressureUnits.convertBetweenUnits(sourceStep, sourceUnit, targetUnit);
        return converted == null || !Double.isFinite(converted) || converted <= 0
                ? Double.NaN : converted;
    }

    /** Liefert ein vorbereitetes Foto aus dem temporären Bearbeitungsordner. */
    public static File getPreparedPhoto(Context context, String path) throws IOException {
        File editDir = getPhotoEditDir(context).getCanonicalFile();
        File selected = new File(path).getCanonicalFile();
        // The canonical file must sit directly in the edit folder, carry a 36-character .jpg name
        // like those decodeAndCropPhoto writes, exist as a regular file and not be a link.
        if (!selected.getParentFile().equals(editDir)
                || !selected.getName().matches("[0-9a-f-]{36}\\.jpg")
                || !selected.isFile() || Files.isSymbolicLink(selected.toPath())) {
            throwIoException("Das vorbereitete Foto ist nicht mehr verfügbar. Bitte erneut auswählen.");
            return null;
        }
        return selected;
    }

    /** Sucht das Foto eines Gerätepasses: MAC-Foto, gespeicherter Pfad oder einziges Foto im Passordner. */
    public static File findDevicePhoto(Context context, RuleConfig rule) {
        // Lookup order: the MAC photo for real devices, then the stored path, then a
        // folder holding exactly one image. Any invalid id or path gives null instead of an error.
        if (rule == null) return null;
        try {
            if (!rule.demo) {
                File macPhoto = getDevicePhotoFile(context, rule.pointId);
                // A usable MAC photo still goes through validatePhotoPath, which returns its
                // canonical path or rejects it.
                if (isRegularSmallFile(macPhoto)) return new File(
                        validatePhotoPath(context, rule, macPhoto.getPath()));
            }
            if (rule.photoPath != null && !rule.photoPath.isEmpty()) {
                // An IOException from a bad stored path is caught here, so the lookup falls
                // through to the folder search instead of ending.
                try {
                    File stored = new File(validatePhotoPath(context, rule, rule.photoPath));
                    if (isRegularSmallFile(stored)) return stored;
                } catch (IOException ignored) {}
            }
            File folder = new File(new File(context.getFilesDir(), "device-photos"),
                    validateUuid(rule.name));
            // The folder is searched only when it is not a link; listFiles returns null for a
            // missing folder.
            File[] files = Files.isSymbolicLink(folder.toPath()) ? new File[0]
                    : folder.listFiles((directory, name) -> {
                var lower = name.toLowerCase(Locale.ROOT);
                return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
            });
            // Exactly one .jpg, .jpeg or .png file counts as the photo; none or several give null.
            return files != null && files.length == 1 ? files[0] : null;
        } catch (IOException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Fügt eine Auswahlliste mit Beschriftung darüber hinzu. */
    public static Spinner addSpinner(LinearLayout parent, ContextThemeWrapper context,
                                     String label, List<String> options, int selected) {
        addLabel(parent, context, label);
        var spinner = new Spinner(context);
        spinner.setContentDescription(label);
        spinner.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, options));
        // A negative selection, such as -1 for a value not found, selects the first entry.
        spinner.setSelection(Math.max(0, selected));
        parent.addView(spinner);
        return spinner;
    }

    /** Dreht ein Graustufenbild um 90 Grad. */
    public static byte[] transposeBytes(byte[] source, int width, int height) {
        byte[] result = new byte[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) moves to row x, column height - 1 - y of an image height pixels
                // wide, a clockwise quarter turn: the 2×2 image a b / c d becomes c a / d b. The
                // caller swaps width and height afterwards, and source.length must equal width ×
                // height.
                result[x * height + height - 1 - y] = source[y * width + x];
            }
        }
        return result;
    }

    /** Liefert den gespeicherten Ausgabeordner, sofern er eine gültige Tree-URI ist. */
    public static Uri getOutputTreeUri(Context context) {
        String value = context.getSharedPreferences("storage-output", Context.MODE_PRIVATE)
                .getString("outputTree", "");
        if (value.isEmpty()) return null;
        Uri uri = Uri.parse(value);
        // The stored string is checked again on every read; anything that is not a content tree
        // URI counts as no folder.
        return "content".equals(uri.getScheme()) && DocumentsContract.isTreeUri(uri) ? uri : null;
    }

    /** Speichert die geprüften Farbbereiche einer Skala. */
    public static void saveGaugeZones(SharedPreferences preferences, String key, ArrayList<MeasuredValue> zones) {
        // Validation sorts zones in place before writing, so the stored order is ascending.
        validateGaugeZones(zones);
        var array = new JSONArray();
        try {
            for (MeasuredValue zone : zones) {
                var item = new JSONObject();
                // Labels are trimmed and colours stored fully opaque.
                item.put("from", zone.value).put("label", zone.unit.trim())
                        .put("color", 0xff000000 | zone.color);
                array.put(item);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // apply() writes asynchronously and reports no failure.
        preferences.edit().putString("gaugeZones." + key, array.toString()).apply();
    }

    /**
     * Speichert ein vorbereitetes Foto für einen Gerätepass oder entfernt die Fotos und
     * aktualisiert den Pass; das bisherige Foto wird erst danach gelöscht.
     */
    public static File savePhotoForDevice(Context context, DeviceStore store, RuleConfig before,
                                          String preparedPhoto, boolean deletePhoto) throws IOException {
        // The whole change runs under DeviceStore.lock, so the rule cannot change between reading
        // it and storing it.
        synchronized (DeviceStore.lock) {
            // The rule is read again by name, since before may be out of date.
            RuleConfig locked = store.findDevice(before.name);
            // A rule removed in the meantime ends the call before any file is touched.
            if (locked == null) throw new IOException("Der Gerätepass ist nicht mehr vorhanden.");
            // The current photo is found before any change, so it can be removed after success.
            File oldPhoto = findDevicePhoto(context, locked);
            boolean addPhoto = preparedPhoto != null && !preparedPhoto.isEmpty();
            File changingPhoto = null;
            long pendingPhotoSize = 0;
            FileOutputStream photoOutput = null;
            AtomicFile photoTransaction = null;
            try {
                if (addPhoto) {
                    File source = getPreparedPhoto(context, preparedPhoto);
                    // Demo rules get a fresh random UUID.jpg name, so the new file
                    // never shares the old file's path. Other rules reuse their MAC photo path and
                    // replace it in place through the AtomicFile.
                    File target = locked.demo
                            ? new File(new File(new File(context.getFilesDir(), "device-photos"), validateUuid(locked.name)),
                                UUID.randomUUID() + ".jpg")
                            : getDevicePhotoFile(context, locked.pointId);
                    // The target passes validatePhotoPath, so the new file lies in one of the two
                    // places that findDevicePhoto accepts, kept as a canonical path.
                    changingPhoto = new File(validatePhotoPath(context, locked, target.getPath()));
                    photoTransaction = new AtomicFile(changingPhoto);
                    pendingPhotoSize = source.length();
                    // The photo is written into the AtomicFile but not committed; the previous
                    // file stays in place until finishWrite.
                    photoOutput = copyToAtomicFile(source, photoTransaction);
                }
                // The store is updated before the photo is committed, with the new path when
                // adding, an empty path when deleting and the current path otherwise. If the
                // update throws, the finally block discards the transaction and the old photo file
                // is untouched.
                RuleConfig saved = store.updateDeviceWith(before.name,
                        new SettingsCopier(before, addPhoto, deletePhoto,
                            addPhoto ? changingPhoto.getPath()
                        : deletePhoto ? "" : locked.photoPath));
                if (photoOutput != null) {
                    FileOutputStream finished = photoOutput;
                    // photoOutput is cleared before finishWrite, so the finally block never calls
                    // failWrite on a committed stream.
                    photoOutput = null;
                    photoTransaction.finishWrite(finished);
                    File stored = photoTransaction.getBaseFile();
                    // The committed file must be a small regular file of exactly the source size.
                    if (!isRegularSmallFile(stored) || stored.length() != pendingPhotoSize) {
                        throw new IOException("Das Gerätefoto konnte nicht vollständig gespeichert werden.");
                    }
                }
                before.photoPath = saved.photoPath;
                // The old photo is deleted only after both the store and the file are committed,
                // and only when it is another file; a real device's MAC photo keeps the same path
                // and is therefore left as the new one.
                if (addPhoto && oldPhoto != null && !oldPhoto.equals(changingPhoto)) {
                    deleteFileOrWarn(oldPhoto);
                }
                // Deleting without a new photo removes the MAC photo of a real device and every
                // image in the rule's folder.
                if (deletePhoto && !addPhoto) {
                    if (!locked.demo) {
                        deleteFileOrWarn(getDevicePhotoFile(context, locked.pointId));
                    }
                    File folder = new File(new File(context.getFilesDir(), "device-photos"),
                            validateUuid(locked.name));
                    var files = Files.isSymbolicLink(folder.toPath()) ? new File[0]
                            : folder.listFiles((directory, name) -> {
                        var lower = name.toLowerCase(Locale.ROOT);
                        return lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                                || lower.endsWith(".png");
                    });
                    if (files != null) for (File old : files) deleteFileOrWarn(old);
                }
                return changingPhoto;
            } finally {
                if (photoOutput != null) photoTransaction.failWrite(photoOutput);
            }
        }
    }

    /** Speichert die geprüften Temperaturbereiche eines Messkanals; der erste Bereich beginnt bei 0. */
    public static void saveTemperatureBands(SharedPreferences preferences, String key,
                                            ArrayList<ColorRange> bands) {
        // A missing key fails before the bands are validated.
        if (key == null || key.isBlank()) {
            throwIllegalArgument("Gerätezuordnung fehlt.");
            return;
        }
        validateTemperatureBands(bands);
        var array = new JSONArray();
        try {
            for (int i = 0; i < bands.size(); i++) {
                var band = bands.get(i);
                var item = new JSONObject();
                // The first band is always stored from 0 °C, matching validateTemperatureBands,
                // which ignores its threshold.
                item.put("fromC", i == 0 ? 0.0 : band.threshold)
                        .put("label", band.label.trim())
                        .put("color", 0xff000000 | band.color);
                array.put(item);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Temperaturbereiche konnten nicht gespeichert werden.", e);
        }
        preferences.edit().putString("temperatureBands." + key, array.toString()).apply();
    }

    /** Liefert die Nachkommastellen zu einer Schrittweite, höchstens acht, sonst zwei. */
    public static int getDecimalDigits(double stepSize) {
        // Invalid steps fall back to two decimals.
        if (!Double.isFinite(stepSize) || stepSize <= 0) return 2;
        // Example 0.001 gives 3, 0.5 gives 1 and 5 gives 0; unlike formatWithStep, 0.25 gives only
        // 1 digit here.
        return Math.max(0, Math.min(8, (int) Math.ceil(-Math.log10(stepSize) - 1e-9d)));
    }

    /** Gestaltet einen Knopf mit abgerundetem Hintergrund, Rahmen und Druckzustand. */
    public static void styleButton(Button button, AppPreferences preferences) {
        float displayDensity = button.getResources().getDisplayMetrics().density;
        var background = new StateListDrawable();
        int pressedColor = preferences.isDarkMode() ? 0xFF243E59 : 0xFFE3EEFB;
        var pressed = new GradientDrawable();
        pressed.setColor(pressedColor);
        // Corner radius is 13 dp and the border at least 1 px, both scaled by display density.
        pressed.setCornerRadius(13f * displayDensity);
        pressed.setStroke(Math.max(1, Math.round(displayDensity)),
                preferences.getTextColor());
        // The pressed state is added first because StateListDrawable uses the first matching entry
        // and the empty state set matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        var normal = new GradientDrawable();
        normal.setColor(preferences.getSurfaceColor());
        normal.setCornerRadius(13f * displayDensity);
        normal.setStroke(Math.max(1, Math.round(displayDensity)),
                preferences.getTextColor());
        background.addState(new int[0], normal);
        // The tint list and state animator are cleared so the theme neither recolours nor lifts
        // the custom background.
        button.setBackgroundTintList(null);
        button.setBackground(background);
        button.setStateListAnimator(null);
        // Disabled text uses the highlight colour and every other state the accent colour.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{preferences.getHighlightColor(), preferences.getAccentColor()}));
    }

    /** Sucht in Graustufendaten einen Strichcode und versucht dabei alle vier Lagen. */
    public static String decodeBarcode(byte[] pixels, int width, int height) {
        // The size check multiplies as long, so large dimensions cannot overflow int and slip past
        // the length comparison.
        if (width <= 0 || height <= 0 || (long) width * height != pixels.length) return null;
        var hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Only one-dimensional barcode formats are tried, and TRY_HARDER trades speed for
        // accuracy.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        var data = pixels;
        int currentWidth = width;
        int currentHeight = height;
        // Up to four attempts, each on the image turned one more quarter, cover all orientations.
        for (int attempt = 0; attempt < 4; attempt++) {
            var reader = new MultiFormatReader();
            try {
                // The gray bytes are read as a luminance plane, with the crop covering the whole
                // image.
                var source = new PlanarYUVLuminanceSource(data, currentWidth, currentHeight, 0, 0,
                            currentWidth, currentHeight, false);
                var bitmap = new BinaryBitmap(new HybridBinarizer(source));
                String text = reader.decode(bitmap, hints).getText();
                // Decoded text is accepted only when non-blank, at most 160 characters and free of
                // control characters; otherwise the next orientation is tried.
                if (text != null && !text.isBlank() && text.length() <= 160
                        && !text.matches(".*[\\p{Cntrl}].*")) {
                    return text;
                }
            } catch (NotFoundException ignored) {
            } finally {
                reader.reset();
            }
            if (attempt < 3) {
                // The rotation happens only between attempts, and width and height swap with it.
                data = transposeBytes(data, currentWidth, currentHeight);
                int changedWidth = currentWidth;
                currentWidth = currentHeight;
                currentHeight = changedWidth;
            }
        }
        return null;
    }

    /** Dekodiert den 32-Byte-Eintrag einer Geräteaufzeichnung mit Little-Endian-Feldern. */
    public static SampleKey parseDeviceRecording(int slot, byte[] entry) {
        // The entry must be exactly 32 bytes and begin with its fixed marker value.
        requireValid("Unvollständige Antwort auf die Geräteaufzeichnung.",
                entry != null && entry.length == 32 && entry[0] == 0x06);
        // When the second byte is 0xfe or above, an entry whose remaining bytes are all zero is
        // rejected.
        if ((entry[1] & 0xff) >= 0xfe) {
            boolean empty = true;
            for (int i = 2; i < entry.length; i++) empty &= entry[i] == 0;
            requireValid("Das Gerät meldet für diese Aufzeichnung keinen Speicherabschnitt.", !empty);
        }
        var buffer = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 1, 5 and 9 are unsigned 32-bit fields for RecordingWindow; the one at 9 is also
        // the count checked below.
        long count = Integer.toUnsignedLong(buffer.getInt(9));
        var status = new RecordingWindow(Integer.toUnsignedLong(buffer.getInt(1)),
                    Integer.toUnsignedLong(buffer.getInt(5)),
                    count, 0);
        // The unsigned 32-bit field at offset 13 is records, and both it and count must be
        // positive.
        long records = Integer.toUnsignedLong(buffer.getInt(13));
        requireValid("Das Gerät meldet eine leere oder ungültige Aufzeichnung.",
                count > 0 && records > 0);
        // Bytes 17 and 19 are passed as unsigned values from 0 to 255.
        return new SampleKey(slot, status, records, entry[17] & 0xff, entry[19] & 0xff);
    }

    /** Standard-Temperaturbereiche Grün, Gelb und Rot. */
    public static ArrayList<ColorRange> defaultZones() {
        var zones = new ArrayList<ColorRange>();
        // Bands start at 0, 40 and 60 °C with translated names.
        zones.add(new ColorRange(0, 0xFF14805E, translate("Grün")));
        zones.add(new ColorRange(40, 0xFFD5A017, translate("Gelb")));
        zones.add(new ColorRange(60, 0xFFD83C60, translate("Rot")));
        return zones;
    }

    /** Zeigt beim Start das Logo als Überlagerung, sofern aktiviert und keine Aufnahme läuft. */
    public static void showLaunchAnimation(MainActivity activity, AppPreferences preferences) {
        // Turned off by the launchAnimation preference, which defaults to on.
        if (!preferences.prefs.getBoolean("launchAnimation", true)) return;
        // Skipped while the recorder is running.
        if (activity.getApplication() instanceof SessionHub service
                && service.recorder.isRecording()) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The tag keeps a repeated call from stacking a second overlay.
        if (decor.findViewWithTag("launch-animation") != null) return;
        var overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(preferences.isDarkMode() ? preferences.getSurfaceColor() : Color.WHITE);
        overlay.setTag("launch-animation");
        var logo = new ImageView(activity);
        logo.setImageResource(R.drawable.lanlerel_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("ACME");
        // The logo is 86 % of the screen width but at most 420 dp, with a height of 0.42 times
        // that width.
        int widthLimit = Math.round(420f * activity.getResources().getDisplayMetrics().density);
        int width = Math.min(widthLimit,
                Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.86f));
        overlay.addView(logo, new FrameLayout.LayoutParams(width,
                Math.round(width * 0.42f), android.view.Gravity.CENTER));
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Animation runs only when reduced motion is off and the system has animators enabled.
        boolean animate = !preferences.isReduceMotion()
                && ValueAnimator.areAnimatorsEnabled();
        BackgroundTask finish = new BackgroundTask(logo, overlay, decor, 6);
        if (animate) {
            logo.setScaleX(0.78f);
            logo.setScaleY(0.78f);
            logo.setAlpha(0.15f);
            // The logo scales up from 0.78 and fades in from 0.15 to full over 700 ms.
            logo.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(700).start();
        }
        overlay.setOnClickListener(new ActionClickListener(finish, 1));
        // The overlay hands finish both to its tap listener and to an ExportRunnable posted after
        // 1,550 ms with animation or 1,800 ms without.
        overlay.postDelayed(new ExportRunnable(animate, overlay, finish), animate ? 1_550 : 1_800);
    }

    /** Standard-Farbbereiche aus den Warn- und Grenzwerten des Geräts; reine Unterdruckskalen umgekehrt. */
    public static ArrayList<MeasuredValue> defaultZonesFor(RuleConfig rule) {
        double range = rule.upper - rule.lower;
        // Limits are mapped to fractions of the range. Example: range 0–6 with yellowFrom 4 and
        // redFrom 5 gives 0.667 and 0.833. An empty or negative range uses 2/3 and 5/6.
        double warning = range > 0 ? (rule.yellowFrom - rule.lower) / range : 2d / 3d;
        double limit = range > 0 ? (rule.redFrom - rule.lower) / range : 5d / 6d;
        // A vacuum-only scale with default limits is reversed: red from 0, yellow from 1/6 and
        // green from 1/3, mirroring 2/3 and 5/6. Example lower -1, upper 0, yellowFrom -1/3 and
        // redFrom -1/6.
        if (rule.lower < 0 && rule.upper == 0
                && Math.abs(warning - 2d / 3d) < 1e-8 && Math.abs(limit - 5d / 6d) < 1e-8) {
            var signed = new ArrayList<MeasuredValue>();
            signed.add(new MeasuredValue(0, 0xFFD83C60, translate("Grenzbereich")));
            signed.add(new MeasuredValue(1d / 6d, 0xFFD5A017, translate("Warnbereich")));
            signed.add(new MeasuredValue(1d / 3d, 0xFF14805E, translate("Normalbereich")));
            return signed;
        }
        // Otherwise green starts at 0 and yellow and red at the mapped fractions; these are not
        // checked here, so limits outside the range give fractions outside [0, 1).
        var compatible = new ArrayList<MeasuredValue>();
        compatible.add(new MeasuredValue(0, 0xFF14805E, translate("Normalbereich")));
        compatible.add(new MeasuredValue(warning, 0xFFD5A017, translate("Warnbereich")));
        compatible.add(new MeasuredValue(limit, 0xFFD83C60, translate("Grenzbereich")));
        return compatible;
    }

    /** Zeigt die Funktionsübersicht der App. */
    public static void showFeatureOverview(Activity activity, AppPreferences preferences) {
        // false leaves out the button that would open this same overview.
        showInfoDialog(activity, preferences,
                translate("Funktionsübersicht · ") + getAppVersion(activity),
                new String[][]{
                {translate("Was dieser Stand bedeutet"),
                        translate("Prüfen Sie bei Ihrem Gerät die Modellzuordnung, Einheit, "
                        + "den Messbereich und aktuelle Messwerte. Die Verfügbarkeit "
                        + "geräteseitiger Einstellungen hängt vom Modell und seiner "
                        + "Firmware ab.")},
                {translate("Geräte und Verbindung"),
                        translate("Gerätesuche mit Countdown, gemeinsame Liste gespeicherter "
                        + "und gefundener Geräte, vollständige MAC, Verbinden/Trennen "
                        + "und Gerätepass. Zustände und Datenalter werden angezeigt. "
                        + "Profile für DigiLog, Digi-S281, DTF und MD-S261 sind "
                        + "berücksichtigt. Sensortemperatur erscheint nur bei "
                        + "passendem tatsächlich empfangenem Format. Firmwarevarianten "
                        + "benötigen eigene Prüfungen.")},
                {translate("Messplatz"),
                        translate("Analoge oder digitale Instrumente, kompakte Wertfelder, "
                        + "ein bis drei Spalten, Reihenfolge, Größen, Ausblenden und "
                        + "Vollbild. Eigene Kennfarben für Messpunkte/Kurven, freie "
                        + "Druck- und Temperaturbereiche einschließlich ungefärbter "
                        + "Abschnitte. Mehrere eigene Differenzen A minus B, "
                        + "geräteabhängige Druckskalen, Prozentansicht und getrennte "
                        + "Kurvenfelder. Ausblenden trennt kein Gerät.")},
                {translate("Aufnahme und Ereignisse"),
                        translate("Sanfter Aufnahmestatus, Zeit, wiederholte Ereignismarken "
                        + "und Stop bleiben erreichbar. Optional wählen Sie einzelne "
                        + "Geräte oder nur Differenzen vor dem manuellen Start; andere "
                        + "Geräte bleiben verbunden. Optionaler verschiebbarer REC-Knopf, "
                        + "Hintergrunddienst und Aufnahmeabsicherung. Messrohwerte und "
                        + "tatsächliche Empfangszeiten werden gespeichert. "
                        + "Unterbrochene Messungen werden kenntlich gemacht. "
                        + "App-Abbruch oder fehlender Funk können dennoch Datenlücken "
                        + "verursachen.")},
                {translate("Alarme"),
                        translate("Mehrere benannte Druck-, Temperatur- und Differenzregeln: "
                        + "über, unter, innerhalb oder außerhalb; Verzögerung, "
                        + "Hysterese und Demo-Auswahl. Quittieren, fünfminütige "
                        + "Signalpause, Chronik, unabhängige sichtbare Hinweise, Ton "
                        + "und Vibration mit Tonwahl und Test. Bei fehlenden aktuellen "
                        + "Daten bleibt der Zustand ausdrücklich unbekannt.")},
                {translate("Aufnahmeautomatik"),
                        translate("Separate Programme für Wartezeit, Uhrzeitfenster, "
                        + "wiederkehrende Intervalle und Messwertbedingungen. "
                        + "Bewusstes Scharfschalten, Status und automatische "
                        + "Beendigung nach Dauer beziehungsweise Fenster. Jedes "
                        + "Programm besitzt eine eigene Auswahl der aufzuzeichnenden "
                        + "Geräte oder Differenzen, unabhängig vom Auslöser. "
                        + "Die Auswahl wird beim Scharfschalten festgelegt. "
                        + "Programme bleiben gespeichert, aktive Zeitpläne starten "
                        + "nach vollständigem Neustart nicht selbst. Vorlaufpuffer "
                        + "und stabile Messphasen gehören noch nicht dazu.")},
                {translate("Rechner"),
                        translate("Manuelle Eingabe, aktive Messgeräte oder aktuelle "
                        + "Differenz als Quelle. Einheitenwerte, Matrix mit "
                        + "Fadenkreuz, Doppelskala, Genauigkeitsklasse sowie "
                        + "hydraulische Kraft in beide Richtungen. Livewerte werden "
                        + "umgerechnet, nicht künstlich präziser gemessen.")},
                {translate("Archiv, PDF und CSV"),
                        translate("Kunden-/Projektordner, Suche, Zeit-/Messungsfilter, "
                        + "Umbenennen, Umordnen und Löschen. Mehrfachauswahl zum "
                        + "gemeinsamen Einordnen, Teilen und Löschen. Berichte öffnen, "
                        + "blättern, zoomen, teilen oder speichern. A4 hoch/quer, "
                        + "gemeinsame oder einzelne Kurven. Druck und Temperatur "
                        + "besitzen getrennte Diagramme mit ihren Einheiten. CSV "
                        + "enthält die tatsächlich für diese Aufnahme gewählten "
                        + "Messkanäle und Ereignisse. Fünf Kopfzeilen, "
                        + "Spaltenschlüssel in Zeile sechs und relative Laufzeiten "
                        + "erleichtern den Import. Pro Druckmessgerät stehen Druck "
                        + "und optionale Sensortemperatur in getrennten Spalten; "
                        + "eine Differenz besitzt eine Druckspalte.")},
                {translate("Eigener Auftritt und Bedienhilfen"),
                        translate("Eigener Name und Logo in App und neu erzeugten "
                        + "Berichten. Schriftgröße, kräftige Schrift, "
                        + "Hell/Dunkel/System, Kontrast, monochrome Bedienung, "
                        + "reduzierte Bewegung und Navigationstastenhöhe. Die "
                        + "gespeicherte oder automatisch gewählte Sprache gilt für "
                        + "Oberfläche, Hilfe und neu erstellte PDF-Berichte. Alle "
                        + "15 Sprachen sind offline enthalten. Vorhandene "
                        + "Dokumente und eigene Texte werden nicht verändert.")},
                {translate("Gerätepass und Zeugnisse"),
                        translate("Eindeutige Gerätezuordnung mit MAC und internem "
                        + "Schlüssel, eigene Namen, kontrollierbarer Seriennummern-"
                        + "Barcode-Scan, Zifferblatttext und Gerätefoto. Original-PDF "
                        + "importieren oder einen QR-/HTTPS-Zeugnislink bewusst "
                        + "abrufen, ansehen, zuordnen und exportieren. Ältere "
                        + "Zeugnisdateien bleiben in der Sicherung erhalten. Fotos "
                        + "und Zeugnisse werden nicht automatisch an Messberichte "
                        + "angehängt.")},
                {translate("Speicher und Sicherung"),
                        translate("Lokale Arbeitsdaten, selbst gewählter Ausgabeordner "
                        + "für geprüfte Kopien und ZIP-Sicherung. Keine Pflichtcloud "
                        + "oder Pflichtanmeldung. Die Sicherung ist nicht verschlüsselt. "
                        + "Ein vollständiger Wiederherstellungsassistent in der App "
                        + "fehlt noch.")}},
                false);
    }

    /** Fügt bei Bedarf vor der letzten Spalte eine weitere Spalte ein. */
    public static Object[] appendOptionalRow(boolean include, Object value, Object... values) {
        // Without include, the very array passed in is returned.
        if (!include) return values;
        Object[] extended = Arrays.copyOf(values, values.length + 1);
        // The extra value goes before the last cell, so [a, b, c] with x gives [a, b, x, c];
        // values must hold at least one element.
        extended[values.length - 1] = value;
        extended[values.length] = values[values.length - 1];
        return extended;
    }

    /** Zeigt einen Dialog mit Überschriften und Absätzen, optional mit Knopf zur Funktionsübersicht. */
    public static void showInfoDialog(Activity activity, AppPreferences prefs, String title,
                                      String[][] sections, boolean showFeatureMenu) {
        var scroll = new ScrollView(activity);
        var layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 20 dp on the sides and bottom and half that on top.
        int pad = Math.round(20f * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, pad);
        layout.setBackgroundColor(prefs.getOnAccentColor());
        scroll.addView(layout);
        // Each section is a pair of heading and body text, with sizes scaled by the font-scale
        // preference.
        for (String[] section : sections) {
            var heading = new TextView(activity);
            heading.setText(section[0]);
            heading.setTextSize(17 * prefs.getFontScale());
            heading.setTypeface(null, android.graphics.Typeface.BOLD);
            heading.setTextColor(prefs.getMonochromeColor());
            heading.setPadding(0, pad, 0, pad / 3);
            layout.addView(heading);
            var body = new TextView(activity);
            body.setText(section[1]);
            body.setTextColor(prefs.getHighlightColor());
            body.setTextSize(14 * prefs.getFontScale());
            if (prefs.isBold()) body.setTypeface(null, android.graphics.Typeface.BOLD);
            layout.addView(body);
        }
        AlertDialog.Builder dialog = createDialogBuilder(activity, prefs)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(translate("Schließen"), null);
        // The neutral button is added only on request and goes to DialogChoiceListener with the
        // preferences.
        if (showFeatureMenu) dialog.setNeutralButton(translate("Funktionsübersicht"),
                new DialogChoiceListener(activity, prefs, 8));
        dialog.show();
    }

    /** Erstellt einen Dialog im hellen oder dunklen Material-Stil. */
    public static AlertDialog.Builder createDialogBuilder(Activity activity, AppPreferences prefs) {
        // The platform's Material alert theme follows the dark-mode setting.
        return new AlertDialog.Builder(activity,
                prefs.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /** Kopiert ein gewähltes Foto (höchstens 25 MiB) privat und schneidet es zu. */
    public static File copyPhotoSource(Context context, Uri source) throws IOException {
        // Only content URIs, as delivered by a picker, are accepted.
        if (source == null || !"content".equals(source.getScheme())) {
            throwIoException("Bitte ein Foto über die Dateiauswahl wählen.");
            return null;
        }
        // The raw copy gets a random name ending in .source, so it never matches the .jpg pattern
        // of prepared photos.
        File input = new File(getPhotoEditDir(context), UUID.randomUUID() + ".source");
        try (InputStream in = context.getContentResolver().openInputStream(source);
             FileOutputStream out = new FileOutputStream(input)) {
            if (in == null) throw new IOException("Das Foto konnte nicht geöffnet werden.");
            byte[] buffer = new byte[16 * 1024];
            long copied = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                copied += read;
                // The 25 MiB limit is checked while reading, so an oversized stream stops before
                // it is copied completely.
                if (copied > 25L * 1024 * 1024) {
                    throw new IOException("Bitte ein Foto unter 25 MiB auswählen.");
                }
                out.write(buffer, 0, read);
            }
            out.getFD().sync();
        } catch (Exception e) {
            // Any failure deletes the partial copy; errors other than IOException become a generic
            // message.
            input.delete();
            if (e instanceof IOException io) throw io;
            throwIoException("Das Foto konnte nicht gelesen werden.");
            return null;
        }
        try {
            return decodeAndCropPhoto(context, input);
        } finally {
            // The raw copy is deleted whether or not decoding succeeds, leaving only the cropped
            // JPEG.
            input.delete();
        }
    }

    /** Liefert die Farbe für monochrom, normal oder aufgehellt im dunklen Modus. */
    public static int tintColor(int color, boolean darkMode, boolean monochrome, int monochromeColor) {
        if (monochrome) return monochromeColor;
        if (!darkMode) return 0xff000000 | color;
        // Dark-mode colors are lightened so that each channel maps 0..255 onto 97..255. Example: 100
        // gives 159. Monochrome wins over dark mode, and the normal color is forced opaque.
        return Color.rgb(Math.round(96.9f + Color.red(color) * 0.62f),
                Math.round(96.9f + Color.green(color) * 0.62f),
                Math.round(96.9f + Color.blue(color) * 0.62f));
    }

    /** Dekodiert ein Foto, schneidet es mittig auf 3:4 zu und speichert es als JPEG. */
    public static File decodeAndCropPhoto(Context context, File input) throws IOException {
        // Same limits as the copy step: not empty and at most 25 MiB.
        if (!input.isFile() || input.length() == 0 || input.length() > 25L * 1024 * 1024) {
            throwIoException("Das Foto ist leer oder größer als 25 MiB.");
            return null;
        }
        File output = new File(getPhotoEditDir(context), UUID.randomUUID() + ".jpg");
        Bitmap cropped = null;
        Bitmap original = null;
        try {
            var source = ImageDecoder.createSource(input);
            original = ImageDecoder.decodeBitmap(source, new PhotoHeaderListener());
            // The largest 3:4 box that fits is cut from the centre. Example 4000×3000: min(1333,
            // 750) = 750, so 2250×3000 starting at x = 875.
            int ratioSize = Math.min(original.getWidth() / 3, original.getHeight() / 4);
            if (ratioSize < 1) throw new IOException("Das Foto ist zu klein.");
            int cropWidth = ratioSize * 3, cropHeight = ratioSize * 4;
            cropped = Bitmap.createBitmap(original,
                    (original.getWidth() - cropWidth) / 2,
                    (original.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
            try (FileOutputStream stream = new FileOutputStream(output)) {
                // The crop is written as JPEG at quality 85 and synced before the file is
                // returned.
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 85, stream)) {
                    throw new IOException("Das Foto konnte nicht gespeichert werden.");
                }
                stream.getFD().sync();
            }
            return output;
        } catch (Exception e) {
            // On any failure the output file is removed and a generic message is thrown with the
            // cause attached.
            output.delete();
            throw new IOException("Dieses Bild konnte nicht gelesen werden. "
                    + "Bitte ein anderes Foto wählen.", e);
        } finally {
            // createBitmap can return the original itself when the crop covers the whole image, so
            // that bitmap is recycled only once.
            if (cropped != null && cropped != original) cropped.recycle();
            if (original != null) original.recycle();
        }
    }

    /** Liefert den eigenen Namen des Geräts oder den Modellnamen. */
    public static String getDeviceName(RuleConfig device) {
        if (device == null) return "Gerät";
        // A custom name in unit wins; otherwise the display name of the model code in sensorId is
        // used.
        if (device.unit != null && !device.unit.isBlank()) return device.unit;
        return getModelDisplayName(device.sensorId);
    }

    /** Liefert den temporären Ordner für Fotobearbeitungen und legt ihn bei Bedarf an. */
    public static File getPhotoEditDir(Context context) {
        // The folder lives in the cache directory, so the system may clear unfinished edits.
        File directory = new File(context.getCacheDir(), "device-photo-edits");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throwIoException("Der temporäre Fotoordner ist nicht verfügbar.");
            return null;
        }
        return directory;
    }

    /** Formatiert eine Laufzeit als hh:mm:ss,SSS. */
    public static String formatTimestamp(long millis) {
        // Hours are not wrapped at 24: 90,061,001 ms gives 25:01:01,001.
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d",
                millis / 3_600_000L, millis / 60_000L % 60L,
                millis / 1_000L % 60L, millis % 1_000L);
    }

    /** Markiert eine automatische Aufnahme als laufend und legt ihr Ende fest. */
    public static void startAutoRecording(RecordingAutomation plan, SensorRecord status, long now, ZoneId zone) {
        // locked makes updateAutomation wait for the stop time, and clearing synced means a
        // condition program must first move back past its reset margin before firing again.
        status.locked = true;
        status.synced = false;
        if (plan.mode == 2) {
            // A window recording stops at the window end and records its start, which
            // updateAutomation uses to avoid a second start in the same window. Other modes stop
            // after durationSeconds.
            status.updatedAt = getTimeWindow(plan, now, zone)[1];
        } else {
            // Other programs stop durationSeconds after now, so 600 s gives now + 600,000 ms.
            status.updatedAt = now + plan.durationSeconds * 1_000L;
        }
        if (plan.mode == 2) {
            // The window is computed again from the same now, so lastSeenAt equals the begin that
            // updateAutomation compares against.
            status.lastSeenAt = getTimeWindow(plan, now, zone)[0];
        }
        status.label = "Automatische Aufnahme läuft";
    }

    /** Liefert die Laufzeit eines Eintrags seit Aufnahmebeginn, mindestens null. */
    public static long getRelativeTime(JSONObject entry, JSONObject session) {
        // elapsedMs is used when present; otherwise readings use receivedAt and markers use at,
        // minus the session's startedAt. Negative results, such as from a clock step, clamp to 0.
        long elapsed = entry.has("elapsedMs") ? entry.optLong("elapsedMs")
                : entry.optLong(entry.has("receivedAt") ? "receivedAt" : "at")
                        - session.optLong("startedAt");
        return Math.max(0L, elapsed);
    }

    /** Prüft, ob das Modell zu den Geräten MD-S211, MD-S281 oder MD-S261 gehört. */
    public static boolean isSupportedModel(String model) {
        // Any other code, null included, counts as unsupported.
        return "MD-S211".equals(model) || "MD-S281".equals(model)
                || "MD-S261".equals(model);
    }

    /** Erstellt eine CSV-Zeile aus leeren Feldern. */
    public static Object[] createEmptyRow(int length) {
        var row = new Object[length];
        Arrays.fill(row, "");
        return row;
    }

    /**
     * Entfernt Pfadanteile und Steuerzeichen, kürzt den Namen und ergänzt eine zufällige
     * Kennung vor der Endung.
     */
    public static String makeSafeFileName(String originalName) {
        // Control characters and both slash kinds become underscores, so the name cannot form a
        // path.
        String safe = originalName.replaceAll("[\\p{Cntrl}/\\\\]", "_");
        int dot = safe.lastIndexOf('.');
        // A dot at index 0 does not count, so ".csv" is treated as a name without extension.
        String name = dot > 0 ? safe.substring(0, dot) : safe;
        String extension = dot > 0 ? safe.substring(dot) : "";
        if (name.length() > 100) name = name.substring(0, 100);
        // Extensions longer than ten characters including the dot are dropped, after the name part
        // was cut to 100 characters.
        if (extension.length() > 10) extension = "";
        // The first eight characters of a random UUID are hex digits, so report.csv becomes
        // report-xxxxxxxx.csv with those digits.
        return name + "-" + UUID.randomUUID().toString().substring(0, 8) + extension;
    }

    /** Setzt ein Programm nach einer automatischen Aufnahme zurück oder schließt es ab. */
    public static void handleRecordingEnd(RecordingAutomation plan, SensorRecord status, long now) {
        status.locked = false;
        status.updatedAt = 0L;
        // && binds tighter than ||: wait programs always finish, condition programs finish when
        // plan.active is false, and all others are re-armed.
        if (plan.mode == 1
                || plan.mode == 4 && !plan.active) {
            status.active = false;
            status.label = "Abgeschlossen";
        } else {
            status.label = "Scharf · nächste Aufnahme abwarten";
            // An interval program moves past the slot that just ran.
            if (plan.mode == 3) advanceSchedule(plan, status, now);
        }
    }

    /** Ermittelt die Anzeigeeinheit eines Kanals aus Differenz, Einstellung, Live-Daten oder letzter Einheit. */
    public static String getDisplayUnit(SessionHub application, String deviceId, int metric) {
        // metric 2 always means °C. For pressure the order is: difference unit, saved setting,
        // live device unit, last remembered unit, then bar.
        if (metric == 2) return "°C";
        // A difference channel uses its own unit when PressureUnits knows it.
        var difference = application.copyDifference(deviceId);
        if (difference != null && PressureUnits.isKnownUnit(difference.unit)) return difference.unit;
        var prefs = application.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Per-device keys: displayUnit.<id> holds the chosen unit, lastUnit.<id> the remembered
        // one.
        String preference = prefs.getString("displayUnit." + deviceId, "auto");
        if (PressureUnits.isKnownUnit(preference)) return preference;
        var device = application.devices.get(deviceId);
        if (device != null && PressureUnits.isKnownUnit(device.unit)) return device.unit;
        String remembered = prefs.getString("lastUnit." + deviceId, "bar");
        return PressureUnits.isKnownUnit(remembered) ? remembered : "bar";
    }

    /** Wirft eine geprüfte Ausnahme weiter, ohne sie zu deklarieren. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception is thrown as it is;
        // callers write throw sneakyThrow(e) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
