/*
 * Applies a result on the UI thread, reading six untyped slots differently for each kind. Kind 0
 * writes the two sources chosen in two spinners into a copy of a difference configuration, asks
 * the hub to recompute its bounds, and passes the range to a scale reference editor. Any other
 * kind shows the outcome of an update check. It shows an error dialog, an up-to-date dialog or an
 * update-available dialog, and skips this when finished is already set or the activity is going
 * away.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Spinner;

import de.lanlerel.messen.MainActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wendet Ergebnisse auf dem UI-Thread an: kind 0 übernimmt die gewählten Quellen in eine Differenzkonfiguration,
 * sonst wird das Ergebnis der Updateprüfung angezeigt.
 */
public final class UpdateCheckTask implements Runnable {

    public final Object host;
    public final Object info;
    public final Object state;
    public final Object items;
    public final Object holder;
    public final Object view;
    public final int kind;

    public UpdateCheckTask(Object host, Object items, Object view, Object state, Object info, Object holder, int kind) {
        this.kind = kind;
        this.host = host;
        this.items = items;
        this.view = view;
        this.state = state;
        this.info = info;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                FormBuilder builder = (FormBuilder) host;
                DifferenceConfig source = (DifferenceConfig) items;
                ArrayList<?> sourceChoices = (ArrayList<?>) view;
                Spinner spinnerA = (Spinner) state;
                Spinner spinnerB = (Spinner) info;
                ScaleReferenceEditor editor = (ScaleReferenceEditor) holder;
                DifferenceConfig result = source.copy();
                // The spinner position indexes sourceChoices, so the spinner entries must be in
                // the same order as that list. A spinner with nothing selected returns -1, and
                // get(-1) throws.
                result.sourceA = (String)sourceChoices.get(spinnerA.getSelectedItemPosition());
                result.sourceB = (String)sourceChoices.get(spinnerB.getSelectedItemPosition());
                builder.hub.updateDifferenceBounds(result);
                // The editor receives the range only after it is derived from the chosen sources.
                editor.setReference(result.rangeMinBar, result.rangeMaxBar); break;
            }
            default: {
                AtomicBoolean finished = (AtomicBoolean) host;
                MainActivity activity = (MainActivity) items;
                AlertDialog progress = (AlertDialog) view;
                String error = (String) state;
                AppPreferences settings = (AppPreferences) info;
                UpdateInfo update = (UpdateInfo) holder;
                // Nothing is shown when finished is already set or the activity is finishing or
                // destroyed, so no dialog is attached to a window that is going away.
                if (!finished.get() && !activity.isFinishing() && !activity.isDestroyed()) {
                    progress.dismiss();
                    if (error != null) MeasurementUtils.createDialogBuilder(activity, settings)
                        .setTitle(Strings.localize("Keine Updateauskunft")).setMessage(error)
                        .setPositiveButton(Strings.localize("Schließen"), null).show();
                    else {
                        // If the package lookup fails, installed stays 0, so any published version
                        // code above 0 counts as newer.
                        long installed = 0;
                        try { installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode(); }
                        catch (PackageManager.NameNotFoundException ignored) {}
                        String dateText;
                        // LocalDate.parse expects the ISO year-month-day form; the date is shown
                        // in the short localized style, or as the raw string if it cannot be
                        // parsed.
                        try { dateText = LocalDate.parse(update.releaseDate).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(Strings.current().locale)); }
                        catch (Exception ignored) { dateText = update.releaseDate; }
                        // An equal version code reports the app as current, and a lower one
                        // reports that no newer version exists.
                        if (update.versionCode <= installed)
                            MeasurementUtils.createDialogBuilder(activity, settings)
                                .setTitle(Strings.localize(update.versionCode == installed ? "App ist aktuell" : "Keine neuere Version verfügbar"))
                                .setMessage(Strings.localize("Installiert: ") + MeasurementUtils.getAppVersion(activity)
                                    + Strings.localize("\nVeröffentlicht: ") + update.versionName + Strings.localize(" vom ") + dateText)
                                .setPositiveButton(Strings.localize("Schließen"), null).show();
                        else {
                            AlertDialog.Builder builder = MeasurementUtils.createDialogBuilder(activity, settings)
                                .setTitle(Strings.localize("Update verfügbar"))
                                .setMessage(Strings.localize("Version ") + update.versionName + Strings.localize(" vom ") + dateText + "\n\n"
                                    + Strings.localize(Build.VERSION.SDK_INT < update.minSdk
                                    ? "Diese Version benötigt eine neuere Android-Version. Die aktuelle App bleibt nutzbar."
                                    : "Download im Browser öffnen und anschließend die vorhandene App aktualisieren. Nicht deinstallieren. " +
                                        "Beenden Sie vorher laufende Aufnahmen und sichern Sie wichtige Daten. Android bestätigt die Installation."));
                            // The download button is offered only when the device meets minSdk;
                            // otherwise the dialog keeps only the close button, and its message
                            // explains why.
                            if (Build.VERSION.SDK_INT >= update.minSdk)
                                builder.setPositiveButton(Strings.localize("Download öffnen"), new ConfirmDialogClickListener(activity, settings, update, 4));
                            builder.setNegativeButton(Strings.localize("Schließen"), null).show();
                        }
                    }
                }
                break;
            }
        }
    }
}
