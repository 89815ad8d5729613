package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelDetectorTest {
    @Test
    public void anAdvertisedCodeWinsOverTheName() {
        Option detection = ModelDetector.resolve(7, false, "DigiLog", null);
        assertEquals("MD-S261", detection.label);
        assertTrue(detection.fromCode);
    }

    @Test
    public void anUnknownCodeGivesNoModelEvenWithAKnownName() {
        Option detection = ModelDetector.resolve(99, false, "DigiLog", null);
        assertTrue(detection.probe);
        assertEquals("", detection.label);
    }

    @Test
    public void withoutCodeOnlyMeterNamesAreOffered() {
        assertEquals("MD-S211", ModelDetector.resolve(null, false, "DigiLog 2", null).label);
        assertFalse(ModelDetector.resolve(null, false, "Kopfhörer", null).probe);
    }

    @Test
    public void twoDifferentModelNumbersAreAmbiguous() {
        assertEquals("mehrdeutig", ModelDetector.detectModel("MD-S211 / S281"));
        assertEquals("mehrdeutig", ModelDetector.detectModel("SL S151"));
        assertThrows(IllegalArgumentException.class, () -> ModelDetector.verifyModel("MD-S211", "MD-S211 / S281"));
    }

    @Test
    public void theModelTextOfTheMeterMustMatchTheAssignment() {
        assertEquals("MD-S281", ModelDetector.verifyModel("", "Digi-S281"));
        assertThrows(IllegalArgumentException.class, () -> ModelDetector.verifyModel("MD-S211", "MD-S261"));
        assertThrows(IllegalArgumentException.class, () -> ModelDetector.verifyModel("", "unbekannt"));
    }
}
