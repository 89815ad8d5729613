/*
 * Edits the colored zones of a gauge in a dialog. Zones are stored as fractions of the configured
 * lower-to-upper range. The editor shows each zone's start as a value in the dialog's unit and
 * turns edited text back into a fraction. show builds the editor and the dialog. rebuildRows
 * creates one row per entry of ranges and refills four parallel lists, which readRanges reads back
 * by the same index. After any change to ranges the rows must be rebuilt, or index i in the lists
 * no longer matches ranges.get(i).
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Locale;

public final class ColorRangeEditor {
    public final Activity activity;
    public final AppPreferences theme;
    public final RuleConfig range;
    public final String title;
    public final Runnable onDone;
    /**
     * Together with span, this maps a stored fraction f to the shown value span * f + minValue.
     */
    public final double minValue;
    public final double span;
    /**
     * Working list of MeasuredValue zones: rows are built from it, and applyRanges replaces its
     * contents.
     */
    public final ArrayList ranges;
    public LinearLayout rangeList;
    /**
     * This list and the three below hold one entry per row, in the same order as ranges.
     */
    public final ArrayList startInputs = new ArrayList<>();
    public final ArrayList labelInputs = new ArrayList<>();
    public final ArrayList startTexts = new ArrayList<>();
    public final ArrayList fractions = new ArrayList<>();

    public ColorRangeEditor(Activity activity, AppPreferences theme, RuleConfig range, String unit, String title, Runnable onDone) {
        this.activity = activity;
        this.theme = theme;
        this.range = range;
        this.title = title;
        this.onDone = onDone;
        Double convertedMin = PressureUnits.convertBetweenUnits(range.lower, unit, title);
        Double convertedMax = PressureUnits.convertBetweenUnits(range.upper, unit, title);
        // A null conversion result falls back to the unconverted bound.
        minValue = convertedMin == null ? range.lower : convertedMin;
        double max = convertedMax == null ? range.upper : convertedMax;
        // span is also the divisor when an edited start is turned back into a fraction.
        span = max - minValue;
        ranges = MeasurementUtils.loadGaugeZones(theme.prefs, range);
    }

    public static void show(Activity activity, AppPreferences theme, RuleConfig range, String unit, String title, Runnable onDone) {
        ColorRangeEditor editor = new ColorRangeEditor(activity, theme, range, unit, title, onDone);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(editor.dp(18), editor.dp(6), editor.dp(18), editor.dp(10));
        content.addView(editor.createTextView(Strings.localize("Jeder Bereich reicht bis zum nächsten Anfang. Weiß ist ebenfalls wählbar. Die Grenzen gelten nur für diese App-Anzeige.")));
        editor.rangeList = new LinearLayout(activity);
        editor.rangeList.setOrientation(LinearLayout.VERTICAL);
        content.addView(editor.rangeList);
        // rangeList must be assigned before rebuildRows, which adds its rows to it.
        editor.rebuildRows();
        Button add = editor.createButton(Strings.localize("+ Farbbereich hinzufügen"), new RangeUpdateTask(editor, 0));
        content.addView(add);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity,
                theme.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(Strings.localize("Farbbereiche · ") + title)
                .setView(scroll)
                .setNegativeButton(Strings.localize("Abbrechen"), null)
                .setNeutralButton(Strings.localize("Standard"), new DialogClickHandler(editor, 1))
                .setPositiveButton(Strings.localize("Speichern"), null)
                .create();
        // The show listener gets the dialog itself, because AlertDialog buttons exist only once
        // the dialog is shown.
        dialog.setOnShowListener(new DialogButtonBinder(editor, dialog, 0));
        dialog.show();
    }

    public final void rebuildRows() {
        // Views and all parallel lists are cleared together, so the refill starts at index 0 for
        // each.
        rangeList.removeAllViews();
        startInputs.clear();
        labelInputs.clear();
        startTexts.clear();
        fractions.clear();
        // With no zones, a notice replaces the rows and the loop below adds nothing.
        if (ranges.isEmpty()) {
            rangeList.addView(createTextView(Strings.localize("Keine Farbbereiche. Die Anzeige bleibt neutral.")));
        }
        int i = 0;
        while (i < ranges.size()) {
            MeasuredValue entry = (MeasuredValue) ranges.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(10), dp(5), dp(10), dp(9));
            GradientDrawable background = new GradientDrawable();
            background.setColor(theme.getOnAccentColor());
            background.setCornerRadius(dp(12));
            // The row's border uses the zone's color.
            background.setStroke(dp(2), entry.color);
            row.setBackground(background);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(12);
            rangeList.addView(row, rowParams);
            row.addView(createTextView(Strings.localize("Bereich ") + (i + 1) + " ab (" + title + ")"));
            // Example: with minValue 0, span 10 and fraction 0.25 the value is 2.5, shown as
            // "2,5". The value is rounded to 8 significant digits, trailing zeros are stripped,
            // and a comma is used as decimal separator.
            String fromText = BigDecimal.valueOf(span * entry.value + minValue).round(new MathContext(8)).stripTrailingZeros().toPlainString().replace('.', ',');
            // The exact shown text and the stored fraction are kept so that readRanges can detect
            // an untouched field.
            startTexts.add(fromText);
            fractions.add(Double.valueOf(entry.value));
            EditText start = createEditText(fromText, true);
            start.setContentDescription(Strings.localize("Bereich ") + (i + 1) + Strings.localize(" Anfang"));
            startInputs.add(start);
            row.addView(start);
            row.addView(createTextView(Strings.localize("Bezeichnung")));
            EditText label = createEditText(entry.unit, false);
            labelInputs.add(label);
            row.addView(label);
            Button color = createButton(Strings.localize("Farbe ändern · ").concat(formatColor(entry.color)), new UiTask(this, entry, 24));
            color.setCompoundDrawablePadding(dp(8));
            color.setContentDescription(Strings.localize("Farbe für Bereich ") + (i + 1));
            row.addView(color);
            // The removal task receives the row index i, which matches ranges only until the next
            // rebuild.
            row.addView(createButton(Strings.localize("Bereich entfernen"), new UiActionTask(this, i, 1)));
            i++;
        }
    }

    public final ArrayList readRanges() {
        ArrayList parsed = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            // Trimmed input is compared with the text that was shown. A changed value such as
            // "5,0", with minValue 0 and span 10, becomes (5.0 - 0) / 10 = 0.5. The typographic
            // minus and the comma are normalized first, and unparsable text throws
            // NumberFormatException out of this method.
            String fromInput = ((EditText) startInputs.get(i)).getText().toString().trim();
            // An unchanged start text keeps the stored fraction, so rounding of the shown value is not applied
            double from = fromInput.equals(startTexts.get(i)) ? ((Double) fractions.get(i)).doubleValue() : (Double.parseDouble(fromInput.replace('−', '-').replace(',', '.')) - minValue) / span;
            String label = ((EditText) labelInputs.get(i)).getText().toString().trim();
            // The color is taken from the stored entry, not from any input field.
            int color = ((MeasuredValue) ranges.get(i)).color;
            parsed.add(new MeasuredValue(from, color, label));
        }
        return parsed;
    }

    public final void applyRanges() {
        ArrayList next = readRanges();
        // Validation runs before ranges is touched, so if it throws, the current zones are left as
        // they were.
        MeasurementUtils.validateGaugeZones(next);
        ranges.clear();
        ranges.addAll(next);
    }

    public final EditText createEditText(String text, boolean decimal) {
        int themeId = theme.isDarkMode() ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light;
        EditText input = new EditText(new ContextThemeWrapper(activity, themeId));
        input.setText(text);
        input.setSingleLine();
        input.setTextColor(theme.getMonochromeColor());
        input.setTextSize(theme.getFontScale() * 16.0f);
        if (decimal) {
            // Signed decimal input allows negative and fractional starts.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        return input;
    }

    public final Button createButton(String text, Runnable action) {
        int themeId = theme.isDarkMode() ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light;
        Button button = new Button(new ContextThemeWrapper(activity, themeId));
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(theme.getAccentColor());
        MeasurementUtils.styleButton(button, theme);
        button.setOnClickListener(new RunnableClickListener(6, action));
        return button;
    }

    public final TextView createTextView(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(theme.getMonochromeColor());
        view.setTextSize(theme.getFontScale() * 15.0f);
        view.setPadding(0, dp(8), 0, dp(4));
        return view;
    }

    public static String formatColor(int color) {
        // The alpha byte is masked off: 0xFF3366CC gives "#3366CC", always six uppercase hex
        // digits.
        return String.format(Locale.ROOT, "#%06X", Integer.valueOf(16777215 & color));
    }

    public final int dp(int value) {
        // Converts dp to pixels. For example, 18 dp at density 2.0 gives 36 px, rounded to the
        // nearest int.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final void showError(Exception error) {
        Strings.localizeError(error.getMessage());
        String message = Strings.localizeError(error.getMessage());
        // Shows the localized exception message in a long toast.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
