/*
 * Draws a rounded alarm border inside the view's padding while alarmActive is set, and pulses its
 * strength with an animator when the alarm is also armed. startPulse rebuilds the animator and
 * runs on attach and on each window visibility change; detaching cancels it. onDraw reads alpha
 * for both the stroke width and the opacity, so one value drives the whole pulse.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import de.lanlerel.messen.MainActivity;

public final class AlarmEdgeView extends View {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final AppPreferences settings;
    /**
     * Pulse strength: between 0.35 and 1 while animating, and 1 when steady.
     */
    public float alpha = 1.0F;
    /**
     * Neither flag is set in this class. onDraw draws only when alarmActive is true, and
     * startPulse animates only when both flags are true.
     */
    public boolean alarmActive;
    public boolean armed;
    public ValueAnimator animator;

    public AlarmEdgeView(MainActivity activity) {
        super(activity);
        this.settings = new AppPreferences(activity);
        this.setTag("alarm-edge");
        this.setClickable(false);
        this.setFocusable(false);
        // The decorative border is skipped by accessibility services.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this));
    }

    /**
     * Always cancels the previous animator and resets alpha to 1. When pulsing is not allowed, a
     * steady full-strength border remains.
     */
    public final void startPulse() {
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }

        this.alpha = 1.0F;
        // Pulsing also needs reduce-motion off, system animators enabled, and the view attached
        // and visible, so a hidden window runs no animator.
        if (this.alarmActive && this.armed && !this.settings.isReduceMotion() && ValueAnimator.areAnimatorsEnabled() && this.isAttachedToWindow() && this.getWindowVisibility() == View.VISIBLE) {
            // Alpha runs from 0.35 to 1 and back without end, taking 1.5 s per direction.
            this.animator = ValueAnimator.ofFloat(new float[]{0.35F, 1.0F});
            this.animator.setDuration(1500L);
            this.animator.setRepeatCount(ValueAnimator.INFINITE);
            this.animator.setRepeatMode(ValueAnimator.REVERSE);
            this.animator.addUpdateListener(new TypedAnimatorUpdateListener(this, 0));
            this.animator.start();
        }

    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.startPulse();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The infinite animator is cancelled here so it does not outlive the view; a later attach
        // restarts it through startPulse.
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.alarmActive) {
            float density = this.getResources().getDisplayMetrics().density;
            // The border sits 6 dp inside the padding. For example, at density 2 a 400 px wide
            // view with no padding spans x from 12 to 388.
            float inset = 6.0F * density;
            float left = (float)this.getPaddingLeft() + inset;
            float top = (float)this.getPaddingTop() + inset;
            float right = (float)(this.getWidth() - this.getPaddingRight()) - inset;
            float bottom = (float)(this.getHeight() - this.getPaddingBottom()) - inset;
            this.bounds.set(left, top, right, bottom);
            // Nothing is drawn when the view is too small for the inset, for example under 12 dp
            // in either dimension with no padding.
            if (!(this.bounds.width() <= 0.0F) && !(this.bounds.height() <= 0.0F)) {
                this.strokePaint.setStyle(Paint.Style.STROKE);
                // Width runs from 4 dp at alpha 0 to 7 dp at alpha 1. At the pulse minimum of 0.35
                // it is 5.05 dp, and the opacity is round(255 × 0.35) = 89.
                this.strokePaint.setStrokeWidth((4.0F + 3.0F * this.alpha) * density);
                // Monochrome mode replaces the fixed colour constant with the user's chosen
                // colour.
                this.strokePaint.setColor(this.settings.isMonochrome() ? this.settings.getMonochromeColor() : -3072183);
                this.strokePaint.setAlpha(Math.round(255.0F * this.alpha));
                float radius = 18.0F * density;
                canvas.drawRoundRect(this.bounds, radius, radius, this.strokePaint);
            }
        }

    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Called from the View constructor before settings is assigned
        if (this.settings != null) {
            this.startPulse();
        }

    }
}
