/*
 * Drives SessionHub's demo mode under Robolectric, using the application object itself as the hub.
 * Each test loads the demo configuration, rewrites its second device through twoDevices and starts
 * the demo with it. The tests check that both devices are stored as demo sensors, that ticks keep
 * readings inside a band of each range, that the next load returns the started configuration, and
 * that a second stopRecording fails with the store's message.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.ui2.ArchiveListener;
import app.ui2.ChannelStatus;
import app.ui2.RuleConfig;
import app.ui2.SessionDefaults;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionHubDemoTest {
    /**
     * Needs at least two ranges in the loaded configuration, since it edits index 1; the first
     * range stays as loaded.
     */
    private static ArchiveListener twoDevices(SessionHub hub) {
        ArchiveListener config = hub.loadDemoConfig();
        SessionDefaults second = config.ranges.get(1);
        second.deviceName = "Rücklauf"; second.unit = "psi"; second.min = -1; second.max = 9; second.temperature = false;
        return config;
    }

    @Test
    public void demoStartRegistersDevicesAndTicksWithinTheMiddleOfTheRange() throws Exception {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        hub.startDemo(twoDevices(hub));
        assertTrue(hub.demoMode);
        assertEquals(2, hub.devices.size());
        for (ChannelStatus status : hub.devices.values()) {
            RuleConfig stored = hub.deviceRepository.findDevice(status.channel.name);
            assertTrue(stored.demo);
            assertEquals("MD-S211", stored.sensorId);
        }
        ChannelStatus first = hub.devices.values().iterator().next();
        assertEquals("DigiLog 1", first.channel.unit);
        for (int elapsed = 0; elapsed <= 120; elapsed += 7) {
            // Setting demoStart this many seconds into the past lets one tick act as if the demo
            // had run that long; elapsed takes 0, 7, 14 and so on up to 119.
            hub.demoStart = System.currentTimeMillis() - elapsed * 1000L;
            hub.tickDemo();
            for (ChannelStatus status : hub.devices.values()) {
                // The position is the reading's fraction of its range: on the psi device from -1
                // to 9, a reading of 3 gives 4 / 10 = 0.4.
                double position = (status.lastValue - status.channel.lower) / (status.channel.upper - status.channel.lower);
                assertTrue(status.channel.unit + " at " + elapsed + " s: " + position, position >= 0.25 && position <= 0.65);
            }
            // Only the first device has the temperature option: 22.5 ± 2 °C.
            assertTrue(first.temperature >= 20.5 && first.temperature <= 24.5);
        }
        // Relies on devices iterating in registration order, so index 1 is the psi device set up
        // in twoDevices.
        ChannelStatus psi = hub.devices.values().toArray(new ChannelStatus[0])[1];
        assertEquals("psi", psi.unit);
        assertNull(psi.temperature);
        assertTrue(hub.samples.size() > 0);
    }

    @Test
    public void theStartedDemoIsOfferedAgainOnTheNextLoad() throws Exception {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        hub.startDemo(twoDevices(hub));
        ArchiveListener loaded = hub.loadDemoConfig();
        assertEquals(2, loaded.ranges.size());
        SessionDefaults second = loaded.ranges.get(1);
        assertEquals("Rücklauf", second.deviceName);
        assertEquals("psi", second.unit);
        assertEquals(-1, second.min, 0);
        assertEquals(9, second.max, 0);
        assertFalse(second.temperature);
        // twoDevices never sets the colour, so the reloaded second range is expected to carry the
        // palette colour at index 1.
        assertEquals(SessionHub.colorPalette[1], second.color);
    }

    @Test
    public void stoppingWithoutARecordingReportsTheStoreError() throws Exception {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        hub.startDemo(twoDevices(hub));
        hub.startRecording("Dichtheitsprüfung", null);
        String id = hub.stopRecording();
        assertEquals("finished", hub.recorder.loadMeasurement(id).getString("status"));
        // The first stop already finished the recording, so this second stop has nothing to end
        // and throws.
        IOException error = assertThrows(IOException.class, hub::stopRecording);
        assertEquals("Es läuft keine Aufnahme.", error.getMessage());
    }
}
