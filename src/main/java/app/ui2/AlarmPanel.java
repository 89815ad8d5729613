/*
 * Builds a vertical Android view that lists alarm rules with their live states, offers
 * acknowledge, pause, history and test actions, and edits rules in a dialog. rebuild creates every
 * card from the controller's rule list and records each rule's value, status and acknowledge views
 * in maps keyed by rule title. refresh then rewrites only those recorded views from the
 * controller's state, so it depends on a rebuild that covered the same rules. While the panel is
 * attached to a window it posts refreshTask, and it removes that task on detach. Button and switch
 * actions go to small listener objects that receive this panel, and showRuleEditor hands saving to
 * the dialog's show listener.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.lanlerel.messen.SessionHub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Objects;

/** Panel for alarm rules, their current states and the alarm output settings. */
public final class AlarmPanel extends LinearLayout {
    public final Activity activity;
    /**
     * Supplies colours, font scale, dark mode and bold or high-contrast flags for every view the
     * panel creates. It is separate from the settings instance below.
     */
    public final AppPreferences theme;
    public final SessionHub hub;
    public final AlarmController alarmState;
    /**
     * Created from the activity in the constructor and read for the alarm output switches and the
     * chosen alarm sound URI.
     */
    public final AppPreferences settings;
    public final Runnable onChange;
    /**
     * Never null after construction, because the constructor turns null into the empty string.
     */
    public final String pointId;

    /**
     * Maps rule title to status TextView and is refilled on each rebuild for refresh to use. If
     * two rules share a title, put replaces the entry, so only the later card's view stays in the
     * map.
     */
    public final LinkedHashMap statusViews = new LinkedHashMap();
    public final LinkedHashMap valueViews = new LinkedHashMap();
    public final LinkedHashMap ackButtons = new LinkedHashMap();
    public final PollTask refreshTask = new PollTask(this, 1);
    public TextView hintText;
    public TextView infoText;
    public TextView pauseText;
    public TextView ringtoneText;
    public TextView testStatusText;
    public Button stopTestButton;
    /**
     * ringtoneUri holds the URI whose title is cached in ringtoneTitle, so the title lookup in
     * refresh repeats only when the stored URI changes.
     */
    public String ringtoneTitle;
    public String ringtoneUri;
    /**
     * rebuild reads this flag for the disclosure label and the body visibility, so the open or
     * closed state carries over into a rebuild.
     */
    public boolean outputExpanded;

    /**
     * Every field is assigned before rebuild runs, because rebuild and the refresh it ends with
     * read hub, alarmState, settings and pointId.
     */
    public AlarmPanel(Activity activity, AppPreferences theme, SessionHub hub, String pointId, Runnable onChange) {
        super(activity);
        this.activity = activity;
        this.theme = theme;
        this.hub = hub;
        this.alarmState = hub.alarmRules;
        this.settings = new AppPreferences(activity);
        this.pointId = pointId == null ? "" : pointId;
        this.onChange = onChange;
        setOrientation(LinearLayout.VERTICAL);
        rebuild();
    }

    /**
     * Wraps a new panel in a ScrollView inside an alert dialog whose theme follows dark mode. The
     * close button has a null listener, so clicking it only dismisses the dialog.
     */
    public static void show2(Activity activity, AppPreferences theme, SessionHub hub, String pointId, Runnable onChange) {
        ScrollView scroll = new ScrollView(activity);
        AlarmPanel panel = new AlarmPanel(activity, theme, hub, pointId, onChange);
        int padding = panel.dp(14);
        panel.setPadding(padding, padding, padding, padding);
        scroll.addView(panel);
        new AlertDialog.Builder(activity, theme.isDarkMode()
                ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(Strings.text("Alarme")).setView(scroll)
                .setPositiveButton(Strings.text("Schließen"), null).show();
    }

    /**
     * Full width and content height, used for nearly every child so rows stretch across their
     * card.
     */
    public static LayoutParams matchWidthParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Drops all child views and clears the three lookup maps, then creates the cards in order.
     * Each createCard call appends its card to this panel, so creation order is screen order. The
     * method ends with refresh so the new views show current state at once.
     */
    public final void rebuild() {
        removeAllViews();
        statusViews.clear();
        valueViews.clear();
        ackButtons.clear();

        LinearLayout headerCard = createCard();
        addText(headerCard, Strings.text(pointId.isEmpty() ? "Alarme" : "Alarme für diesen Messpunkt"), 22, true);
        addText(headerCard,
                Strings.text("Mehrere eigene Regeln für Druck, Temperatur und Differenz. Alarmgrenzen gelten in dieser App und verändern das Manometer nicht."),
                14, false);
        addButton(headerCard, Strings.text("+ Alarmregel hinzufügen"), new PanelClickListener(this, 0));
        // Kept for refresh, which fills it with the controller's status message and hides it when
        // that message is null or blank.
        hintText = addText(headerCard, "", 13, false);
        hintText.setTextColor(theme.getHeaderColor());

        int shown = 0;
        // shown counts only the rules that pass the point filter, so the empty-state card below
        // appears when a filtered panel has no matching rule.
        ArrayList rules = alarmState.copyRules();
        int ruleCount = rules.size();
        for (int index = 0; index < ruleCount; index++) {
            ThresholdConfig rule = (ThresholdConfig) rules.get(index);
            // A non-empty pointId limits the list to rules whose sourceId equals that id. An
            // empty pointId shows all rules.
            if (!pointId.isEmpty() && !pointId.equals(rule.sourceId)) continue;
            shown++;
            LinearLayout card = createCard();
            addText(card, rule.unit, 18, true);
            String source;
            // The source label has three cases. A known difference gives its name, any other id
            // than "difference" is looked up among saved devices by name, and the literal
            // "difference" id gets the default A minus B label.
            DifferenceConfig ruleDifference = hub.copyDifference(rule.sourceId);
            if (ruleDifference != null) {
                source = ruleDifference.name + Strings.text(" · berechnet A minus B");
            } else if (!rule.sourceId.equals("difference")) {
                RuleConfig match = null;
                ArrayList devices = hub.deviceRepository.loadDevices();
                int deviceCount = devices.size();
                for (int deviceIndex = 0; deviceIndex < deviceCount; deviceIndex++) {
                    RuleConfig device = (RuleConfig) devices.get(deviceIndex);
                    if (device.name.equals(rule.sourceId)) {
                        match = device;
                        break;
                    }
                }
                // If no saved device name equals sourceId, the card shows the unavailable label. A
                // match shows the device name, the point id passed through stripColons, and a Demo
                // tag for demo devices.
                source = match == null ? Strings.text("Gespeicherte Quelle nicht verfügbar")
                        : MeasurementUtils.getDeviceName(match) + " · " + SessionHub.stripColons(match.pointId) +
                        (match.demo ? " · Demo" : "");
            } else {
                source = Strings.text("Aktuelle Differenz A minus B");
            }
            // A metric of 2 is labelled as temperature, and every other metric value as pressure.
            addText(card, source + Strings.text(rule.metric == 2 ? " · Temperatur" : " · Druck"), 13, false);
            TextView value = addText(card, describeRule(rule), 15, true);
            // Value and status views are stored under rule.title so refresh can update them
            // without rebuilding the cards.
            valueViews.put(rule.title, value);
            TextView status = addText(card, "", 14, false);
            // The polite live region lets screen readers announce the status text that refresh
            // changes.
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            statusViews.put(rule.title, status);

            Switch enabled = new Switch(createThemedContext());
            enabled.setText(Strings.text("Regel aktiv"));
            enabled.setTextColor(theme.getMonochromeColor());
            enabled.setTextSize(14 * theme.getFontScale());
            // setChecked runs before the listener is attached, so loading the stored active flag
            // does not fire the change handler.
            enabled.setChecked(rule.active);
            enabled.setMinHeight(dp(48));
            card.addView(enabled, matchWidthParams());
            enabled.setOnCheckedChangeListener(new CheckedListener(this, rule, 0));

            // refresh enables this button only for a state that is raised and not yet
            // acknowledged.
            Button acknowledge = addButton(card, Strings.text("Hinweis quittieren"),
                    new AlarmRuleAction(this, rule, 0));
            ackButtons.put(rule.title, acknowledge);
            // Edit and remove share one row. Each has width 0 with weight 1f so they split it
            // evenly, and the remove button gets a 6 dp left gap.
            LinearLayout actions = new LinearLayout(activity);
            actions.addView(createButton(Strings.text("Bearbeiten"), new AlarmRuleAction(this, rule, 1)),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            LayoutParams removeParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            removeParams.leftMargin = dp(6);
            actions.addView(createButton(Strings.text("Entfernen"), new AlarmRuleAction(this, rule, 2)), removeParams);
            card.addView(actions, matchWidthParams());
        }
        // The empty-state card appears only when no rule passed the filter, including when the
        // controller has no rules at all.
        if (shown == 0) {
            final LinearLayout card = createCard();
            addText(card, Strings.text("Noch keine Alarmregel"), 18, true);
            addText(card,
                    Strings.text("Wählen Sie einen gespeicherten Messpunkt und geben Sie Ihre eigene Grenze ein. Ohne aktuelle Werte wird keine Grenzverletzung angenommen."),
                    14, false);
        }

        LinearLayout outputArea = createCard();
        addText(outputArea, Strings.text("Hinweise und Signale"), 18, true);
        addButton(outputArea, Strings.text("Alle Alarmhinweise quittieren"), new PanelClickListener(this, 7));
        addButton(outputArea, Strings.text("Ton und Vibration 5 Minuten pausieren"), new PanelClickListener(this, 8));
        pauseText = addText(outputArea, "", 13, false);
        addText(outputArea,
                Strings.text("Quittieren bestätigt einen Hinweis. Die Pause unterdrückt Ton und Vibration vorübergehend. Sichtbare Zustände bleiben lesbar. Wieder normal bedeutet, dass die Rückkehrbedingung erfüllt ist."),
                13, false);
        addButton(outputArea, Strings.text("Alarmchronik ansehen"), new PanelClickListener(this, 9));

        LinearLayout disclosurePanel = createCard();
        // The button label follows outputExpanded, which is read on every rebuild.
        Button disclosure = addButton(disclosurePanel, Strings.text(outputExpanded
                ? "Ausgabe und Test schließen" : "Ausgabe und Test öffnen"), new PanelClickListener(this, 10));
        disclosure.setContentDescription(Strings.text("Alarm-Ausgabe und Test aufklappen"));
        LinearLayout disclosureBody = createColumn();
        // GONE removes the collapsed body from layout, so it takes no space.
        disclosureBody.setVisibility(outputExpanded ? View.VISIBLE : View.GONE);
        disclosurePanel.addView(disclosureBody, matchWidthParams());

        SharedPreferences preferences = settings.prefs;

        String visualTitle = Strings.text("Leuchtenden Alarmrand anzeigen");
        // Unstored keys fall back to visual on, sound off and vibration off.
        Switch visualSwitch = addSwitch(disclosureBody, visualTitle, preferences.getBoolean("alarmVisual", true));
        // As with the rule switch, each listener is attached after addSwitch sets the initial
        // state, so building the panel fires no handler. AlarmPrefListener indices 2, 0 and 1 go
        // with the visual, sound and vibration switches as wired here.
        visualSwitch.setOnCheckedChangeListener(new CheckedListener(this, new AlarmPrefListener(settings, 2), 1));

        String soundTitle = Strings.text("Alarmton abspielen");
        Switch soundSwitch = addSwitch(disclosureBody, soundTitle, preferences.getBoolean("alarmSound", false));
        soundSwitch.setOnCheckedChangeListener(new CheckedListener(this, new AlarmPrefListener(settings, 0), 1));

        String vibrationTitle = Strings.text("Bei Alarm vibrieren");
        Switch vibrationSwitch = addSwitch(disclosureBody, vibrationTitle, preferences.getBoolean("alarmVibrate", false));
        vibrationSwitch.setOnCheckedChangeListener(new CheckedListener(this, new AlarmPrefListener(settings, 1), 1));

        // ringtoneText and infoText start empty and are filled by refresh.
        ringtoneText = addText(disclosureBody, "", 14, true);
        addButton(disclosureBody, Strings.text("Alarmton auswählen"), new PanelClickListener(this, 1));
        infoText = addText(disclosureBody, "", 13, false);
        addButton(disclosureBody, Strings.text("Android-Benachrichtigungen öffnen"), new PanelClickListener(this, 2));
        addText(disclosureBody,
                Strings.text("Alarmstatus und Chronik bleiben auch ohne leuchtenden Rand lesbar. Lautlos, Nicht stören und Android-Benachrichtigungseinstellungen bleiben maßgeblich. Testalarm nutzt Ihre eingeschalteten Ausgaben."),
                13, false);
        addButton(disclosureBody, Strings.text("Testalarm starten"), new PanelClickListener(this, 3));
        // Kept so refresh can enable it only while a test alarm is active.
        stopTestButton = addButton(disclosureBody, Strings.text("Testalarm beenden"), new PanelClickListener(this, 4));
        testStatusText = addText(disclosureBody, "", 14, true);
        testStatusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout tips = createCard();
        addText(tips, Strings.text("Aufnahme und Alarm sind getrennt"), 17, true);
        addText(tips, Strings.text("Eine Alarmregel startet oder beendet keine Aufnahme. Die Aufnahmeautomatik wird separat unter Mehr eingerichtet."), 14, false);
        addButton(tips, Strings.text("Alarmhilfe"), new PanelClickListener(this, 5));
        addButton(tips, Strings.text("Funktionsübersicht"), new PanelClickListener(this, 6));

        // Fills the freshly created views right away instead of waiting for the first posted
        // refresh.
        refresh();
    }

    /**
     * Updates the views recorded by the last rebuild and creates none. The hintText check returns
     * early if no rebuild has assigned the views yet.
     */
    public final void refresh() {
        if (hintText == null) return;
        hintText.setText(Strings.display(alarmState.statusMessage));
        hintText.setVisibility(alarmState.statusMessage == null || alarmState.statusMessage.isBlank()
                ? View.GONE : View.VISIBLE);

        // Rules are read again each time. A rule with no status view is skipped, which covers
        // rules hidden by the point filter and rules added after the last rebuild.
        ArrayList rules = alarmState.copyRules();
        int ruleCount = rules.size();
        for (int index = 0; index < ruleCount; index++) {
            ThresholdConfig rule = (ThresholdConfig) rules.get(index);
            TextView status = (TextView) statusViews.get(rule.title);
            if (status == null) continue;
            String unit = MeasurementUtils.getDisplayUnit(hub, rule.sourceId, rule.metric);
            TextView value = (TextView) valueViews.get(rule.title);
            if (value != null) value.setText(describeRule(rule));
            // A missing state entry means no evaluation yet and shows the waiting text. Otherwise
            // the object from stored.copy() is read.
            SearchCriteria stored = alarmState.states.get(rule.title);
            SearchCriteria state = stored == null ? null : stored.copy();
            String message;
            if (state == null) {
                message = "Wartet auf aktuelle Werte";
            } else {
                // The phase index picks the base text. For index 5, the return-to-normal text adds
                // "noch nicht quittiert" when the state was raised and is not acknowledged.
                switch (AlarmPhase.Index.of(state.mode)) {
                    case 0:
                        message = "Ausgeschaltet";
                        break;
                    case 1:
                        message = "Im normalen Bereich";
                        break;
                    case 2:
                        message = "Grenzbedingung erfüllt · Verzögerung läuft";
                        break;
                    case 3:
                        message = "ALARM · Hinweis noch nicht quittiert";
                        break;
                    case 4:
                        message = "Quittiert · Grenzbedingung besteht weiter";
                        break;
                    case 5:
                        message = state.raised && !state.acknowledged
                                ? "Wieder normal · Hinweis noch nicht quittiert" : "Wieder normal";
                        break;
                    case 6:
                        message = "Keine aktuellen Werte · nicht beurteilbar";
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
            }
            message = Strings.text(message);
            // The last evaluated value is converted out of bar unless the unit is °C, as in
            // describeRule, and is printed with that unit on a new line.
            if (state != null && state.value != null) {
                double shownValue = state.value;
                if (!"\u00b0C".equals(unit)) {
                    shownValue = PressureUnits.convertFromBar(shownValue, unit);
                }
                message += Strings.text("\nLetzter bewerteter Wert: ") +
                        LimitValues.formatNumber(shownValue) + " " + unit;
            }
            // Mode 7 appends the state's own text if it is not blank. If the state is also raised,
            // a note that the earlier alarm notice remains is added.
            if (state != null && state.mode == 7 && !state.text.isBlank()) {
                message += "\n" + Strings.display(state.text);
            }
            if (state != null && state.raised && state.mode == 7) {
                message += Strings.text("\nVorheriger Alarmhinweis bleibt erhalten.");
            }
            status.setText(message);
            // Colour priority runs top to bottom. No state or mode 7 gives the warning colour,
            // then raised and unacknowledged gives the header colour, then mode 1 gives the
            // highlight colour, and anything else is monochrome. For example, a raised,
            // unacknowledged state in mode 1 gets the header colour because that test comes first.
            status.setTextColor(state == null || state.mode == 7 ? theme.getWarningColor()
                    : state.raised && !state.acknowledged ? theme.getHeaderColor()
                    : state.mode == 1 ? theme.getHighlightColor() : theme.getMonochromeColor());

            Button acknowledge = (Button) ackButtons.get(rule.title);
            if (acknowledge != null) {
                acknowledge.setEnabled(state != null && state.raised && !state.acknowledged);
            }
        }

        // mutedUntil is in epoch milliseconds and is shown as HH:mm:ss in the current locale only
        // while it lies in the future. After it passes, the next refresh shows the not-paused text
        // with no reset needed.
        long mutedUntil = alarmState.mutedUntil;
        pauseText.setText(mutedUntil > System.currentTimeMillis()
                ? Strings.text("Ton und Vibration pausiert bis ") +
                new SimpleDateFormat("HH:mm:ss", Strings.current().locale).format(new Date(mutedUntil))
                : Strings.text("Ton und Vibration nicht vorübergehend pausiert."));

        // The title lookup runs only when the stored URI differs from the cached one, so a
        // repeating refresh does not query RingtoneManager each time.
        String selected = settings.getAlarmSoundUri();
        if (!Objects.equals(selected, ringtoneUri)) {
            ringtoneUri = selected;
            Context context = settings.context;
            String uri = settings.getAlarmSoundUri();
            String title = null;
            // The default notification URI gets a fixed label instead of a RingtoneManager lookup.
            if (uri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())) {
                title = Strings.text("Standard-Benachrichtigungston");
            } else {
                try {
                    // Any RuntimeException while resolving the ringtone is swallowed, which leaves
                    // title null so the fallback label applies.
                    Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
                    if (ringtone != null) {
                        title = ringtone.getTitle(context);
                    }
                } catch (RuntimeException ignored) {
                }
                // An unreadable or blank title falls back to a generic label
                if (title == null || title.isBlank()) {
                    title = Strings.text("Gewählter Android-Ton (derzeit nicht lesbar)");
                }
            }
            ringtoneTitle = title;
        }
        ringtoneText.setText(Strings.text("Ton: ") + ringtoneTitle);
        infoText.setText(Strings.display(alarmState.preparingMessage));
        // testActive drives the status text, its colour and whether the stop button is enabled,
        // all together.
        boolean testing = alarmState.testActive;
        testStatusText.setText(Strings.text(testing
                ? "TESTALARM aktiv · endet automatisch nach spätestens 20 Sekunden. Ton und Vibration sind kurze Impulse."
                : "Testalarm aus. Ein Test ist keine echte Grenzverletzung."));
        testStatusText.setTextColor(testing ? theme.getWarningColor() : theme.getHighlightColor());
        stopTestButton.setEnabled(testing);
    }

    /**
     * Builds the one-line summary shown on each card and rewritten by refresh: the converted range
     * from LimitValues.describeRange, then the delay, then the real-devices tag.
     */
    public final String describeRule(ThresholdConfig rule) {
        String unit = MeasurementUtils.getDisplayUnit(hub, rule.sourceId, rule.metric);
        double lower = rule.min;
        double upper = rule.max;
        // Bounds are stored in bar unless the display unit is "°C", so both are converted before
        // the range is described. The delay comes from rule.delaySeconds: 30 gives " · für
        // 30 s" and 0 gives " · ohne Verzögerung". A rule with allowDemo false is tagged as real
        // devices only, which matches the editor's "Auch in der Demo prüfen" switch.
        if (!"\u00b0C".equals(unit)) {
            lower = PressureUnits.convertFromBar(lower, unit);
            upper = PressureUnits.convertFromBar(upper, unit);
        }
        String summary = LimitValues.describeRange(rule.position, lower, upper, unit);
        summary += rule.delaySeconds > 0 ? Strings.text(" · für ") + rule.delaySeconds + " s" : Strings.text(" · ohne Verzögerung");
        return summary + (rule.allowDemo ? "" : Strings.text(" · echte Geräte"));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps at most one pending copy of refreshTask if the panel is attached
        // again before an earlier post has run.
        removeCallbacks(refreshTask);
        post(refreshTask);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removed before super so no refresh is left queued for a panel that has left the window.
        removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    /**
     * Opens the create dialog when existing is null and the edit dialog otherwise. The form and
     * the show listener work on the rule built on the next line, and this method does not change
     * existing itself.
     */
    public final void showRuleEditor(final ThresholdConfig existing) {
        final ThresholdConfig rule = existing == null ? new ThresholdConfig() : existing.copy();
        // A new rule opened from a point-filtered panel starts with that point as its source.
        if (existing == null && !pointId.isEmpty()) rule.sourceId = pointId;
        LinearLayout content = createColumn();
        content.setPadding(dp(17), dp(6), dp(17), dp(14));
        String nameTitle = Strings.text("Name der Alarmregel");
        addText(content, nameTitle, 14, true);
        final EditText name = createEditText(rule.unit, false);
        name.setContentDescription(nameTitle);
        content.addView(name, matchWidthParams());

        String[] types = {Strings.text("Druck · Anzeigeeinheit des Messpunkts"),
                Strings.text("Sensortemperatur · °C"),
                Strings.text("Differenz · eigene Anzeigeeinheit")};
        // A difference id opens on type 2, otherwise metric 2 opens on temperature type 1, and
        // anything else opens on pressure type 0. For example, a device rule with metric 2 starts
        // on the temperature entry.
        int initialType = DifferenceConfig.isDifferenceId(rule.sourceId) ? 2 : rule.metric == 2 ? 1 : 0;
        final Spinner type = addSpinner(content, Strings.text("Messgröße"), types, initialType);

        // ids and labels stay parallel, so source spinner position i stands for ids.get(i).
        final ArrayList ids = new ArrayList();
        final ArrayList labels = new ArrayList();
        ArrayList saved = hub.deviceRepository.loadDevices();
        int savedCount = saved.size();
        for (int index = 0; index < savedCount; index++) {
            RuleConfig device = (RuleConfig) saved.get(index);
            ids.add(device.name);
            labels.add(MeasurementUtils.getDeviceName(device) + " · " + SessionHub.stripColons(device.pointId) +
                    (device.demo ? " · Demo" : ""));
        }
        // hasSource becomes true as soon as sourceId has any non-whitespace code point, so empty
        // and all-blank ids count as no source.
        boolean hasSource = false;
        for (int index = 0; index < rule.sourceId.length(); index++) {
            if (!Character.isWhitespace(rule.sourceId.codePointAt(index))) {
                hasSource = true; break;
            }
        }
        // A device id no longer in the repository is appended with a not-available label so the
        // spinner can still show it as the current choice.
        if (hasSource && !DifferenceConfig.isDifferenceId(rule.sourceId) && !ids.contains(rule.sourceId)) {
            ids.add(rule.sourceId);
            labels.add(Strings.text("Gespeicherte Quelle nicht mehr verfügbar"));
        }
        // With no saved devices the list gets a single entry with an empty id, so the spinner is
        // never empty and position 0 always exists in ids.
        if (ids.isEmpty()) {
            ids.add("");
            labels.add(Strings.text("Zuerst einen Gerätepass speichern oder Demo starten"));
        }
        final LinearLayout sourceBox = createColumn();
        content.addView(sourceBox, matchWidthParams());
        // indexOf gives -1 for an id not in the list, and Math.max turns that into the first
        // entry.
        final Spinner source = addSpinner(sourceBox, Strings.text("Messpunkt / MAC"), (String[]) labels.toArray(new String[0]),
                Math.max(0, ids.indexOf(rule.sourceId)));

        final ArrayList differenceIds = new ArrayList();
        final ArrayList differenceLabels = new ArrayList();
        ArrayList differences = hub.copyDifferences();
        int differenceCount = differences.size();
        for (int index = 0; index < differenceCount; index++) {
            DifferenceConfig difference = (DifferenceConfig) differences.get(index);
            differenceIds.add(difference.id);
            // The label uses the hub's current entry for this id. If there is none, it says the
            // sources are not yet assigned.
            DifferenceConfig currentDifference = hub.differences.get(difference.id);
            differenceLabels.add(difference.name + " · " +
                    (currentDifference == null ? "Quellen noch nicht zugeordnet"
                            : hub.differenceLabel(currentDifference)));
        }
        if (DifferenceConfig.isDifferenceId(rule.sourceId) && !differenceIds.contains(rule.sourceId)) {
            differenceIds.add(rule.sourceId);
            differenceLabels.add(Strings.text("Gespeicherte Differenz derzeit nicht verfügbar"));
        }
        // With no differences, the literal "difference" id is offered, which is the same id
        // rebuild labels as the default A minus B.
        if (differenceIds.isEmpty()) {
            differenceIds.add("difference");
            differenceLabels.add(Strings.text("Standarddifferenz A minus B"));
        }
        final LinearLayout differenceBox = createColumn();
        content.addView(differenceBox, matchWidthParams());
        final Spinner difference = addSpinner(differenceBox, Strings.text("Berechneter Messpunkt"),
                (String[]) differenceLabels.toArray(new String[0]), Math.max(0, differenceIds.indexOf(rule.sourceId)));

        final TextView summaryText = addText(content, "", 13, false);

        String[] positionTexts = {Strings.text("Grenzwert überschritten (>)"), Strings.text("Grenzwert unterschritten (<)"),
                Strings.text("Außerhalb des Bereichs"), Strings.text("Innerhalb des Bereichs")};
        // Listed in the same order as positionTexts, so spinner position i means positions[i]. An
        // unknown rule.position gives -1, which addSpinner clamps to 0, the ABOVE entry.
        final RangePosition[] positions = {RangePosition.ABOVE, RangePosition.BELOW,
                RangePosition.OUTSIDE, RangePosition.INSIDE};
        final Spinner position = addSpinner(content, Strings.text("Alarm auslösen"), positionTexts,
                Arrays.asList(positions).indexOf(rule.position));

        final LinearLayout lowerBox = createColumn();
        final LinearLayout upperBox = createColumn();
        content.addView(lowerBox, matchWidthParams());
        content.addView(upperBox, matchWidthParams());
        final TextView lowerLimitText = addText(lowerBox, "", 14, true);
        final TextView upperLimitText = addText(upperBox, "", 14, true);
        // A new rule starts with empty limit fields, so parseInput reports them as missing instead
        // of reading 0. Edited values print through BigDecimal without trailing zeros, so 10.0
        // shows as 10.
        final EditText lower = createEditText(
                existing == null ? "" : BigDecimal.valueOf(rule.min).stripTrailingZeros().toPlainString(), true);
        final EditText upper = createEditText(
                existing == null ? "" : BigDecimal.valueOf(rule.max).stripTrailingZeros().toPlainString(), true);
        lower.setContentDescription(Strings.text("Untere Alarmgrenze"));
        upper.setContentDescription(Strings.text("Obere Alarmgrenze"));
        lowerBox.addView(lower, matchWidthParams());
        upperBox.addView(upper, matchWidthParams());

        final LinearLayout advancedBox = createColumn();
        addButton(content, Strings.text("Erweitert: Verzögerung und Rückkehr"), new CancelUpdateTask(advancedBox, 0));
        // The advanced section starts collapsed, and its button gets advancedBox through
        // CancelUpdateTask.
        advancedBox.setVisibility(View.GONE);
        content.addView(advancedBox, matchWidthParams());
        String delayTitle = Strings.text("Verzögerung in Sekunden (0 bis 300)");
        // rule.hysteresis holds the delay in seconds; it is the same field describeRule prints.
        String delayValue = String.valueOf(rule.delaySeconds);
        addText(advancedBox, delayTitle, 14, true);
        final EditText delay = createEditText(delayValue, true);
        delay.setContentDescription(delayTitle);
        advancedBox.addView(delay, matchWidthParams());
        final TextView hysteresisText = addText(advancedBox, "", 14, true);
        // The hysteresis is printed the same way as the limits, so 0.0 shows as 0.
        final EditText hysteresis = createEditText(
                BigDecimal.valueOf(rule.hysteresis).stripTrailingZeros().toPlainString(), true);
        hysteresis.setContentDescription(Strings.text("Hysterese / Rückkehrabstand"));
        advancedBox.addView(hysteresis, matchWidthParams());
        addText(advancedBox,
                Strings.text("Die Verzögerung zählt nur mit aktuellen Werten. Hysterese ist der zusätzliche Abstand für eine ruhige Rückkehr, damit ein Wert an der Grenze nicht ständig umschaltet. 0 bedeutet ohne Abstand."),
                13, false);

        final Switch enabled = addSwitch(content, Strings.text("Regel aktiv"), rule.active);
        // This switch starts from rule.allowDemo. That flag decides whether describeRule adds the
        // real-devices tag.
        final Switch visible = addSwitch(content, Strings.text("Auch in der Demo prüfen"), rule.allowDemo);
        final TextView validationText = addText(content, "", 14, false);
        validationText.setTextColor(theme.getHeaderColor());
        validationText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        // The unit for the limit helpers comes from the source selected now: the difference
        // spinner for type 2 and the source spinner otherwise. Metric 2 is passed for temperature
        // and 1 for the other types.
        String initialSource = type.getSelectedItemPosition() == 2 ? (String) differenceIds.get(difference.getSelectedItemPosition())
                : (String) ids.get(source.getSelectedItemPosition());
        // A new rule passes null limits, so ThresholdEditor gets no preset values. An edited rule
        // passes its stored min and max.
        final ThresholdEditor fields = new ThresholdEditor(
                type.getSelectedItemPosition() == 1, MeasurementUtils.getDisplayUnit(hub, initialSource, type.getSelectedItemPosition() == 1 ? 2 : 1),
                existing == null ? null : rule.min, existing == null ? null : rule.max, rule.hysteresis,
                lower, upper, hysteresis, lowerLimitText, upperLimitText, hysteresisText, summaryText);
        final RuleFormUpdater updateFields = new RuleFormUpdater(this, type, position, differenceIds,
                difference, ids, source, sourceBox, differenceBox, fields,
                positions, lowerBox, upperBox);
        // One dispatcher serves all four spinners, so a change to type, trigger, source or
        // difference runs the same updater. The direct run below sets the initial form state
        // before any selection event.
        final ItemSelectedDispatcher listener = new ItemSelectedDispatcher(updateFields, 0);
        type.setOnItemSelectedListener(listener);
        position.setOnItemSelectedListener(listener);
        source.setOnItemSelectedListener(listener);
        difference.setOnItemSelectedListener(listener);
        updateFields.run();
        // The repeating validation is tied to the content view through an attach-state listener,
        // which receives both.
        final RepeatingRunnable validationRunnable = new RepeatingRunnable(content, updateFields);
        content.addOnAttachStateChangeListener(new AttachStateListener(content, validationRunnable));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // Both buttons get null listeners here. An AlertDialog's buttons exist only after it is
        // shown, so the show listener receives the dialog and every input it needs.
        AlertDialog dialog = createDialogBuilder().setTitle(Strings.text(existing == null ? "Neue Alarmregel" : "Alarmregel bearbeiten"))
                .setView(scroll)
                .setNegativeButton(Strings.text("Abbrechen"), null)
                .setPositiveButton(Strings.text("Speichern"), null).create();
        dialog.setOnShowListener(new DialogShowListener4(dialog, name, delay, type, difference, source, position, enabled,
                visible, validationText, differenceIds, ids, rule, this, fields, positions));
        dialog.show();
    }

    /**
     * Converts dp to pixels using the screen density and rounds half up. For example, 14 dp at
     * density 2.75 is 38.5, which becomes 39 px.
     */
    public final int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    public final AlertDialog.Builder createDialogBuilder() {
        int style = theme.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        return new AlertDialog.Builder(activity, style);
    }

    /**
     * Switches, buttons, spinners and edit texts are created with this context so their widget
     * style follows the Material dark or light theme.
     */
    public final ContextThemeWrapper createThemedContext() {
        int style = theme.isDarkMode() ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar;
        return new ContextThemeWrapper(activity, style);
    }

    public final LinearLayout createColumn() {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        return container;
    }

    /**
     * The card is added to this panel itself, not to a caller-chosen parent, with a 12 dp gap
     * below. Its border is 2 dp in high-contrast mode and 1 dp otherwise.
     */
    public final LinearLayout createCard() {
        LinearLayout card = createColumn();
        card.setPadding(dp(16), dp(12), dp(16), dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.getOnAccentColor());
        background.setStroke(dp(theme.isHighContrast() ? 2 : 1), theme.getTextColor());
        background.setCornerRadius(dp(18));
        card.setBackground(background);
        LayoutParams params = matchWidthParams();
        params.bottomMargin = dp(12);
        addView(card, params);
        return card;
    }

    /**
     * Bold texts use the monochrome colour and others the highlight colour. theme.isBold makes
     * every text bold, even when bold is false.
     */
    public final TextView addText(LinearLayout parent, String text, int sizeSp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(bold ? theme.getMonochromeColor() : theme.getHighlightColor());
        view.setTextSize(sizeSp * theme.getFontScale());
        view.setTypeface(null, bold || theme.isBold() ? Typeface.BOLD : Typeface.NORMAL);
        view.setPadding(0, dp(4), 0, dp(6));
        parent.addView(view, matchWidthParams());
        return view;
    }

    /**
     * Same as createButton but also adds the button under parent with a 6 dp top margin.
     */
    public final Button addButton(LinearLayout parent, String text, Runnable action) {
        Button button = createButton(text, action);
        LayoutParams params = matchWidthParams();
        params.topMargin = dp(6);
        parent.addView(button, params);
        return button;
    }

    /**
     * Returns the button without attaching it, so callers place it themselves, as the edit and
     * remove row does. MeasurementUtils.styleButton runs after the background is set, and the
     * padding is applied after that. Clicks run action through RunnableClickListener.
     */
    public final Button createButton(String text, final Runnable action) {
        Button button = new Button(createThemedContext());
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(14 * theme.getFontScale());
        button.setTextColor(theme.getAccentColor());
        button.setMinHeight(dp(48));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.getSurfaceColor());
        background.setCornerRadius(dp(13));
        background.setStroke(dp(1), theme.getTextColor());
        button.setBackground(background);
        MeasurementUtils.styleButton(button, theme);
        button.setPadding(dp(10), dp(7), dp(10), dp(7));
        button.setOnClickListener(new RunnableClickListener(0, action));
        return button;
    }

    /**
     * No listener is attached here. Callers add one after the initial checked state is set.
     */
    public final Switch addSwitch(LinearLayout parent, String text, boolean checked) {
        Switch switchButton = new Switch(createThemedContext());
        switchButton.setText(text);
        switchButton.setTextColor(theme.getMonochromeColor());
        switchButton.setTextSize(14 * theme.getFontScale());
        switchButton.setMinHeight(dp(48));
        switchButton.setChecked(checked);
        parent.addView(switchButton, matchWidthParams());
        return switchButton;
    }

    /**
     * A bold label TextView is added above the spinner and also becomes its content description. A
     * negative selected index, such as -1 from indexOf, becomes 0.
     */
    public final Spinner addSpinner(LinearLayout parent, String label, String[] options, int selected) {
        addText(parent, label, 14, true);
        Spinner spinner = new Spinner(createThemedContext());
        spinner.setContentDescription(label);
        spinner.setAdapter(new SpinnerAdapter(this, createThemedContext(), options, 0));
        spinner.setMinimumHeight(dp(48));
        spinner.setSelection(Math.max(0, selected));
        parent.addView(spinner, matchWidthParams());
        return spinner;
    }

    /**
     * Numeric fields use the number, decimal and signed flags. parseInput also accepts a comma as
     * the decimal mark.
     */
    public final EditText createEditText(String initialText, boolean numeric) {
        EditText field = new EditText(createThemedContext());
        field.setSingleLine();
        field.setText(initialText);
        field.setTextSize(17 * theme.getFontScale());
        field.setTextColor(theme.getMonochromeColor());
        field.setMinHeight(dp(48));
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);
        return field;
    }

    /**
     * Trims the text, maps the U+2212 minus sign to '-' and ',' to '.', so "−1,5" parses as -1.5.
     * NaN and Infinity parse but are rejected as not finite. Empty input and unparsable numbers
     * each build label plus a message and pass it to Failures.throwIllegalArgument. The final 0.0
     * is returned only if that call returns.
     */
    public static double parseInput(EditText field, String label) {
        String input = field.getText().toString().trim();
        String problem;
        if (!input.isEmpty()) {
            problem = ": bitte eine gültige Zahl eingeben.";
            try {
                double value = Double.parseDouble(input.replace('\u2212', '-').replace(',', '.'));
                if (!Double.isFinite(value)) throw new NumberFormatException();
                return value;
            } catch (NumberFormatException cause) {
            }
        } else {
            problem = " fehlt. Leere Felder werden nicht als 0 angenommen.";
        }
        Failures.throwIllegalArgument(label.concat(Strings.text(problem)));
        return 0.0;
    }

}
