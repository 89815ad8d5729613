package app.ui2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Draws a schematic cylinder and fills the pressurised side chosen in loadSideSpinner.
 */
public final class CylinderView extends View {
    public final GaugeCalculatorView panel;
    public final Paint fillPaint = new Paint(1);
    public final RectF bounds = new RectF();

    public CylinderView(GaugeCalculatorView gaugeCalculatorView) {
        super(gaugeCalculatorView.activity);
        this.panel = gaugeCalculatorView;
        setContentDescription(Strings.localize("Schematischer Hydraulikzylinder mit ausgewählter beaufschlagter Seite"));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float f = 0.08f * width;
        float f2 = 0.78f * width;
        float f3 = 0.2f * height;
        float f4 = height * 0.7f;
        float f5 = 0.49f * width;
        GaugeCalculatorView gaugeCalculatorView = panel;
        AppPreferences preferences = gaugeCalculatorView.settings;
        boolean rodSide = false;
        // With no spinner the piston side is drawn; position 1 means the rod side.
        if (gaugeCalculatorView.loadSideSpinner != null) {
            rodSide = gaugeCalculatorView.loadSideSpinner.getSelectedItemPosition() == 1;
        }
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(preferences.getTextColor());
        bounds.set(f, f3, f2, f4);
        canvas.drawRoundRect(bounds, gaugeCalculatorView.dp(10.0f), gaugeCalculatorView.dp(10.0f), fillPaint);
        fillPaint.setColor(preferences.getOnAccentColor());
        bounds.inset(gaugeCalculatorView.dp(4.0f), gaugeCalculatorView.dp(4.0f));
        canvas.drawRect(bounds, fillPaint);
        // A fixed colour unless monochrome mode is set.
        fillPaint.setColor(preferences.isMonochrome() ? preferences.getHighlightColor() : -11155218);
        if (rodSide) {
            // The fill stops 9 dp from the piston centre, clear of the 14 dp piston drawn next,
            // and stays 5 dp inside the body.
            canvas.drawRect(f5 + gaugeCalculatorView.dp(9.0f), f3 + gaugeCalculatorView.dp(5.0f), f2 - gaugeCalculatorView.dp(5.0f), f4 - gaugeCalculatorView.dp(5.0f), fillPaint);
        } else {
            canvas.drawRect(f + gaugeCalculatorView.dp(5.0f), f3 + gaugeCalculatorView.dp(5.0f), f5 - gaugeCalculatorView.dp(9.0f), f4 - gaugeCalculatorView.dp(5.0f), fillPaint);
        }
        fillPaint.setColor(preferences.getHighlightColor());
        canvas.drawRect(f5 - gaugeCalculatorView.dp(7.0f), f3 + gaugeCalculatorView.dp(4.0f), f5 + gaugeCalculatorView.dp(7.0f), f4 - gaugeCalculatorView.dp(4.0f), fillPaint);
        // The rod runs from the piston to 94 % of the width, between 38 % and 52 % of the height.
        canvas.drawRect(f5 + gaugeCalculatorView.dp(7.0f), height * 0.38f, width * 0.94f, height * 0.52f, fillPaint);
        fillPaint.setColor(preferences.getMonochromeColor());
        fillPaint.setTextSize(gaugeCalculatorView.dp(14.0f));
        fillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Strings.localize(rodSide ? "← Stangenseite" : "Kolbenseite →"), width * 0.46f, height * 0.91f, fillPaint);
    }
}
