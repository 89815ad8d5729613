/*
 * Builds the vertical trend settings form: display mode buttons, a pressure unit spinner, a full
 * range checkbox, visibility and MIN/MAX checkboxes for each series, an alarm limits checkbox, and
 * a reference channel spinner with zone line and band options. Every control starts from draft, a
 * copy of the given settings, and each listener is handed this view. DialogClickHandler type 5
 * copies draft back into settings, saves it and runs onApply. The helpers size the text by the
 * theme's font scale and turn dp into pixels.
 */
package app.ui2;

import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class TrendSettingsView extends LinearLayout {
    /**
     * The settings object passed in by the caller, which receives draft's values when the dialog
     * is confirmed.
     */
    public final TrendSettings settings;
    /**
     * A copy taken in the constructor; the controls are set from its values.
     */
    public final TrendSettings draft;
    public final ActionClickListener3 onApply;
    public final AppPreferences theme;

    public TrendSettingsView(MainActivity context, TrendSettings settings, ArrayList<MeasurementSeries> series, ActionClickListener3 onApply) {
        super(context);
        // Each view builds its own AppPreferences from the activity, which gives the colors, the
        // font scale and the prefs the values are saved to.
        this.theme = new AppPreferences(context);
        this.settings = settings;
        this.draft = settings.copy();
        this.onApply = onApply;
        this.setOrientation(LinearLayout.VERTICAL);
        // 16 dp of padding is 32 px at a density of 2.
        int padding = this.dpToPx(16F);
        this.setPadding(padding, padding, padding, padding);
        this.addView(this.createText(Strings.localize("Darstellung"), 17F, true));
        RadioGroup modes = new RadioGroup(context);
        String[] modeLabels = {Strings.localize("Gemeinsame Druckskala"), Strings.localize("Je Messbereich in Prozent"), Strings.localize("Getrennte Kurvenfelder"),};
        for (int i = 0; i < modeLabels.length; i++) {
            RadioButton button = new RadioButton(context);
            // Button ids are 600 plus the list position, and the draft's mode is checked through
            // its index in ActionCodes.Modes.
            button.setId(600 + i);
            button.setText(modeLabels[i]);
            button.setTextColor(this.theme.getMonochromeColor());
            modes.addView(button);
        }
        modes.check(600 + ActionCodes.Modes.indexOf(this.draft.mode));
        modes.setOnCheckedChangeListener(new ModeCheckListener(this));
        this.addView(modes);
        this.addView(this.createText(Strings.localize("Prozent bezieht sich auf den festen Gerätebereich. 50 % von 6 bar und 50 % von 600 bar sind verschiedene Drücke. Getrennte Felder haben dieselbe Zeitachse."), 13F, false));
        this.addView(this.createText(Strings.localize("Druckeinheit"), 16F, true));
        ArrayList<String> unitModes = new ArrayList<>();
        // Position 0 is auto and the rest are the unit names; the label list is a copy with only
        // entry 0 replaced by the localized automatic text, so a spinner position maps straight
        // back into unitModes.
        unitModes.add("auto");
        unitModes.addAll(Arrays.asList(PressureUnits.getUnitNames()));
        ArrayList<String> labels = new ArrayList<>(unitModes);
        labels.set(0, Strings.localize("Automatisch nach verbundenem Messbereich"));
        Spinner unitSelector = new Spinner(this.getContext());
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, labels);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSelector.setAdapter(unitAdapter);
        // A unit that is not in the list gives indexOf -1, which max turns into position 0, auto.
        unitSelector.setSelection(Math.max(0, unitModes.indexOf(this.draft.unit)));
        unitSelector.setOnItemSelectedListener(new SpinnerSelectionListener(this, unitModes, 0));
        this.addView(unitSelector);
        CheckBox fullRange = this.createCheckBox(Strings.localize("Vollständigen Messbereich zeigen"), this.draft.fullRange);
        fullRange.setOnCheckedChangeListener(new CheckChangeListener(this, 0));
        this.addView(fullRange);
        this.addView(this.createText(Strings.localize("Ohne Häkchen vergrößert die Achse den sichtbaren Verlauf passend zu Messbereich und Auflösung. Außerhalb liegende Werte bleiben sichtbar. Die Prozentachse umfasst immer mindestens 0 bis 100 %."), 13F, false));
        this.addView(this.createText(Strings.localize("Sichtbare Kurven und MIN/MAX"), 17F, true));
        this.addView(this.createText(Strings.localize("MIN und MAX gelten für die tatsächlich vorhandenen Werte im sichtbaren Zeitfenster. Antippen des Diagramms zeigt die Kanalnamen, letzten realen Werte und festen Bezugsbereiche."), 13F, false));
        // Each series gets a box whose checkbox label is the series unit. For a valid series the
        // label is extended with its start and end, converted from bar into a unit chosen for that
        // series alone.
        for (MeasurementSeries channel : series) {
            String id = channel.name;
            LinearLayout channelBox = new LinearLayout(context);
            channelBox.setOrientation(LinearLayout.VERTICAL);
            channelBox.setPadding(0, this.dpToPx(8F), 0, this.dpToPx(8F));
            String label = channel.unit;
            if (channel.isValid()) {
                String shownUnit = MeasurementUtils.pickPressureUnit(Collections.singletonList(channel), Collections.emptyList());
                label += " (" + MeasurementUtils.formatScaled(PressureUnits.convertFromBar(channel.start, shownUnit), 0.001) + Strings.localize(" bis ") + MeasurementUtils.formatScaled(PressureUnits.convertFromBar(channel.end, shownUnit), 0.001) + ' ' + shownUnit + ')';
            }
            // Visible is checked unless the series name is in hiddenChannels, and MIN/MAX is
            // checked when it is in minMaxChannels. Both listeners get the series with kind 0 for
            // visibility and 1 for MIN/MAX.
            CheckBox visible = this.createCheckBox(label, !this.draft.hiddenChannels.contains(id));
            visible.setOnCheckedChangeListener(new SelectionToggleListener2(this, channel, 0));
            channelBox.addView(visible);
            CheckBox minMax = this.createCheckBox(Strings.localize("MIN/MAX für diesen Kanal"), this.draft.minMaxChannels.contains(id));
            minMax.setPadding(this.dpToPx(20F), 0, 0, 0);
            minMax.setOnCheckedChangeListener(new SelectionToggleListener2(this, channel, 1));
            channelBox.addView(minMax);
            this.addView(channelBox);
        }
        if (series.isEmpty())
            this.addView(this.createText(Strings.localize("Sobald ein Druckkanal verbunden ist, erscheint er hier."), 13F, false));
        this.addView(this.createText(Strings.localize("Alarm- und Farbbereiche"), 17F, true));
        CheckBox alarmVisibility = this.createCheckBox(Strings.localize("Grenzen aktivierter Druckalarme zeigen"), this.draft.alarms);
        alarmVisibility.setOnCheckedChangeListener(new CheckChangeListener(this, 1));
        this.addView(alarmVisibility);
        this.addView(this.createText(Strings.localize("Die Ansicht schaltet keine Alarmregel ein oder aus. Grenzlinien und Farbflächen passen sich dem sichtbaren Ausschnitt an und verändern den Zoom nicht. Bei engem Platz zeigt ein Antippen des Diagramms alle Grenzwerte und Namen."), 13F, false));
        ArrayList<String> referenceValues = new ArrayList<>();
        ArrayList<String> referenceLabels = new ArrayList<>();
        // Entry 0 is an empty id standing for no reference channel, followed by each series name
        // with its unit as the label, so values and labels share positions.
        referenceValues.add("");
        referenceLabels.add(Strings.localize("Bezugskanal für Farbbereiche wählen"));
        for (MeasurementSeries channel : series) {
            String id = channel.name;
            referenceValues.add(id);
            referenceLabels.add(channel.unit);
        }
        // A saved reference channel with no matching series is added with a not-connected label,
        // so the spinner can still select it instead of falling back to entry 0.
        if (!this.draft.zoneChannel.isEmpty() && !referenceValues.contains(this.draft.zoneChannel)) {
            referenceValues.add(this.draft.zoneChannel);
            referenceLabels.add(Strings.localize("Zuletzt gewählter Kanal (nicht verbunden)"));
        }
        Spinner zoneChannel = new Spinner(this.getContext());
        ArrayAdapter<String> zoneAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, referenceLabels);
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneChannel.setAdapter(zoneAdapter);
        // An empty zoneChannel finds the empty entry 0.
        zoneChannel.setSelection(Math.max(0, referenceValues.indexOf(this.draft.zoneChannel)));
        zoneChannel.setOnItemSelectedListener(new SpinnerSelectionListener(this, referenceValues, 1));
        this.addView(zoneChannel);
        CheckBox lineVisibility = this.createCheckBox(Strings.localize("Farbbereiche als Grenzlinien"), this.draft.zoneLines);
        lineVisibility.setOnCheckedChangeListener(new CheckChangeListener(this, 2));
        this.addView(lineVisibility);
        CheckBox bandVisibility = this.createCheckBox(Strings.localize("Farbbereiche als transparente Flächen"), this.draft.zoneBands);
        bandVisibility.setOnCheckedChangeListener(new CheckChangeListener(this, 3));
        this.addView(bandVisibility);
        this.addView(this.createText(Strings.localize("Flächen gehören nur zum ausgewählten Bezugskanal. Die schwache Deckkraft erhält die Lesbarkeit. Messdaten und Geräteeinstellungen bleiben unverändert."), 13F, false));
    }

    /**
     * Multiplies by the screen density and rounds to whole pixels, so 6 dp at density 1.5 gives 9.
     */
    public final int dpToPx(float value) {
        return Math.round(value * this.getResources().getDisplayMetrics().density);
    }

    public final TextView createText(String value, float size, boolean emphasis) {
        TextView view = new TextView(this.getContext());
        view.setText(value);
        // Headings use the monochrome color and bold type, body text uses the highlight color, and
        // sizes are sp times the font scale, so 13 at scale 1.2 gives 15.6.
        view.setTextColor(emphasis ? this.theme.getMonochromeColor() : this.theme.getHighlightColor());
        view.setTextSize(this.theme.getFontScale() * size);
        view.setPadding(0, this.dpToPx(6F), 0, this.dpToPx(6F));
        if (emphasis)
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public final CheckBox createCheckBox(String label, boolean defaultValue) {
        CheckBox view = new CheckBox(this.getContext());
        view.setText(label);
        view.setTextColor(this.theme.getMonochromeColor());
        // Checkbox text is always 14 sp times the font scale.
        view.setTextSize(this.theme.getFontScale() * 14F);
        view.setChecked(defaultValue);
        return view;
    }
}
