/*
 * Animates a drawable's stroke width. On each animator frame it reads a Float in dp, converts it
 * with the activity's dpToPx, and reapplies the stroke with a fixed color.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;

import de.lanlerel.messen.MainActivity;

public final class StrokeAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final MainActivity activity;
    public final GradientDrawable drawable;
    public final int color;

    public StrokeAnimationListener(MainActivity activity, GradientDrawable drawable, int color) {
        this.activity = activity;
        this.drawable = drawable;
        this.color = color;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Float values, as ValueAnimator.ofFloat does. Any other type
        // throws ClassCastException.
        float strokeWidth = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.drawable.setStroke(this.activity.dpToPx(strokeWidth), this.color);
    }
}
