/*
 * Draws one stroked line icon, picked by iconType, in a single color on a 28 by 28 design grid
 * scaled to the view's size. Every shape is given in grid coordinates and drawn with the same
 * round-capped, round-joined stroke.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import de.lanlerel.messen.MainActivity;

public final class IconView extends View {
    public final int iconType;
    public final int color;
    /**
     * Reused on every draw; onDraw sets all of its style values again before drawing.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconView(MainActivity activity, int iconType, int color) {
        super(activity);
        this.iconType = iconType;
        this.color = color;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Maps the grid to the view: a 56 by 56 pixel view gets factor 2, so the 1.9 stroke is
        // drawn 3.8 pixels wide.
        canvas.scale(getWidth() / 28f, getHeight() / 28f);
        paint.setColor(color);
        paint.setStrokeWidth(1.9f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        switch (iconType) {
            // Type 0: a roof from (3,13) over (14,4) to (25,13), and a house outline with a
            // doorway from x 11 to 17.
            case 0 -> {
                path.moveTo(3f, 13f);
                path.lineTo(14f, 4f);
                path.lineTo(25f, 13f);
                path.moveTo(6f, 11f);
                path.lineTo(6f, 24f);
                path.lineTo(11f, 24f);
                path.lineTo(11f, 17f);
                path.lineTo(17f, 17f);
                path.lineTo(17f, 24f);
                path.lineTo(22f, 24f);
                path.lineTo(22f, 11f);
                canvas.drawPath(path, paint);
            }
            // Type 1: a single path of diagonals that crosses a vertical stroke running from y 3
            // to y 25.
            case 1 -> {
                path.moveTo(8f, 7f);
                path.lineTo(20f, 19f);
                path.lineTo(14f, 25f);
                path.lineTo(14f, 3f);
                path.lineTo(20f, 9f);
                path.lineTo(8f, 21f);
                canvas.drawPath(path, paint);
            }
            // Type 2: a dial arc that starts at 135 degrees and sweeps 270, leaving the gap at the
            // bottom, with a needle to (21,8), a hub circle and three tick marks.
            case 2 -> {
                canvas.drawArc(3f, 4f, 25f, 26f, 135f, 270f, false, paint);
                canvas.drawLine(14f, 15f, 21f, 8f, paint);
                canvas.drawCircle(14f, 15f, 2f, paint);
                canvas.drawLine(6f, 20f, 8f, 18f, paint);
                canvas.drawLine(7f, 8f, 9f, 10f, paint);
                canvas.drawLine(14f, 5f, 14f, 8f, paint);
            }
            // Type 3: a rounded case, a display rectangle and a 3 by 2 grid of points at x 9, 14,
            // 19 and y 15, 21; the round cap draws each point as a dot as wide as the stroke.
            case 3 -> {
                canvas.drawRoundRect(5f, 2f, 23f, 26f, 3f, 3f, paint);
                canvas.drawRect(8f, 5f, 20f, 10f, paint);
                for (int x = 9; x <= 19; x += 5) {
                    for (int y = 15; y <= 22; y += 6) {
                        canvas.drawPoint(x, y, paint);
                    }
                }
            }
            // Type 4: a closed outline with a raised tab on the upper left.
            case 4 -> {
                path.moveTo(3f, 9f);
                path.lineTo(3f, 5f);
                path.lineTo(11f, 5f);
                path.lineTo(14f, 9f);
                path.lineTo(25f, 9f);
                path.lineTo(24f, 24f);
                path.lineTo(4f, 24f);
                path.close();
                canvas.drawPath(path, paint);
            }
            // Default: two circles around (14,14) and eight spokes, one every 45 degrees, running
            // from radius 9 to radius 12.
            default -> {
                canvas.drawCircle(14f, 14f, 8f, paint);
                canvas.drawCircle(14f, 14f, 3f, paint);
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * i / 4.0;
                    canvas.drawLine(
                            14f + (float) Math.cos(angle) * 9f,
                            14f + (float) Math.sin(angle) * 9f,
                            14f + (float) Math.cos(angle) * 12f,
                            14f + (float) Math.sin(angle) * 12f,
                            paint);
                }
            }
        }
        // Undoes the scale so it does not carry over to later drawing on this canvas.
        canvas.restore();
    }
}
