/*
 * Passes each touch event on the view to GaugeView2.handleTouch, together with the gauge and its
 * calculator state. The boolean it returns tells Android whether the event was consumed.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

public final class TouchListener implements View.OnTouchListener {
    public final GaugeView2 owner;
    public final GaugeCalculatorView state;

    public TouchListener(GaugeView2 owner, GaugeCalculatorView state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return GaugeView2.handleTouch(owner, state, event);
    }
}
