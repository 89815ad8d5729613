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

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.MeasurementService;

import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class StringsTest {
    private Application app;
    private SharedPreferences preferences;
    private LocaleManager localeManager;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        localeManager = app.getSystemService(LocaleManager.class);
    }

    @Test
    public void choosingGermanInTheSettingsStoresItAndFormatsInGerman() {
        // SessionHub.onCreate has applied the language: none chosen yet, so the device's.
        assertEquals("system", Strings.getLanguage());
        assertEquals(Locale.FRANCE, Strings.current().locale);

        // The settings spinner writes the choice through AppPreferences.
        new AppPreferences(app).setSetting("language", "de");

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
    public void aScreenOpenedAfterTheChoiceIsInTheChosenLocale() {
        Strings.applyLanguage(app, "de");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Locale.GERMAN, activity.getResources().getConfiguration().getLocales().get(0));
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
    public void theMeasurementServiceRenamesItsChannelInTheNewLanguage() {
        MeasurementService service = Robolectric.buildService(MeasurementService.class).create().get();
        assertEquals("fr-FR", service.lastLanguage);

        // The service hears the "language" key and must already find the new language.
        Strings.applyLanguage(app, "de");
        shadowOf(getMainLooper()).idle();

        assertEquals("de", service.lastLanguage);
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
