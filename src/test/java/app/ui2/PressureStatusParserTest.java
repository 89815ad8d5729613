package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class PressureStatusParserTest {
    static byte[] live(int type, int value, int min, int max, int temperature) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).put((byte) 0)
                .putInt(value).putInt(min).putInt(max).putShort((short) temperature).array();
    }

    @Test
    public void theStatusScalesTheLivePacketAndItsTemperature() {
        PressureStatusParser parser = new PressureStatusParser("MD-S211");
        parser.parseStatus(new byte[]{0, 3, 2, 11, 1, 0, 0, 0});
        MeasurementUpdate update = parser.parsePressure(live(2, 1234, 0, 60000, 215), 5L);
        assertEquals(12.34, update.value, 1e-9);
        assertEquals(0.0, update.lower, 1e-9);
        assertEquals(600.0, update.upper, 1e-9);
        assertEquals("bar", update.unit);
        assertEquals(2, update.decimals);
        assertEquals(21.5, update.temperature, 1e-9);
    }

    @Test
    public void fahrenheitFromTheMeterIsStoredAsCelsius() {
        PressureStatusParser parser = new PressureStatusParser("MD-S211");
        parser.parseStatus(new byte[]{0, 3, 2, 12, 1, 0, 0, 0});
        assertEquals(25.0, parser.parsePressure(live(2, 100, 0, 1000, 770), 0L).temperature, 1e-9);
    }

    @Test
    public void aRejectedStatusLeavesNoUnitSoLivePacketsAreRefused() {
        PressureStatusParser parser = new PressureStatusParser("MD-S211");
        parser.parseStatus(new byte[]{0, 3, 2, 11, 1, 0, 0, 0});
        assertThrows(IllegalArgumentException.class, () -> parser.parseStatus(new byte[]{0, 12, 2}));
        assertNull(parser.unitName);
        assertThrows(IllegalStateException.class, () -> parser.parsePressure(live(0, 1, 0, 10, 0), 0L));
    }

    @Test
    public void aNegativeMaximumOfTheDigiLogIsReordered() {
        PressureStatusParser parser = new PressureStatusParser("MD-S211");
        parser.parseStatus(new byte[]{0, 3, 0, 0, 0, 0, 0, 0});
        MeasurementUpdate update = parser.parsePressure(live(2, -5, 0, -10, 0), 0L);
        assertEquals(-10.0, update.lower, 1e-9);
        assertEquals(0.0, update.upper, 1e-9);
        // Other packet types keep the rule that the bounds must be in order.
        assertThrows(IllegalArgumentException.class, () -> parser.parsePressure(live(0, -5, 0, -10, 0), 0L));
    }
}
