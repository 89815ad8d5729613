/*
 * Draws one measuring point as a rounded tile: a background and accent border, an optional tinted
 * inner border, a title with up to four signal bars, a large value scaled to fit, then optional
 * rows for temperature, humidity, min/max, range, MAC and a fill bar. Each row's visibility comes
 * from a boolean preference whose key starts with "compact.". One shared Paint and RectF are
 * reused by every drawing step, so each step sets style, color, typeface and size before it draws.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import de.lanlerel.messen.MainActivity;

import java.util.Collections;
import java.util.List;

/**
 * Compact tile that draws one measuring point.
 */
public final class MeasurementView extends View {
    public static final int defaultStyle;
    /** Displayed measurement value. */
    public double reading;
    /** Fill ratio of the bar. */
    public double fraction;
    /** Border color. */
    public int accentColor;
    /** Bar fill color. */
    public int barColor;
    /** Whether current values are available. */
    public boolean hasData;
    public String mac="";
    /**
     * Only "center" and "right" are checked, so any other value lays text out as left-aligned.
     */
    public String alignment="left"; // left|center|right
    public String unit="";
    /** Color of the temperature dot. */
    public int warnColor;
    public String title="";
    public int titleColor;
    public String minMax="";
    public double lastValue=Double.NaN;
    /**
     * Bars whose index is below this value get the border color; for example, 2 colors the first
     * two of the four bars.
     */
    public int signalLevel=-1; // 0..4 Signalbalken, -1 = keine Anzeige
    public final AppPreferences settings;
    public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds=new RectF();
    public String subtitle="";
    public String range="";
    /**
     * When this is null, the temperature row is skipped even if its option is enabled.
     */
    public Double temperature;
    public Double humidity; // null = kein Wert
    /**
     * Only emptiness is checked here: a non-empty list, together with data and colors, turns on
     * the inner border.
     */
    public List entries=Collections.EMPTY_LIST;

    static {
        defaultStyle=0;
    }

    public MeasurementView(MainActivity host) {
        super(host);
        settings=new AppPreferences(host);
        setFocusable(true);
        setClickable(true);
        setContentDescription(Strings.translate("Messpunkt öffnen"));
    }

    /**
     * The size is in dp and is multiplied by the app and system font scales. Bold is used if the
     * caller asks for it or if the bold setting is on. A too-wide string is cut so that the kept
     * part plus the ellipsis fits within width.
     */
    public final void drawText(Canvas canvas,String value,float start,float top,float size,int color,boolean bold,float width) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(bold || settings.isBold() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        float base=dp(size)*settings.getFontScale()*getResources().getConfiguration().fontScale;
        paint.setTextSize(base);
        String text=value;
        //zu lange Texte mit Auslassungszeichen kürzen
        if(paint.measureText(text)>width) text=text.substring(0,paint.breakText(text,true,Math.max(0f,width-paint.measureText("…")),null))+"…";
        // Centering 60 px of text in a 100 px width gives an offset of 20. The offset is clamped
        // at 0 below, so overflowing text starts at start.
        float offset=alignment.equals("center")?(width-paint.measureText(text))/2f:alignment.equals("right")?width-paint.measureText(text):0f;
        canvas.drawText(text,start+Math.max(0f,offset),top,paint);
    }

    /**
     * For example, "signal" is looked up as "compact.signal".
     */
    public final boolean isOptionEnabled(String key,boolean defaultValue) { return settings.prefs.getBoolean("compact."+key,defaultValue); }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width=getWidth(), height=getHeight(), pad=dp(10);
        // The combined font scale also multiplies the row spacing, so rows move apart as the text
        // grows.
        float scale=settings.getFontScale()*getResources().getConfiguration().fontScale;
        bounds.set(dp(2),dp(2),width-dp(2),height-dp(2));
        paint.setStyle(Paint.Style.FILL); paint.setColor(settings.getOnAccentColor());
        canvas.drawRoundRect(bounds,dp(13),dp(13),paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(settings.isHighContrast()?3:2)); paint.setColor(accentColor);
        canvas.drawRoundRect(bounds,dp(13),dp(13),paint);
        if(hasData && !settings.isMonochrome() && !entries.isEmpty()) {
            //innerer Rahmen: 12 % Richtung Rahmenfarbe gemischt
            bounds.inset(dp(3),dp(3)); paint.setStrokeWidth(dp(4)); int stroke=accentColor,from=settings.getOnAccentColor();
            // Each channel moves 12% of the way from the background color to the border color. A
            // channel going from 255 to 0 gives 255 - 30.6 = 224.4, which rounds to 224.
            paint.setColor(Color.rgb(Math.round(Color.red(from)+.12f*(Color.red(stroke)-Color.red(from))),Math.round(Color.green(from)+.12f*(Color.green(stroke)-Color.green(from))),Math.round(Color.blue(from)+.12f*(Color.blue(stroke)-Color.blue(from)))));
            canvas.drawRoundRect(bounds,dp(10),dp(10),paint);
        }
        float y=dp(17)*scale;
        // When signal bars are drawn, the title loses 22 dp of width so it does not run under
        // them.
        drawText(canvas,title,pad,y,11,titleColor,true,width-pad*2f-(isOptionEnabled("signal",true)&&signalLevel>=0?dp(22):0f));
        if(isOptionEnabled("signal",true)&&signalLevel>=0) {
            paint.setStyle(Paint.Style.FILL);
            for(int i=0;i<4;i++) {
                paint.setColor(i<signalLevel?settings.getBorderColor():settings.getTextColor());
                float h=dp(3+i*3);
                // Bar i is 3 dp wide at width-27dp+4dp·i. Its heights are 3, 6, 9 and 12 dp, and
                // all bars sit on the title baseline.
                canvas.drawRoundRect(width-dp(27)+dp(4)*i,y-h,width-dp(24)+dp(4)*i,y,dp(1),dp(1),paint);
            }
        }
        y+=dp(29)*scale; String value=hasData?MeasurementUtils.formatNumber(reading,lastValue)+" "+unit:Strings.translate("Warte …");
        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setColor(settings.getMonochromeColor());
        // maxWidth is at least 1, so very narrow views still give a positive divisor for the
        // shrink loop.
        paint.setTextAlign(Paint.Align.LEFT); paint.setTextSize(dp(25)*scale); float maxWidth=Math.max(1f,width-pad*2f-dp(1));
        // Unlike drawText, the value is shrunk rather than cut. A 120 px value with a 100 px limit
        // is scaled by about 0.817. At most four passes run.
        for(int i=0;i<4&&paint.measureText(value)>maxWidth;i++) paint.setTextSize(paint.getTextSize()*maxWidth/paint.measureText(value)*.98f);
        float valueWidth=paint.measureText(value);
        float valueX=pad+Math.max(0f,alignment.equals("center")?(width-pad*2f-valueWidth)/2f:alignment.equals("right")?width-pad*2f-valueWidth:0f);
        canvas.drawText(value,valueX,y,paint);
        // Without data, a notice is drawn and the method returns, so none of the detail rows
        // appear.
        if(!hasData){drawText(canvas,Strings.translate("Keine aktuellen Werte"),pad,y+dp(14)*scale,10,settings.getWarningColor(),false,width-pad*2f);return;}
        if(isOptionEnabled("temperature",true)&&temperature!=null) {
            y+=dp(16)*scale; paint.setStyle(Paint.Style.FILL); paint.setColor(settings.isMonochrome()?settings.getMonochromeColor():warnColor); canvas.drawCircle(pad+dp(3),y-dp(3),dp(3),paint);
            drawText(canvas,MeasurementUtils.formatNumber(temperature,.1)+" °C",pad+dp(12),y,12,settings.getMonochromeColor(),true,width-pad*2f-dp(12));
        }
        if(humidity!=null){y+=dp(16)*scale;drawText(canvas,Strings.translate("Luftfeuchte")+" "+MeasurementUtils.formatNumber(humidity,.1)+" %",pad,y,11,settings.getMonochromeColor(),true,width-pad*2f);}
        // Min/max, range, MAC and the bar are off by default, while signal and temperature default
        // to on.
        if(isOptionEnabled("minmax",false)){y+=dp(15)*scale;drawText(canvas,minMax,pad,y,10,settings.getHighlightColor(),false,width-pad*2f);}
        if(isOptionEnabled("range",false)){y+=dp(15)*scale;drawText(canvas,range,pad,y,10,settings.getHighlightColor(),false,width-pad*2f);}
        if(isOptionEnabled("mac",false)){y+=dp(15)*scale;drawText(canvas,mac,pad,y,10,settings.getHighlightColor(),false,width-pad*2f);}
        // A full-width track is drawn first, then a fill whose width is fraction times (width -
        // 2·pad). For example, 0.5 fills half of it.
        if(isOptionEnabled("bar",false)){y+=dp(12)*scale; paint.setStyle(Paint.Style.FILL); paint.setColor(settings.getTextColor()); canvas.drawRoundRect(pad,y,width-pad,y+dp(4),dp(2),dp(2),paint); paint.setColor(settings.isMonochrome()?settings.getMonochromeColor():barColor); canvas.drawRoundRect(pad,y,pad+(width-pad*2f)*(float)fraction,y+dp(4),dp(2),dp(2),paint);} 
    }

    /** Converts dp to pixels. */
    public final float dp(float value) { return value*getResources().getDisplayMetrics().density; }

    /** Sets the text alignment: left, center or right. */
    public void setTextAlignmentChoice(String value){alignment=value;}
}
