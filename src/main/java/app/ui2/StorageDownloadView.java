/*
 * Builds a vertical panel for checking a device's stored measurements and loading them into the
 * archive. From top to bottom it holds a check button, status text, load button, progress bar,
 * detail text and cancel button. refresh recomputes enabled states, visibility and texts from two
 * sources: the hub's shared download state (defaultMeta) and the scanner's settings snapshot for
 * this device. refreshTask is posted when the view is attached and removed when it is detached,
 * and the static helpers turn settings into status text and a RecordingWindow for the load dialog.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

public final class StorageDownloadView extends LinearLayout {
    public final SessionHub hub;
    public final RuleConfig device;
    public final TextView statusView;
    public final TextView detailView;
    public final ProgressBar progressBar;
    public final Button checkButton;
    public final Button loadButton;
    public final Button cancelButton;
    public boolean checking;
    public String pendingText = "";
    /**
     * Posted in onAttachedToWindow and removed in onDetachedFromWindow.
     */
    public final PollTask refreshTask = new PollTask(this, 2);

    public StorageDownloadView(MainActivity activity, RuleConfig device) {
        super(activity);
        this.setOrientation(VERTICAL);
        this.device = device.copy();
        // The application object must be a SessionHub; any other Application class fails this
        // cast.
        this.hub = (SessionHub)activity.getApplication();
        AppPreferences appPreferences = new AppPreferences(activity);
        this.checkButton = new Button(activity);
        this.checkButton.setText(Strings.localize("Speicher prüfen"));
        this.checkButton.setOnClickListener(new DownloadClickListener(this, 0));
        this.styleButton(this.checkButton, appPreferences);
        this.addView(this.checkButton);
        // createTextView adds the view itself, so the order of these calls fixes the on-screen
        // order of the texts between the buttons.
        this.statusView = this.createTextView(activity, appPreferences);
        this.loadButton = new Button(activity);
        this.loadButton.setText(Strings.localize("Geräteaufzeichnung ins Archiv laden"));
        this.loadButton.setOnClickListener(new DialogClickListener2(this, activity, appPreferences, 0));
        this.styleButton(this.loadButton, appPreferences);
        this.addView(this.loadButton);
        this.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar.setProgressTintList(ColorStateList.valueOf(appPreferences.getAccentColor()));
        this.progressBar.setIndeterminateTintList(ColorStateList.valueOf(appPreferences.getAccentColor()));
        // The bar is 8 dp high, for example 16 px at density 2.0.
        this.addView(this.progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(8.0f * this.getResources().getDisplayMetrics().density)));
        this.detailView = this.createTextView(activity, appPreferences);
        this.cancelButton = new Button(activity);
        this.cancelButton.setText(Strings.localize("Download abbrechen"));
        this.cancelButton.setOnClickListener(new DownloadClickListener(this, 1));
        this.styleButton(this.cancelButton, appPreferences);
        this.addView(this.cancelButton);
        // Called last because refresh touches every button and text created above.
        this.refresh();
    }

    public final TextView createTextView(final Activity activity, final AppPreferences appPreferences) {
        final TextView textView = new TextView(activity);
        textView.setTextColor(appPreferences.getMonochromeColor());
        textView.setTextSize(14.0f * appPreferences.getFontScale());
        textView.setPadding(0, Math.round(this.getResources().getDisplayMetrics().density * 6.0f), 0, 0);
        this.addView(textView);
        return textView;
    }

    public final void styleButton(final Button button, final AppPreferences appPreferences) {
        final float density = this.getResources().getDisplayMetrics().density;
        button.setAllCaps(false);
        button.setTextSize(14.0f * appPreferences.getFontScale());
        // Sizes are given in dp and converted: at density 3.0 the minimum height is 144 px,
        // horizontal padding 36 px and vertical padding 24 px.
        button.setMinHeight(Math.round(48.0f * density));
        button.setPadding(Math.round(12.0f * density), Math.round(density * 8.0f), Math.round(12.0f * density), Math.round(density * 8.0f));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Math.round(density * 8.0f);
        button.setLayoutParams(layoutParams);
        MeasurementUtils.styleButton(button, appPreferences);
    }

    public final void refresh() {
        final DefaultMeta meta = this.hub.defaultMeta;
        // The hub tracks one download at a time. Progress, cancel and hub messages are shown only
        // when its address matches this device's pointId, with case ignored.
        final boolean sameDevice = this.device.pointId.equalsIgnoreCase(meta.address);
        MeterSettings snapshot;
        if (this.hub.bluetoothScanner == null) {
            snapshot = null;
        }
        else {
            snapshot = this.hub.bluetoothScanner.snapshot(this.device.pointId);
        }
        // Checking needs a snapshot whose model is not checked yet, no check already in progress
        // and no running download. Loading also needs toArchiveRange to accept the snapshot.
        final boolean canCheck = snapshot != null && !snapshot.modelChecked && !this.checking && !meta.running;
        this.checkButton.setEnabled(canCheck);
        this.loadButton.setEnabled(canCheck && toArchiveRange(snapshot) != null);
        int visibility;
        if (sameDevice && meta.running) {
            visibility = VISIBLE;
        }
        else {
            visibility = GONE;
        }
        this.cancelButton.setVisibility(visibility);
        String text;
        if (this.checking) {
            text = Strings.localize("Gerätespeicher wird geprüft …");
        }
        else {
            text = describeStatus(snapshot);
        }
        // A pending message that is not blank replaces the status text.
        final int length = this.pendingText.length();
        int codePoint;
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = this.pendingText.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                text = this.pendingText;
                break;
            }
        }
        setTextOrHide(this.statusView, text);
        final boolean hasTotal = sameDevice && meta.total > 0L;
        final boolean downloading = sameDevice && meta.running;
        int progressVisibility;
        // The bar is shown while checking, while downloading, or when a total is known. It is
        // indeterminate while checking or while downloading before a total arrives.
        if (!this.checking && !downloading && !hasTotal) {
            progressVisibility = GONE;
        }
        else {
            progressVisibility = VISIBLE;
        }
        this.progressBar.setVisibility(progressVisibility);
        this.progressBar.setIndeterminate(this.checking || (downloading && !hasTotal));
        if (hasTotal && !this.checking) {
            // Progress is limited to the total: 120 received of 100 shows a full bar at 100.
            this.progressBar.setMax((int)meta.total);
            this.progressBar.setProgress((int)Math.min(meta.received, meta.total));
        }
        String statusMessage;
        if (sameDevice) {
            statusMessage = Strings.formatStatus(meta.message);
        }
        else {
            statusMessage = "";
        }
        String detail = statusMessage;
        // Example: 50 of 200 while downloading shows "50 / 200 Messwerte". When received equals
        // total and the download still runs, the storage-check line is added, and after the
        // download the count is followed by the hub message.
        if (hasTotal) {
            final String countText = meta.received + " / " + meta.total + " " + Strings.localize("Messwerte");
            if (downloading) {
                String progressText;
                if (meta.received == meta.total) {
                    progressText = countText + "\n" + Strings.localize("Gerätespeicher wird geprüft …");
                }
                else {
                    progressText = countText;
                }
                detail = progressText;
            }
            else {
                detail = countText + "\n" + statusMessage;
            }
        }
        String detailText = detail;
        // The archive summary appears only after the download has stopped and an archived session
        // is recorded. The humidity line is added only for a positive count.
        if (sameDevice && !meta.running && !meta.archivedSession.isEmpty()) {
            detailText = detail + "\n" + Strings.localize("Im Archiv: Vom Gerät geladen") + "\n" + meta.temperatureCount + " " + Strings.localize("Einträge mit Temperatur");
            if (meta.humidityCount > 0L) {
                detailText = detailText + "\n" + meta.humidityCount + " " + Strings.localize("Einträge mit Luftfeuchte (Richtwert)");
            }
        }
        setTextOrHide(this.detailView, detailText);
    }

    /**
     * Returns "" when there is no snapshot or no reported total. Multiple recordings show their
     * count instead of a period. A single period needs start > 0 and end >= start, so start 1000
     * with end 900 gives "Kein Zeitraum gemeldet." Times are seconds, multiplied by 1000 for
     * formatting.
     */
    public static String describeStatus(final MeterSettings meterSettings) {
        String text = "";
        if (meterSettings != null && meterSettings.recordTotal != null) {
            text = Strings.localize("Vom Gerät gemeldete Messwerte") + ": " + meterSettings.recordTotal;
            if (meterSettings.recordFlags > 1) {
                text = text + "\n" + Strings.localize("Aufzeichnungen") + ": " + meterSettings.recordFlags;
            }
            else if (meterSettings.recordTotal > 0L && meterSettings.recordStart != null && meterSettings.recordStart > 0L && meterSettings.recordEnd != null && meterSettings.recordEnd >= meterSettings.recordStart) {
                text = text + "\n" + Strings.localize("Beginn") + ": " + Strings.formatDateTime(meterSettings.recordStart * 1000L) + "\n" + Strings.localize("Ende") + ": " + Strings.formatDateTime(meterSettings.recordEnd * 1000L) + "\n" + Strings.localize("Gerätezeit ohne Zeitzone");
            }
            else {
                text = text + "\n" + Strings.localize("Kein Zeitraum gemeldet.");
            }
            if (Boolean.TRUE.equals(meterSettings.recordFlag)) {
                text = text + "\n" + Strings.localize("Interne Aufzeichnung läuft. Bitte zuerst am Gerät oder über die Stopp-Taste bewusst beenden.");
            }
            // The 1,000,000 limit matches the upper bound in toArchiveRange, so a snapshot with
            // this warning cannot be loaded.
            if (meterSettings.recordTotal > 1000000L) {
                text = text + "\n" + Strings.localize("Ungültiger Gerätezeitraum oder zu viele Speichereinträge.");
            }
        }
        return text;
    }

    public static RecordingWindow toArchiveRange(final MeterSettings meterSettings) {
        // Needs recording known as stopped, a total from 1 to 1,000,000 and both period ends
        // present. When recordings are reported, recordList must already hold all of them:
        // recordFlags 3 with two list entries returns null and keeps loading disabled.
        if (meterSettings != null && Boolean.FALSE.equals(meterSettings.recordFlag) && meterSettings.recordTotal != null && meterSettings.recordTotal > 0L && meterSettings.recordTotal <= 1000000L && meterSettings.recordStart != null && meterSettings.recordEnd != null && (meterSettings.recordFlags <= 0 || meterSettings.recordList.size() == meterSettings.recordFlags)) {
            return new RecordingWindow(meterSettings.recordStart, meterSettings.recordEnd, meterSettings.recordTotal, meterSettings.recordFlags);
        }
        return null;
    }

    public final void showLoadDialog(final Activity activity, final int themeResId, final String statusText, final RecordingWindow recordingWindow, final SampleKey sampleKey) {
        String note;
        // A null sampleKey means the whole storage. The message then uses statusText instead of one entry.
        if (sampleKey == null) {
            note = Strings.localize("Übernimmt alle vom Gerät gemeldeten Speichereinträge. Die interne Aufzeichnung muss gestoppt sein. Im Gerät wird nichts gelöscht. Die Geräteuhr enthält keine Zeitzone; die Druckskalierung wird aus dem aktuellen Gerätestatus übernommen. Einheit deshalb nach der Aufnahme nicht ändern.");
        }
        else {
            note = Strings.localize("Die ausgewählte Aufzeichnung wird ins Archiv übernommen. Die Druckeinheit stammt aus dem aktuellen Gerätestatus.");
        }
        // Cancel has no listener and only closes the dialog. Confirming hands the window and the
        // selected entry to ConfirmDialogClickListener with mode 0.
        new AlertDialog.Builder(activity, themeResId).setTitle(Strings.localize("Gerätespeicher laden?")).setMessage(((sampleKey != null) ? formatEntry(sampleKey) : statusText) + "\n\n" + note).setNegativeButton(Strings.localize("Abbrechen"), null).setPositiveButton(Strings.localize("Laden"), new ConfirmDialogClickListener(this, recordingWindow, sampleKey, 0)).show();
    }

    public static String formatEntry(final SampleKey sampleKey) {
        final RecordingWindow source = sampleKey.source;
        // slot is zero-based and shown one-based: slot + 1 is added as a number before the string
        // is joined, so slot 0 prints "1. ". start and end are seconds converted to milliseconds.
        return sampleKey.slot + 1 + ". " + Strings.localize("Aufzeichnung") + " · " + source.limit + " " + Strings.localize("Messwerte") + "\n" + Strings.formatDateTime(source.start * 1000L) + " bis " + Strings.formatDateTime(source.end * 1000L) + " · " + sampleKey.timestamp + " ms";
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted rather than called, so the first refresh after attaching runs on a later pass of
        // the UI thread.
        this.post(this.refreshTask);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removed before the view leaves the window, so a pending refresh does not run on a
        // detached view.
        this.removeCallbacks(this.refreshTask);
        super.onDetachedFromWindow();
    }

    public static void setTextOrHide(final TextView textView, final String text) {
        // setText runs only when the text changed, leaving an unchanged TextView alone on repeated
        // refreshes.
        if (!textView.getText().toString().equals(text)) {
            textView.setText(text);
        }
        // Hidden when the text is empty or only whitespace.
        int visibility = GONE;
        final int length = text.length();
        int codePoint;
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                visibility = VISIBLE;
                break;
            }
        }
        textView.setVisibility(visibility);
    }
}
