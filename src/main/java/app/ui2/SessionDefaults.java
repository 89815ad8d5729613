package app.ui2;

import de.lanlerel.messen.SessionHub;

/** Vorgaben für neue Messungen. */
public final class SessionDefaults {
    public String deviceName = "Demo", label = "bar";
    public double min = 0.0, max = 600.0;
    public boolean brakeVisible = true;
    /**
     * Uses the first entry of SessionHub.colorPalette.
     */
    public int brakeColor = SessionHub.colorPalette[0];
}
