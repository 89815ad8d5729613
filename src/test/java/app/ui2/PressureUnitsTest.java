package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PressureUnitsTest {
    @Test
    public void convertsBothWaysThroughBarForEveryUnit() {
        assertEquals(36.2594, PressureUnits.convertBetweenUnits(2.5, "bar", "psi"), 1e-4);
        assertEquals(250.0, PressureUnits.convertBetweenUnits(2.5, "bar", "kPa"), 1e-9);
        for (String unit : PressureUnits.getUnitNames()) {
            Double there = PressureUnits.convertBetweenUnits(1.5, "bar", unit);
            assertEquals(unit, 1.5, PressureUnits.convertBetweenUnits(there, unit, "bar"), 1e-9);
        }
    }

    @Test
    public void spellingsMapToTheTableAndUnknownUnitsGiveNull() {
        assertEquals(98_066.5, PressureUnits.unitFactor("kg/cm2"), 0);
        assertEquals(9.80665, PressureUnits.unitFactor("mmWC"), 0);
        assertEquals(0.1, PressureUnits.unitFactor("\u03bcbar"), 0);
        assertNull(PressureUnits.convertBetweenUnits(1, "bar", "furlong"));
        assertNull(PressureUnits.convertToBar(Double.NaN, "bar"));
    }

    @Test
    public void gridStepsFitTheSpanAndSnapRoundsToThem() {
        assertEquals(0.01, PressureUnits.gridStep(0, 6), 0);
        assertEquals(0.1, PressureUnits.gridStep(0, 50), 0);
        assertEquals(10, PressureUnits.gridStep(0, 2500), 0);
        assertEquals(0.00001, PressureUnits.gridStep(0, 0.005), 1e-12);
        assertEquals(3.1, PressureUnits.snapToGrid(3.14159, 0, 50), 0);
        assertEquals(50, PressureUnits.snapToGrid(70, 0, 50), 0);
        assertThrows(IllegalArgumentException.class, () -> PressureUnits.gridStep(5, 5));
    }

    @Test
    public void lossAboveNinetyPercentIsRefused() {
        PressureUnits.validateLossInputs(100, 90);
        assertThrows(IllegalArgumentException.class, () -> PressureUnits.validateLossInputs(100, 90.5));
        assertThrows(IllegalArgumentException.class, () -> PressureUnits.effectiveArea(20, 20));
        assertEquals(Math.PI * 2100 / 4, PressureUnits.effectiveArea(50, 20), 1e-9);
    }
}
