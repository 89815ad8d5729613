/*
 * Draws a schematic hydraulic cylinder whose fluid-filled side follows the load-side spinner of
 * the host GaugeCalculatorView. Every coordinate is a fraction of the current view size, and
 * insets come from panel.dp, so the drawing scales with the view. Colours come from the panel's
 * AppPreferences, and one paint and one bounds rectangle are reused for each shape.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class CylinderView extends View {
    public final GaugeCalculatorView panel;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public CylinderView(GaugeCalculatorView panel) {
        super(panel.activity);
        this.panel = panel;
        setContentDescription(Strings.localize("Schematischer Hydraulikzylinder mit ausgewählter beaufschlagter Seite"));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The body spans 8% to 78% of the width and 20% to 70% of the height, with the piston
        // centred at 49%. On a 400 by 200 view the body runs from x 32 to 312 and y 40 to 140, and
        // the piston sits at x 196.
        float width = getWidth();
        float height = getHeight();
        float left = 0.08f * width;
        float right = 0.78f * width;
        float top = 0.2f * height;
        float bottom = height * 0.7f;
        float pistonX = 0.49f * width;
        AppPreferences preferences = panel.settings;
        boolean rodSide = false;
        // Until the spinner exists, the piston side is shown; position 1 selects the rod side.
        if (panel.loadSideSpinner != null) {
            rodSide = panel.loadSideSpinner.getSelectedItemPosition() == 1;
        }
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(preferences.getTextColor());
        bounds.set(left, top, right, bottom);
        canvas.drawRoundRect(bounds, panel.dp(10.0f), panel.dp(10.0f), fillPaint);
        fillPaint.setColor(preferences.getOnAccentColor());
        // Insetting bounds by 4 dp leaves a 4 dp outline in the text colour around the inner fill.
        bounds.inset(panel.dp(4.0f), panel.dp(4.0f));
        canvas.drawRect(bounds, fillPaint);
        // In monochrome mode the fluid uses the highlight colour; otherwise it uses a fixed colour
        // constant.
        fillPaint.setColor(preferences.isMonochrome() ? preferences.getHighlightColor() : -11155218);
        // The fluid runs from 9 dp beside the piston's centre to 5 dp inside the body wall on the
        // chosen side.
        if (rodSide) {
            canvas.drawRect(pistonX + panel.dp(9.0f), top + panel.dp(5.0f), right - panel.dp(5.0f), bottom - panel.dp(5.0f), fillPaint);
        } else {
            canvas.drawRect(left + panel.dp(5.0f), top + panel.dp(5.0f), pistonX - panel.dp(9.0f), bottom - panel.dp(5.0f), fillPaint);
        }
        fillPaint.setColor(preferences.getHighlightColor());
        // The piston is 14 dp wide. The rod runs from its right face to 94% of the width, between
        // 38% and 52% of the height, past the body's right end.
        canvas.drawRect(pistonX - panel.dp(7.0f), top + panel.dp(4.0f), pistonX + panel.dp(7.0f), bottom - panel.dp(4.0f), fillPaint);
        canvas.drawRect(pistonX + panel.dp(7.0f), height * 0.38f, width * 0.94f, height * 0.52f, fillPaint);
        fillPaint.setColor(preferences.getMonochromeColor());
        fillPaint.setTextSize(panel.dp(14.0f));
        fillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        // The label is centred at 46% of the width, near the bottom edge.
        canvas.drawText(Strings.localize(rodSide ? "← Stangenseite" : "Kolbenseite →"), width * 0.46f, height * 0.91f, fillPaint);
    }
}
