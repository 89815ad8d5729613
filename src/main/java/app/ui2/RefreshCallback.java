/*
 * Carries one MainActivity UI action selected by an integer code, so a single class can serve as
 * the callback for many buttons and dialogs. Some codes chain to others: code 2 passes a code-28
 * callback to the Bluetooth permission request, and code 26 passes a code-16 callback to the alarm
 * panel. Most cases change activity fields and then call rebuildScreen. Session-hub failures are
 * caught and passed to showError. Any code not listed, including negatives and values above 28,
 * clears the detail text and opens the "Messen" page.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.HashSet;

public final class RefreshCallback implements Runnable {

    public final MainActivity activity;
    public final int action;

    public RefreshCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    
    @Override public final void run() {
    switch (this.action) {
        // Codes 0 and 25 do the same thing: they leave fullscreen and rebuild.
        case 0:
            activity.fullscreen = false;
            activity.rebuildScreen();
            return;

        case 1:
            MainActivity.applyCompactFit(activity);
            break;

        case 2:
            // Code 28 runs startSearch once the permission request invokes this callback.
            activity.requestBluetoothPermissions(new RefreshCallback(activity, 28));
            break;

        case 3:
            LinearLayout box = activity.createColumn();
            box.setPadding(
                activity.dpToPx(20.0f), activity.dpToPx(10.0f),
                activity.dpToPx(20.0f), 0
            );

            EditText address = activity.addTextField(
                box, Strings.localize("MAC-Adresse vom Gerät"), "", false
            );

    box.addView(activity.createLabel(
        Strings.localize("12 Zeichen, mit oder ohne Doppelpunkte. Gerät einschalten und Bluetooth aktivieren."),
        13.0f, activity.theme.getHighlightColor(), false
    ));

    Spinner model = new Spinner(activity.themedContext());
    // The keys line up with the spinner labels below by position; SaveClickListener receives both
    // arrays, so reordering one without the other would connect the wrong model.
    String[] keys = {"MD-S211", "MD-S151", "MD-S281", "MD-S261"};

    model.setAdapter(
        new ArrayAdapter<String>(
            activity.themedContext(),
            android.R.layout.simple_spinner_dropdown_item,
            new String[]{
                Strings.localize("DigiLog / MD-S211"),
                "DTF / MD-S151",
                "Digi-S281 / MD-S281",
                "MD-S261"
            }
        )
    );

    box.addView(model);

    activity.createDialogBuilder()
        .setTitle(Strings.localize("Direkt verbinden"))
        .setView(box)
        .setNegativeButton(Strings.localize("Abbrechen"), null)
        .setPositiveButton(
            Strings.localize("Verbinden"),
            new SaveClickListener(activity, address, keys, model)
        )
        .show();
            break;

        case 4:
            activity.showDemoDialog();
            break;

        case 5:
            // Flips compact mode and resets the stored scroll offset of the current page to 0
            // before rebuilding.
            activity.theme.setBoolean("dashboardCompact", !activity.isDashboardCompact());
            activity.expandedStates.put(activity.deviceLabel, 0);
            activity.rebuildScreen();
            break;

        case 6:
            activity.setPage("Geräte");
            break;

        case 7:
            activity.showMenu();
            break;

        case 8:
            // Toggles arrange mode; the rebuild shows the new state.
            activity.arrangeMode = !activity.arrangeMode;
            activity.rebuildScreen();
            break;

        case 9:
            MainActivity.showVisibleFieldsDialog(activity);
            break;

        case 10:
            activity.fullscreen = true;
            // Entering fullscreen also turns arrange mode off, so the two never stay on together.
            activity.arrangeMode = false;
            activity.rebuildScreen();
            break;

        case 11:
            activity.showCompactInfoDialog();
            break;

        case 12:
            activity.showDifferenceDialog("");
            break;

        case 13:
            activity.showDifferenceDialog("difference");
            break;

        case 14:
            // The reset removes the order and column layout keys plus every key starting with
            // "widget.".
            activity.prefs.edit()
                .remove("dashboardOrder")
                .remove("dashboardColumns")
                .remove("compactColumns")
                .apply();

            // Copy the key set so removing entries does not disturb iteration
            for (String key : new HashSet<String>(activity.prefs.getAll().keySet())) {
                if (key.startsWith("widget.")) {
                    // Each matching key is removed through its own editor and apply call.
                    activity.prefs.edit().remove(key).apply();
                }
            }

            activity.rebuildScreen();
            break;

        case 15:
            activity.archiveId = "";
            activity.rebuildScreen();
            break;

        case 16:
            MainActivity.pickAlarmSound(activity);
            break;

        case 17:
            // Toggles demo mode: it leaves demo when active, and otherwise opens the demo dialog.
            if (activity.sessionHub.demoMode) {
                try {
                    activity.sessionHub.exitDemo();
                    activity.rebuildScreen();
                } catch (Exception exception) {
                    activity.showError(exception);
                }
            } else {
                activity.showDemoDialog();
            }
            break;

        case 18:
            activity.createDialogBuilder()
                .setTitle(Strings.localize("Messsitzung beenden?"))
                .setMessage(Strings.localize("Aufnahme speichern und alle Geräte trennen."))
                .setNegativeButton(Strings.localize("Abbrechen"), null)
                .setPositiveButton(
                    Strings.localize("Beenden"),
                    new DialogClickHandler(activity, 2)
                )
                .show();
            break;

        case 19:
            ScrollView scrollView = new ScrollView(activity);
            // The schedule panel sits inside a ScrollView so a long program list can scroll within
            // the dialog.
            View panel = new ScheduleView(
                activity, activity.theme, activity.sessionHub
            );
            panel.setPadding(
                activity.dpToPx(14.0f), activity.dpToPx(10.0f),
                activity.dpToPx(14.0f), activity.dpToPx(10.0f)
            );

            scrollView.addView(panel);

            activity.createDialogBuilder()
                .setTitle(Strings.localize("Aufnahmeautomatik"))
                .setView(scrollView)
                .setPositiveButton(Strings.localize("Schließen"), null)
                .show();
            break;

        case 20:
            // Reloads the stored flag, which defaults to true when unset, before rebuilding.
            activity.showAddresses = activity.prefs.getBoolean("showAddresses", true);
            activity.rebuildScreen();
            break;

        case 21:
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");

            // Request code 44 identifies this image pick when the result returns to the activity.
            activity.startActivityForResult(intent, 44);
            break;

        case 22:
            MeasurementUtils.showFeatureOverview(activity, activity.theme);
            break;

        case 23:
            try {
                SessionHub hub = activity.sessionHub;

                if (hub.recorder.isRecording()) {
                    // The pre-increment means the marker and the toast show the same new number: a
                    // count of 3 yields the marker "Ereignis 4" and the toast "Ereignis 4
                    // gespeichert".
                    hub.recorder.addMarker("Ereignis " + (++hub.recordedPointCount));
                    hub.notifyActivity(false);
                } else {
                    // Whatever throwIllegalState throws is caught below and shown by showError.
                    Failures.throwIllegalState("Es läuft keine Aufnahme.");
                }

                activity.showToast(
                    Strings.localize("Ereignis ") + activity.sessionHub.recordedPointCount +
                    " gespeichert"
                );

            } catch (Exception exception) {
                activity.showError(exception);
            }
            break;

        case 24:
            try {
                // stopRecording returns the archive id that is shown next. If it throws,
                // keep-screen-on stays set and the page does not change.
                activity.archiveId = activity.sessionHub.stopRecording();

                activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );

                activity.deviceLabel = "Archiv";
                activity.rebuildScreen();
            } catch (Exception exception) {
                activity.showError(exception);
            }
            break;

        case 25:
            activity.fullscreen = false;
            activity.rebuildScreen();
            break;

        case 26:
            // The alarm panel gets a code-16 callback, which opens the alarm sound picker.
            AlarmPanel.show2(
                activity,
                activity.theme,
                activity.sessionHub,
                "",
                new RefreshCallback(activity, 16)
            );
            break;

        case 27:
            // Clearing the session id and rebuilding returns the screen to its no-session view.
            activity.currentSessionId = "";
            activity.rebuildScreen();
            break;

        case 28:
            try {
                activity.sessionHub.startSearch();
            } catch (Exception exception) {
                activity.showError(exception);
            }
            break;

        default:
            activity.detailText = "";
            activity.setPage("Messen");
            break;
    }
    }
}
