/*
 * Shows one rendered PDF page bitmap, fitted to the view and centred, with pinch zoom and
 * one-finger panning. computeScale multiplies the fit-to-view scale by zoom. clampOffset keeps the
 * pan offset within the page's overflow, and onDraw applies both before drawing. Each touch event
 * is passed to a ScaleGestureDetector with a PinchZoomListener before panning is handled. zoomBy
 * keeps zoom between 1 and 5 and clamps the offset again.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import de.lanlerel.messen.PDFViewerActivity;

public final class PdfPageView
extends View {
    public Bitmap bitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public float zoom = 1.0f;
    public float offsetX;
    public float offsetY;
    public float lastTouchX;
    public float lastTouchY;
    public final ScaleGestureDetector scaleDetector;

    /**
     * Each offset may move at most half the overflow. For example, a 1000 px wide bitmap at scale
     * 1.2 in an 800 px view overflows by 400, so offsetX stays within ±200. A page smaller than
     * the view gets 0 and stays centred.
     */
    public void clampOffset() {
        if (this.bitmap == null) return;
        float scale = this.computeScale();
        float maxX = Math.max(0.0f, (this.bitmap.getWidth() * scale - this.getWidth()) / 2.0f);
        float maxY = Math.max(0.0f, (this.bitmap.getHeight() * scale - this.getHeight()) / 2.0f);
        this.offsetX = Math.max(-maxX, Math.min(maxX, this.offsetX));
        this.offsetY = Math.max(-maxY, Math.min(maxY, this.offsetY));
    }

    /**
     * The smaller ratio fits the whole page. For example, a 1080×1920 view and a 2000×2800 bitmap
     * give min(0.54, 0.686) = 0.54.
     */
    public float computeScale() {
        if (this.bitmap == null) return 1.0f;
        float fit = Math.min((float)this.getWidth() / (float)this.bitmap.getWidth(), (float)this.getHeight() / (float)this.bitmap.getHeight());
        return fit * this.zoom;
    }

    public PdfPageView(PDFViewerActivity context) {
        super(context);
        this.setBackgroundColor(Color.rgb(222, 229, 238));
        this.scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener(this));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        this.scaleDetector.onTouchEvent(motionEvent);
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.lastTouchX = motionEvent.getX();
            this.lastTouchY = motionEvent.getY();
            return true;
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // Continue from a finger that stays down.
            int remaining = motionEvent.getActionIndex() == 0 ? 1 : 0;
            this.lastTouchX = motionEvent.getX(remaining);
            this.lastTouchY = motionEvent.getY(remaining);
            return true;
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Panning is skipped during a pinch or with several fingers, but the anchor below is
            // still updated so the next pan starts from the current position.
            if (!this.scaleDetector.isInProgress() && motionEvent.getPointerCount() == 1) {
                this.offsetX = motionEvent.getX() - this.lastTouchX + this.offsetX;
                this.offsetY = motionEvent.getY() - this.lastTouchY + this.offsetY;
                this.clampOffset();
                this.invalidate();
            }
            this.lastTouchX = motionEvent.getX();
            this.lastTouchY = motionEvent.getY();
        }
        // A finished touch reports a click so that accessibility services see the view as
        // clickable.
        if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) return true;
        super.performClick();
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.bitmap == null) return;
        float scale = this.computeScale();
        // The clamp is repeated here because the view size, and with it the allowed offset, can
        // change between touches.
        this.clampOffset();
        canvas.save();
        // This offset centres the scaled page; the pan offset is then added on top.
        canvas.translate((this.getWidth() - this.bitmap.getWidth() * scale) / 2.0f + this.offsetX, (this.getHeight() - this.bitmap.getHeight() * scale) / 2.0f + this.offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, this.paint);
        canvas.restore();
    }

    public void zoomBy(float factor) {
        // For example, zoom 4 × factor 1.5 = 6 is capped at 5, and zoom 1 × 0.5 stays at 1.
        this.zoom = Math.max(1.0f, Math.min(5.0f, this.zoom * factor));
        this.clampOffset();
        this.invalidate();
    }
}
