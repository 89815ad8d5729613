/*
 * Sets the analog flag of each RuleConfig it receives to the value fixed at construction, so it
 * can be handed to DeviceStore.updateDeviceWith.
 */
package app.ui2;

import java.util.function.Consumer;

public final class AnalogFlagSetter implements Consumer
{
    public final boolean analog;
    
    public AnalogFlagSetter(final boolean analog) {
        super();
        this.analog = analog;
    }
    
    @Override
    public final void accept(final Object o) {
        final RuleConfig device = (RuleConfig) o;
        device.analog = this.analog;
    }
}
