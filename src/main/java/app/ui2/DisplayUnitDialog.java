/*
 * Builds and shows the display dialog for one measuring point. The dialog holds a unit spinner
 * whose first entry, "auto", is labelled with the device's last unit, an analog-instrument switch,
 * and range fields converted from lastUnit into shownUnit. Nothing is written here: the spinner,
 * switch, fields and unit list all go to DialogButtonBinder2 when the dialog is shown.
 */
package app.ui2;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The display dialog of a measuring point: app display unit ("auto" follows the device), analog
 * instrument, and for demo devices the range. RangeSaveClickListener saves it.
 */
public final class DisplayUnitDialog {
    public static void show(MainActivity activity, AppPreferences theme, RuleConfig device, String lastUnit, String shownUnit, Runnable onDone) {
        // A null device returns before any view or dialog is created.
        if (device == null) return;
        LinearLayout content = activity.createColumn();
        content.setPadding(activity.dpToPx(20f), activity.dpToPx(10f), activity.dpToPx(20f), 0);
        ArrayList<String> units = new ArrayList<>();
        units.add("auto");
        units.addAll(Arrays.asList(PressureUnits.getUnitNames()));
        // The labels copy the stored unit names so that spinner positions match the units list;
        // only position 0 gets a readable label.
        ArrayList<String> labels = new ArrayList<>(units);
        labels.set(0, Strings.localize("Geräteeinheit (") + lastUnit + ")");
        content.addView(activity.createLabel(Strings.localize("Anzeigeeinheit"), 14f, theme.getMonochromeColor(), true));
        Spinner unit = new Spinner(activity.themedContext());
        unit.setAdapter(new ArrayAdapter<>(activity.themedContext(), android.R.layout.simple_spinner_dropdown_item, labels));
        // The stored value is searched in units, not labels. A missing or unknown name gives -1,
        // which the next line turns into position 0, "auto".
        int selected = units.indexOf(theme.prefs.getString("displayUnit." + device.name, "auto"));
        unit.setSelection(Math.max(0, selected));
        content.addView(unit);
        Switch analog = new Switch(activity.themedContext());
        analog.setText(Strings.localize("Analoges Instrument"));
        analog.setChecked(device.analog);
        content.addView(analog);
        // The range can be changed only for demo devices; a real device reports its own.
        TextView rangeLabel = activity.createLabel(Strings.localize("Messbereich in ") + shownUnit, 14f, theme.getMonochromeColor(), true);
        content.addView(rangeLabel);
        // The range is kept in lastUnit and converted only for display, so the fields show it in
        // shownUnit.
        EditText min = activity.addTextField(content, Strings.localize("Anfang"), MeasurementUtils.formatDecimal(MainActivity.convert(device.lower, lastUnit, shownUnit)), true);
        EditText max = activity.addTextField(content, Strings.localize("Ende"), MeasurementUtils.formatDecimal(MainActivity.convert(device.upper, lastUnit, shownUnit)), true);
        min.setEnabled(device.demo);
        max.setEnabled(device.demo);
        AlertDialog dialog = activity.createDialogBuilder().setTitle(Strings.localize("Anzeige · ") + device.unit).setView(content)
                .setNegativeButton(Strings.localize("Abbrechen"), null).setPositiveButton(Strings.localize("Speichern"), null).create();
        // AlertDialog buttons exist only once the dialog is shown, so the widgets are handed to a
        // show listener rather than bound before show().
        dialog.setOnShowListener(new DialogButtonBinder2(dialog, min, max, unit, analog, activity, shownUnit, lastUnit, units, device));
        dialog.show();
    }
}
