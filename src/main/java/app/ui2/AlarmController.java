/*
 * Keeps alarm rules, their evaluation states and an event history, loading them from a private
 * preference store and writing each change back. The constructor parses the stored rules
 * all-or-nothing and gives each rule an initial state with no value. evaluate, called with the
 * session, reads each rule's source, advances its state through MeasurementUtils.evaluateAlarm and
 * records START and END events. saveRule persists the whole rule map before swapping it into
 * memory, then re-evaluates with the session remembered from the last evaluate call. evaluate,
 * acknowledge, saveRule and stopTest call notifyChanged when they change something.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import de.lanlerel.messen.SessionHub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds rules and their evaluation states, both keyed by rule id (title), plus an event history of
 * at most 200 entries. Stored keys map title to "id", unit to "name" and
 * position to "kind"; the other fields keep their names.
 */
public final class AlarmController {
    /**
     * Private store named "alarms"; it holds the keys "rules", "history" and "mutedUntilMillis".
     */
    public final SharedPreferences prefs;
    public final LinkedHashMap<String, ThresholdConfig> rules = new LinkedHashMap<>();
    public final LinkedHashMap<String, SearchCriteria> states = new LinkedHashMap<>();
    public final ArrayList<AlarmEvent> history = new ArrayList<>();
    /**
     * True when the stored rules could not be parsed; saveRule then stops before writing, so the
     * stored rule list is not replaced by the empty in-memory set.
     */
    public final boolean loadFailed;
    /**
     * Run by notifyChanged; null means there is no listener.
     */
    public final CancelUpdateTask changeListener;
    /**
     * Receives "<rule unit>: <message>" for each recorded event, or "Alarm: <message>" when there
     * is no rule; may be null.
     */
    public final ResultConsumer logSink;
    /**
     * Context from the most recent evaluate call; saveRule re-evaluates with it, or falls back to
     * an initial state while it is still null.
     */
    public SessionHub session;
    /**
     * Wall-clock end of muting in milliseconds, 0 when not muted; evaluate clears it once that
     * time has passed.
     */
    public long mutedUntil;
    public boolean testActive;
    /**
     * Compared with SystemClock.elapsedRealtime rather than the wall clock, so changes to the wall
     * clock do not affect it.
     */
    public long testEndMillis;
    /**
     * Incremented once per START event in evaluate.
     */
    public long triggerCount;
    public String statusMessage = "";
    public String preparingMessage = "Alarm-Ausgabe wird vorbereitet.";

    public AlarmController(SessionHub context, CancelUpdateTask changeListener, ResultConsumer logSink) {
        prefs = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        this.changeListener = changeListener;
        this.logSink = logSink;
        long storedMute = prefs.getLong("mutedUntilMillis", 0);
        // A stored mute is kept only if it is not negative and at most five minutes ahead; a value
        // ten minutes ahead loads as 0. A value already in the past is kept and is cleared by the
        // next evaluate.
        mutedUntil = storedMute < 0 || storedMute > System.currentTimeMillis() + 5 * 60_000L ? 0 : storedMute;
        boolean failed = false;
        try {
            JSONArray stored = new JSONArray(prefs.getString("rules", "[]"));
            // More than 64 stored rules count as corrupt: the throw lands in the catch below,
            // which drops every rule.
            if (stored.length() > 64) throw new IllegalArgumentException();
            for (int i = 0; i < stored.length(); i++) {
                JSONObject item = stored.getJSONObject(i);
                ThresholdConfig parsed = new ThresholdConfig();
                parsed.title = item.getString("id");
                parsed.unit = item.getString("name");
                parsed.sourceId = item.getString("sourceId");
                parsed.metric = MetricCodec.parseMetric(item.getString("metric"));
                parsed.position = RangePosition.valueOf(item.getString("kind"));
                parsed.min = item.getDouble("lower");
                parsed.max = item.getDouble("upper");
                parsed.hysteresis = item.getDouble("hysteresis");
                parsed.delaySeconds = item.getInt("delaySeconds");
                parsed.active = item.getBoolean("enabled");
                // allowDemo alone has a default (true); every other field is required, and a
                // missing one throws.
                parsed.allowDemo = item.optBoolean("allowDemo", true);
                MeasurementUtils.validateAlarm(parsed);
                // An id that is empty or only whitespace, or one already seen, rejects the whole
                // stored set rather than skipping that entry.
                if (parsed.title.chars().allMatch(Character::isWhitespace) || rules.containsKey(parsed.title)) {
                    throw new IllegalArgumentException();
                }
                rules.put(parsed.title, parsed);

                // Ausgangszustand ohne Messwert.
                ThresholdResult initial = MeasurementUtils.evaluateAlarm(parsed, null, null, false, SystemClock.elapsedRealtime());
                states.put(parsed.title, initial.state);
            }
        } catch (Exception ignored) {
            rules.clear();
            states.clear();
            failed = true;
            statusMessage = "Alarmregeln konnten nicht geladen werden. Die gespeicherten Originale wurden nicht verändert.";
        }
        loadFailed = failed;
        try {
            JSONArray stored = new JSONArray(prefs.getString("history", "[]"));
            // Only the newest 200 entries are read: with 250 stored, loading starts at index 50.
            for (int i = Math.max(0, stored.length() - 200); i < stored.length(); i++) {
                JSONObject entry = stored.getJSONObject(i);
                history.add(new AlarmEvent(entry.getString("id"), entry.optString("ruleId"),
                        entry.optString("ruleName"), entry.optString("sourceId"),
                        entry.getString("type"), entry.getString("message"), entry.getLong("at")));
            }
        } catch (Exception ignored) {
            history.clear();
            // A rule-loading message set above takes precedence over this one.
            if (statusMessage.isEmpty()) statusMessage = "Die bisherige Alarmchronik konnte nicht geladen werden.";
        }
    }

    /**
     * Writes the same keys the constructor reads, so a saved rule loads back; a JSONException from
     * org.json, for instance on a NaN or infinite bound, is rethrown as IllegalArgumentException.
     */
    public static JSONObject ruleToJson(ThresholdConfig rule) {
        JSONObject item = new JSONObject();
        try {
            item.put("id", rule.title);
            item.put("name", rule.unit);
            item.put("sourceId", rule.sourceId);
            item.put("metric", MetricCodec.metricName(rule.metric));
            item.put("kind", rule.position.name());
            item.put("lower", rule.min);
            item.put("upper", rule.max);
            item.put("hysteresis", rule.hysteresis);
            item.put("delaySeconds", rule.delaySeconds);
            item.put("enabled", rule.active);
            item.put("allowDemo", rule.allowDemo);
            return item;
        } catch (Exception error) {
            throw new IllegalArgumentException("Alarmregel ist ungültig.", error);
        }
    }

    /**
     * Remembers the context for saveRule, expires the test and the mute, then derives a value and
     * a freshness flag for each rule, advances its state and records events; listeners are
     * notified at most once, at the end.
     */
    public final void evaluate(SessionHub context) {
        session = context;
        boolean changed = false;
        long now = SystemClock.elapsedRealtime();
        // The test end uses the monotonic clock and the mute end uses the wall clock, matching how
        // each one is stored.
        if (testActive && now >= testEndMillis) {
            stopTest();
            changed = true;
        }
        if (mutedUntil != 0 && System.currentTimeMillis() >= mutedUntil) {
            mutedUntil = 0;
            prefs.edit().remove("mutedUntilMillis").apply();
            changed = true;
        }
        for (ThresholdConfig rule : rules.values()) {
            Double value = null;
            boolean fresh;
            String invalidText;
            // Difference sources serve only metric 1 rules, and they are refused in demo mode for
            // rules that disallow demo data.
            if (DifferenceConfig.isDifferenceId(rule.sourceId)) {
                if (rule.metric != 1 || !rule.allowDemo && context.demoMode) {
                    fresh = false;
                    invalidText = "Diese Regel ist für diese Messgröße oder Demodaten ausgeschaltet.";
                } else {
                    value = context.differenceFor(rule.sourceId);
                    // A null difference marks the input as not fresh, with the reason already
                    // prepared in case the state becomes invalid.
                    fresh = value != null;
                    invalidText = "Für die Differenz werden zwei aktuelle Messpunkte benötigt.";
                }
            } else {
                ChannelStatus status = context.devices.get(rule.sourceId);
                if (status == null) {
                    fresh = false;
                    invalidText = "Keine aktuellen Daten für diese Quelle.";
                } else if (!rule.allowDemo && status.channel.demo) {
                    fresh = false;
                    invalidText = "Diese Regel ist für Demodaten ausgeschaltet.";
                } else if (context.isFresh(status) && context.isLive(status)) {
                    // Precision 1 is converted to bar; otherwise the temperature is used as the value.
                    if (rule.metric == 1) value = PressureUnits.convertToBar(status.lastValue, status.unit);
                    else value = status.temperature;
                    // A null, NaN or infinite value counts as not fresh.
                    fresh = value != null && Double.isFinite(value);
                    // The reason for metric 2 refers to temperature; any other metric gets the
                    // pressure-unit text.
                    invalidText = rule.metric == 2
                            ? "Kein gültiger Temperaturwert vom Gerät."
                            : "Druckeinheit nicht unterstützt.";
                } else {
                    fresh = false;
                    invalidText = "Keine aktuellen Daten für diese Quelle.";
                }
            }
            // Null for a rule seen for the first time, which evaluateAlarm takes as the start
            // state just as the constructor passes it.
            SearchCriteria previous = states.get(rule.title);

            ThresholdResult result = MeasurementUtils.evaluateAlarm(
                    rule, previous, value, fresh, now);
            SearchCriteria next = result.state;
            // A mode 7 state gets the reason chosen above as its text, replacing whatever
            // evaluateAlarm set.
            if (next.mode == 7) {
                next.text = invalidText;
            }
            states.put(rule.title, next);
            // Only a new state, or a change of mode, raised or acknowledged, triggers
            // notification; value changes alone do not.
            changed |= previous == null || previous.mode != next.mode
                    || previous.raised != next.raised
                    || previous.acknowledged != next.acknowledged;

            // Code 1 starts an alarm and is counted; code 3, handled below, ends one.
            if (result.code == 1) {
                triggerCount++;
                // Four decimals in the current locale, then trailing zeros and a trailing comma
                // are stripped: in a comma locale 3.25 gives "3,2500" and then "3,25", and 3.0
                // gives "3,0000" and then "3".
                String formatted = value == null ? "" : String.format(Strings.current().locale, "%.4f", value)
                        .replaceAll("0+$", "").replaceAll(",$", "");
                recordEvent(rule, "START", "Alarm ausgelöst"
                        + (value == null ? "" : ": " + formatted + (rule.metric == 1 ? " bar" : " °C"))
                        + ".");
            } else if (result.code == 3) {
                recordEvent(rule, "END", rule.active
                        ? "Alarm beendet: gültiger Messwert wieder außerhalb der Alarmbedingung."
                        : "Alarm beendet: Regel ausgeschaltet.");
            }
        }
        if (changed) notifyChanged();
    }

    /**
     * Unknown ids are ignored. Acknowledging only acts when raised is set and
     * acknowledged is not. active decides whether raised is
     * cleared or the mode becomes 5, and modes 7 and 3 are kept. The state is stored even when
     * nothing changed.
     */
    public final void acknowledge(String ruleId) {
        ThresholdConfig rule = rules.get(ruleId);
        if (rule == null) return;
        SearchCriteria stored = states.get(ruleId);
        // Works on a copy, so the stored state is replaced only by the put below.
        SearchCriteria state = stored == null ? new SearchCriteria() : stored.copy();
        ThresholdResult transition;
        if (state.raised && !state.acknowledged) {
            state.acknowledged = true;
            // Uses the state's active flag, not the rule's: a state that is raised,
            // unacknowledged, inactive and in mode 2 becomes acknowledged and not raised, with
            // mode 6.
            if (!state.active) {
                state.raised = false;
                if (state.mode != 7 && state.mode != 3) state.mode = 6;
            } else if (state.mode != 7) state.mode = 5;
            // Code 2 marks a real acknowledgement; code 0 means nothing changed, so no event or
            // notification follows.
            transition = new ThresholdResult(state, 2);
        } else {
            transition = new ThresholdResult(state, 0);
        }
        states.put(ruleId, transition.state);
        if (transition.code != 0) {
            recordEvent(rule, "ACK", "Alarm quittiert. Die Grenzbedingung wird weiter geprüft.");
            notifyChanged();
        }
    }

    /**
     * Appends an event, drops the oldest entries beyond 200, rewrites the full history
     * synchronously with commit and forwards the message to logSink; a null rule leaves the rule
     * id, name and source empty.
     */
    public final void recordEvent(ThresholdConfig rule, String type, String message) {
        history.add(new AlarmEvent(UUID.randomUUID().toString(), rule == null ? "" : rule.title,
                rule == null ? "" : rule.unit, rule == null ? "" : rule.sourceId,
                type, message, System.currentTimeMillis()));
        while (history.size() > 200) history.remove(0);
        JSONArray stored = new JSONArray();
        for (AlarmEvent item : history) {
            JSONObject json = new JSONObject();
            try {
                json.put("id", item.id);
                json.put("ruleId", item.ruleId);
                json.put("ruleName", item.ruleName);
                json.put("sourceId", item.sourceId);
                json.put("type", item.type);
                json.put("message", item.message);
                json.put("at", item.at);
            } catch (Exception error) {
                throw new IllegalArgumentException(error);
            }
            stored.put(json);
        }
        // A failed write only sets statusMessage; the event stays in memory.
        if (!prefs.edit().putString("history", stored.toString()).commit()) {
            statusMessage = "Die Alarmchronik konnte nicht dauerhaft gespeichert werden.";
        }
        if (logSink != null) logSink.accept((rule == null ? "Alarm" : rule.unit) + ": " + message);
    }

    public final void notifyChanged() {
        if (changeListener != null) changeListener.run();
    }

    /**
     * Replaces the stored rule list with the candidate map in its iteration order; ruleToJson can
     * throw before anything is written, and a failed commit goes to Failures.throwIllegalState.
     */
    public final void saveRules(LinkedHashMap<String, ThresholdConfig> candidate) {
        JSONArray stored = new JSONArray();
        for (ThresholdConfig rule : candidate.values()) stored.put(ruleToJson(rule));
        if (!prefs.edit().putString("rules", stored.toString()).commit()) {
            Failures.throwIllegalState("Alarmregeln konnten nicht gespeichert werden.");
        }
    }

    /**
     * Returns copies in rule order, so callers can edit them without touching the live rules.
     */
    public final ArrayList<ThresholdConfig> copyRules() {
        ArrayList<ThresholdConfig> copy = new ArrayList<>();
        for (ThresholdConfig rule : rules.values()) copy.add(rule.copy());
        return copy;
    }

    /**
     * Works on a copy of the candidate and writes the new map before changing the in-memory rules,
     * so an exception raised before or by the write leaves those rules as they were.
     */
    public final void saveRule(ThresholdConfig candidate) {
        if (loadFailed) {
            Failures.throwIllegalState(
                    "Gespeicherte Alarmregeln konnten nicht vollständig geladen werden. "
                            + "Originale zuerst prüfen.");
            return;
        }
        ThresholdConfig copy = candidate.copy();
        MeasurementUtils.validateAlarm(copy);
        copy.unit = copy.unit.trim();
        copy.sourceId = copy.sourceId.trim();
        // A missing or blank title gets a random UUID, whose 36 characters of hex digits and
        // hyphens pass the check below.
        if (copy.title == null || copy.title.chars().allMatch(Character::isWhitespace)) {
            copy.title = UUID.randomUUID().toString();
        }
        // Ids are at most 100 characters long and may contain only letters, digits, dot,
        // underscore and hyphen.
        if (copy.title.length() > 100 || !copy.title.matches("[a-zA-Z0-9._-]+")) {
            Failures.throwIllegalArgument("Ungültige Alarmkennung.");
            return;
        }
        ThresholdConfig existing = rules.get(copy.title);
        // The 64-rule limit applies only to new ids; an existing rule can still be edited when 64
        // are stored.
        if (existing == null && rules.size() >= 64) {
            Failures.throwIllegalArgument("Höchstens 64 Alarmregeln.");
            return;
        }
        // An edit whose JSON form matches the stored rule does nothing: no write, no state reset
        // and no notification.
        if (existing != null && ruleToJson(existing).toString().equals(ruleToJson(copy).toString())) return;
        LinkedHashMap<String, ThresholdConfig> next = new LinkedHashMap<>(rules);
        next.put(copy.title, copy);

        saveRules(next);
        // The old state is discarded. If it had active set, an END event is logged against
        // the previous rule.
        SearchCriteria previous = states.remove(copy.title);
        rules.clear();
        rules.putAll(next);
        if (previous != null && previous.active) {
            recordEvent(existing, "END", "Alarm beendet, Regel wurde geändert.");
        }
        // With a session, evaluate recomputes every rule, including this one; without one, the
        // rule gets the same no-value initial state the constructor uses.
        if (session != null) evaluate(session);
        else {
            SearchCriteria initial = MeasurementUtils.evaluateAlarm(copy, null, null, false,
                    SystemClock.elapsedRealtime()).state;
            states.put(copy.title, initial);
        }
        notifyChanged();
    }


    /**
     * Does nothing unless a test is running; the TEST_END event carries no rule.
     */
    public final void stopTest() {
        if (!testActive) return;
        testActive = false;
        testEndMillis = 0;
        recordEvent(null, "TEST_END", "Testalarm beendet.");
        notifyChanged();
    }

}
