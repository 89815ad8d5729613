package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.lanlerel.messen.SessionHub;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    /** A rule on dev1; ThresholdConfig keeps the hysteresis in threshold and the delay in hysteresis. */
    private static ThresholdConfig rule(String id, RangePosition position, double min, double max,
                                        double hysteresis, int delaySeconds) {
        ThresholdConfig rule = new ThresholdConfig();
        rule.title = id;
        rule.unit = "Regel " + id;
        rule.sourceId = "dev1";
        rule.position = position;
        rule.min = min;
        rule.max = max;
        rule.hysteresis = hysteresis;
        rule.delaySeconds = delaySeconds;
        return rule;
    }

    private static ThresholdResult step(ThresholdConfig rule, ThresholdResult previous, double value, long now) {
        return MeasurementUtils.evaluateAlarm(rule, previous == null ? null : previous.state, value, true, now);
    }

    @Test
    public void aboveWaitsOutItsDelayAndEndsOnlyPastTheHysteresis() {
        ThresholdConfig rule = rule("above", RangePosition.ABOVE, 0, 10, 0.5, 2);
        ThresholdResult waiting = step(rule, null, 10.5, 1_000);
        assertEquals(0, waiting.code);
        assertEquals(3, waiting.state.mode);
        ThresholdResult stillWaiting = step(rule, waiting, 10.5, 2_999);
        assertEquals(0, stillWaiting.code);
        ThresholdResult raised = step(rule, stillWaiting, 10.5, 3_000);
        assertEquals(1, raised.code);
        assertEquals(4, raised.state.mode);
        assertTrue(raised.state.raised);
        assertTrue(raised.state.active);
        ThresholdResult held = step(rule, raised, 9.75, 4_000);
        assertEquals(0, held.code);
        assertEquals(4, held.state.mode);
        ThresholdResult ended = step(rule, held, 9.5, 5_000);
        assertEquals(3, ended.code);
        assertEquals(6, ended.state.mode);
        assertFalse(ended.state.active);
        // Not acknowledged yet, so the hint stays open after the end.
        assertTrue(ended.state.raised);
    }

    @Test
    public void oneNormalValueRestartsTheDelay() {
        ThresholdConfig rule = rule("delay", RangePosition.ABOVE, 0, 10, 0, 2);
        ThresholdResult first = step(rule, null, 10.5, 0);
        ThresholdResult normal = step(rule, first, 9, 1_500);
        assertEquals(2, normal.state.mode);
        ThresholdResult again = step(rule, normal, 10.5, 2_500);
        assertEquals(0, step(rule, again, 10.5, 4_000).code);
        assertEquals(1, step(rule, again, 10.5, 4_500).code);
    }

    @Test
    public void belowFiresUnderTheLowerLimitAndEndsAtLimitPlusHysteresis() {
        ThresholdConfig rule = rule("below", RangePosition.BELOW, 2, 10, 0.5, 0);
        assertEquals(0, step(rule, null, 2, 0).code);
        ThresholdResult raised = step(rule, null, 1.75, 0);
        assertEquals(1, raised.code);
        ThresholdResult held = step(rule, raised, 2.25, 1_000);
        assertEquals(0, held.code);
        assertEquals(3, step(rule, held, 2.5, 2_000).code);
    }

    @Test
    public void insideCountsBothBoundsAndEndsOnlyBeyondTheWidenedRange() {
        ThresholdConfig rule = rule("inside", RangePosition.INSIDE, 2, 6, 0.5, 0);
        ThresholdResult raised = step(rule, null, 2, 0);
        assertEquals(1, raised.code);
        ThresholdResult held = step(rule, raised, 1.5, 1_000);
        assertEquals(0, held.code);
        assertEquals(4, held.state.mode);
        assertEquals(3, step(rule, held, 1.25, 2_000).code);
    }

    @Test
    public void outsideIgnoresTheLimitItselfAndEndsInsideTheNarrowedRange() {
        ThresholdConfig rule = rule("outside", RangePosition.OUTSIDE, 2, 6, 0.5, 0);
        assertEquals(0, step(rule, null, 6, 0).code);
        ThresholdResult raised = step(rule, null, 6.25, 0);
        assertEquals(1, raised.code);
        ThresholdResult held = step(rule, raised, 5.75, 1_000);
        assertEquals(0, held.code);
        assertEquals(3, step(rule, held, 5.5, 2_000).code);
    }

    @Test
    public void withoutFreshDataTheStateIsUnknownAndAnActiveAlarmIsKept() {
        ThresholdConfig rule = rule("stale", RangePosition.ABOVE, 0, 10, 0.5, 0);
        ThresholdResult raised = step(rule, null, 11, 0);
        ThresholdResult unknown = MeasurementUtils.evaluateAlarm(rule, raised.state, 11.0, false, 1_000);
        assertEquals(0, unknown.code);
        assertEquals(7, unknown.state.mode);
        assertNull(unknown.state.value);
        assertTrue(unknown.state.active);
        // The alarm neither ends nor starts again while data is missing; a fresh normal value ends it.
        assertEquals(3, step(rule, unknown, 9.5, 2_000).code);
    }

    @Test
    public void missingDataRestartsARunningDelay() {
        ThresholdConfig rule = rule("gap", RangePosition.ABOVE, 0, 10, 0, 2);
        ThresholdResult waiting = step(rule, null, 10.5, 0);
        ThresholdResult unknown = MeasurementUtils.evaluateAlarm(rule, waiting.state, null, true, 1_000);
        assertEquals(7, unknown.state.mode);
        ThresholdResult again = step(rule, unknown, 10.5, 2_500);
        assertEquals(0, again.code);
        assertEquals(3, again.state.mode);
        assertEquals(1, step(rule, again, 10.5, 4_500).code);
    }

    @Test
    public void aRuleWithoutACurrentSourceIsReportedAsNotJudgeable() {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        AlarmController alarms = hub.alarmRules;
        ThresholdConfig rule = rule("nosource", RangePosition.ABOVE, 0, 10, 0, 0);
        rule.sourceId = "00:11:22:33:44:55";
        alarms.saveRule(rule);

        alarms.evaluate(hub);

        SearchCriteria state = alarms.states.get("nosource");
        assertEquals(7, state.mode);
        assertEquals("Keine aktuellen Daten für diese Quelle.", state.text);
        assertFalse(state.active);
    }

    @Test
    public void atMost64RulesAreSavedButAnExistingOneCanStillBeChanged() throws Exception {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        AlarmController alarms = hub.alarmRules;
        for (int i = 0; i < 64; i++) alarms.saveRule(rule("r" + i, RangePosition.ABOVE, 0, 10, 0, 0));
        try {
            alarms.saveRule(rule("r64", RangePosition.ABOVE, 0, 10, 0, 0));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Höchstens 64 Alarmregeln.", expected.getMessage());
        }
        alarms.saveRule(rule("r5", RangePosition.ABOVE, 0, 12, 0, 0));

        assertEquals(64, alarms.rules.size());
        assertEquals(12, alarms.rules.get("r5").max, 0);
        JSONArray stored = new JSONArray(alarms.prefs.getString("rules", "[]"));
        assertEquals(64, stored.length());
    }

    @Test
    public void moreThan64StoredRulesLoadNothingAndBlockSaving() {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 65; i++) stored.put(AlarmController.ruleToJson(rule("s" + i, RangePosition.ABOVE, 0, 10, 0, 0)));
        hub.getSharedPreferences("alarms", 0).edit().putString("rules", stored.toString()).commit();

        AlarmController alarms = new AlarmController(hub, null, null);

        assertTrue(alarms.loadFailed);
        assertTrue(alarms.rules.isEmpty());
        try {
            alarms.saveRule(rule("new", RangePosition.ABOVE, 0, 10, 0, 0));
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Gespeicherte Alarmregeln konnten nicht vollständig geladen werden."));
        }
    }
}
