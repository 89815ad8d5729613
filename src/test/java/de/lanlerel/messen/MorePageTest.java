/*
 * Robolectric tests build the main activity under a German locale, open the Mehr page from the
 * bottom navigation and check each setting and menu entry by what it leaves behind: stored
 * preferences, a rebuilt content view, dialogs, toasts, started intents and the clipboard. Each
 * test builds its own activity, so no screen state carries from one test to the next. Views are
 * found by their visible text or description through CalculatorPageTest's static helpers and the
 * local brandField, addressSwitch and previousLabel. The update tests answer from an UpdateServer
 * whose body a test can swap and which counts requests, and checkForUpdates polls until the worker
 * thread's answer has replaced the confirm and progress dialogs.
 */
package de.lanlerel.messen;

import static de.lanlerel.messen.CalculatorPageTest.click;
import static de.lanlerel.messen.CalculatorPageTest.idle;
import static de.lanlerel.messen.CalculatorPageTest.texts;
import static de.lanlerel.messen.CalculatorPageTest.withDescription;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import app.ui2.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The page Mehr as the bottom navigation opens it: settings, language and the menu entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class MorePageTest {
    /**
     * Set anew by every test, either through openMore or by a direct build, and read by screen()
     * and the lookups, so it must be set before any of them runs.
     */
    MainActivity activity;

    /**
     * Builds a MainActivity through its whole start-up, runs what start-up posted to the main
     * thread and then taps the navigation entry labelled Mehr.
     */
    void openMore() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(activity.getWindow().getDecorView(), "Mehr");
    }

    /**
     * The window's decor view rather than the content layout, so lookups also reach views placed
     * outside that layout, such as the launch overlay.
     */
    View screen() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void fontScaleIsStoredAndTheScreenRebuiltWithIt() {
        openMore();
        SeekBar fontScale = (SeekBar) withDescription(screen(), "Schriftgröße");
        // The listener is taken from the shadow so setProgress can be framed by the start and stop
        // tracking calls a real drag sends; setProgress on its own does not send them.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(fontScale).getOnSeekBarChangeListener();
        // Kept so assertNotSame can show that contentLayout was replaced by a newly built view,
        // not only redrawn.
        View before = activity.contentLayout;
        drag.onStartTrackingTouch(fontScale);
        fontScale.setProgress(10);
        drag.onStopTrackingTouch(fontScale);
        idle();
        // Progress 10 is expected to become the stored factor 1.2, shown as "120 %"; the 1e-6
        // delta absorbs float rounding of the stored value.
        assertEquals(1.2f, activity.prefs.getFloat("fontScale", 0), 1e-6);
        assertNotSame(before, activity.contentLayout);
        assertTrue(texts(screen()).contains("Schriftgröße: 120 %"));
    }

    @Test
    public void brandNameOfOneToFortyEightCharactersIsShownInTheHeader() {
        openMore();
        EditText name = brandField();
        // The 17 characters, with two leading spaces and one trailing space, are expected to be
        // stored trimmed as the 14 characters "Werkstatt Nord".
        name.setText("  Werkstatt Nord ");
        click(screen(), "Name speichern");
        assertEquals("Werkstatt Nord", activity.prefs.getString("brandName", ""));
        assertTrue(texts(screen()).contains("Werkstatt Nord"));

        // 49 characters is one over the limit of 48 named in the field's label, so the toast
        // appears and the name saved before stays stored.
        brandField().setText("x".repeat(49));
        click(screen(), "Name speichern");
        assertEquals("Bitte einen Namen mit 1 bis 48 Zeichen eingeben.", ShadowToast.getTextOfLatestToast());
        assertEquals("Werkstatt Nord", activity.prefs.getString("brandName", ""));
    }

    @Test
    public void pickedLogoIsScaledStoredAndShownThenRemoved() throws Exception {
        openMore();
        click(screen(), "Logo wählen");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Tapping Logo wählen must start the system document picker, limited to any image type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        File image = new File(activity.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 2400×800 PNG is written to the cache and then returned as the picker's result, as
            // if the user had chosen it.
            Bitmap.createBitmap(2400, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered with the picker's own intent, so the activity handles it as the
        // answer to that request.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();
        File stored = new File(activity.prefs.getString("brandLogoPath", ""));
        // The copy must sit directly in files/branding; the canonical form makes the comparison
        // independent of how the path was written.
        assertEquals(new File(activity.getFilesDir(), "branding").getCanonicalFile(), stored.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decoding only the bounds yields width and height without loading pixels; the width 1200
        // is half of 2400, so the logo was scaled down before it was stored.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), bounds);
        assertEquals(1200, bounds.outWidth);
        withDescription(screen(), "Logo");

        click(screen(), "Eigenes Logo entfernen");
        // Removing the logo stores an empty path rather than deleting the key; with the default
        // null, a deleted key would fail this check.
        assertEquals("", activity.prefs.getString("brandLogoPath", null));
    }

    @Test
    public void helpImprintAndTheirButtons() {
        openMore();
        click(screen(), "Hilfe und Bedienung");
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        // The help text must contain the section heading for the calculator.
        assertTrue(texts(help.getWindow().getDecorView()).contains("10 · Rechner"));
        help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // A different dialog is now the latest one, so the neutral button opens a further dialog
        // instead of only closing the help.
        assertNotSame(help, ShadowAlertDialog.getLatestAlertDialog());

        click(screen(), "Impressum");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The imprint's neutral button must hand its web address to a viewer app through
        // ACTION_VIEW.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://vendor.example/Impressum", site.getDataString());
    }

    @Test
    public void navigationHeightStepsByFourAndReadsClampedTo32To80() {
        openMore();
        click(screen(), "Größer");
        // One tap on Größer adds 4, so 56 here means the height started at 52.
        assertEquals(56, activity.theme.getNavigationHeight());
        // The label also states that below 48 only icons are shown.
        assertTrue(texts(screen()).contains("Navigationsgröße: 56 (unter 48 nur Symbole)"));
        // The stored value is set directly to 32; Kleiner then stores 28, so the step is not
        // clamped when written, while getNavigationHeight still reads 32.
        activity.prefs.edit().putInt("navigationHeight", 32).apply();
        click(screen(), "Kleiner");
        assertEquals(28, activity.prefs.getInt("navigationHeight", 0));
        assertEquals(32, activity.theme.getNavigationHeight());
        activity.prefs.edit().putInt("navigationHeight", 200).apply();
        // A stored 200 reads as 80, the upper end of the range.
        assertEquals(80, activity.theme.getNavigationHeight());
    }

    @Test
    public void languageChoiceIsStoredAndApplied() {
        openMore();
        Spinner language = (Spinner) withDescription(screen(), "Sprache der App");
        // Position 1 is expected to be German; the choice must reach the preferences, the Strings
        // language and the locale of Strings.current().
        language.setSelection(1);
        idle();
        assertEquals("de", activity.prefs.getString("language", ""));
        assertEquals("de", Strings.getLanguage());
        assertEquals("de", Strings.current().locale.getLanguage());
    }

    @Test
    public void resetRestoresDefaultsAndKeepsOtherData() {
        // The activity is built directly so the preferences can be seeded before the Mehr page is
        // built and reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The seeded keys mix settings (font scale, bold, brand name, a widget's hidden flag) with
        // data (calcValue); reset must remove the first group and keep the second.
        activity.prefs.edit().putFloat("fontScale", 1.4f).putBoolean("bold", true).putString("brandName", "Alt")
                .putBoolean("widget.a.hidden", true).putString("calcValue", "7").apply();
        click(screen(), "Mehr");
        // Turned off first so the check after the reset shows that the reset turns it back on.
        addressSwitch().setChecked(false);
        click(screen(), "Standard zurücksetzen");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.prefs.contains("fontScale"));
        assertFalse(activity.prefs.contains("bold"));
        assertFalse(activity.prefs.contains("widget.a.hidden"));
        assertEquals("7", activity.prefs.getString("calcValue", ""));
        // After the reset the brand field shows the built-in default name.
        assertEquals("GAUGEWORKS", brandField().getText().toString());
        assertTrue(addressSwitch().isChecked());
    }

    @Test
    public void feedbackMailDraftCarriesSubjectAndVersion() {
        openMore();
        click(screen(), "Verbesserung oder Fehler melden");
        // The neutral button chooses the error report; its mail draft must use a mailto address
        // and carry app name and version in both subject and text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("ACME Meter 1.0 · Fehlermeldung", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("bei LANLEREL Messen 1.0 ist mir Folgendes aufgefallen"));
    }

    @Test
    public void withoutAMailAppAddressAndSubjectAreCopied() {
        openMore();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity can handle, so the app's fallback for a device without a mail app runs.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(screen(), "Verbesserung oder Fehler melden");
        // The positive button chooses the other kind of report, the improvement proposal, whose
        // subject appears in the copied text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keine E-Mail-App verfügbar", shadowOf(none).getTitle().toString());
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The fallback copies address and subject as one clip item, separated by a newline.
        assertEquals("info@vendor.example\nACME Meter 1.0 · Verbesserungsvorschlag",
                activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void launchAnimationShowsTheLogoAndEndsByItself() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The overlay is found by its tag, and the view described by the brand name inside it must
        // be shown.
        View overlay = screen().findViewWithTag("launch-animation");
        assertTrue(withDescription(overlay, "ACME").isShown());
        // Advancing the main looper's clock by two seconds runs the overlay's timed removal, so it
        // ends without a tap.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(screen().findViewWithTag("launch-animation"));
    }

    @Test
    public void launchAnimationIsSkippedWhenSwitchedOffOrWhileRecording() throws Exception {
        // The same preferences file the app reads; the flag is written before the activity is
        // built because start-up decides whether the overlay is added.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("launchAnimation", false).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(screen().findViewWithTag("launch-animation"));

        // With the switch back on, a recording running on the hub still keeps the next activity
        // from showing the overlay.
        prefs.edit().putBoolean("launchAnimation", true).apply();
        activity.sessionHub.startDemo(activity.sessionHub.loadDemoConfig());
        activity.sessionHub.startRecording("Start-Test", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(screen().findViewWithTag("launch-animation"));
    }

    @Test
    public void updateCheckAgainstTheStandInServer() throws Exception {
        // The first answer offers version 1.1.0; by the later step with 36, the third argument
        // decides whether this Android level may install the download.
        try (UpdateServer server = new UpdateServer(UpdateServer.versionFile(2, "1.1.0", 31))) {
            server.pointRunHere();
            openMore();
            AlertDialog answer = checkForUpdates();
            assertEquals("Update verfügbar", shadowOf(answer).getTitle().toString());
            // The message must open with the new version and its date.
            assertTrue(shadowOf(answer).getMessage().toString().startsWith("Version 1.1.0 vom 06.11.26"));
            answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // The positive button opens the download address of that version with ACTION_VIEW.
            assertEquals("https://downloads.example/mediafiles/app/App-1.1.0.apk", download.getDataString());

            // A newer version for a newer Android is shown without the download.
            server.body = UpdateServer.versionFile(2, "1.1.0", 36);
            answer = checkForUpdates();
            assertEquals("Update verfügbar", shadowOf(answer).getTitle().toString());
            // The download button is hidden rather than removed, so its visibility is GONE.
            assertEquals(View.GONE, answer.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

            // 1.0.0 matches the installed 1.0, so no update is offered.
            server.body = UpdateServer.versionFile(1, "1.0.0", 31);
            answer = checkForUpdates();
            assertEquals("App ist aktuell", shadowOf(answer).getTitle().toString());

            // A body with only a schema field lacks the version data and ends in the same message
            // a failed connection gives.
            server.body = "{\"schema\":1}";
            answer = checkForUpdates();
            assertEquals("Keine Updateauskunft", shadowOf(answer).getTitle().toString());
            assertEquals("Die Updateprüfung konnte nicht abgeschlossen werden. Bitte die Internetverbindung prüfen und später erneut versuchen.",
                    shadowOf(answer).getMessage().toString());
            // Four checks made four requests, so every check fetches again instead of reusing an
            // earlier answer.
            assertEquals(4, server.requests);
        }
    }

    @Test
    public void downloadIsRefusedWhileRecording() throws Exception {
        try (UpdateServer server = new UpdateServer(UpdateServer.versionFile(2, "1.1.0", 31))) {
            server.pointRunHere();
            openMore();
            activity.sessionHub.startDemo(activity.sessionHub.loadDemoConfig());
            activity.sessionHub.startRecording("Update-Test", null);
            idle();
            // The download is refused with the Messung läuft dialog, and no activity is started
            // for it.
            checkForUpdates().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("Messung läuft", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }

    /**
     * Confirms "Nach Updates suchen" and waits for the answer the worker thread posts in place of the progress dialog;
     * the bound lies past the worker's own 12 s timeouts, so a slow run ends by the app's answer.
     */
    AlertDialog checkForUpdates() throws InterruptedException {
        click(screen(), "Nach Updates suchen");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The loop goes on while the confirm dialog is still the latest one or the latest is the
        // progress dialog titled Updateprüfung; 4000 rounds of 25 ms bound the wait at about 100
        // s.
        for (int i = 0; i < 4000 && (ShadowAlertDialog.getLatestAlertDialog() == confirm
                || "Updateprüfung".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())); i++) {
            Thread.sleep(25);
            // Sleeping alone lets the worker run; idle then runs on the main thread the dialog
            // change it posted.
            idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Found anew on every call because a reset or a rebuild replaces the views; the field is
     * identified by the caption in front of it, not by its own text.
     */
    EditText brandField() {
        for (View view : CalculatorPageTest.all(screen())) {
            if (view instanceof EditText field && "Name im Kopf und im PDF (1 bis 48 Zeichen)".equals(previousLabel(field))) return field;
        }
        throw new AssertionError("no brand field");
    }

    /**
     * Identified by the switch's own text; when no such switch exists, the AssertionError ends the
     * test.
     */
    Switch addressSwitch() {
        for (View view : CalculatorPageTest.all(screen())) {
            if (view instanceof Switch toggle && "MAC-Adressen anzeigen".contentEquals(toggle.getText())) return toggle;
        }
        throw new AssertionError("no address switch");
    }

    /**
     * Returns the text of the sibling just before the view when that sibling is a TextView
     * (buttons and fields count too), and "" when the view is the first child; the parent must be
     * a ViewGroup or the cast fails.
     */
    static String previousLabel(View view) {
        android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        return index > 0 && parent.getChildAt(index - 1) instanceof android.widget.TextView label ? label.getText().toString() : "";
    }
}
