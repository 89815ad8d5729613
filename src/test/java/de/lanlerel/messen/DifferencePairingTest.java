/*
 * Checks how SessionHub.differenceValue pairs two demo readings. A − B comes out in bar only while
 * both channels are active, both units convert, and the readings lie at most 2000 ms apart;
 * otherwise the result is null.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.ui2.ChannelStatus;
import app.ui2.RuleConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DifferencePairingTest {
    @Test
    public void onlyFreshReadingsAtMostTwoSecondsApartFormADifferenceInBar() {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        hub.demoMode = true;
        long now = System.currentTimeMillis();
        ChannelStatus a = demoChannel("A", 1.5, "bar", now);
        ChannelStatus b = demoChannel("B", 500, "mbar", now - 2_000);

        // 500 mbar is 0.5 bar, so 1.5 − 0.5 gives 1.0, and readings exactly 2000 ms apart still
        // pair.
        assertEquals(1.0, hub.differenceValue(a, b), 1e-9);
        b.lastSeen = now - 2_001;
        assertNull(hub.differenceValue(a, b));
        b.lastSeen = now;
        b.active = false;
        assertNull(hub.differenceValue(a, b));
        b.active = true;
        b.unit = "Elle";
        assertNull(hub.differenceValue(a, b));
    }

    /** A live demo channel with one reading. */
    static ChannelStatus demoChannel(String id, double value, String unit, long seenAt) {
        RuleConfig spec = new RuleConfig();
        spec.name = id;
        spec.pointId = id;
        spec.demo = true;
        // The spec carries only name, point id and the demo flag; the reading itself is set on the
        // status directly.
        ChannelStatus status = new ChannelStatus(spec, 0);
        status.active = true;
        status.lastValue = value;
        status.unit = unit;
        status.lastSeen = seenAt;
        return status;
    }
}
