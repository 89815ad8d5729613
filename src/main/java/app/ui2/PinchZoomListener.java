/*
 * Passes each pinch step's incremental scale factor to the page view's zoomBy. Returning true lets
 * the detector reset the factor, so each step is relative to the previous one.
 */
package app.ui2;

import android.view.ScaleGestureDetector;

public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final PdfPageView scaleTarget;

    public PinchZoomListener(PdfPageView pageView) {
        scaleTarget = pageView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scaleTarget.zoomBy(detector.getScaleFactor());
        return true;
    }
}
