package app.ui2;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Frame layout measured as a square; the side is the width, or the smaller
 * of width and height when the height is bounded.
 */
public final class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context) { super(context); }
    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED height carries no usable size, so the width alone sets the side. For
        // example, 300 wide with at most 200 high gives 200 × 200.
        int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(0, side), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, side), MeasureSpec.EXACTLY));
    }
}
