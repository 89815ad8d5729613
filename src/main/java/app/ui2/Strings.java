package app.ui2;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app's texts. German is the source text: a lookup returns the table's entry, or the German
 * text itself where the table has none. The chosen language is "system" or a tag such as "de".
 */
public final class Strings {
    /** Set by SessionHub, or by the first activity attached. */
    public static Context appContext;
    /** The table of a report rendered on a worker thread. While unset, the current table is used. */
    public static final ThreadLocal<TranslationTable> threadTable = new ThreadLocal<>();
    private static volatile TranslationTable table;

    private Strings() {
    }

    public static String translate(String german) {
        String translated = german == null ? null : activeTable().entries.get(german);
        return translated == null ? german : translated;
    }

    public static String localize(String german) { return translate(german); }

    public static String text(String german) { return translate(german); }

    public static String tr(String german) { return translate(german); }

    public static String i(String german) { return translate(german); }

    public static String get(String german) { return translate(german); }

    /**
     * An error or status message: translated whole, or else the known longer texts inside it,
     * longest first. A missing message gives "".
     */
    public static String translateMessage(String message) {
        if (message == null) return "";
        TranslationTable active = activeTable();
        String translated = active.entries.get(message);
        if (translated != null) return translated;
        for (String key : active.longKeys) message = message.replace(key, active.entries.get(key));
        return message;
    }

    public static String localizeMessage(String message) { return translateMessage(message); }

    public static String localizeError(String message) { return translateMessage(message); }

    public static String trMessage(String message) { return translateMessage(message); }

    public static String describe(String message) { return translateMessage(message); }

    public static String describeError(String message) { return translateMessage(message); }

    public static String errorText(String message) { return translateMessage(message); }

    public static String userMessage(String message) { return translateMessage(message); }

    public static String sanitize(String message) { return translateMessage(message); }

    public static String safe(String message) { return translateMessage(message); }

    public static String display(String message) { return translateMessage(message); }

    public static String translateNotice(String message) { return translateMessage(message); }

    public static String formatStatus(String message) { return translateMessage(message); }

    /** Local time, as a short date, with withTime also hours and minutes. */
    public static String formatDateTime(long millis, boolean withTime) {
        Locale locale = activeTable().locale;
        DateFormat format = withTime ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)
                : DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return format.format(new Date(millis));
    }

    public static String formatTime(long millis, boolean withTime) { return formatDateTime(millis, withTime); }

    /** Device time has no time zone: it is stored as if it were UTC and shown unchanged. */
    public static String formatDeviceTime(long millis) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, activeTable().locale);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** StorageDownloadView shows the device's recording times with this. */
    public static String formatDateTime(long deviceMillis) { return formatDeviceTime(deviceMillis); }

    /** The chosen language. From API 33 the app's locale holds it, below that the preference. */
    public static String getLanguage() {
        if (appContext == null) return "system";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleList locales = appContext.getSystemService(LocaleManager.class).getApplicationLocales();
            return locales.isEmpty() ? "system" : locales.get(0).toLanguageTag();
        }
        return appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("language", "system");
    }

    /** The locale tag of a chosen language; "system" has none. */
    public static String languageTag(String language) {
        return language.equals("system") ? "" : language;
    }

    /** Reads the chosen language again and makes its table the current one. */
    public static void applyLanguage() {
        String language = getLanguage();
        Locale locale = language.equals("system") ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : Locale.forLanguageTag(languageTag(language));
        table = new TranslationTable(locale.toLanguageTag(), locale, Map.of());
    }

    public static void refreshLanguage() { applyLanguage(); }

    public static void reset() { applyLanguage(); }

    /** Stores the chosen language, from API 33 also as the app's locale, and applies it. */
    public static void applyLanguage(Context context, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags(languageTag(language)));
        }
        // MeasurementService and AlarmNotifier2 listen for this key.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("language", language).apply();
        applyLanguage();
    }

    public static void setLanguage(Context context, String language) { applyLanguage(context, language); }

    public static TranslationTable current() {
        if (table == null) applyLanguage();
        return table;
    }

    public static TranslationTable currentLanguage() { return current(); }

    /** The worker thread's table while a report is rendered, else the current one. */
    public static TranslationTable activeTable() {
        TranslationTable own = threadTable.get();
        return own == null ? current() : own;
    }
}
