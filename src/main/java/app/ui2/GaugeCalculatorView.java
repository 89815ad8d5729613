/*
 * Builds the calculator screen entirely in code and drives two calculations: converting a pressure
 * between units with a measuring range and accuracy tolerance, and relating hydraulic cylinder
 * force to pressure through piston or ring area. The pressure comes either from manual input
 * fields, whose text is persisted under preference keys, or from a LiveReading chosen from the
 * list that ChartPointSupplier provides. Spinner listeners, text watchers, the loss switch and the
 * buttons route into refreshView, which normalizes everything to bar in pressureValue, rangeLow
 * and rangeHigh, writes the result texts and, in hydraulic mode, hands over to updateResults. The
 * updatingText flag suppresses nested refreshes while the code itself changes views, and ready
 * keeps refreshView idle until the constructor has assigned every view. Copy and share use
 * resultText, which a failed calculation leaves empty.
 */
package app.ui2;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A vertical LinearLayout that owns every calculator view as a final field, so the constructor
 * must assign them all before ready is set.
 */
public final class GaugeCalculatorView extends LinearLayout {
    /**
     * Preference keys shared with the listener and action classes; several inputs are instead
     * stored under literal keys such as "calcValue", passed to addInputField, where the key also
     * becomes the field's tag.
     */
    static final String KEY_SOURCE = "calcSource";
    static final String KEY_LOWER = "calcLower";
    static final String KEY_UPPER = "calcUpper";
    static final String KEY_REVERSE = "calcReverse";
    static final String KEY_AREAS = "calcAreas";
    static final String KEY_ROD_SIDE = "calcRodSide";
    static final String KEY_LOSS_ENABLED = "calcLossEnabled";
    static final String KEY_CALC_DEFAULTS_V4 = "calcDefaultsV4";
    static final String KEY_UNITS_EXPLICIT = "calcUnitsExplicit";
    static final String KEY_ACCURACY = "calcAccuracy";
    static final String KEY_HYDRAULIC = "calcHydraulic";
    static final String KEY_FORCE_UNIT = "calcForceUnit";
    static final String KEY_TARGET_FORCE = "calcTargetForce";
    static final String KEY_ANALOG = "calcAnalog";
    static final String KEY_DUAL = "calcDual";

    /**
     * Parallel to ACCURACY_CLASS_VALUES: the label at index i stands for the value at index i. The
     * first entry means no class is given, and the last one shows the custom percentage field.
     */
    public static final String[] ACCURACY_CLASS_LABELS = {
        "Keine Angabe", "Klasse 0,05", "Klasse 0,1", "Klasse 0,2", "Klasse 0,25",
        "Klasse 0,4", "Klasse 0,5", "Klasse 0,6", "Klasse 1", "Klasse 1,6",
        "Klasse 2,5", "Eigene Angabe"
    };

    /**
     * Percentages of the measuring span as text, compared with the stored KEY_ACCURACY string. The
     * empty string marks no class, and refreshView recognizes the custom entry only by its being
     * the last index, not by the "custom" text.
     */
    public static final String[] ACCURACY_CLASS_VALUES = {
        "", "0.05", "0.1", "0.2", "0.25",
        "0.4", "0.5", "0.6", "1", "1.6",
        "2.5", "custom"
    };

    public final MainActivity activity;
    public final AppPreferences settings;
    public final ChartPointSupplier sourceSupplier;
    public final Button pressureModeButton;
    public final Button hydraulicModeButton;
    public final LinearLayout resultCard;
    public final TextView sourceLabel;
    public final TextView valueText;
    public final TextView statusText;
    public final Button pickSourceButton;
    public final LinearLayout manualRow;
    public final EditText pressureInput;
    public final Spinner fromUnitSpinner;
    public final Spinner toUnitSpinner;
    public final LinearLayout convertedCard;
    public final TextView convertedValue;
    public final TextView convertedUnitText;
    public final LinearLayout rangeCard;
    public final EditText lowerInput;
    public final EditText upperInput;
    public final Spinner accuracyClassSpinner;
    public final LinearLayout customAccuracyRow;
    public final EditText customAccuracyInput;
    public final Button analogToggleButton;
    public final Button doubleScaleButton;
    public final LinearLayout gaugeColumn;
    public final GaugeView2 gaugeView;
    public final LinearLayout gaugeReadoutRow;
    public final TextView gaugeValueText;
    public final TextView gaugeDetailText;
    public final SeekBar fineSeekBar;
    public final LinearLayout forceCard;
    public final Spinner directionSpinner;
    public final TextView forceHintText;
    public final Spinner forceUnitSpinner;
    public final LinearLayout targetForceRow;
    public final EditText targetForceInput;
    public final Spinner geometrySpinner;
    public final LinearLayout areaByDiameterRow;
    public final EditText pistonDiameterInput;
    public final EditText rodDiameterInput;
    public final LinearLayout areaByAreaRow;
    public final EditText pistonAreaInput;
    public final EditText ringAreaInput;
    public final Spinner loadSideSpinner;
    public final CylinderView forceGaugeView;
    public final TextView forceResultText;
    public final Switch lossSwitch;
    public final LinearLayout lossRow;
    public final EditText lossInput;
    public final TextView forceResultValue;
    public final TextView forceResultDetail;
    /**
     * Raw list of LiveReading objects built by reloadSources, already cut down to entries with a
     * non-blank, unique id; it starts empty until the first reload.
     */
    public List sourceList = Collections.EMPTY_LIST;
    /**
     * Id of the selected live source. The empty string means manual entry, and every branch tests
     * this with isEmpty.
     */
    public String sourceName;
    /**
     * Current pressure in bar. refreshView sets it from the input or the source, and updateResults
     * reads it again for the pressure-to-force direction.
     */
    public double pressureValue;
    /**
     * Lower end of the measuring range in bar; a result only counts when rangeHigh is strictly
     * greater.
     */
    public double rangeLow;
    public double rangeHigh;
    public boolean hydraulicMode;
    public boolean analogMode = true;
    public boolean dualScale = true;
    /**
     * Re-entrancy guard: while it is true, refreshView returns at once, so text or selection
     * changes made by the code itself do not start a nested refresh.
     */
    public boolean updatingText;
    /**
     * Set as the last step of the constructor, so any refresh fired while views are still being
     * created is ignored.
     */
    public final boolean ready;
    public boolean hasResult;
    /**
     * Absolute tolerance in bar from the accuracy percentage, or null when nothing valid was
     * entered; the copied summary text depends on it.
     */
    public Double accuracyTolerance;
    /**
     * Text used by copy and share. It is cleared on any failed calculation, and both actions check
     * for empty before using it.
     */
    public String resultText = "";
    public Dialog dialog;

    /**
     * Links each unit symbol to the value cell of its table row, in insertion order, so
     * refreshView fills the rows from top to bottom.
     */
    public final LinkedHashMap<String, TextView> unitValueViews = new LinkedHashMap<>();

    /**
     * Creates the mode row, the result card, the unit card, the range card, the force card and the
     * reference card in that order, reading saved state from settings.prefs, and then runs setMode
     * and reloadSources, each of which ends in a refresh.
     */
    public GaugeCalculatorView(MainActivity activity, AppPreferences settings, ChartPointSupplier sourceSupplier) {
        super(activity);
        this.activity = activity;
        this.settings = settings;
        this.sourceSupplier = sourceSupplier;
        setOrientation(VERTICAL);
        SharedPreferences p = settings.prefs;
        // One-time migration of the stored calculator defaults.
        if (!p.getBoolean(KEY_CALC_DEFAULTS_V4, false)) {
            SharedPreferences.Editor editor = p.edit();
            String oldIn = p.getString("calcInputUnit", "bar");
            String oldOut = p.getString("calcOutputUnit", "psi");
            if (!p.contains(KEY_SOURCE)) editor.putString(KEY_SOURCE, "");
            if (!p.contains(KEY_LOWER)) editor.putString(KEY_LOWER, "0");
            if (!p.contains(KEY_UPPER)) editor.putString(KEY_UPPER, "16");
            if (!p.contains("calcInputUnit")) editor.putString("calcInputUnit", "bar");
            // The output unit becomes psi when it is absent, or when both stored units are "bar"
            // and KEY_UNITS_EXPLICIT is unset. For example, a stored bar→bar pair without that
            // flag turns into bar→psi, while the same pair marked explicit is kept.
            if (!p.contains("calcOutputUnit")
                    || (!p.getBoolean(KEY_UNITS_EXPLICIT, false) && "bar".equals(oldIn) && "bar".equals(oldOut))) {
                editor.putString("calcOutputUnit", "psi");
            }
            editor.putBoolean(KEY_CALC_DEFAULTS_V4, true).apply();
        }
        // Restores mode and view toggles before any view is built, because the labels of the
        // toggle buttons below depend on these values.
        sourceName = p.getString(KEY_SOURCE, "");
        hydraulicMode = p.getBoolean(KEY_HYDRAULIC, false);
        analogMode = p.getBoolean(KEY_ANALOG, true);
        dualScale = p.getBoolean(KEY_DUAL, true);

        LinearLayout modeRow = new LinearLayout(activity);
        pressureModeButton = createButton(Strings.tr("Druck und\nGenauigkeit"), new CalcActions(this, 11));
        hydraulicModeButton = createButton(Strings.tr("Hydraulik\nKraft und Druck"), new CalcActions(this, 12));
        pressureModeButton.setContentDescription(Strings.tr("↔  Druck und Genauigkeit"));
        hydraulicModeButton.setContentDescription(Strings.tr("⇥  Hydraulikkraft"));
        // Two-line mode labels with uniform autosizing.
        int modeTouchHeight = dp(Math.max(68.0F, settings.getFontScale() * 52.0F));
        for (Button mode : new Button[]{pressureModeButton, hydraulicModeButton}) {
            mode.setGravity(Gravity.CENTER);
            mode.setMaxLines(2);
            mode.setMinLines(2);
            mode.setIncludeFontPadding(false);
            mode.setPadding(dp(12), dp(10), dp(12), dp(10));
            mode.setTextSize(13f * settings.getFontScale());
            // Autosize ranges from the scaled 13 sp down to one less than that, clamped to 1..10
            // sp. At scale 1.0 the range is 10..13 sp, and at scale 0.5 it is 6..7 sp, because
            // Math.round(6.5) is 7.
            mode.setAutoSizeTextTypeUniformWithConfiguration(
                    Math.max(1, Math.min(10, Math.round(13f * settings.getFontScale()) - 1)),
                    Math.round(13f * settings.getFontScale()),
                    1,
                    TypedValue.COMPLEX_UNIT_SP);
        }
        // Both mode buttons get weight 1 and zero width, so they split the row evenly, with an 8
        // dp gap to the left of the second one.
        modeRow.addView(pressureModeButton, new LinearLayout.LayoutParams(0, modeTouchHeight, 1));
        LinearLayout.LayoutParams hydraulicParams = new LinearLayout.LayoutParams(0, modeTouchHeight, 1);
        hydraulicParams.leftMargin = dp(8);
        modeRow.addView(hydraulicModeButton, hydraulicParams);
        addView(modeRow, matchParentParams());
        addSpacer(this, 12);

        resultCard = createColumn();
        resultCard.setPadding(dp(20), dp(18), dp(20), dp(18));
        resultCard.setBackground(cardBackground());
        LinearLayout.LayoutParams resultParams = matchParentParams();
        resultParams.bottomMargin = dp(16);
        addView(resultCard, resultParams);
        // Labels on the result card use accentColor so they stay readable on the gradient or on
        // the monochrome card fill.
        addLabel(resultCard, Strings.tr("WERTQUELLE"), 12, true).setTextColor(accentColor());
        sourceLabel = addLabel(resultCard, Strings.tr("Manuelle Eingabe"), 22, true);
        sourceLabel.setTextColor(accentColor());
        sourceLabel.setContentDescription(Strings.tr("Ausgewählte Wertquelle"));
        valueText = addLabel(resultCard, "", 35, true);
        valueText.setTextColor(accentColor());
        statusText = addLabel(resultCard, "", 13, false);
        statusText.setTextColor(accentColor());
        pickSourceButton = createButton(Strings.tr("Wertquelle auswählen"), new CalcActions(this, 0));
        // In dark mode the pick button text uses the monochrome color; otherwise it uses a fixed
        // color constant.
        pickSourceButton.setTextColor(settings.isDarkMode() ? settings.getMonochromeColor() : 0xFF005395);
        pickSourceButton.setBackground(roundedBackground(settings.getOnAccentColor(), 0, 12));
        resultCard.addView(pickSourceButton, matchParentParams());

        LinearLayout units = createCard(this, Strings.tr("DRUCK UND EINHEITEN"), Strings.tr("Druckwerte direkt umrechnen"));
        manualRow = createColumn();
        // The manual pressure text is stored under "calcValue" with "10" as its first-run value;
        // refreshView hides this row for live sources and for force-to-pressure.
        pressureInput = addInputField(manualRow, Strings.tr("Druckwert / Ablesewert"), "calcValue", "10");
        units.addView(manualRow, matchParentParams());
        LinearLayout unitRow = createRow();
        LinearLayout fromColumn = createColumn();
        LinearLayout toColumn = createColumn();
        // Both unit spinners list unit symbols followed by extra unit names, so a stored unit may
        // be either form.
        fromUnitSpinner = addSpinnerRow(fromColumn, Strings.tr("Von"), allUnitSymbols());
        toUnitSpinner = addSpinnerRow(toColumn, Strings.tr("Nach"), allUnitSymbols());
        // If the stored unit is not among the spinner entries, selectSpinnerItem changes nothing
        // and the first entry stays selected.
        selectSpinnerItem(fromUnitSpinner, p.getString("calcInputUnit", "bar"));
        selectSpinnerItem(toUnitSpinner, p.getString("calcOutputUnit", "psi"));
        addPair(unitRow, fromColumn, toColumn);
        units.addView(unitRow, matchParentParams());
        units.addView(createButton(Strings.tr("⇄  Einheiten tauschen"), new CalcActions(this, 2)), matchParentParams());

        convertedCard = createColumn();
        convertedCard.setPadding(dp(18), dp(15), dp(18), dp(15));
        convertedCard.setBackground(cardBackground());
        LinearLayout.LayoutParams convertedParams = matchParentParams();
        convertedParams.topMargin = dp(12);
        units.addView(convertedCard, convertedParams);
        addLabel(convertedCard, Strings.tr("UMGERECHNET"), 12, true).setTextColor(accentColor());
        convertedValue = addLabel(convertedCard, "", 34, true);
        convertedValue.setTextColor(accentColor());
        convertedUnitText = addLabel(convertedCard, "", 14, false);
        convertedUnitText.setTextColor(accentColor());

        rangeCard = createColumn();
        addView(rangeCard, matchParentParams());
        LinearLayout range = createCard(rangeCard, Strings.tr("MESSBEREICH UND GENAUIGKEIT"), Strings.tr("Genauigkeit, die man sieht."));
        LinearLayout rangeRow = createRow();
        LinearLayout lowerColumn = createColumn();
        LinearLayout upperColumn = createColumn();
        lowerInput = addInputField(lowerColumn, Strings.tr("Skalenanfang"), KEY_LOWER, "0");
        upperInput = addInputField(upperColumn, Strings.tr("Skalenendwert"), KEY_UPPER, "16");
        addPair(rangeRow, lowerColumn, upperColumn);
        range.addView(rangeRow, matchParentParams());

        // Common full-scale presets in a horizontally scrolling row.
        LinearLayout fullScalePresets = createColumn();
        addLabel(fullScalePresets, Strings.tr("Schnellwahl Skalenendwert"), 13, true);
        HorizontalScrollView presetScroll = new HorizontalScrollView(activity);
        presetScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout presetRow = new LinearLayout(activity);
        // Each preset button passes its full-scale value to its own ApplyRangeTask and is labelled
        // through formatReading, so 1.6 appears with the locale's decimal separator.
        double[] commonScaleValues = { 1.0, 1.6, 2.5, 4.0, 6.0, 10.0, 16.0, 25.0, 40.0, 60.0, 100.0, 160.0, 250.0, 400.0, 600.0, 700.0, 1000.0 };
        for (double scaleValue : commonScaleValues) {
            Button preset = createButton(formatReading(Double.valueOf(scaleValue)), new ApplyRangeTask(this, scaleValue));
            preset.setMinWidth(dp(60));
            presetRow.addView(preset, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        presetScroll.addView(presetRow);
        fullScalePresets.addView(presetScroll);
        range.addView(fullScalePresets, matchParentParams());

        String[] localizedAccuracyLabels = new String[ACCURACY_CLASS_LABELS.length];
        for (int i = 0; i < localizedAccuracyLabels.length; i++) {
            localizedAccuracyLabels[i] = Strings.tr(ACCURACY_CLASS_LABELS[i]);
        }
        accuracyClassSpinner = addSpinnerRow(range, Strings.tr("Genauigkeitsklasse"),
                localizedAccuracyLabels);
        String savedAccuracy = p.getString(KEY_ACCURACY, "");
        // The custom entry is the default, so any stored text that matches no class value selects
        // the free-entry field. A stored "" matches index 0, which means no class.
        int selectedAccuracy = ACCURACY_CLASS_VALUES.length - 1;
        for (int i = 0; i < ACCURACY_CLASS_VALUES.length; i++) {
            if (ACCURACY_CLASS_VALUES[i].equals(savedAccuracy)) selectedAccuracy = i;
        }
        accuracyClassSpinner.setSelection(selectedAccuracy);
        customAccuracyRow = createColumn();
        // The custom percentage field shares KEY_ACCURACY with the spinner lookup above, so text
        // typed there that equals a class value, for example "1", reselects that class on the next
        // start.
        customAccuracyInput = addInputField(customAccuracyRow,
                Strings.tr("Eigene Angabe in % der Messspanne"), KEY_ACCURACY, "");
        customAccuracyInput.setHint(Strings.tr("Angabe laut Gerätedatenblatt"));
        range.addView(customAccuracyRow, matchParentParams());
        addLabel(range, Strings.tr("Die Klasse wird nicht vom Gerät angenommen. Bitte selbst prüfen. Prozentwerte beziehen sich hier auf die Messspanne. Bei Skalenanfang 0 entspricht sie dem Endwert."), 13, false);

        LinearLayout viewControls = new LinearLayout(activity);
        // The toggle labels are chosen from the restored analogMode and dualScale values, so they
        // match the saved state from the start.
        analogToggleButton = createButton(Strings.tr(analogMode ? "Analog → Digital" : "Digital → Analog"), new CalcActions(this, 3));
        doubleScaleButton = createButton(Strings.tr(dualScale ? "Doppelskala an" : "Doppelskala aus"), new CalcActions(this, 4));
        addPair(viewControls, analogToggleButton, doubleScaleButton);
        range.addView(viewControls, matchParentParams());
        gaugeColumn = createColumn();
        range.addView(gaugeColumn, matchParentParams());
        // The gauge view receives this calculator instance and is redrawn through invalidate at
        // the end of every refreshView.
        gaugeView = new GaugeView2(this);
        gaugeView.setContentDescription(Strings.tr("Rechner-Manometer, manuell verstellbar"));
        gaugeColumn.addView(gaugeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(280)));
        gaugeReadoutRow = createColumn();
        gaugeValueText = addLabel(gaugeReadoutRow, "", 26, true);
        gaugeDetailText = addLabel(gaugeReadoutRow, "", 17, false);
        gaugeColumn.addView(gaugeReadoutRow, matchParentParams());
        addLabel(range, Strings.tr("Feinjustierung des Ablesewerts"), 13, true);
        // The 160-step maximum only applies until the first successful refresh, which recomputes
        // the number of steps from the grid of the current range.
        fineSeekBar = new SeekBar(themedContext());
        fineSeekBar.setMax(160);
        fineSeekBar.setContentDescription(Strings.tr("Ablesewert innerhalb der Skala verschieben"));
        range.addView(fineSeekBar, matchParentParams());
        fineSeekBar.setOnSeekBarChangeListener(new FontScaleSeekBarListener(this, 0));
        LinearLayout copyRow = new LinearLayout(activity);
        // The same pair of action codes, 13 and 14, appears in both the range card and the force
        // card, so both pairs act on the shared resultText.
        addPair(copyRow, createButton(Strings.tr("Ergebnis kopieren"), new CalcActions(this, 13)), createButton(Strings.tr("Ergebnis teilen"), new CalcActions(this, 14)));
        range.addView(copyRow, matchParentParams());

        LinearLayout fullScale = createCard(rangeCard, Strings.tr("ALLE DRUCKEINHEITEN"), Strings.tr("Ein Wert. Alle Einheiten."));
        LinearLayout allHeader = new LinearLayout(activity);
        // A null parent makes addLabel return an unattached TextView, which the header row then
        // adds with its own weights.
        TextView unitColumn = addLabel(null, Strings.tr("Einheit"), 14, true);
        TextView valueColumn = addLabel(null, Strings.tr("Druckwert"), 14, true);
        valueColumn.setGravity(Gravity.END);
        allHeader.addView(unitColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        allHeader.addView(valueColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        fullScale.addView(allHeader);
        // The table lists only PressureUnits.getUnitSymbols, not the extra names the unit spinners
        // also offer, and each row is keyed by its symbol for refreshView.
        for (String allUnit : PressureUnits.getUnitSymbols()) {
            LinearLayout unitRowView = new LinearLayout(activity);
            unitRowView.setPadding(dp(8), dp(11), dp(8), dp(11));
            TextView unitName = addLabel(null, allUnit, 16, true);
            TextView unitValue = addLabel(null, "", 16, false);
            unitValue.setGravity(Gravity.END);
            unitValue.setFontFeatureSettings("tnum");
            unitRowView.addView(unitName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The value column gets weight 2 against 1 for the name, so numbers have twice the
            // width.
            unitRowView.addView(unitValue, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            // The size is read before this row is put into the map, so the first, third and every
            // other odd-numbered row get the surface color as stripes.
            if (unitValueViews.size() % 2 == 0) unitRowView.setBackgroundColor(settings.getSurfaceColor());
            fullScale.addView(unitRowView, matchParentParams());
            unitValueViews.put(allUnit, unitValue);
            unitRowView.setContentDescription(Strings.tr("Druckwert in ") + allUnit);
        }

        // Listeners are attached only after the saved selections have been applied; any refresh
        // that fires earlier is ignored anyway, because ready is still false.
        fromUnitSpinner.setOnItemSelectedListener(new SelectionRunnableListener(this, new CalcActions(this, 5)));
        toUnitSpinner.setOnItemSelectedListener(new SelectionRunnableListener(this, new CalcActions(this, 6)));
        accuracyClassSpinner.setOnItemSelectedListener(new SelectionRunnableListener(this, new CalcActions(this, 7)));

        forceCard = createColumn();
        addView(forceCard, matchParentParams());
        LinearLayout force = createCard(forceCard, Strings.tr("KRAFTBERECHNUNG"), Strings.tr("Hydraulikkraft, die man versteht."));
        directionSpinner = addSpinnerRow(force, Strings.tr("Berechnungsrichtung"), new String[] { Strings.tr("Druck → Kraft"), Strings.tr("Kraft → Druck") });
        // Stored booleans map to spinner index 1 (true) or 0 (false); the same pattern restores
        // geometry and load side below.
        directionSpinner.setSelection(p.getBoolean(KEY_REVERSE, false) ? 1 : 0);
        forceHintText = addLabel(force, "", 13, false);
        forceUnitSpinner = addSpinnerRow(force, Strings.tr("Krafteinheit"), new String[] { "kN", "N", "kgf", "tf" });
        // Force units offered are kN, N, kgf and tf; updateResults converts through a factor to kN
        // keyed on exactly these strings.
        selectSpinnerItem(forceUnitSpinner, p.getString(KEY_FORCE_UNIT, "kN"));
        targetForceRow = createColumn();
        targetForceInput = addInputField(targetForceRow, Strings.tr("Gewünschte Kraft"), KEY_TARGET_FORCE, "20");
        force.addView(targetForceRow, matchParentParams());
        geometrySpinner = addSpinnerRow(force, Strings.tr("Geometrie"), new String[] { Strings.tr("Durchmesser eingeben"), Strings.tr("Flächen direkt eingeben") });
        geometrySpinner.setSelection(p.getBoolean(KEY_AREAS, false) ? 1 : 0);
        areaByDiameterRow = createRow();
        LinearLayout pistonColumn = createColumn();
        LinearLayout rodColumn = createColumn();
        // The diameter and area inputs each persist under their own literal keys, so switching the
        // geometry spinner keeps both sets of values.
        pistonDiameterInput = addInputField(pistonColumn, Strings.tr("Kolben-Ø in mm"), "calcDiameter", "50");
        rodDiameterInput = addInputField(rodColumn, Strings.tr("Stangen-Ø in mm"), "calcRod", "20");
        addPair(areaByDiameterRow, pistonColumn, rodColumn);
        force.addView(areaByDiameterRow, matchParentParams());
        areaByAreaRow = createRow();
        LinearLayout pistonAreaColumn = createColumn();
        LinearLayout ringAreaColumn = createColumn();
        pistonAreaInput = addInputField(pistonAreaColumn, Strings.tr("Kolbenfläche in mm²"), "calcPistonArea", "1963.4954");
        ringAreaInput = addInputField(ringAreaColumn, Strings.tr("Ringfläche in mm²"), "calcRingArea", "1649.3361");
        addPair(areaByAreaRow, pistonAreaColumn, ringAreaColumn);
        force.addView(areaByAreaRow, matchParentParams());
        loadSideSpinner = addSpinnerRow(force, Strings.tr("Beaufschlagte Seite"), new String[] { Strings.tr("Kolbenseite (Drücken)"), Strings.tr("Stangenseite (Ziehen)") });
        loadSideSpinner.setSelection(p.getBoolean(KEY_ROD_SIDE, false) ? 1 : 0);
        // The cylinder drawing receives this instance and is invalidated after every force update.
        forceGaugeView = new CylinderView(this);
        force.addView(forceGaugeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
        forceResultText = addLabel(force, "", 15, true);
        lossSwitch = new Switch(themedContext());
        lossSwitch.setText(Strings.tr("Individuellen Verlustabschlag verwenden"));
        lossSwitch.setTextColor(settings.getMonochromeColor());
        lossSwitch.setTextSize(14f * settings.getFontScale());
        lossSwitch.setMinHeight(dp(48));
        // The loss switch state is restored from KEY_LOSS_ENABLED; refreshView shows lossRow only
        // while the switch is checked.
        lossSwitch.setChecked(p.getBoolean(KEY_LOSS_ENABLED, false));
        force.addView(lossSwitch, matchParentParams());
        lossRow = createColumn();
        lossInput = addInputField(lossRow, Strings.tr("Verlustabschlag in %"), "calcLoss", "10");
        force.addView(lossRow, matchParentParams());
        LinearLayout forceResultBox = createColumn();
        forceResultBox.setPadding(dp(18), dp(18), dp(18), dp(18));
        forceResultBox.setBackground(cardBackground());
        force.addView(forceResultBox, matchParentParams());
        addLabel(forceResultBox, Strings.tr("BERECHNETES ERGEBNIS"), 12, true).setTextColor(accentColor());
        forceResultValue = addLabel(forceResultBox, "", 34, true);
        forceResultValue.setTextColor(accentColor());
        // The detail text sits below the result box, in the force card itself rather than inside
        // the box.
        forceResultDetail = addLabel(force, "", 15, false);
        addLabel(force, Strings.tr("Theoretischer Flächenwert. Gegendruck, Reibung, Dichtungen und dynamische Kräfte sind nicht modelliert. Ein Verlustabschlag ist Ihre eigene Rechenannahme und ersetzt keine Zylinderdaten."), 13, false);
        LinearLayout forceActions = new LinearLayout(activity);
        addPair(forceActions, createButton(Strings.tr("Ergebnis kopieren"), new CalcActions(this, 13)), createButton(Strings.tr("Ergebnis teilen"), new CalcActions(this, 14)));
        force.addView(forceActions, matchParentParams());
        directionSpinner.setOnItemSelectedListener(new SelectionRunnableListener(this, new CalcActions(this, 15)));
        forceUnitSpinner.setOnItemSelectedListener(new SelectionRunnableListener(this, new CalcActions(this, 16)));
        geometrySpinner.setOnItemSelectedListener(new SelectionRunnableListener(this, new CalcActions(this, 17)));
        loadSideSpinner.setOnItemSelectedListener(new SelectionRunnableListener(this, new CalcActions(this, 1)));
        // Attached after setChecked above, so restoring the stored state does not reach this
        // listener.
        lossSwitch.setOnCheckedChangeListener(new CheckChangeListener2(this, 0));

        LinearLayout reference = createCard(this, Strings.tr("NACHSCHLAGEN"), Strings.tr("Einheiten sicher verstehen"));
        reference.addView(createButton(Strings.tr("Einheiten und ihre Bedeutung  +"), new CalcActions(this, 8)), matchParentParams());
        reference.addView(createButton(Strings.tr("Vollständige Umrechnungsmatrix  +"), new CalcActions(this, 10)), matchParentParams());
        addLabel(reference, Strings.tr("Nach dem eigenen LANLEREL-Rechner. Umrechnung erfolgt lokal und verändert keine Geräteeinstellung."), 12, false);

        // Set only after every final view exists. setMode and reloadSources below both call
        // refreshView, and that now does the first real calculation.
        ready = true;
        setMode(hydraulicMode);
        reloadSources();
    }

    /**
     * Returns a non-null finite value unchanged. Otherwise it reports through Failures.throwIllegalArgument and
     * falls back to 0.0 if that call returns.
     */
    public static double toFiniteValue(Double value) {
        // Double.isFinite rejects NaN and both infinities, so this single test covers every value
        // that cannot be shown.
        if (value != null && Double.isFinite(value)) {
            return value;
        }
        // Callers inside refreshView and updateResults rely on this reporting an
        // IllegalArgumentException, which their catch blocks turn into the "check input" display.
        Failures.throwIllegalArgument(Strings.tr("Wert oder Umrechnung nicht darstellbar."));
        return 0.0;
    }

    /**
     * Compares each adapter item with equals against the target and selects the first match; when
     * nothing matches, the current selection stays.
     */
    public static void selectSpinnerItem(Spinner spinner, String targetValue) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(targetValue)) { spinner.setSelection(i); return; }
        }
    }

    /**
     * Full width and content height; it is the default layout for almost every child added in this
     * class.
     */
    public static LinearLayout.LayoutParams matchParentParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public static void selectHydraulicMode(GaugeCalculatorView calculator) {
        calculator.setMode(true);
    }

    public static void selectPressureMode(GaugeCalculatorView calculator) {
        calculator.setMode(false);
    }

    /**
     * With an empty resultText it shows a hint and leaves the clipboard untouched; otherwise it
     * puts the text in as a plain-text clip. Either way a short toast confirms the outcome.
     */
    public static void copy(GaugeCalculatorView calculator) {
        MainActivity activity = calculator.activity;
        String message;
        if (calculator.resultText.isEmpty()) {
            message = "Zuerst gültige Werte wählen.";
        } else {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    Strings.tr("LANLEREL Rechner"), calculator.resultText));
            message = "Berechnung kopiert.";
        }
        Toast.makeText(activity, Strings.tr(message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shares resultText through the system chooser with a plain-text SEND intent; an empty result
     * only shows a hint toast.
     */
    public static void share(GaugeCalculatorView calculator) {
        MainActivity activity = calculator.activity;
        if (calculator.resultText.isEmpty()) {
            Toast.makeText(activity, Strings.tr("Zuerst gültige Werte wählen."), Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND")
                .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, calculator.resultText),
                Strings.tr("Berechnung teilen")));
    }

    /**
     * Static entry point that simply forwards to the private setManualBar.
     */
    public static void applyManualBar(GaugeCalculatorView calculator, double targetBar) {
        calculator.setManualBar(targetBar);
    }

    /**
     * Null and non-finite values show a "no value" text. Nonzero magnitudes below 0.001 or at
     * least 100000 use scientific notation with three decimals. Everything else is rounded to four
     * significant digits first, so 3.14159 becomes 3.142 and 1234.56 becomes 1235, then formatted
     * with the locale's separators.
     */
    public static String formatValue(Double value) {
        if (value == null || !Double.isFinite(value.doubleValue())) return Strings.tr("Kein Wert");
        double absolute = Math.abs(value.doubleValue());
        if (absolute > 0 && (absolute < 0.001 || absolute >= 100_000)) {
            return String.format(Strings.current().locale, "%.3e", value);
        }
        double rounded = BigDecimal.valueOf(value.doubleValue())
                .round(new MathContext(4))
                .doubleValue();
        NumberFormat format = NumberFormat.getNumberInstance(Strings.current().locale);
        format.setMaximumFractionDigits(6);
        return format.format(rounded);
    }

    /**
     * A null value shows "?". Below 10 in magnitude it keeps up to two decimals, above that one,
     * with no grouping, so 1234.56 is written as 1234.6 and 3.14159 as 3.14.
     */
    public static String formatShortValue(Double value) {
        if (value == null) return "?";
        NumberFormat format = NumberFormat.getNumberInstance(Strings.current().locale);
        format.setMaximumFractionDigits(Math.abs(value.doubleValue()) < 10 ? 2 : 1);
        format.setGroupingUsed(false);
        return format.format(value);
    }

    // Pressure units first, followed by the additional units, without duplicates.
    public static String[] allUnitSymbols() {
        // LinkedHashSet keeps first-seen order and drops names that equal an existing symbol, so
        // each entry appears once and the symbols come first.
        LinkedHashSet<String> units = new LinkedHashSet<>(Arrays.asList(PressureUnits.getUnitSymbols()));
        units.addAll(Arrays.asList(PressureUnits.getUnitNames()));
        return units.toArray(new String[0]);
    }

    /**
     * String.valueOf turns a missing selection into the text "null" instead of throwing.
     */
    public static String selectedItemText(Spinner spinner) { return String.valueOf(spinner.getSelectedItem()); }

    /**
     * Nonzero magnitudes below 1e-6 or at least 1e9 use four-decimal scientific notation.
     * Otherwise, values below 0.01 keep up to seven decimals and others up to four, so 0.005 stays
     * 0.005 and 16 prints as 16.
     */
    public static String formatReading(Double value) {
        if (value == null || !Double.isFinite(value.doubleValue())) {
            return Strings.tr("Nicht darstellbar");
        }
        if (Math.abs(value.doubleValue()) > 0
                && (Math.abs(value.doubleValue()) < 0.000001 || Math.abs(value.doubleValue()) >= 1e9)) {
            return String.format(Strings.current().locale, "%.4e", value);
        }
        NumberFormat format = NumberFormat.getNumberInstance(Strings.current().locale);
        format.setMaximumFractionDigits(Math.abs(value.doubleValue()) > 0 && Math.abs(value.doubleValue())
                < 0.01 ? 7 : 4);
        return format.format(value);
    }

    /**
     * Applies a target pressure given in bar to the manual input, and does nothing while a live
     * source is selected. The value is converted to the input unit, snapped to the grid between
     * the converted range ends, written as plain decimal text and stored, and the view is then
     * refreshed.
     */
    private void setManualBar(double targetBar) {
        if (!sourceName.isEmpty()) return;
        String unit = selectedItemText(fromUnitSpinner);
        double lowDisplay = toFiniteValue(PressureUnits.convertFromBar(rangeLow, unit));
        double highDisplay = toFiniteValue(PressureUnits.convertFromBar(rangeHigh, unit));
        double raw = toFiniteValue(PressureUnits.convertFromBar(targetBar, unit));
        double snapped = PressureUnits.snapToGrid(raw, lowDisplay, highDisplay);
        // stripTrailingZeros turns 2.50 into 2.5, and toPlainString avoids the exponent form, so
        // 10.0 is stored as "10" rather than "1E+1".
        setTextAndStore(pressureInput,
                BigDecimal.valueOf(snapped)
                        .stripTrailingZeros()
                        .toPlainString());
        // setTextAndStore writes with updatingText set, so the text watcher's refresh is skipped
        // and this explicit call does the update.
        refreshView();
    }

    /**
     * Stores the mode at once and then swaps card visibility: the range and converted cards show
     * only in pressure mode, the force card only in hydraulic mode. The button styles follow, and
     * a refresh recomputes results for the new mode.
     */
    private void setMode(boolean hydraulic) {
        hydraulicMode = hydraulic;
        settings.setBoolean(KEY_HYDRAULIC, hydraulic);
        // Returns before touching any views when rangeCard has not been assigned yet, though the
        // mode has already been saved.
        if (rangeCard == null) return;
        rangeCard.setVisibility(hydraulic ? GONE : VISIBLE);
        forceCard.setVisibility(hydraulic ? VISIBLE : GONE);
        convertedCard.setVisibility(hydraulic ? GONE : VISIBLE);
        styleModeButton(pressureModeButton, !hydraulic);
        styleModeButton(hydraulicModeButton, hydraulic);
        refreshView();
    }

    /**
     * Used for the all-units table. Magnitudes of at least one million or nonzero below 0.0001 use
     * three-decimal scientific notation; otherwise values below 1 keep up to six decimals and
     * larger ones up to four.
     */
    public static String formatPrecise(Double value) {
        if (value == null || !Double.isFinite(value.doubleValue())) {
            return Strings.tr("Nicht darstellbar");
        }
        double absolute = Math.abs(value.doubleValue());
        if (absolute >= 1_000_000 || (absolute > 0 && absolute < 0.0001)) {
            return String.format(Strings.current().locale, "%.3e", value);
        }
        NumberFormat format = NumberFormat.getNumberInstance(Strings.current().locale);
        format.setMaximumFractionDigits(absolute < 1 ? 6 : 4);
        return format.format(value);
    }

    /**
     * Trims the text and accepts a comma or the Unicode minus sign, so "−1,5" parses as -1.5.
     * Strings such as "NaN" or "Infinity" parse in Java but are rejected by the finite check, and
     * all failures go to Failures.throwIllegalArgument with 0.0 returned only if that call
     * returns.
     */
    public static double parseInput(EditText input) {
        try {
            double value = Double.parseDouble(input.getText().toString().trim()
                    .replace('\u2212', '-').replace(',', '.'));
            if (!Double.isFinite(value)) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException invalid) {
            Failures.throwIllegalArgument(Strings.tr("Bitte gültige Zahlen mit Komma oder Punkt eingeben."));
            return 0.0;
        }
    }

    /**
     * Pulls the current sources, skips null entries and null or whitespace-only ids, and keeps
     * only the first entry for each id. It then replaces sourceList and refreshes, so a selected
     * source that disappeared shows as no longer active.
     */
    public final void reloadSources() {
        List loaded = sourceSupplier == null ? Collections.EMPTY_LIST : (List) sourceSupplier.get();
        ArrayList safeSources = new ArrayList();
        HashSet usedIds = new HashSet();
        if (loaded != null) for (Object item : loaded) {
            LiveReading source = (LiveReading) item;
            if (source == null || source.id == null) continue;
            boolean usable = false;
            // Walks the id by code point so supplementary characters are tested whole; an id
            // counts as usable as soon as one non-whitespace code point appears.
            for (int codePoint, i = 0, length = source.id.length(); i < length; i += Character.charCount(codePoint)) {
                codePoint = source.id.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) { usable = true; break; }
            }
            if (usable && usedIds.add(source.id)) safeSources.add(source);
        }
        sourceList = safeSources;
        refreshView();
    }

    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(activity);
        // Screens at least 480 dp wide place paired fields side by side; narrower ones stack them,
        // and addPair reads this orientation.
        row.setOrientation(getResources().getConfiguration().screenWidthDp >= 480 ? HORIZONTAL : VERTICAL);
        return row;
    }

    public final GradientDrawable roundedBackground(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radius));
        // A stroke color of 0 means no border; high-contrast mode doubles the border width to 2
        // dp.
        if (stroke != 0) d.setStroke(dp(settings.isHighContrast() ? 2 : 1), stroke);
        return d;
    }

    public final void addSpacer(LinearLayout parent, int bottomDp) {
        View view = new View(activity);
        parent.addView(view, new LinearLayout.LayoutParams(1, dp(bottomDp)));
    }

    public final Spinner addSpinnerRow(LinearLayout parent, String labelText, String[] values) {
        addLabel(parent, labelText, 13, true);
        Spinner spinner = new Spinner(themedContext());
        spinner.setContentDescription(labelText);
        // Every spinner gets a new themed context and a SpinnerAdapter built over the given
        // labels, with a 48 dp minimum touch height.
        spinner.setAdapter(new SpinnerAdapter(this, themedContext(), values, 1));
        spinner.setMinimumHeight(dp(48));
        spinner.setBackground(roundedBackground(
                settings.getSurfaceColor(),
                settings.getTextColor(), 10));
        parent.addView(spinner, matchParentParams());
        addSpacer(parent, 9);
        return spinner;
    }

    public final void styleModeButton(Button button, boolean active) {
        // The active button gets the card background; the inactive one gets a bordered fill.
        // Either radius is then set to 999 dp, which rounds the ends fully, because cardBackground
        // sets only 18 dp.
        GradientDrawable background = active ? cardBackground()
                : roundedBackground(settings.getOnAccentColor(), settings.getTextColor(), 999);
        background.setCornerRadius(dp(999));
        button.setBackground(background);
        button.setTextColor(active ? accentColor() : settings.getMonochromeColor());
    }

    public final ContextThemeWrapper themedContext() {
        // Each call wraps the activity in a new Material theme matching dark mode, so widgets
        // created afterwards pick up the current setting.
        int theme = settings.isDarkMode() ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar;
        return new ContextThemeWrapper(activity, theme);
    }

    /**
     * Creates a themed 48 dp-minimum bold button, applies MeasurementUtils styling, removes the
     * press-elevation animation and wraps the action in a RunnableClickListener with code 2.
     */
    public final Button createButton(String text, Runnable action) {
        Button button = new Button(themedContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(settings.getAccentColor());
        button.setTextSize(14f * settings.getFontScale());
        button.setTypeface(null, Typeface.BOLD);
        button.setMinHeight(dp(48));
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setBackground(roundedBackground(settings.getSurfaceColor(), settings.getTextColor(), 12));
        MeasurementUtils.styleButton(button, settings);
        button.setStateListAnimator(null);
        button.setOnClickListener(new RunnableClickListener(2, action));
        return button;
    }

    /**
     * Recomputes everything shown in the pressure and hydraulic cards from the current inputs or
     * source. Each outcome either fills the results and resultText or, on
     * IllegalArgumentException, replaces them with "check input" texts and clears resultText. The
     * gauge and cylinder views are redrawn at the end, except on the force-to-pressure path, which
     * redraws the cylinder view and returns early.
     */
    public final void refreshView() {
        if (!ready || updatingText) return;
        String fromUnit = selectedItemText(fromUnitSpinner);
        String toUnit = selectedItemText(toUnitSpinner);
        boolean manual = sourceName.isEmpty();
        LiveReading activeSource = null;
        // A missing id leaves activeSource null; this later selects the "source no longer active"
        // label and a failed result.
        for (Object item : sourceList) {
            LiveReading source = (LiveReading) item;
            if (source.id.equals(sourceName)) { activeSource = source; break; }
        }
        // A live source only supports the pressure-to-force direction.
        if (!manual && directionSpinner.getSelectedItemPosition() == 1) {
            // updatingText makes any refresh triggered at once by the selection change return
            // early, so it does not run nested inside this one; the reset direction is also
            // persisted.
            updatingText = true;
            directionSpinner.setSelection(0);
            updatingText = false;
            settings.setBoolean(KEY_REVERSE, false);
        }
        // Force-to-pressure is available only in hydraulic mode with manual entry; in that case
        // the pressure input row is hidden and the from-unit spinner disabled, because the
        // pressure is an output.
        boolean forceToPressure = hydraulicMode && manual && directionSpinner.getSelectedItemPosition() == 1;
        manualRow.setVisibility(manual && !forceToPressure ? VISIBLE : GONE);
        // With a live source the range, seek bar and direction follow the source, so these
        // controls accept input only in manual mode.
        lowerInput.setEnabled(manual);
        upperInput.setEnabled(manual);
        fineSeekBar.setEnabled(manual);
        directionSpinner.setEnabled(manual);
        fromUnitSpinner.setEnabled(!forceToPressure);
        customAccuracyRow.setVisibility(accuracyClassSpinner.getSelectedItemPosition() == ACCURACY_CLASS_VALUES.length - 1
                ? VISIBLE
                : GONE);
        boolean geometryReverse = geometrySpinner.getSelectedItemPosition() == 1;
        areaByAreaRow.setVisibility(geometryReverse ? VISIBLE : GONE);
        areaByDiameterRow.setVisibility(geometryReverse ? GONE : VISIBLE);
        lossRow.setVisibility(lossSwitch.isChecked() ? VISIBLE : GONE);
        targetForceRow.setVisibility(directionSpinner.getSelectedItemPosition() == 1 ? VISIBLE : GONE);
        sourceLabel.setText(manual ? Strings.tr("Manuelle Eingabe")
                : (activeSource != null ? activeSource.label : Strings.tr("Quelle nicht mehr aktiv")));
        statusText.setText(Strings.tr(manual
                ? "Eigene Werte eingeben und direkt vergleichen."
                : (activeSource != null && activeSource.live ? "LIVE · Werte und Messbereich werden übernommen"
                        : "Kein aktueller Messwert. Quelle prüfen oder wechseln.")));
        // Cleared before each calculation so that any exit path which does not reach a success
        // leaves no stale result or tolerance.
        hasResult = false;
        accuracyTolerance = null;

        // The value card shows the target force; updateResults computes the required pressure and
        // handles its own errors, so this path skips the pressure conversion and the accuracy
        // section.
        if (forceToPressure) {
            sourceLabel.setText(Strings.tr("Manuelle Kraftvorgabe"));
            statusText.setText(Strings.tr("Zielkraft eingeben, erforderlichen Druck berechnen."));
            valueText.setText(targetForceInput.getText() + " " + selectedItemText(forceUnitSpinner));
            updateResults();
            forceGaugeView.invalidate();
            return;
        }
        try {
            // In hydraulic mode only the pressure is needed: a live, finite source value is taken
            // as bar, or the manual input is converted from the from-unit, and the range is
            // neither read nor checked.
            if (hydraulicMode) {
                double pressure;
                if (!manual) {
                    if (activeSource == null || !activeSource.live || !Double.isFinite(activeSource.value)) {
                        throw new IllegalArgumentException(Strings.tr("Keine aktuellen Werte dieser Quelle."));
                    }
                    pressure = activeSource.value;
                } else {
                    pressure = toFiniteValue(PressureUnits.convertToBar(parseInput(pressureInput), fromUnit));
                }
                pressureValue = pressure;
                valueText.setText(formatReading(Double.valueOf(toFiniteValue(PressureUnits.convertFromBar(pressureValue, fromUnit)))) + " " + fromUnit);
                updateResults();
                forceGaugeView.invalidate();
                return;
            } else if (!manual) {
                // A live source supplies the value and range ends in bar; a non-finite value or an
                // empty or inverted range makes the calculation fail.
                if (activeSource == null || !activeSource.live) {
                    throw new IllegalArgumentException(Strings.tr("Keine aktuellen Werte dieser Quelle."));
                }
                pressureValue = activeSource.value;
                rangeLow = activeSource.rangeMin;
                rangeHigh = activeSource.rangeMax;
                if (!Double.isFinite(pressureValue) || !Double.isFinite(rangeLow)
                        || !Double.isFinite(rangeHigh) || rangeHigh <= rangeLow) {
                    throw new IllegalArgumentException(Strings.tr("Der Messbereich ist noch nicht verfügbar."));
                }
                // The range fields are written silently in the from-unit, so they show the
                // source's range without a watcher storing or refreshing.
                setTextSilently(lowerInput,
                        BigDecimal.valueOf(toFiniteValue(PressureUnits.convertFromBar(rangeLow, fromUnit)))
                                .stripTrailingZeros()
                                .toPlainString());
                setTextSilently(upperInput,
                        BigDecimal.valueOf(toFiniteValue(PressureUnits.convertFromBar(rangeHigh, fromUnit)))
                                .stripTrailingZeros()
                                .toPlainString());
            } else {
                // In manual mode the range fields are reset to the stored text unless they have
                // focus, which undoes values shown from an earlier live source without disturbing
                // a field being edited.
                if (!lowerInput.isFocused()
                        && !lowerInput.getText().toString().equals(settings.prefs.getString(KEY_LOWER, "0"))) {
                    setTextSilently(lowerInput, settings.prefs.getString(KEY_LOWER, "0"));
                }
                if (!upperInput.isFocused()
                        && !upperInput.getText().toString().equals(settings.prefs.getString(KEY_UPPER, "16"))) {
                    setTextSilently(upperInput, settings.prefs.getString(KEY_UPPER, "16"));
                }
                pressureValue = toFiniteValue(PressureUnits.convertToBar(
                        parseInput(pressureInput), fromUnit));
                rangeLow = toFiniteValue(PressureUnits.convertToBar(
                        parseInput(lowerInput), fromUnit));
                rangeHigh = toFiniteValue(PressureUnits.convertToBar(
                        parseInput(upperInput), fromUnit));
                // Requires a strictly increasing range; for example, lower 16 and upper 16 fails
                // here with the message that the upper end must be greater.
                if (!Double.isFinite(pressureValue) || !Double.isFinite(rangeLow)
                        || !Double.isFinite(rangeHigh) || rangeHigh <= rangeLow) {
                    throw new IllegalArgumentException(Strings.tr("Skalenende muss größer als Skalenanfang sein."));
                }
            }
            hasResult = true;

            double converted = toFiniteValue(PressureUnits.convertFromBar(pressureValue, toUnit));
            valueText.setText(formatReading(Double.valueOf(toFiniteValue(PressureUnits.convertFromBar(pressureValue, fromUnit)))) + " " + fromUnit);
            convertedValue.setText(formatReading(Double.valueOf(converted)) + " " + toUnit);
            convertedUnitText.setText(formatReading(Double.valueOf(toFiniteValue(PressureUnits.convertFromBar(pressureValue, fromUnit)))) + " " + fromUnit);

            if (customAccuracyInput.getText().toString().trim().isEmpty()) {
                gaugeValueText.setText(Strings.tr("Genauigkeitsklasse wählen"));
                gaugeDetailText.setText(Strings.tr("Noch keine Genauigkeit angenommen."));
            } else {
                try {
                    double low = rangeLow;
                    double high = rangeHigh;
                    // The percentage is always read from the custom input text, whichever spinner
                    // entry is selected; a negative value leads to the "check range and accuracy"
                    // message.
                    double accuracy = parseInput(customAccuracyInput);
                    if (!Double.isFinite(low) || !Double.isFinite(high)
                            || !Double.isFinite(accuracy) || high <= low || accuracy < 0) {
                        throw new IllegalArgumentException("Messbereich und Genauigkeit prüfen.");
                    }
                    // The tolerance is the span times the percentage. With 0..16 bar and 1 %, it
                    // is 16 × 1 / 100 = 0.16 bar, and a 10 bar reading in bar then shows the band
                    // 9.84 to 10.16.
                    double tolerance = (high - low) * accuracy / 100.0;
                    if (!Double.isFinite(tolerance)) {
                        throw new IllegalArgumentException("Messbereich oder Genauigkeit ist zu groß.");
                    }
                    accuracyTolerance = Double.valueOf(tolerance);
                    double toleranceDisplay = toFiniteValue(PressureUnits.convertFromBar(
                            tolerance, toUnit));
                    gaugeValueText.setText("± " + formatReading(Double.valueOf(toleranceDisplay)) + " " + toUnit);
                    gaugeDetailText.setText(Strings.tr("Zulässiger Bereich\n") + formatReading(
                            Double.valueOf(converted - toleranceDisplay)) + Strings.tr(" bis ")
                            + formatReading(Double.valueOf(toleranceDisplay + converted)) + " " + toUnit
                            + Strings.tr("\nBezogen auf die Messspanne."));
                } catch (IllegalArgumentException error) {
                    // An accuracy error only affects the accuracy lines; the conversion result
                    // above stays valid and hasResult remains true.
                    accuracyTolerance = null;
                    gaugeValueText.setText(Strings.tr("Genauigkeitsangabe prüfen"));
                    gaugeDetailText.setText(Strings.trMessage(error.getMessage()));
                }
            }

            double lowDisplay = toFiniteValue(
                    PressureUnits.convertFromBar(rangeLow, fromUnit));
            double highDisplay = toFiniteValue(
                    PressureUnits.convertFromBar(rangeHigh, fromUnit));
            // SeekBar steps follow the scale grid, capped at one million.
            double calculatorGrid = PressureUnits.gridStep(lowDisplay, highDisplay);
            // Steps are the span divided by the grid step, rounded up, at least 1 and at most one
            // million. The 1e-10 allowance absorbs floating-point error: 16 / 0.1 evaluates to
            // 160.00000000000003, which would otherwise round up to 161.
            int steps = Math.max(1, (int) Math.min(1_000_000.0, Math.ceil(
                    (highDisplay - lowDisplay) / calculatorGrid - 1e-10)));
            fineSeekBar.setMax(steps);
            // The fraction of the range is clamped to 0..1, so out-of-range readings pin the seek
            // bar to an end; 10 bar in 0..16 with 160 steps gives 0.625 × 160 = 100.
            double pressureProgress = Math.max(0, Math.min(1,
                    (pressureValue - rangeLow) / (rangeHigh - rangeLow)));
            fineSeekBar.setProgress((int) Math.round(pressureProgress * steps));
            // Each table cell converts the bar value into its own unit; a null or non-finite
            // conversion is shown as "not representable" by formatPrecise, not as an error.
            for (Map.Entry<String, TextView> entry : unitValueViews.entrySet()) entry.getValue().setText(formatPrecise(
                    PressureUnits.convertFromBar(pressureValue, entry.getKey())));
            // For a non-custom class entry, the class number is taken from the same custom input
            // text, formatted once as the class and once as the percentage.
            String accuracySummary = accuracyTolerance == null ? Strings.tr("Genauigkeitsklasse: nicht angegeben oder ungültig") : (accuracyClassSpinner.getSelectedItemPosition() == ACCURACY_CLASS_VALUES.length - 1
                    ? Strings.tr("Eigene Genauigkeitsangabe: ") + formatReading(Double.valueOf(parseInput(customAccuracyInput)))
                            + Strings.tr(" % der Messspanne")
                    : Strings.tr("Genauigkeitsklasse ") + formatReading(Double.valueOf(parseInput(customAccuracyInput)))
                            + " (" + formatReading(Double.valueOf(parseInput(customAccuracyInput))) + Strings.tr(" % der Messspanne)"));
            // The copied text lists the pressure in both units, the range in the from-unit, the
            // accuracy summary and, when a tolerance exists, the two gauge readout texts exactly
            // as they are displayed.
            resultText = Strings.tr("Druck: ") + formatReading(Double.valueOf(toFiniteValue(PressureUnits.convertFromBar(pressureValue, fromUnit)))) + " " + fromUnit
                    + " = " + formatReading(Double.valueOf(converted)) + " " + toUnit
                    + Strings.tr("\nMessbereich: ") + formatReading(Double.valueOf(toFiniteValue(PressureUnits.convertFromBar(rangeLow, fromUnit)))) + Strings.tr(" bis ")
                    + formatReading(Double.valueOf(toFiniteValue(PressureUnits.convertFromBar(rangeHigh, fromUnit)))) + " " + fromUnit
                    + "\n" + accuracySummary + (accuracyTolerance == null ? "" : "\n" + gaugeValueText.getText() + "\n" + gaugeDetailText.getText());
        } catch (IllegalArgumentException e) {
            // One catch clears every result area, including the force texts and the unit table, so
            // no value from an earlier successful run remains visible.
            hasResult = false;
            valueText.setText(Strings.tr("Kein aktueller Wert"));
            convertedValue.setText(Strings.tr("Eingabe prüfen"));
            convertedUnitText.setText(Strings.trMessage(e.getMessage()));
            gaugeValueText.setText("");
            gaugeDetailText.setText("");
            forceResultValue.setText(Strings.tr("Nicht berechenbar"));
            forceResultDetail.setText(Strings.trMessage(e.getMessage()));
            for (TextView unitText : unitValueViews.values()) unitText.setText(Strings.tr("Keine Daten"));
            resultText = "";
        }

        gaugeView.invalidate();
        forceGaugeView.invalidate();
    }

    /**
     * Computes piston and ring area, picks the loaded side and either converts a target force into
     * the required pressure or converts pressureValue into a force. Errors only change the force
     * result texts, plus resultText in hydraulic mode. It relies on refreshView having set
     * pressureValue first.
     */
    public final void updateResults() {
        try {
            boolean areas = geometrySpinner.getSelectedItemPosition() == 1;
            boolean rodSide = loadSideSpinner.getSelectedItemPosition() == 1;
            boolean forceMode = directionSpinner.getSelectedItemPosition() == 1;
            // In diameter mode the piston area comes from effectiveArea with rod 0, and the ring
            // area uses both diameters, so both derive from the same piston diameter.
            double pistonArea = areas ? parseInput(pistonAreaInput)
                    : PressureUnits.effectiveArea(parseInput(pistonDiameterInput), 0.0);
            double ringArea = areas ? parseInput(ringAreaInput)
                    : PressureUnits.effectiveArea(parseInput(pistonDiameterInput), parseInput(rodDiameterInput));
            // Rejects a zero or negative area, and a ring area larger than the piston area, before
            // any division uses these values.
            if (pistonArea <= 0 || ringArea <= 0 || ringArea > pistonArea) {
                throw new IllegalArgumentException(Strings.tr(
                        "Flächen prüfen: Ringfläche muss positiv und höchstens so groß wie die Kolbenfläche sein."));
            }
            double effectiveArea = rodSide ? ringArea : pistonArea;
            double lossPercent = lossSwitch.isChecked() ? parseInput(lossInput) : 0;
            forceResultText.setText(Strings.tr("Kolbenfläche  ") + formatReading(Double.valueOf(pistonArea))
                    + Strings.tr(" mm²\nRingfläche  ") + formatReading(Double.valueOf(ringArea))
                    + Strings.tr(" mm²\nWirksam  ") + formatReading(Double.valueOf(effectiveArea)) + " mm²");
            forceHintText.setText(Strings.tr(!sourceName.isEmpty()
                    ? "Druck kommt live aus der gewählten Quelle." : forceMode
                    ? "Welcher Druck wird für die gewünschte Kraft benötigt?"
                    : "Wie viel Kraft erzeugt der vorhandene Druck?"));

            String forceUnit = selectedItemText(forceUnitSpinner);
            String pressureUnit = selectedItemText(toUnitSpinner);
            // Factor from the selected force unit to kN.
            Double forceFactor;
            // Factors convert the selected unit to kN: 1 N = 0.001 kN, 1 kgf = 0.00980665 kN, 1 tf
            // = 9.80665 kN. An unlisted unit leaves the factor null.
            switch (forceUnit) {
                case "N":
                    forceFactor = 0.001;
                    break;
                case "t":
                case "tf":
                    forceFactor = 9.80665;
                    break;
                case "kN":
                    forceFactor = 1.0;
                    break;
                case "kgf":
                    forceFactor = 0.00980665;
                    break;
                default:
                    forceFactor = null;
                    break;
            }
            if (forceMode) {
                double targetForce = parseInput(targetForceInput);
                double targetKilonewton = toFiniteValue(PressureUnits.scaleValue(targetForce, forceFactor));
                PressureUnits.validateLossInputs(effectiveArea, lossPercent);
                if (!Double.isFinite(targetKilonewton)) {
                    throw new IllegalArgumentException("Kraft prüfen.");
                }
                // One bar acts as 0.1 N per mm², so the force in kN equals bar × mm² / 10000, and
                // the required pressure is the inverse divided by the remaining efficiency. For 20
                // kN on 1963.4954 mm² without loss this gives 200000 / 1963.4954 ≈ 101.86 bar.
                double requiredBar = targetKilonewton * 10_000.0
                        / effectiveArea / (1.0 - lossPercent / 100.0);
                if (!Double.isFinite(requiredBar)) {
                    throw new IllegalArgumentException("Ergebnis nicht darstellbar.");
                }
                forceResultValue.setText(formatReading(
                        Double.valueOf(toFiniteValue(PressureUnits.convertFromBar(requiredBar, pressureUnit))))
                        + " " + pressureUnit);
                forceResultDetail.setText(Strings.tr("p = F / A\nZielkraft ")
                        + formatReading(Double.valueOf(parseInput(targetForceInput))) + " " + forceUnit
                        + "\n" + formatReading(Double.valueOf(effectiveArea))
                        + Strings.tr(" mm² wirksame Fläche\n")
                        + (lossPercent > 0 ? Strings.tr("Mit ") + formatReading(lossPercent)
                        + Strings.tr(" % individuellem Verlustabschlag.") : Strings.tr("Ohne Verlustabschlag.")));
            } else {
                double pressureBar = pressureValue;
                PressureUnits.validateLossInputs(effectiveArea, lossPercent);
                if (!Double.isFinite(pressureBar)) {
                    throw new IllegalArgumentException("Druck prüfen.");
                }
                // Forward direction: 100 bar on 1963.4954 mm² gives 19.635 kN, and a 10 % loss
                // reduces it to 19.635 × 0.9 ≈ 17.67 kN.
                double calculatedKilonewton = pressureBar * effectiveArea / 10_000.0
                        * (1.0 - lossPercent / 100.0);
                if (!Double.isFinite(calculatedKilonewton)) {
                    throw new IllegalArgumentException("Ergebnis nicht darstellbar.");
                }
                // Dividing by the factor converts kN into the selected unit: 19.635 kN is 19.635 /
                // 0.00980665 ≈ 2002.2 kgf. A null factor is passed on as null.
                double convertedForce = toFiniteValue(PressureUnits.scaleValue(
                        calculatedKilonewton, forceFactor != null
                        ? Double.valueOf(1.0 / forceFactor.doubleValue())
                        : null));
                forceResultValue.setText(formatReading(Double.valueOf(convertedForce)) + " " + forceUnit);
                forceResultDetail.setText(Strings.tr("F = p × A\n")
                        + formatReading(Double.valueOf(pressureValue)) + " bar × "
                        + formatReading(Double.valueOf(effectiveArea)) + " mm² / 10.000\n"
                        + (lossPercent > 0 ? Strings.tr("Mit ") + formatReading(lossPercent)
                        + Strings.tr(" % individuellem Verlustabschlag.") : Strings.tr("Ohne Verlustabschlag.")));
            }
            // resultText is only touched in hydraulic mode, so a force calculation never
            // overwrites the pressure summary in pressure mode.
            if (hydraulicMode) {
                resultText = Strings.tr("Hydraulikkraft: ") + forceResultValue.getText()
                        + "\n" + forceResultDetail.getText()
                        + Strings.tr("\nTheoretischer Flächenwert, ohne modellierten Gegendruck oder Reibung.");
            }
        } catch (IllegalArgumentException error) {
            forceResultValue.setText(Strings.tr("Eingabe prüfen"));
            forceResultDetail.setText(Strings.trMessage(error.getMessage()));
            if (hydraulicMode) {
                resultText = "";
            }
        }
    }

    /**
     * Adds a rounded, bordered card to the parent with a bottom margin and a title and subtitle
     * label, and returns the card so callers can append their content after the headings.
     */
    public final LinearLayout createCard(LinearLayout parent, String titleText, String subtitleText) {
        LinearLayout card = createColumn();
        card.setPadding(dp(17), dp(16), dp(17), dp(16));
        card.setBackground(roundedBackground(settings.getOnAccentColor(), settings.getTextColor(), 20));
        LinearLayout.LayoutParams params = matchParentParams();
        params.bottomMargin = dp(16);
        parent.addView(card, params);
        addLabel(card, titleText, 11, true).setTextColor(settings.getAccentColor());
        addLabel(card, subtitleText, 23, true);
        return card;
    }

    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(VERTICAL);
        return column;
    }

    /**
     * Skips the write when the text is unchanged, so the cursor and listeners are left alone.
     * updatingText is set during the write, and the finally block resets it even if setText
     * throws, so refreshView called from the watcher returns early.
     */
    public final void setTextSilently(EditText input, String value) {
        if (input.getText().toString().equals(value)) return;
        updatingText = true;
        try {
            input.setText(value);
        } finally {
            updatingText = false;
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Closes an open dialog before the view leaves the window, so it does not outlive its
        // host.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width changes matter; the null check covers calls made before the gauge column
        // exists.
        if (w == oldw || gaugeColumn == null) return;
        // Converts pixels to dp: on a 1080-pixel-wide screen at density 2.625, the width is about
        // 411 dp, so the gauge stacks above its readout; from 620 dp up they sit side by side with
        // weights 1.1 and 1.
        boolean wide = w / getResources().getDisplayMetrics().density >= 620;
        gaugeColumn.setOrientation(wide ? HORIZONTAL : VERTICAL);
        LinearLayout.LayoutParams params = wide
                ? new LinearLayout.LayoutParams(0, dp(320), 1.1f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(280));
        gaugeView.setLayoutParams(params);
        LinearLayout.LayoutParams valueParams = wide
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gaugeReadoutRow.setLayoutParams(valueParams);
    }

    /**
     * Rounds density times dp to whole pixels: 48 dp at density 2.75 gives 132 px.
     */
    public final int dp(float dp) { return Math.round(getResources().getDisplayMetrics().density * dp); }

    /**
     * The storage key is both the tag and the preference key. The initial text is read from
     * preferences, falling back to the given value, and the text watcher attached last receives
     * the same key, so filling the saved text does not go through it.
     */
    public final EditText addInputField(LinearLayout parent, String labelText, String storageKey, String fallbackValue) {
        addLabel(parent, labelText, 13, true);
        EditText input = new EditText(themedContext());
        input.setTag(storageKey);
        input.setText(settings.prefs.getString(storageKey, fallbackValue));
        input.setContentDescription(labelText);
        input.setTextColor(settings.getMonochromeColor());
        input.setHintTextColor(settings.getHighlightColor());
        input.setTextSize(20f * settings.getFontScale());
        input.setTypeface(null, Typeface.BOLD);
        input.setSingleLine();
        // Number input that allows decimals and a sign; parseInput also accepts a comma, for
        // keyboards that offer one.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setMinHeight(dp(52));
        input.setBackground(roundedBackground(
                settings.getSurfaceColor(),
                settings.getTextColor(), 10));
        parent.addView(input, matchParentParams());
        addSpacer(parent, 10);
        input.addTextChangedListener(new TextWatcherDispatcher(this, storageKey, 1));
        return input;
    }

    public final GradientDrawable cardBackground() {
        // Monochrome and high-contrast modes replace the gradient with a flat monochrome fill, and
        // accentColor switches text colors to match.
        if (settings.isMonochrome() || settings.isHighContrast()) {
            return roundedBackground(settings.getMonochromeColor(), 0, 18);
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF087CCD, 0xFF005395 });
        drawable.setCornerRadius(dp(18));
        return drawable;
    }

    public final int accentColor() {
        // The accent text color pairs with cardBackground: white on the gradient, the on-accent
        // color on the flat monochrome fill.
        return settings.isMonochrome() || settings.isHighContrast()
                ? settings.getOnAccentColor() : 0xFFFFFFFF;
    }

    public final TextView addLabel(LinearLayout parent, String text, int sizeSp, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(text);
        // Bold labels use the monochrome color and normal ones the highlight color; the global
        // bold setting changes the typeface but not the color.
        label.setTextColor(bold
                ? settings.getMonochromeColor()
                : settings.getHighlightColor());
        float textSize = sizeSp * settings.getFontScale();
        label.setTextSize(textSize);
        label.setTypeface(null, bold || settings.isBold() ? Typeface.BOLD : Typeface.NORMAL);
        label.setPadding(0, dp(4), 0, dp(8));
        // Tabular figures keep digits equally wide, so changing numbers do not shift their width.
        label.setFontFeatureSettings("tnum");
        // A null parent returns a detached label for callers that add it with their own layout
        // params.
        if (parent != null) parent.addView(label, matchParentParams());
        return label;
    }

    public final TextView createCaption(String text, boolean selected) {
        TextView caption = new TextView(activity);
        caption.setText(text);
        caption.setTextSize((selected ? 13f : 12f) * settings.getFontScale());
        caption.setTypeface(null, selected || settings.isBold() ? Typeface.BOLD : Typeface.NORMAL);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(dp(4), dp(5), dp(4), dp(5));
        caption.setSingleLine();
        // Same autosize rule as the mode buttons, with a base of 13 sp when selected and 12 sp
        // otherwise: at scale 1.0 a selected caption ranges from 10 to 13 sp.
        int minSp = Math.max(1, Math.min(10, Math.round((selected ? 13f : 12f) * settings.getFontScale()) - 1));
        int maxSp = Math.round((selected ? 13f : 12f) * settings.getFontScale());
        caption.setAutoSizeTextTypeUniformWithConfiguration(minSp, maxSp, 1,
                TypedValue.COMPLEX_UNIT_SP);
        return caption;
    }

    public final void addPair(LinearLayout parent, View left, View right) {
        // A horizontal parent splits the two views evenly with 4 dp on each side of the gap; a
        // vertical parent stacks them full width with a 7 dp gap above the right one.
        boolean side = parent.getOrientation() == HORIZONTAL;
        LinearLayout.LayoutParams leftParams = side
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1) : matchParentParams();
        if (side) leftParams.rightMargin = dp(4);
        parent.addView(left, leftParams);
        LinearLayout.LayoutParams rightParams = side
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1) : matchParentParams();
        if (side) rightParams.leftMargin = dp(4);
        else rightParams.topMargin = dp(7);
        parent.addView(right, rightParams);
    }

    // Sets the text and stores it under the input's preference key.
    public final void setTextAndStore(EditText input, String value) {
        setTextSilently(input, value);
        // The key comes from the tag set in addInputField, so this only stores correctly for
        // fields created there.
        String key = String.valueOf(input.getTag());
        settings.setSetting(key, value);
    }
}
