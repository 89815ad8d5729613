/*
 * Pads the alarm edge overlay by the system-bar and display-cutout insets so its content stays
 * clear of them. It returns the insets unchanged, so they keep propagating.
 */
package app.ui2;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final AlarmEdgeView target;

    public InsetsPaddingListener(AlarmEdgeView overlay) {
        target = overlay;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars =
                insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        target.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
