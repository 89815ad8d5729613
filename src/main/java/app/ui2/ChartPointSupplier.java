/*
 * Supplies data for MainActivity's live chart. Mode 0 returns the session hub's Bluetooth scanner.
 * Any other mode builds a fresh list of LiveReading objects: first one per live device channel,
 * converted to bar, then one per live difference channel, in that channel's own unit and limits.
 */
package app.ui2;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Supplier;

public final class ChartPointSupplier implements Supplier {
    public final int mode;
    public final MainActivity activity;

    public ChartPointSupplier(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.mode) {
            case 0:
                return this.activity.sessionHub.bluetoothScanner;
            default:
                ArrayList readings = new ArrayList();
                Iterator it = activity.sessionHub.liveDevices().iterator();
                while (it.hasNext()) {
                    ChannelStatus channelStatus = (ChannelStatus) it.next();
                    Double value = PressureUnits.convertToBar(channelStatus.lastValue, channelStatus.unit);
                    Double lower = PressureUnits.convertToBar(channelStatus.channel.lower, channelStatus.unit);
                    Double upper = PressureUnits.convertToBar(channelStatus.channel.upper, channelStatus.unit);
                    // A device channel is left out whenever any of the three conversions returns
                    // null, so no reading is added with a missing value or bound.
                    if (value != null && lower != null && upper != null) {
                        // The subtitle joins the channel unit and the device label, with colons
                        // removed, using " · ". The last argument is the hub's freshness check for
                        // that channel.
                        readings.add(new LiveReading(channelStatus.channel.name, channelStatus.channel.unit + " · " + SessionHub.stripColons(channelStatus.label), value.doubleValue(), lower.doubleValue(), upper.doubleValue(), activity.sessionHub.isFresh(channelStatus)));
                    }
                }
                SessionHub sessionHub = activity.sessionHub;
                // Difference states are recomputed for the current time before they are read, so
                // the loop below sees up-to-date states.
                sessionHub.updateDifferenceStates(System.currentTimeMillis(), false);
                ArrayList liveDifferences = new ArrayList();
                Iterator stateIterator = sessionHub.differenceStates.values().iterator();
                while (stateIterator.hasNext()) {
                    ChannelStatus state = (ChannelStatus) stateIterator.next();
                    // Live states are gathered in a first pass, and their readings are built in a
                    // second pass.
                    if (sessionHub.isLive(state)) {
                        liveDifferences.add(state);
                    }
                }
                Iterator differenceIterator = liveDifferences.iterator();
                while (differenceIterator.hasNext()) {
                    ChannelStatus difference = (ChannelStatus) differenceIterator.next();
                    Double differenceValue = activity.sessionHub.differenceFor(difference.channel.name);
                    String name = difference.channel.name;
                    String unit = difference.channel.unit;
                    // A missing difference is given as 0.0, and the last constructor argument is
                    // false so it can be told apart from a real zero. The limits come unconverted
                    // from the channel config.
                    double value = differenceValue == null ? 0.0d : differenceValue.doubleValue();
                    RuleConfig channelConfig = difference.channel;
                    readings.add(new LiveReading(name, unit, value, channelConfig.lower, channelConfig.upper, differenceValue != null));
                }
                return readings;
        }
    }
}
