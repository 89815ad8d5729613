/*
 * Draws a pressure gauge for a calculator state, either as an analog dial with a 270° scale or as
 * a digital panel, and lets the user drag the needle to set a value by hand. onDraw works out the
 * dial radius and centre from the view size and the capped font scale. It also works out what
 * fraction of the range the value fills and sets the accessibility description, then hands off to
 * one of two draw methods. handleTouch turns a touch into an angle around the centre stored by the
 * last draw, then into a bar value for applyManualBar. One Paint and one RectF are shared by every
 * drawing step, so each step sets its own style, colour and width before it draws.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

public final class GaugeView2 extends View {

    public final GaugeCalculatorView state;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public float radius;
    /**
     * centerX and centerY are written only by onDraw, so touch handling works from the geometry of
     * the most recent frame, and from 0 before the first one.
     */
    public float centerX;
    public float centerY;

    public GaugeView2(GaugeCalculatorView state) {
        super(state.activity);
        this.state = state;
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setOnTouchListener(new TouchListener(this, state));
    }

    // Zeigerziehen ist nur im Analogmodus mit gültigem Wert und ohne Live-Quelle erlaubt.
    public static boolean handleTouch(GaugeView2 view, GaugeCalculatorView state, MotionEvent event) {
        if (state.sourceName.isEmpty() && state.hasResult && state.analogMode) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Stops a scrolling parent from taking over the gesture while the needle is
                // dragged; the flag is released again on ACTION_UP.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // atan2 measures screen angles clockwise from the right, and subtracting 135 puts
                // the start of the scale at 0. Adding 720 keeps the value positive before the
                // modulo. For example, a touch straight above the centre gives (-90 - 135 + 720) %
                // 360 = 135, which is fraction 0.5, and a touch to the right gives 225, which is
                // about 0.83.
                double angle = (Math.toDegrees(Math.atan2(event.getY() - view.centerY, event.getX() - view.centerX)) - 135.0 + 720.0) % 360.0;
                // Winkel außerhalb der 270°-Skala rasten am näheren Skalenende ein.
                double fraction = angle <= 270.0 ? angle / 270.0 : angle > 315.0 ? 0.0 : 1.0;
                double rangeLow = state.rangeLow;
                // Maps the fraction linearly onto the range in bar; for example, a range of 0 to
                // 10 with fraction 0.5 sets 5 bar.
                GaugeCalculatorView.applyManualBar(state, (state.rangeHigh - rangeLow) * fraction + rangeLow);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Lifting the finger counts as a click, so click listeners and accessibility
                // services see the drag as a finished action.
                view.performSuperClick();
                view.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
        }
        // Other actions are not consumed, and neither are any events while a live source is set,
        // no valid result exists or the digital mode is active.
        return false;
    }

    /**
     * Draws text centred on x. It is bold when strong is set or the preferences ask for bold, and
     * its size is in dp, scaled by the font scale capped at 1.30.
     */
    public final void drawText(Canvas canvas, String value, float x, float y, float size, int color,
            boolean strong, float maxWidth) {
        AppPreferences prefs = state.settings;
        paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        paint.setTypeface(strong || prefs.isBold() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        float pixelSize = state.dp(size) * Math.min(1.30f, prefs.getFontScale());
        paint.setTextSize(pixelSize);
        float measured = paint.getTextSize();
        // Shrinks text that is too wide in proportion; for example, a string measuring 200 px with
        // maxWidth 150 has its size multiplied by 0.75.
        if (paint.measureText(value) > maxWidth) paint.setTextSize(measured * maxWidth / paint.measureText(value));
        canvas.drawText(value, x, y, paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight(); centerX = width / 2f;
        AppPreferences prefs = state.settings;
        float fontScale = Math.min(1.3f,prefs.getFontScale());
        // Reserves room under the dial for the digital readout, 58 units when a second scale line
        // is shown and 39 otherwise, both scaled by the capped font scale.
        float digitalHeight = state.dualScale ? 58*fontScale : 39*fontScale;
        digitalHeight = state.dp(digitalHeight);
        float unitSpace = state.dp(18*fontScale);
        // Leaves the dial at least 80 dp of height even in very short views.
        float availableHeight = Math.max(state.dp(80), height - digitalHeight - unitSpace);
        // The radius is limited by 42 % of the width and by half of the free height minus a 10 dp
        // margin. For example, at 1 px per dp, a width of 400 and a free height of 300 give
        // min(168, 145) = 145. centerY then puts the top of the dial 5 dp below the top edge.
        radius = Math.min(width * .42f, (availableHeight - state.dp(10)) / 2f);
        centerY = state.dp(5) + radius;
        String fromUnit = GaugeCalculatorView.selectedItemText(state.fromUnitSpinner);
        String toUnit = GaugeCalculatorView.selectedItemText(state.toUnitSpinner);
        double fraction;
        if (state.hasResult) {
            double minimumValue = state.rangeLow;
            // The fraction is clamped to 0..1, so the needle and bar stop at the ends; for
            // example, 12.5 bar on a range of 0 to 10 draws as 1.
            fraction = Math.max(0d, Math.min(1d, (state.pressureValue - minimumValue) / (state.rangeHigh - minimumValue)));
        } else {
            fraction = 0d;
        }
        String description;
        if (state.hasResult) {
            // The description names the mode, the reading in the from unit and whether the value
            // can be dragged, so a screen reader gets what the drawing shows.
            description = Strings.localize(state.analogMode ? "Analoges" : "Digitales") + Strings.localize(" Rechner-Manometer: ")
                + GaugeCalculatorView.formatReading(PressureUnits.convertFromBar(state.pressureValue, fromUnit)) + " " + fromUnit + ". "
                + Strings.localize(state.sourceName.isEmpty() ? "Zum Ändern Zeiger ziehen." : "Livewert, nicht manuell verstellbar.");
        } else {
            description = Strings.localize("Rechner-Manometer ohne gültigen Wert");
        }
        setContentDescription(description);
        if (!state.analogMode) {
            drawDigitalGauge(canvas, fromUnit, toUnit, fraction, width, height);
            return;
        }
        drawAnalogGauge(canvas, fromUnit, toUnit, fraction, width, height, fontScale);
    }
    
    private void drawAnalogGauge(Canvas canvas, String fromUnit, String toUnit, double fraction, float width, float height,
            float fontScale) {
        AppPreferences prefs = state.settings;
        double minimumValue = state.rangeLow, maximumValue = state.rangeHigh;
        
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(prefs.getOnAccentColor()); canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(state.dp(2)); paint.setColor(prefs.getTextColor());
        canvas.drawCircle(centerX, centerY, radius, paint);
        bounds.set(centerX-radius*.9f ,centerY-radius*.9f ,centerX+radius*.9f ,centerY+radius*.9f );
        // The scale arc starts at 135° and sweeps 270° clockwise, from lower left to lower right,
        // the same span that handleTouch maps to fractions 0 to 1.
        paint.setStrokeWidth(radius * 0.065f); canvas.drawArc(bounds, 135, 270, false, paint);
        
        // The tolerance band covers the value plus or minus the tolerance, in bar. Its start is
        // clamped to 0..1 and its end only capped at 1, and the sweep is at least 1° so a tiny
        // band stays visible. For example, 5 ± 0.5 on a range of 0 to 10 spans fractions 0.45 to
        // 0.55, which is an arc from 256.5° sweeping 27°.
        if (state.hasResult && state.accuracyTolerance != null) {
            double startFraction = Math.max(0d, Math.min(1d, (state.pressureValue -state.accuracyTolerance-minimumValue)/(maximumValue-minimumValue)));
            double endFraction =
                Math.min(1d, (state.pressureValue +state.accuracyTolerance-minimumValue)/(maximumValue-minimumValue));
            paint.setColor(prefs.getBorderColor());
            canvas.drawArc(bounds, 135 + (float)startFraction * 270, Math.max(1f, (float)(endFraction - startFraction) * 270), false, paint);
        }
        // Draws 31 ticks 9° apart that together cover the 270° scale. Every fifth tick (index 0,
        // 5, …, 30) is major, so there are seven of them, each drawn longer and labelled.
        for (int index = 0; index <= 30; index++) {
            double angle = Math.toRadians(135 + index * 9); boolean major = index % 5 == 0;
            paint.setColor(major ? prefs.getHighlightColor() : prefs.getTextColor()); paint.setStrokeWidth(state.dp(major ? 1.5f : .8f));
            canvas.drawLine(centerX + (float)Math.cos(angle) * radius * .82f, centerY + (float)Math.sin(angle) * radius * .82f,
                centerX + (float)Math.cos(angle) * radius * (major ? .74f : .78f), centerY + (float)Math.sin(angle) * radius * (major ? .74f : .78f), paint);
            if (major && state.hasResult) {
                // The label value follows the tick's position on the range; for example, index 15
                // on a range of 0 to 10 is 5 bar, which is then converted to the display unit.
                double barValue = (state.rangeHigh - state.rangeLow) * index / 30d + state.rangeLow;
                float labelX = centerX + (float)Math.cos(angle) * radius * 0.61f; float labelY = centerY + (float)Math.sin(angle) * radius * 0.61f;
                drawText(canvas, GaugeCalculatorView.formatShortValue(PressureUnits.convertFromBar(barValue, fromUnit)), labelX, labelY, 11, prefs.getMonochromeColor(), true, radius * .4f);
                if (state.dualScale) drawText(canvas, GaugeCalculatorView.formatShortValue(PressureUnits.convertFromBar(barValue, toUnit)),
                    labelX, labelY + state.dp(11), 8, prefs.getHighlightColor(), false, radius * .38f);
            }
        }
        drawText(canvas, "ACME", centerX, centerY - radius * .35f, 12, prefs.getAccentColor(), true, radius);
        drawText(canvas, fromUnit + (state.dualScale ? " / " + toUnit :""), centerX, centerY - radius*.22f,10,prefs.getHighlightColor(), true, radius*1.1f);
        // The digital readout sits 28 scaled dp below the bottom of the dial, inside the height
        // reserved in onDraw.
        float digitalY = centerY + radius + state.dp(28*fontScale);
        drawText(canvas, state.hasResult ? GaugeCalculatorView.formatValue(PressureUnits.convertFromBar(state.pressureValue, fromUnit)) + " " + fromUnit :Strings.localize("Kein Wert"),centerX, digitalY, 23, prefs.getMonochromeColor(),true,width-state.dp(16));
        if (state.dualScale && state.hasResult) drawText(canvas,GaugeCalculatorView.formatValue(PressureUnits.convertFromBar(state.pressureValue,toUnit))+" "+toUnit,centerX,digitalY+state.dp(18*fontScale),12,prefs.getHighlightColor(),false,width-state.dp(16));
        if (state.hasResult) {
            // Uses the same angle formula as the ticks, so fraction 0.5 gives 270°, with the
            // needle pointing straight up.
            float angle = (float)Math.toRadians(135 + fraction * 270);
            paint.setColor(prefs.getAccentColor()); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(state.dp(3)); paint.setStrokeCap(Paint.Cap.ROUND);
            // The needle starts 12 % of the radius behind the hub and reaches 73 %, just inside
            // the major ticks.
            canvas.drawLine(centerX - (float) Math.cos(angle) * radius * .12f, centerY - (float) Math.sin(angle) * radius *  .12f,
                centerX + (float) Math.cos(angle) * radius * .73f, centerY + (float)Math.sin(angle) * radius * .73f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius * .065f, paint);
            paint.setColor(prefs.getOnAccentColor());
            canvas.drawCircle(centerX, centerY, radius * .025f, paint);
        }
        drawText(canvas, Strings.localize(state.sourceName.isEmpty() ? "Zeiger ziehen oder Regler nutzen" :"Messwert wird live übernommen"),
            centerX, height - state.dp(3), 11, prefs.getHighlightColor(), false, width - state.dp(12));
    }
    
    private void drawDigitalGauge(Canvas canvas, String fromUnit, String toUnit, double fraction, float width, float height) {
        float panelLeft = width * 0.07f, panelRight = width * 0.93f, panelTop = height * 0.08f, panelBottom = height * 0.87f;

        AppPreferences prefs = state.settings;
        // When the monochrome or high contrast preference is on, the fixed panel colours are
        // replaced by neutral ones.
        boolean bright = prefs.isMonochrome() || prefs.isHighContrast();
        int displayText = bright ? 0xff171717 : 0xff173c31;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bright ? prefs.getMonochromeColor() : 0xff005395);
        bounds.set(panelLeft,panelTop,panelRight,panelBottom);
        canvas.drawRoundRect(bounds, state.dp(22), state.dp(22), paint);
        drawText(canvas, "DIGI",centerX,panelTop + state.dp(28), 14, bright ? prefs.getOnAccentColor() : Color.WHITE, true, width *.7f);
        paint.setColor(bright ? 0xffededed:0xffe1efdc );
        bounds.set(panelLeft+state.dp(16), panelTop + state.dp(42), panelRight - state.dp(16), panelBottom - state.dp(27));
        canvas.drawRoundRect(bounds, state.dp(10), state.dp(10), paint);
        drawText(canvas, fromUnit, centerX, panelTop + state.dp(66), 13, displayText, true, width * .7f);
        drawText(canvas,
            state.hasResult ? GaugeCalculatorView.formatValue(PressureUnits.convertFromBar(state.pressureValue, fromUnit)) : Strings.localize("Kein Wert"), centerX,
            height * .50f, 40 ,displayText, true, width *.7f);
        if (state.dualScale && state.hasResult) drawText(canvas,
            GaugeCalculatorView.formatValue(PressureUnits.convertFromBar(state.pressureValue, toUnit)) + " " + toUnit, centerX, height * 0.61f, 15,displayText,true,width*.7f);
        paint.setColor(bright?0xffc5c5c5:0xffb1c8ae);
        // The progress bar is an 8 dp track near the bottom of the panel. The filled part is drawn
        // over it with the same rectangle cut to the value's fraction of the width, so fraction
        // 0.25 fills a quarter.
        bounds.set(panelLeft +state.dp(29), panelBottom -state.dp (48), panelRight-state.dp (29),panelBottom -state.dp (40));
        canvas.drawRoundRect(bounds, state.dp(3), state.dp(3), paint);
        paint.setColor(bright ? Color.DKGRAY : 0xff286d50);
        bounds.right = bounds.left + bounds.width()*(float)fraction ; // Balken anteilig füllen
        canvas.drawRoundRect(bounds, state.dp(3), state. dp(3), paint);
        drawText(canvas,Strings.localize("DIGITALE RECHNERANZEIGE"),centerX, height *.97f, 10, prefs. getHighlightColor(), true, width*.9f);
    }

    /**
     * Gives the static handleTouch access to the View click logic, which it cannot call through
     * super itself.
     */
    private boolean performSuperClick() {
        return super.performClick();
    }
}
