package app.ui2;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;

import de.lanlerel.messen.MainActivity;

public final class StrokeAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final MainActivity activity;
    public final GradientDrawable drawable;
    public final int color;

    public StrokeAnimationListener(MainActivity mainActivity, GradientDrawable gradientDrawable, int color) {
        this.activity = mainActivity;
        this.drawable = gradientDrawable;
        this.color = color;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int[] colors = MainActivity.chartColors;
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.drawable.setStroke(this.activity.dpToPx(floatValue), this.color);
    }
}
