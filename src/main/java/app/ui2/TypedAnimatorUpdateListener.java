/*
 * Applies each animation frame's value to a target chosen by type. Type 0 stores a float alpha in
 * an AlarmEdgeView and redraws it, type 1 sets a GradientDrawable's colour from an int, and any
 * other type sets a View's alpha. The animator must produce values of the matching boxed type, or
 * the cast fails.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class TypedAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
  public final int type;
  public final Object target;

  public TypedAnimatorUpdateListener(Object target, int type) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animator) {
    switch (type) {
      case 0: {
        final AlarmEdgeView edgeView = (AlarmEdgeView) target;
        edgeView.alpha = (Float) animator.getAnimatedValue();
        // The view only shows the new alpha after invalidate schedules a redraw.
        edgeView.invalidate();
        break;
      }
      case 1: {
        final GradientDrawable drawable = (GradientDrawable) target;
        drawable.setColor(((Integer) animator.getAnimatedValue()).intValue());
        break;
      }
      default: {
        final View view = (View) target;
        view.setAlpha(((Float) animator.getAnimatedValue()).floatValue());
      }
    }
  }
}
