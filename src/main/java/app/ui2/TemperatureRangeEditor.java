/*
 * Builds an editor for colored temperature bands loaded from preferences for one source. The
 * container must be assigned before rebuildRows, which creates one card per band and fills the
 * parallel view and text lists. collectRanges reads those lists back by the same index, so they
 * must come from the latest rebuild. Color changes go through showColorPicker, whose dialog
 * handling is left to InputDialogShowListener. save commits the collected bands into ranges only
 * after validation.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Locale;

/** Editiert Temperaturbereiche in einem Zwischenspeicher und übergibt sie gemeinsam. */
public final class TemperatureRangeEditor {
    /**
     * Not set by the constructor; rebuildRows clears and fills it, so it must be assigned first.
     */
    public LinearLayout container;
    /**
     * Index-aligned with ranges; entry 0 is null because the first band has no editable threshold.
     */
    public final ArrayList<EditText> boundaryViews = new ArrayList<>();
    public final ArrayList<EditText> nameViews = new ArrayList<>();
    /**
     * Text each threshold field started with and its exact value, so collectRanges can keep an
     * unchanged threshold exactly instead of reparsing rounded text.
     */
    public final ArrayList<String> boundaryTexts = new ArrayList<>();
    public final ArrayList<Double> boundaryValues = new ArrayList<>();
    public final Activity activity;
    public final AppPreferences settings;
    public final String sourceName;
    public final ActionClickListener3 callback;
    /**
     * Working list of bands: removal edits it directly, collectRanges takes each band's color from
     * here, and save replaces its contents in place.
     */
    public final ArrayList<ColorRange> ranges;

    public TemperatureRangeEditor(Activity activity, AppPreferences settings, String sourceName,
            ActionClickListener3 callback) {
        this.activity = activity;
        this.settings = settings;
        this.sourceName = sourceName;
        this.callback = callback;
        ranges = MeasurementUtils.loadTemperatureBands(settings.prefs, sourceName);
    }

    public void rebuildRows() {
        // Clearing all four lists first keeps their indices in step with ranges as rows are
        // appended.
        container.removeAllViews();
        boundaryViews.clear();
        nameViews.clear();
        boundaryTexts.clear();
        boundaryValues.clear();

        // An empty list only shows a hint, and saving then collects an empty list.
        if (ranges.isEmpty()) {
            container.addView(makeLabel(Strings.localize("Keine Temperaturfarben. Speichern übernimmt die neutrale Anzeige.")));
        }
        for (int index = 0; index < ranges.size(); index++) {
            int rowIndex = index;
            ColorRange range = ranges.get(index);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(toPixels(10), toPixels(6), toPixels(10), toPixels(10));
            GradientDrawable background = new GradientDrawable();
            background.setColor(settings.getOnAccentColor());
            background.setCornerRadius(toPixels(12));
            background.setStroke(toPixels(2), range.color);
            row.setBackground(background);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = toPixels(12);
            container.addView(row, rowParams);

            TextView boundaryLabel = makeLabel(index == 0
                    ? Strings.localize("Erster Bereich: unterhalb der nächsten Schwelle")
                    : Strings.localize("Bereich ") + (index + 1) + " ab (°C)");
            row.addView(boundaryLabel);
            // Threshold as shown: 10 significant digits, trailing zeros stripped, decimal comma;
            // e.g. 100.0 → "100" and 0.30000000000000004 → "0,3".
            String thresholdText = BigDecimal.valueOf(range.threshold)
                    .round(new MathContext(10))
                    .stripTrailingZeros()
                    .toPlainString()
                    .replace('.', ',');
            boundaryTexts.add(thresholdText);
            boundaryValues.add(range.threshold);
            // The first band gets no threshold field; the null entry keeps boundaryViews aligned
            // with the other lists.
            EditText boundary = index == 0 ? null : makeEditText(thresholdText, true);
            boundaryViews.add(boundary);
            if (boundary != null) {
                boundary.setContentDescription(Strings.localize("Temperaturbereich ") + (index + 1) + Strings.localize(" ab in Grad Celsius"));
                row.addView(boundary);
            }

            TextView nameLabel = makeLabel(Strings.localize("Bezeichnung"));
            row.addView(nameLabel);
            EditText name = makeEditText(range.label, false);
            name.setContentDescription(Strings.localize("Name des Temperaturbereichs ") + (index + 1));
            nameViews.add(name);
            row.addView(name);

            Button colorButton = makeButton(
                    Strings.localize("Farbe ändern · ") + formatHexColor(range.color),
                    () -> showColorPicker(rowIndex));
            row.addView(colorButton);

            // Rows are rebuilt from ranges, so text typed into any row but not yet saved reverts
            // to the stored values.
            Button removeButton = makeButton(Strings.localize("Bereich entfernen"), () -> {
                boundaryViews.clear();
                nameViews.clear();
                boundaryTexts.clear();
                boundaryValues.clear();
                ranges.remove(rowIndex);
                rebuildRows();
            });
            row.addView(removeButton);
        }
    }

    /**
     * Themed per dark mode; decimals switches to a signed decimal number keyboard for threshold
     * entry.
     */
    public EditText makeEditText(String value, boolean decimals) {
        EditText input = new EditText(new ContextThemeWrapper(activity,
                settings.isDarkMode() ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light));
        input.setText(value);
        input.setSingleLine(true);
        input.setTextColor(settings.getMonochromeColor());
        input.setTextSize(16 * settings.getFontScale());
        if (decimals) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        return input;
    }

    public TextView makeLabel(String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(settings.getMonochromeColor());
        label.setTextSize(15 * settings.getFontScale());
        label.setPadding(0, toPixels(8), 0, toPixels(4));
        return label;
    }

    /**
     * Wraps action as the click listener and styles the button with the accent color and
     * MeasurementUtils.styleButton.
     */
    public Button makeButton(String text, Runnable action) {
        Button button = new Button(new ContextThemeWrapper(activity,
                settings.isDarkMode() ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light));
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(settings.getAccentColor());
        MeasurementUtils.styleButton(button, settings);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    public void showColorPicker(final int rowIndex) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(toPixels(18), toPixels(8), toPixels(18), toPixels(8));

        // The field starts with the band's current color; palette buttons only rewrite this text.
        final EditText hexInput = makeEditText(formatHexColor(ranges.get(rowIndex).color), false);
        hexInput.setContentDescription(Strings.localize("Farbe als Hexwert"));
        content.addView(hexInput);

        // Eight palette colors, paired by index with the names below and laid out as four rows of
        // two.
        int[] colors = new int[] {
                Color.WHITE, -15433634, -2777065, -2605984,
                -15444320, -8367445, Color.BLACK, -6575945
        };
        String[] names = new String[] {
                Strings.localize("Weiß"), Strings.localize("Grün"), Strings.localize("Gelb"), Strings.localize("Rot"),
                Strings.localize("Blau"), Strings.localize("Violett"), Strings.localize("Schwarz"), Strings.localize("Grau")
        };
        for (int paletteRow = 0; paletteRow < 4; paletteRow++) {
            LinearLayout row = new LinearLayout(activity);
            for (int columnInRow = 0; columnInRow < 2; columnInRow++) {
                // paletteRow * 2 + columnInRow walks indices 0 to 7 row by row.
                int colorIndex = paletteRow * 2 + columnInRow;
                Button colorButton = makeButton(names[colorIndex], () ->
                        hexInput.setText(String.format(Locale.ROOT, "#%06X",
                                colors[colorIndex] & 0xFFFFFF)));
                colorButton.setBackgroundTintList(ColorStateList.valueOf(colors[colorIndex]));
                // Indices 0, 2 and 7 get black text, the rest white.
                colorButton.setTextColor(colorIndex == 0 || colorIndex == 2 || colorIndex == 7
                        ? Color.BLACK : Color.WHITE);
                row.addView(colorButton, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            content.addView(row);
        }

        // The positive button gets no listener here; the show listener is given the row index,
        // dialog, hex field and this editor.
        AlertDialog dialog = new AlertDialog.Builder(activity,
                settings.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(Strings.localize("Temperaturfarbe"))
                .setView(content)
                .setNegativeButton(Strings.localize("Abbrechen"), null)
                .setPositiveButton(Strings.localize("Übernehmen"), null)
                .create();
        dialog.setOnShowListener(new InputDialogShowListener(rowIndex, dialog, hexInput, this));
        dialog.show();
    }

    public void save() {
        // ranges changes only after collectRanges and validateTemperatureBands return, so a
        // NumberFormatException from parsing leaves the bands as they were.
        ArrayList<ColorRange> edited = collectRanges();
        MeasurementUtils.validateTemperatureBands(edited);
        ranges.clear();
        ranges.addAll(edited);
    }

    public ArrayList<ColorRange> collectRanges() {
        ArrayList<ColorRange> edited = new ArrayList<>();
        for (int index = 0; index < ranges.size(); index++) {
            double threshold;
            if (index == 0) {
                // The first band's threshold is always stored as 0.0, whatever it held before.
                threshold = 0.0;
            } else {
                String value = boundaryViews.get(index).getText().toString().trim();
                // Unchanged text keeps the exact stored value; edited text has U+2212 minus and
                // decimal comma converted, e.g. "−5,5" → −5.5, and an empty or non-numeric entry
                // throws NumberFormatException.
                threshold = value.equals(boundaryTexts.get(index))
                        ? boundaryValues.get(index)
                        : Double.parseDouble(value
                                .replace('\u2212', '-')
                                .replace(',', '.'));
            }
            String label = nameViews.get(index).getText().toString().trim();
            // The color is taken from the band in ranges, not from the row's views.
            edited.add(new ColorRange(threshold, ranges.get(index).color, label));
        }
        return edited;
    }

    /**
     * Shows the exception's message after Strings.localizeMessage as a long Toast.
     */
    public void showError(Exception exception) {
        Strings.localizeMessage(exception.getMessage());
        String message = Strings.localizeMessage(exception.getMessage());
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public int toPixels(int value) {
        // dp to pixels, rounded: 12 at density 2.625 is 31.5, which rounds to 32.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Drops alpha and pads to six hex digits, e.g. Color.WHITE → #FFFFFF.
     */
    public static String formatHexColor(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }
}
