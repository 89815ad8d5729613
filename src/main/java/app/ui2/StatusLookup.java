/*
 * Maps a String name to an int for one of two owners, chosen by mode. Mode 0 treats the owner as
 * MainActivity and ranks a device: 0 live, 1 active reading, 2 archived, otherwise 3. Any other
 * mode treats the owner as PressureChartView and returns the name's channel index.
 */
package app.ui2;

import android.view.KeyEvent;

import de.lanlerel.messen.MainActivity;

import java.util.function.ToIntFunction;

public final class StatusLookup implements ToIntFunction {
    public final int mode;
    public final KeyEvent.Callback owner;

    public StatusLookup(KeyEvent.Callback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final int applyAsInt(Object value) {
        switch (this.mode) {
            default: {
                String name = (String)value;
                Integer index = ((PressureChartView)this.owner).channelIndex.get(name);
                return index;
            }
            case 0: 
        }
        MainActivity activity = (MainActivity)this.owner;
        String name = (String)value;
        ChannelStatus channel = activity.sessionHub.findDevice(name);
         {
            if (!activity.sessionHub.isLive(channel)) return MainActivity.isActiveReading(channel) ? 1 : (activity.archives.containsKey(name) ? 2 : 3);
            return 0;
        }
    }
}
