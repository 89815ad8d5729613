/*
 * Builds a vertical settings screen for recording automation programs held by the hub's automation
 * controller, with an intro card, one card per program and a closing action card. rebuild removes
 * every child view and recreates the cards. While doing so it fills five maps keyed by program id,
 * which refreshStatuses later reads to update status text, button labels and enabled states
 * without rebuilding. A poll task is posted when the view attaches to a window and removed when it
 * detaches. showEditDialog builds a form on a draft program: one sub-form per start mode, each
 * shown or hidden by a shared spinner listener, and all inputs are passed to a show listener
 * installed on the dialog. Static helpers format minutes of day and decimals, and parse durations
 * and whole numbers with a comma or a point as the decimal separator.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.lanlerel.messen.SessionHub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/** Settings surface for the local recording automation programs. */
public final class ScheduleView extends LinearLayout {
    /**
     * Assigned once, to 0, by the static initializer below.
     */
    public static final int RESERVED;
    public final Activity             activity;
    public final AppPreferences        theme;
    public final SessionHub     hub;
    /**
     * Taken from hub.automations in the constructor and fixed for the view's lifetime; program
     * lists, per-program states and armed flags are all read from it.
     */
    public final AutomationController  scheduler;
    /**
     * This map and the four below are keyed by program id and filled only by rebuild, in the
     * controller's iteration order. refreshStatuses looks views up here instead of searching the
     * view tree.
     */
    public final java.util.LinkedHashMap<String, TextView> statusViews =
            new java.util.LinkedHashMap<String, TextView>();
    public final java.util.LinkedHashMap<String, TextView> summaryViews =
            new java.util.LinkedHashMap<String, TextView>();
    public final java.util.LinkedHashMap<String, Button> armButtons =
            new java.util.LinkedHashMap<String, Button>();
    public final java.util.LinkedHashMap<String, Button> editButtons =
            new java.util.LinkedHashMap<String, Button>();
    public final java.util.LinkedHashMap<String, Button> deleteButtons =
            new java.util.LinkedHashMap<String, Button>();
    /**
     * Stays null until the first rebuild assigns it, which is why refreshStatuses checks it for
     * null before using it.
     */
    public Button disarmAllButton;
    /**
     * Posted by onAttachedToWindow and removed by onDetachedFromWindow, so it only runs while the
     * view is in a window.
     */
    public final PollTask refreshRunnable = new PollTask(this, 5);

    static {
        RESERVED = 0;
    }

    /**
     * Every field is assigned before rebuild runs, because rebuild already needs theme, hub and
     * scheduler to create and style the cards.
     */
    public ScheduleView(Activity activity, AppPreferences theme,
                         SessionHub hub) {
        super(activity);
        this.activity = activity;
        this.theme    = theme;
        this.hub      = hub;
        this.scheduler = hub.automations;
        setOrientation(VERTICAL);
        rebuild();
    }

    /**
     * Clears the five id maps together with the child views, so no map keeps a view from a removed
     * program and each map holds exactly the cards created in this pass.
     */
    public final void rebuild() {
        removeAllViews();
        statusViews.clear();
        summaryViews.clear();
        armButtons.clear();
        editButtons.clear();
        deleteButtons.clear();

        LinearLayout introductionCard = addCard();
        addTextView(introductionCard, Strings.translate("Aufnahmeautomatik"), 22, true);
        addTextView(introductionCard,
                Strings.translate("Eine Aufnahme nach Wartezeit, zu bestimmten Uhrzeiten, regelmäßig oder bei einem Messwert starten. Gespeicherte Programme schalten Sie hier bewusst scharf."),
                15, false);
        addTextView(introductionCard,
                Strings.translate("Nach einem vollständigen Neustart der App sind alle Programme zunächst entschärft. Für den Start sind aktuelle Messwerte erforderlich. Die Demo lässt sich ebenfalls verwenden."),
                13, false);
        Button addButton = addButton(introductionCard,
                Strings.translate("+ Aufnahmeprogramm hinzufügen"),
                new ScheduleActionListener(this, 0));
        // The add button is enabled only while fewer than 12 programs exist. With 11 programs it
        // stays enabled; with 12 it is disabled.
        addButton.setEnabled(scheduler.programSummaries().size() < 12);

        // The empty-state card appears only when the controller currently has no programs. The
        // program loop below then runs zero times, so only the intro card, this card and the
        // action card are shown.
        if (scheduler.programSummaries().isEmpty()) {
            LinearLayout emptyCard = addCard();
            addTextView(emptyCard, Strings.translate("Noch kein Aufnahmeprogramm"), 18, true);
            addTextView(emptyCard,
                    Strings.translate("Speichern Sie zuerst einen Ablauf. Anschließend können Sie ihn mit verbundenen Messpunkten oder mit der Demo ausprobieren."),
                    14, false);
        }
        for (RecordingAutomation program : scheduler.programSummaries()) {
            LinearLayout programCard = addCard();
            addTextView(programCard, program.name, 18, true);
            summaryViews.put(program.id,
                    addTextView(programCard, describeProgram(program), 15, false));
            // Mode 4 is the measurement condition mode
            if (program.mode == 4) {
                // The source line is resolved in this order: a stored difference config for the
                // source id, then a device whose name matches, then the default difference text,
                // which is used only when the source is the literal id "difference".
                DifferenceConfig difference =
                        hub.copyDifference(program.source);
                String sourceText;
                if (difference != null) {
                    sourceText = difference.name
                            + Strings.translate(" · berechnet A minus B");
                } else if (!program.source.equals("difference")) {
                    // This text remains as the fallback when no loaded device has a name equal to
                    // the stored source.
                    sourceText = Strings.translate(
                            "Gespeicherte Quelle derzeit nicht verfügbar");
                    // The loop stops at the first device whose name matches, so if two devices
                    // share a name, the label is built from the first one.
                    for (RuleConfig device : hub.deviceRepository.loadDevices()) {
                        if (device.name.equals(program.source)) {
                            sourceText = MeasurementUtils.getDeviceName(device)
                                    + " · " + SessionHub.stripColons(device.pointId)
                                    + (device.demo ? " · Demo" : "");
                            break;
                        }
                    }
                } else {
                    sourceText = Strings.translate(
                            "Differenz A minus B aus der Messansicht");
                }
                addTextView(programCard, sourceText, 13, false);
            }
            // A null points list means the recording covers every point available when the program
            // is armed. A non-null list shows its size, including 0 for an empty list.
            String scopeText = program.points == null
                    ? Strings.translate("Aufnahme: alle beim Scharfschalten verfügbaren Messpunkte")
                    : Strings.translate("Aufnahme: ") + program.points.size()
                    + Strings.translate(" ausgewählte Messpunkte");
            addTextView(programCard, scopeText, 13, false);
            // The status starts empty and is filled by refreshStatuses at the end of rebuild. The
            // polite live region lets accessibility services announce later changes to it.
            TextView status = addTextView(programCard, "", 14, true);
            status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
            statusViews.put(program.id, status);
            // The arm button is created without a label; refreshStatuses sets it to the arm or
            // disarm text depending on the program's current armed state.
            Button armButton = addButton(programCard, "",
                    new ProgramActionTask(this, program, 0));
            armButtons.put(program.id, armButton);
            editButtons.put(program.id, addButton(programCard,
                    Strings.translate("Programm bearbeiten"),
                    new ProgramActionTask(this, program, 1)));
            deleteButtons.put(program.id, addButton(programCard,
                    Strings.translate("Programm entfernen"),
                    new ProgramActionTask(this, program, 2)));
        }

        LinearLayout actionCard = addCard();
        disarmAllButton = addButton(actionCard, Strings.translate("Alle Programme entschärfen"),
                new ScheduleActionListener(this, 1));
        addButton(actionCard, Strings.translate("Ablaufchronik ansehen"),
                new ScheduleActionListener(this, 2));
        addTextView(actionCard,
                Strings.translate("Jedes Programm hat eine eigene Aufnahmeliste: alle beim Scharfschalten verfügbaren Messpunkte oder Ihre Auswahl. Die Bedingungsquelle entscheidet nur über den Start und muss nicht selbst aufgezeichnet werden. Alarmhinweise und automatische Aufnahmen werden unabhängig voneinander eingerichtet."),
                13, false);
        addTextView(actionCard,
                Strings.translate("Es läuft jeweils eine Aufnahme. Ein belegtes oder datenloses Intervall wird ausgelassen. Zeitprogramme bleiben nur während der laufenden App-Sitzung scharf, auch wenn die App im Hintergrund ist. Android-Energiesparen kann den Ablauf begrenzen."),
                13, false);
        // Runs once right away so the new cards show their status text, arm labels and enabled
        // states without waiting for the poll task.
        refreshStatuses();
    }

    /**
     * A null argument creates a new program. An armed existing program is refused with a toast and
     * no dialog opens. All edits go to a draft, which is either a fresh program or the result of
     * existing.copy().
     */
    public final void showEditDialog(RecordingAutomation existing) {
        if (existing != null && scheduler.isArmed(existing.id)) {
            Toast.makeText(activity,
                    Strings.translate("Programm zuerst entschärfen."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        RecordingAutomation draft =
                existing == null ? new RecordingAutomation() : existing.copy();
        LinearLayout form = createColumn();
        form.setPadding(dpToPx(16), dpToPx(6), dpToPx(16), dpToPx(14));
        EditText nameEdit = addTextField(form, Strings.translate("Programmname"),
                draft.name, false);

        // The same modes array is passed to the visibility updater and the show listener. The
        // spinner's first selection is the ordinal of the draft's mode.
        int[] modes = EnumCompat.Ordinals.values(4);
        Spinner modeSpinner = addSpinner(form,
                Strings.translate("Aufnahme starten"), new String[]{
                        Strings.translate("Nach einer Wartezeit"),
                        Strings.translate("Täglich im Uhrzeitfenster"),
                        Strings.translate("In regelmäßigen Abständen"),
                        Strings.translate("Bei einer Messwertbedingung")},
                EnumCompat.Ordinals.ordinal(draft.mode));
        // All five sub-forms are added to the form unconditionally; the visibility updater decides
        // which of them are shown for the selected mode.
        LinearLayout delayForm    = createColumn();
        LinearLayout dailyForm       = createColumn();
        LinearLayout intervalForm    = createColumn();
        LinearLayout conditionForm     = createColumn();
        LinearLayout durationForm       = createColumn();
        form.addView(delayForm, newFullWidthParams());
        form.addView(dailyForm,    newFullWidthParams());
        form.addView(intervalForm,  newFullWidthParams());
        form.addView(conditionForm,   newFullWidthParams());
        form.addView(durationForm,     newFullWidthParams());

        EditText delayInput = addTextField(delayForm,
                Strings.translate("Wartezeit ab Scharfschalten in Minuten (0 bis 10080)"),
                String.valueOf(draft.startMinute), true);
        addTextView(delayForm, Strings.translate("Einmalige Aufnahme. 0 Minuten bedeutet Start, sobald aktuelle Werte vorhanden sind und keine andere Aufnahme läuft."),
                13, false);
        // This two-element array is shared by the time buttons, the range updater, the time
        // pickers and the show listener. As initialised, index 0 holds the window start and index
        // 1 the window end, both in minutes of the day.
        int[] dailyWindow = {draft.windowStartMinute, draft.windowEndMinute};
        Button dailyStartButton = addButton(dailyForm, "", new IdleTask());
        Button dailyEndButton   = addButton(dailyForm, "", new IdleTask());
        TextView dailyRange        = addTextView(dailyForm, "", 13, false);
        UiUpdateTask rangeUpdater = new UiUpdateTask(dailyStartButton,
                dailyWindow, dailyEndButton, dailyRange, 3);
        dailyStartButton.setOnClickListener(new StepClickListener(this,
                dailyWindow, rangeUpdater, 1));
        dailyEndButton.setOnClickListener(new StepClickListener(this,
                dailyWindow, rangeUpdater, 0));
        // Runs once so the two time buttons and the range text show the draft's window before any
        // button is pressed.
        rangeUpdater.run();
        addTextView(dailyForm, Strings.translate("Es gilt die lokale Uhrzeit des Android-Geräts. Die Aufnahme endet am Ende des Zeitfensters."),
                13, false);

        EditText intervalInput = addTextField(intervalForm,
                Strings.translate("Abstand zwischen den Starts in Minuten (1 bis 10080)"),
                String.valueOf(draft.intervalMinutes), true);
        addTextView(intervalForm, Strings.translate("Die erste Aufnahme beginnt erst nach einem vollständigen Abstand. Die Aufnahmedauer muss kürzer als dieser Abstand sein."),
                13, false);

        Spinner sensorSpinner = addSpinner(conditionForm,
                Strings.translate("Messgröße"), new String[]{
                        Strings.translate("Druck · Anzeigeeinheit des Messpunkts"),
                        Strings.translate("Sensortemperatur · °C"),
                        Strings.translate("Differenz · eigene Anzeigeeinheit")},
                DifferenceConfig.isDifferenceId(draft.source) ? 2
                        : draft.trigger == 2 ? 1 : 0);
        // These two lists are parallel: the position selected in the source spinner indexes
        // runtimeIds to get the stored device name.
        ArrayList<String> runtimeIds = new ArrayList<String>();
        ArrayList<String> runtimeLabels = new ArrayList<String>();
        for (RuleConfig device : hub.deviceRepository.loadDevices()) {
            runtimeIds.add(device.name);
            runtimeLabels.add(MeasurementUtils.getDeviceName(device)
                    + " · " + SessionHub.stripColons(device.pointId)
                    + (device.demo ? " · Demo" : ""));
        }
        // A blank stored source is not offered as an unavailable entry
        boolean sourceBlank = true;
        // Walks the source by code point, so surrogate pairs are tested as single characters. An
        // empty source leaves sourceBlank true.
        for (int index = 0; index < draft.source.length(); ) {
            int codePoint = draft.source.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                sourceBlank = false;
                break;
            }
            index += Character.charCount(codePoint);
        }
        // A non-blank stored device source that no longer matches any loaded device is appended
        // under an "unavailable" label, so the spinner can still select it and keep its id.
        if (!sourceBlank
                && !DifferenceConfig.isDifferenceId(draft.source)
                && !runtimeIds.contains(draft.source)) {
            runtimeIds.add(draft.source);
            runtimeLabels.add(Strings.translate(
                    "Gespeicherte Quelle derzeit nicht verfügbar"));
        }
        // If there are neither devices nor a stored source, an empty id with a hint label is added
        // so the spinner has one item and runtimeIds.get on its position has an entry to return.
        if (runtimeIds.isEmpty()) {
            runtimeIds.add("");
            runtimeLabels.add(Strings.translate(
                    "Zuerst Gerätepass speichern oder Demo starten"));
        }
        LinearLayout sensorForm = createColumn();
        conditionForm.addView(sensorForm, newFullWidthParams());
        Spinner sourceSpinner = addSpinner(sensorForm,
                Strings.translate("Messpunkt / MAC"),
                runtimeLabels.toArray(new String[0]),
                Math.max(0, runtimeIds.indexOf(draft.source)));
        ArrayList<String> differenceIds = new ArrayList<String>();
        ArrayList<String> differenceLabels = new ArrayList<String>();
        // Names come from hub.copyDifferences(), while each description comes from the config
        // stored in hub.differences under the same id. Ids without a stored config get the "not
        // yet assigned" text.
        for (DifferenceConfig difference : hub.copyDifferences()) {
            differenceIds.add(difference.id);
            DifferenceConfig stored =
                    hub.differences.get(difference.id);
            differenceLabels.add(difference.name + " · "
                    + (stored == null ? "Quellen noch nicht zugeordnet"
                    : hub.differenceLabel(stored)));
        }
        // A stored difference id that is no longer present is kept selectable under an
        // "unavailable" label, the same way as for device sources.
        if (DifferenceConfig.isDifferenceId(draft.source)
                && !differenceIds.contains(draft.source)) {
            differenceIds.add(draft.source);
            differenceLabels.add(Strings.translate(
                    "Gespeicherte Differenz derzeit nicht verfügbar"));
        }
        // With no differences at all, the default id "difference" is offered. This is the same
        // literal that rebuild treats as the default A-minus-B source.
        if (differenceIds.isEmpty()) {
            differenceIds.add("difference");
            differenceLabels.add(Strings.translate("Standarddifferenz A minus B"));
        }
        LinearLayout differenceForm = createColumn();
        conditionForm.addView(differenceForm, newFullWidthParams());
        Spinner differenceSpinner = addSpinner(differenceForm,
                Strings.translate("Berechneter Messpunkt"),
                differenceLabels.toArray(new String[0]),
                Math.max(0, differenceIds.indexOf(draft.source)));
        TextView differenceHint = addTextView(conditionForm, "", 13, false);
        // The order of this array matches the four spinner entries below. A draft zone that is not
        // in the array gives -1, which addSpinner turns into the first entry.
        RangePosition[] triggers = {RangePosition.ABOVE, RangePosition.BELOW,
                RangePosition.OUTSIDE, RangePosition.INSIDE};
        Spinner triggerSpinner = addSpinner(conditionForm,
                Strings.translate("Startbedingung"), new String[]{
                        Strings.translate("Grenzwert überschritten (>)"),
                        Strings.translate("Grenzwert unterschritten (<)"),
                        Strings.translate("Außerhalb des Bereichs"),
                        Strings.translate("Innerhalb des Bereichs")},
                Arrays.asList(triggers).indexOf(draft.zone));
        LinearLayout lowerForm      = createColumn();
        LinearLayout upperForm      = createColumn();
        conditionForm.addView(lowerForm, newFullWidthParams());
        conditionForm.addView(upperForm, newFullWidthParams());
        TextView lowerLabel = addTextView(lowerForm, "", 14, true);
        TextView upperLabel = addTextView(upperForm, "", 14, true);
        // For a new program the threshold fields start empty instead of showing the draft's
        // default bounds. An existing program shows them through formatDecimal, with a comma as
        // the decimal separator.
        EditText lowerInput = createEditText(
                existing == null ? "" : formatDecimal(draft.lower), true);
        EditText upperInput = createEditText(
                existing == null ? "" : formatDecimal(draft.upper), true);
        lowerInput.setContentDescription(Strings.translate("Untere Startgrenze"));
        upperInput.setContentDescription(Strings.translate("Obere Startgrenze"));
        lowerForm.addView(lowerInput, newFullWidthParams());
        upperForm.addView(upperInput, newFullWidthParams());
        Switch repeatInput = new Switch(createThemedContext());
        repeatInput.setText(Strings.translate("Nach Rückkehr und neuer Grenzverletzung wiederholen"));
        repeatInput.setTextColor(theme.getMonochromeColor());
        repeatInput.setTextSize(theme.getFontScale() * 14f);
        repeatInput.setChecked(draft.active);
        repeatInput.setMinHeight(dpToPx(48));
        conditionForm.addView(repeatInput, newFullWidthParams());
        TextView hysteresisLabel = addTextView(conditionForm, "", 14, true);
        EditText hysteresisInput = createEditText(
                formatDecimal(draft.resetDelta), true);
        hysteresisInput.setContentDescription(Strings.translate("Rückkehrabstand / Hysterese"));
        conditionForm.addView(hysteresisInput, newFullWidthParams());
        addTextView(conditionForm,
                Strings.translate("Eine anhaltend erfüllte Bedingung startet keine endlose Folge. Für eine Wiederholung muss der Wert nach Aufnahmeende zunächst zurückkehren und die Startbedingung danach erneut erfüllen. Der Rückkehrabstand beruhigt das Verhalten nahe der Grenze."),
                13, false);

        // A duration divisible by 60 is shown in minutes, otherwise in seconds. For example, 300 s
        // shows "5" with Minuten selected and 90 s shows "90" with Sekunden. Zero also counts as
        // divisible and shows "0" minutes.
        boolean durationInMinutes = draft.durationSeconds % 60 == 0;
        EditText durationInput = addTextField(durationForm,
                Strings.translate("Aufnahmedauer"),
                String.valueOf(durationInMinutes
                        ? draft.durationSeconds / 60 : draft.durationSeconds),
                true);
        Spinner durationUnitSpinner = addSpinner(durationForm,
                Strings.translate("Einheit der Aufnahmedauer"), new String[]{
                        Strings.translate("Sekunden"),
                        Strings.translate("Minuten")}, durationInMinutes ? 1 : 0);
        addTextView(durationForm, Strings.translate("Geben Sie die Dauer in der ausgewählten Einheit ein: 1 Sekunde bis 24 Stunden. Minuten dürfen Dezimalstellen enthalten, sofern daraus ganze Sekunden entstehen."),
                13, false);
        TextView dialogError = addTextView(form, "", 14, false);
        dialogError.setTextColor(theme.getHeaderColor());
        dialogError.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addTextView(form, Strings.translate("Speichern legt nur das Programm an. Zum Starten schalten Sie es anschließend bewusst scharf."),
                13, false);

        // The source is resolved once from the first spinner positions and is used only to choose
        // the unit handed to ThresholdEditor. A temperature selection passes 2 to getDisplayUnit;
        // every other selection passes 1.
        String displaySource = sensorSpinner.getSelectedItemPosition() == 2
                ? differenceIds.get(differenceSpinner.getSelectedItemPosition())
                : runtimeIds.get(sourceSpinner.getSelectedItemPosition());
        // Bounds are passed as null for a new program, matching the empty lower and upper fields
        // above.
        ThresholdEditor thresholdEditor = new ThresholdEditor(
                sensorSpinner.getSelectedItemPosition() == 1,
                MeasurementUtils.getDisplayUnit(hub, displaySource,
                        sensorSpinner.getSelectedItemPosition() == 1
                                ? 2
                                : 1),
                existing == null ? null : draft.lower,
                existing == null ? null : draft.upper, draft.resetDelta,
                lowerInput, upperInput, hysteresisInput, lowerLabel,
                upperLabel, hysteresisLabel, differenceHint);
        SensorVisibilityUpdater visibilityUpdater =
                new SensorVisibilityUpdater(this, modes, modeSpinner,
                        delayForm, dailyForm, intervalForm,
                        conditionForm, durationForm, sensorSpinner,
                        triggerSpinner, differenceIds, differenceSpinner,
                        runtimeIds, sourceSpinner, sensorForm,
                        differenceForm, thresholdEditor, triggers,
                        lowerForm, upperForm);
        // A single dispatcher serves all five spinners, so a change in mode, sensor, trigger,
        // source or difference reruns the same visibility update.
        ItemSelectedDispatcher visibilityListener =
                new ItemSelectedDispatcher(visibilityUpdater, 4);
        modeSpinner.setOnItemSelectedListener(visibilityListener);
        sensorSpinner.setOnItemSelectedListener(visibilityListener);
        triggerSpinner.setOnItemSelectedListener(visibilityListener);
        sourceSpinner.setOnItemSelectedListener(visibilityListener);
        differenceSpinner.setOnItemSelectedListener(visibilityListener);
        // Runs once by hand so the correct sub-forms are shown before the dialog appears.
        visibilityUpdater.run();
        RepeatingRunnable scheduleResize = new RepeatingRunnable(
                form, visibilityUpdater);
        form.addOnAttachStateChangeListener(new AttachStateListener(
                form, scheduleResize));
        MeasurementSelectionView pointSelector = new MeasurementSelectionView(
                activity, theme, hub, draft.points, true);
        form.addView(pointSelector);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.addView(form);
        // The save button is created with a null listener. The show listener below receives every
        // input, the draft, both id lists and the shared arrays.
        AlertDialog dialog = createDialogBuilder()
                .setTitle(Strings.translate(existing == null ? "Neues Aufnahmeprogramm"
                        : "Aufnahmeprogramm bearbeiten"))
                .setView(scrollView)
                .setNegativeButton(Strings.translate("Abbrechen"), null)
                .setPositiveButton(Strings.translate("Speichern"), null)
                .create();
        dialog.setOnShowListener(new SettingsDialogShowListener(dialog,
                nameEdit, delayInput, intervalInput, durationInput,
                modeSpinner, durationUnitSpinner,
                sensorSpinner, differenceSpinner, sourceSpinner, triggerSpinner,
                repeatInput, dialogError, differenceIds, runtimeIds, draft,
                this, pointSelector, thresholdEditor, modes, dailyWindow,
                triggers));
        dialog.show();
    }

    /**
     * Numeric fields accept decimal and signed input; single-line mode keeps each field to one
     * line.
     */
    public final EditText createEditText(String value, boolean numeric) {
        EditText input = new EditText(createThemedContext());
        input.setSingleLine();
        input.setText(value);
        input.setTextSize(theme.getFontScale() * 17f);
        input.setTextColor(theme.getMonochromeColor());
        input.setMinHeight(dpToPx(48));
        input.setInputType(numeric
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED
                : InputType.TYPE_CLASS_TEXT);
        return input;
    }

    /**
     * The label is used both as the visible heading above the field and as the field's content
     * description for screen readers.
     */
    public final EditText addTextField(LinearLayout parent, String label,
                                  String value, boolean numeric) {
        addTextView(parent, label, 14, true);
        EditText input = createEditText(value, numeric);
        input.setContentDescription(label);
        parent.addView(input, newFullWidthParams());
        return input;
    }

    /**
     * A negative selected index is clamped to 0, so callers can pass an indexOf result directly
     * without checking for -1.
     */
    public final Spinner addSpinner(LinearLayout parent, String label,
                               String[] values, int selected) {
        addTextView(parent, label, 14, true);
        Spinner spinner = new Spinner(createThemedContext());
        spinner.setContentDescription(label);
        spinner.setAdapter(new SpinnerAdapter(this,
                createThemedContext(), values, 3));
        spinner.setMinimumHeight(dpToPx(48));
        spinner.setSelection(Math.max(0, selected));
        parent.addView(spinner, newFullWidthParams());
        return spinner;
    }

    /**
     * The Runnable is wrapped in RunnableClickListener before it is set as the click listener. The
     * padding is set after the background and MeasurementUtils.styleButton, so these dp values are
     * the last padding applied to the button.
     */
    public final Button addButton(LinearLayout parent, String text,
                             Runnable action) {
        Button button = new Button(createThemedContext());
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(theme.getFontScale() * 14f);
        button.setTextColor(theme.getAccentColor());
        button.setMinHeight(dpToPx(48));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.getSurfaceColor());
        background.setCornerRadius(dpToPx(13));
        background.setStroke(dpToPx(1), theme.getTextColor());
        button.setBackground(background);
        MeasurementUtils.styleButton(button, theme);
        button.setPadding(dpToPx(10), dpToPx(7), dpToPx(10), dpToPx(7));
        button.setOnClickListener(new RunnableClickListener(9, action));
        LinearLayout.LayoutParams layout = newFullWidthParams();
        layout.topMargin = dpToPx(6);
        parent.addView(button, layout);
        return button;
    }

    /**
     * Unlike the other helpers, this adds the card directly to this view rather than to a parent
     * argument, so cards stack in the order rebuild creates them. In high-contrast mode the
     * outline is 2 dp instead of 1 dp.
     */
    public final LinearLayout addCard() {
        LinearLayout card = createColumn();
        card.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.getOnAccentColor());
        background.setCornerRadius(dpToPx(18));
        background.setStroke(dpToPx(theme.isHighContrast() ? 2 : 1),
                theme.getTextColor());
        card.setBackground(background);
        LinearLayout.LayoutParams layout = newFullWidthParams();
        layout.bottomMargin = dpToPx(12);
        addView(card, layout);
        return card;
    }

    /**
     * Emphasised text uses the monochrome color and is always bold. Other text uses the highlight
     * color and is bold only when the theme's bold setting is on.
     */
    public final TextView addTextView(LinearLayout parent, String text,
                                 int size, boolean emphasis) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(emphasis ? theme.getMonochromeColor()
                : theme.getHighlightColor());
        label.setTextSize(theme.getFontScale() * size);
        label.setTypeface(null, emphasis || theme.isBold()
                ? Typeface.BOLD : Typeface.NORMAL);
        label.setPadding(0, dpToPx(4), 0, dpToPx(6));
        parent.addView(label, newFullWidthParams());
        return label;
    }

    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(VERTICAL);
        return layout;
    }

    /**
     * Returns a new object on each call, so addButton and addCard can set their own margins
     * without affecting other views.
     */
    public static LinearLayout.LayoutParams newFullWidthParams() {
        return new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The dark or light Material theme is chosen from the current theme setting each time this is
     * called, so widgets created after a mode change pick up the new setting.
     */
    public final ContextThemeWrapper createThemedContext() {
        int themeStyle = theme.isDarkMode()
                ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar;
        return new ContextThemeWrapper(activity, themeStyle);
    }

    public final AlertDialog.Builder createDialogBuilder() {
        int themeStyle = theme.isDarkMode()
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        return new AlertDialog.Builder(activity, themeStyle);
    }

    /**
     * The picker opens at the stored minute of the day, split into hour and minute in 24-hour
     * mode. For example, 615 opens at 10:15. The listener receives the same array, the index and
     * the updater.
     */
    public final void showTimePicker(int[] dailyWindow, int index,
                                UiUpdateTask updater) {
        int themeStyle = theme.isDarkMode()
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        new TimePickerDialog(activity, themeStyle,
                new TimeSetListener(dailyWindow, index, updater),
                dailyWindow[index] / 60, dailyWindow[index] % 60, true).show();
    }

    /**
     * Rounds to the nearest pixel. For example, 13 dp at a density of 2.75 gives 35.75, which
     * rounds to 36 px.
     */
    public final int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing any pending copy before posting ensures that repeated attach events leave at
        // most one queued instance of the poll task.
        removeCallbacks(refreshRunnable);
        post(refreshRunnable);
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Programs without a status view are skipped; this happens for any program added to the
     * controller since the last rebuild. Texts and labels are only set when they differ from what
     * is shown, which avoids needless relayouts and repeated live-region announcements.
     */
    public final void refreshStatuses() {
        for (RecordingAutomation program : scheduler.programSummaries()) {
            TextView status = statusViews.get(program.id);
            if (status == null) continue;
            TextView summary = summaryViews.get(program.id);
            if (summary != null) summary.setText(describeProgram(program));
            SensorRecord state = scheduler.programStates.get(program.id);
            // A program with no entry in programStates is shown as not armed.
            String text = Strings.localize(state == null
                    ? "Nicht scharf" : state.label);
            if (!text.contentEquals(status.getText())) status.setText(text);
            boolean armed = scheduler.isArmed(program.id);
            status.setTextColor(armed ? theme.getAccentColor()
                    : theme.getHighlightColor());
            // The armed state decides the arm button label and, for edit and delete, the enabled
            // state, the 0.45 alpha and the spoken hint. An armed program therefore cannot be
            // edited or removed from this card.
            boolean programArmed = scheduler.isArmed(program.id);
            // rebuild puts the status view and all three buttons for a program id in the same
            // pass, so a program that passed the status check above has entries in every button
            // map.
            Button armButton = armButtons.get(program.id);
            String requestedLabel = Strings.translate(programArmed
                    ? "Programm entschärfen" : "Programm scharfschalten");
            if (!requestedLabel.contentEquals(armButton.getText())) {
                armButton.setText(requestedLabel);
            }
            Button edit = editButtons.get(program.id);
            edit.setEnabled(!programArmed);
            deleteButtons.get(program.id).setEnabled(!programArmed);
            editButtons.get(program.id).setAlpha(programArmed ? .45F : 1F);
            deleteButtons.get(program.id).setAlpha(programArmed ? .45F : 1F);
            editButtons.get(program.id).setContentDescription(Strings.translate(
                    programArmed ? "Zum Bearbeiten zuerst Programm entschärfen"
                            : "Programm bearbeiten"));
            deleteButtons.get(program.id).setContentDescription(Strings.translate(
                    programArmed ? "Zum Entfernen zuerst Programm entschärfen"
                            : "Programm entfernen"));
        }
        // Disarm-all is enabled only while the controller reports at least one armed program.
        if (disarmAllButton != null) {
            disarmAllButton.setEnabled(scheduler.anyArmed());
        }
    }

    /**
     * Whole minutes are shown as minutes and anything else in seconds. For example, 120 gives "2
     * Min." and 90 gives "90 s". The daily case shows no duration, because that recording ends
     * with its time window.
     */
    public final String describeProgram(RecordingAutomation program) {
        String unit = MeasurementUtils.getDisplayUnit(hub,
                program.source, program.trigger);
        String duration = program.durationSeconds % 60 == 0
                ? (program.durationSeconds / 60) + Strings.translate(" Min.")
                : program.durationSeconds + " s";
        switch (EnumCompat.Ordinals.ordinal(program.mode)) {
            case 0:
                return Strings.translate("Einmal nach ")
                        + program.startMinute
                        + Strings.translate(" Min. ab Scharfschalten, für ")
                        + duration;
            case 1:
                return Strings.translate("Täglich ")
                        + formatDuration(program.windowStartMinute) + Strings.translate(" bis ")
                        + formatDuration(program.windowEndMinute)
                        + (program.windowEndMinute < program.windowStartMinute
                            ? Strings.translate(" am Folgetag") : "")
                        + Strings.translate(" · lokale Uhrzeit");
            case 2:
                return Strings.translate("Alle ") + program.intervalMinutes
                        + Strings.translate(" Min. für ") + duration
                        + Strings.translate(". Erster Start nach einem Abstand.");
            case 3:
                // Bounds are passed through unchanged when the unit is °C. Otherwise they are
                // converted from bar into the display unit first, which means pressure bounds are
                // stored in bar.
                return LimitValues.describeRange(program.zone,
                        "°C".equals(unit) ? program.lower
                                : PressureUnits.convertFromBar(program.lower, unit)
                                        .doubleValue(),
                        "°C".equals(unit) ? program.upper
                                : PressureUnits.convertFromBar(program.upper, unit)
                                        .doubleValue(),
                        unit) + Strings.translate(", für ") + duration
                        + (program.active
                            ? Strings.translate(" · nach Rückkehr wiederholen") : " · einmalig");
            default:
                // Thrown for any mode ordinal other than 0 to 3.
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Splits minutes of the day into hours and minutes using the current locale. For example, 75
     * gives "01:15". Values of 1440 or more give hours of 24 or higher, because nothing wraps
     * them.
     */
    public static String formatDuration(int minutesOfDay) {
        return String.format(Strings.current().locale,
                "%02d:%02d", minutesOfDay / 60, minutesOfDay % 60);
    }

    /**
     * Drops trailing zeros, avoids exponent notation and uses a decimal comma. For example, 2.50
     * gives "2,5" and 100.0 gives "100".
     */
    public static String formatDecimal(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros()
                .toPlainString().replace('.', ',');
    }

    /**
     * Accepts a Unicode minus sign and a decimal comma. When minutes is true the value is
     * multiplied by 60 before the exact integer conversion. For example, "1,5" minutes gives 90,
     * while "0,01" minutes gives 0.6 seconds and fails. Results outside 1 to 86400 seconds are
     * rejected.
     */
    public static int parseDuration(String input, boolean minutes) {
        try {
            BigDecimal value = new BigDecimal(input.trim()
                    .replace('\u2212', '-').replace(',', '.'));
            if (minutes) value = value.multiply(BigDecimal.valueOf(60L));
            int seconds = value.intValueExact();
            if (seconds < 1 || seconds > 86_400) throw new ArithmeticException();
            return seconds;
        } catch (Exception e) {
            // Null input, an unparsable number, a fractional number of seconds and an out-of-range
            // value all end up here through the catch of Exception.
            Failures.throwIllegalArgument(Strings.translate(
                    "Aufnahmedauer: 1 bis 86400 ganze Sekunden, oder die entsprechende Dauer in Minuten eingeben."));
            // Zero is never a valid result, so callers can treat a return of 0 as failure. The
            // message has already been passed to Failures.
            return 0;
        }
    }

    /**
     * Parses an integer with the same comma and minus handling as parseDuration. "12,0" gives 12,
     * while "12,5" and values beyond int range throw. On failure it reports a message that starts
     * with the label and returns 0. Because 0 is also a legitimate entry, the Failures report
     * is the only failure signal.
     */
    public static int parseWholeNumber(String input, String label) {
        try {
            // BigDecimal also accepts a leading plus sign and exponent notation, so "+7" gives 7
            // and "1e3" gives 1000.
            return new BigDecimal(input.trim().replace('\u2212', '-')
                    .replace(',', '.')).intValueExact();
        } catch (Exception e) {
            Failures.throwIllegalArgument(label.concat(
                    Strings.translate(": bitte eine ganze Zahl eingeben.")));
            return 0;
        }
    }

}
