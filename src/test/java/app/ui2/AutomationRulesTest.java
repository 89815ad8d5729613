package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutomationRulesTest {
    private static final ZoneId UTC = ZoneOffset.UTC;
    private static final long MINUTE = 60_000L;

    private static long at(int day, int hour, int minute) {
        return LocalDateTime.of(2026, 3, day, hour, minute).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** The state RecordingArmer leaves behind when it arms a program. */
    private static SensorRecord armed(long nextStart) {
        SensorRecord state = new SensorRecord();
        state.active = true;
        state.synced = true;
        state.lastSeenAt = Long.MIN_VALUE;
        state.createdAt = nextStart;
        state.label = "Scharf · wartet auf Startbedingung";
        return state;
    }

    private static RecordingAutomation program(int mode) {
        RecordingAutomation program = new RecordingAutomation();
        program.mode = mode;
        program.durationSeconds = 300;
        return program;
    }

    private static int decide(RecordingAutomation program, SensorRecord state, long now, Double value, boolean otherRecording) {
        return MeasurementUtils.updateAutomation(program, state, now, UTC, value, true, otherRecording);
    }

    @Test
    public void aWaitTimeProgramStartsAfterItsWaitAndRunsOnce() {
        RecordingAutomation program = program(1);
        long now = at(2, 10, 0);
        SensorRecord state = armed(now + 5 * MINUTE);

        assertEquals(1, decide(program, state, now, null, false));
        assertEquals("Scharf · noch 5 Min.", state.label);
        assertEquals(2, decide(program, state, now + 5 * MINUTE, null, false));
        MeasurementUtils.startAutoRecording(program, state, now + 5 * MINUTE, UTC);
        assertEquals(1, decide(program, state, now + 9 * MINUTE, null, false));
        assertEquals(3, decide(program, state, now + 10 * MINUTE, null, false));
        MeasurementUtils.handleRecordingEnd(program, state, now + 10 * MINUTE);

        assertFalse(state.active);
        assertEquals("Abgeschlossen", state.label);
    }

    @Test
    public void aDailyWindowOverMidnightStartsOncePerWindowAndStopsAtItsEnd() {
        RecordingAutomation program = program(2);
        program.windowStartMinute = 22 * 60;
        program.windowEndMinute = 6 * 60;
        SensorRecord state = armed(at(2, 12, 0));

        assertEquals(1, decide(program, state, at(2, 12, 0), null, false));
        assertEquals("Scharf · wartet auf Uhrzeitfenster", state.label);
        assertEquals(2, decide(program, state, at(3, 2, 0), null, false));
        MeasurementUtils.startAutoRecording(program, state, at(3, 2, 0), UTC);
        assertEquals(at(3, 6, 0), state.updatedAt);
        // The recording was ended elsewhere at 03:00; the same window is not started again.
        MeasurementUtils.handleRecordingEnd(program, state, at(3, 3, 0));

        assertTrue(state.active);
        assertEquals(1, decide(program, state, at(3, 4, 0), null, false));
        assertEquals(2, decide(program, state, at(3, 22, 0), null, false));
    }

    @Test
    public void anIntervalThatCannotStartIsSkippedToTheNextSlot() {
        RecordingAutomation program = program(3);
        program.intervalMinutes = 15;
        long slot = at(2, 10, 0);
        SensorRecord state = armed(slot);

        assertEquals(1, decide(program, state, slot, null, true));

        assertEquals("Intervall ausgelassen: Andere Aufnahme läuft", state.label);
        assertEquals(slot + 15 * MINUTE, state.createdAt);
        assertEquals(2, decide(program, state, slot + 15 * MINUTE, null, false));
    }

    @Test
    public void aPressureLimitProgramWaitsForItsLimitNotForItsWaitTime() {
        RecordingAutomation program = program(4);
        program.trigger = 1;
        program.zone = RangePosition.ABOVE;
        program.upper = 5;
        program.resetDelta = 0.5;
        program.active = true;
        long now = at(2, 10, 0);
        SensorRecord state = armed(now - MINUTE);

        assertEquals(1, decide(program, state, now, 4.0, false));
        assertEquals("Scharf · wartet auf Grenzwert", state.label);
        assertEquals(2, decide(program, state, now, 6.0, false));
        MeasurementUtils.startAutoRecording(program, state, now, UTC);
        MeasurementUtils.handleRecordingEnd(program, state, now + 5 * MINUTE);

        // A repeating program stays armed but starts again only after the value returned below
        // the limit minus the reset distance.
        assertTrue(state.active);
        assertEquals(1, decide(program, state, now + 6 * MINUTE, 6.0, false));
        assertEquals(1, decide(program, state, now + 7 * MINUTE, 4.75, false));
        assertEquals(1, decide(program, state, now + 8 * MINUTE, 4.5, false));
        assertEquals(2, decide(program, state, now + 9 * MINUTE, 6.0, false));
    }
}
