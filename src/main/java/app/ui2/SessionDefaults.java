package app.ui2;

import de.lanlerel.messen.SessionHub;

/** Vorgaben für neue Messungen. */
public final class SessionDefaults {
    public String deviceName = "Demo", unit = "bar";
    public double min = 0.0, max = 600.0;
    public boolean temperature = true;
    /**
     * Uses the first entry of SessionHub.colorPalette.
     */
    public int color = SessionHub.colorPalette[0];
}
