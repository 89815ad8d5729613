package app.ui2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "fr-rFR")
public class StringsTest {
    private Application app;
    private SharedPreferences preferences;
    private LocaleManager localeManager;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        localeManager = app.getSystemService(LocaleManager.class);
        // What SessionHub.onCreate does first.
        Strings.appContext = app;
        Strings.applyLanguage();
    }

    @After
    public void end() {
        Strings.appContext = null;
    }

    @Test
    public void choosingGermanStoresItAndFormatsInGerman() {
        assertEquals("system", Strings.getLanguage());
        assertEquals(Locale.FRANCE, Strings.current().locale);

        Strings.applyLanguage(app, "de");

        assertEquals("de", preferences.getString("language", null));
        assertEquals("de", localeManager.getApplicationLocales().toLanguageTags());
        assertEquals("de", Strings.getLanguage());
        assertEquals(Locale.GERMAN, Strings.current().locale);
        // Device times carry no time zone and are shown unchanged, in the chosen language's format.
        assertEquals("01.01.70, 00:00:00", Strings.formatDeviceTime(0L));
        // German is the source text.
        assertEquals("Speichern", Strings.translate("Speichern"));
    }

    @Test
    public void systemClearsTheAppLocaleAndFollowsTheDevice() {
        Strings.applyLanguage(app, "de");

        Strings.applyLanguage(app, "system");

        assertTrue(localeManager.getApplicationLocales().isEmpty());
        assertEquals("system", preferences.getString("language", null));
        assertEquals("system", Strings.getLanguage());
        assertEquals(Locale.FRANCE, Strings.current().locale);
    }

    @Test
    public void aLocaleSetOutsideTheAppIsTheChosenLanguage() {
        // From API 33 the per-app locale holds the choice, also when set in Android's settings.
        localeManager.setApplicationLocales(LocaleList.forLanguageTags("de"));

        Strings.applyLanguage();

        assertEquals("de", Strings.getLanguage());
        assertEquals("de", Strings.current().tag);
    }

    @Test
    public void aLanguageListenerAlreadySeesTheNewLanguage() {
        // As MeasurementService does: on the "language" key it resets Strings and reads the tag.
        List<String> seen = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, key) -> {
            if ("language".equals(key)) {
                Strings.reset();
                seen.add(Strings.current().tag);
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(listener);

        Strings.applyLanguage(app, "de");
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of("de"), seen);
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Test
    public void aReportThreadUsesItsOwnTableWhileOthersKeepTheCurrentOne() throws Exception {
        TranslationTable english = new TranslationTable("en", Locale.US,
                Map.of("Messung", "Measurement", "Verbindung unterbrochen: ", "Connection lost: "));
        String[] onWorker = new String[3];
        Thread worker = new Thread(() -> {
            Strings.threadTable.set(english);
            onWorker[0] = Strings.translate("Messung");
            // A message that only starts with a known text keeps the rest as it is.
            onWorker[1] = Strings.translateMessage("Verbindung unterbrochen: Zeitüberschreitung");
            onWorker[2] = Strings.activeTable().tag;
        });
        worker.start();
        worker.join();

        assertEquals("Measurement", onWorker[0]);
        assertEquals("Connection lost: Zeitüberschreitung", onWorker[1]);
        assertEquals("en", onWorker[2]);
        assertEquals("Messung", Strings.translate("Messung"));
        assertEquals(Strings.current(), Strings.activeTable());
    }

    @Test
    public void aMissingMessageGivesAnEmptyText() {
        // Callers such as BackgroundTask search the described text of exceptions without a message.
        assertEquals("", Strings.describe(null));
    }
}
