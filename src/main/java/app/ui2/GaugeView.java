/*
 * Draws one measurement either as a 270-degree dial with a needle or as a horizontal bar with a
 * marker, plus zone colouring, tick labels, value text and an optional sensor-temperature panel.
 * updateReading is the entry point: it moves itself onto the main thread, validates range and
 * thresholds, sets hasRange and hasValue, rebuilds the accessibility text and invalidates. onDraw
 * then re-reads the theme colours and hands off to the circular or linear routine. A non-null
 * zones list replaces the three threshold zones. The single Paint, RectF and Path are shared by
 * all helpers, so each use sets them up again first.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;

import de.lanlerel.messen.MainActivity;

import java.text.NumberFormat;
import java.util.List;

public final class GaugeView extends View {
    /**
     * Canvas angles run clockwise from the positive x axis, so the dial starts at lower left (135)
     * and ends at lower right (135 + 270 = 405, i.e. 45). SENSOR_TEMP_ANGLE marks where the bottom
     * temperature segment meets the circle.
     */
    private static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f,
    SENSOR_TEMP_ANGLE = 46f;
    /**
     * Shared across instances; MEDIUM is used for bold text or when the theme asks for bold.
     */
    public static final Typeface
        REGULAR = Typeface.create("sans-serif", Typeface.NORMAL),
        MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Reused for every shape and text; fill and stroke reset style and colour before each drawing
     * call.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final AppPreferences theme;
    /**
     * Reused as arc bounds, value card, sensor-segment oval and linear bar, and set again before
     * each of those uses.
     */
    public final RectF arcRect = new RectF();
    public final Path path = new Path();
    public final float density;
    /**
     * Placeholder range and thresholds until updateReading replaces them.
     */
    public double maxValue = 600.0, value;
    public double minValue, warnThreshold = 400.0,
    alarmThreshold = 500.0;
    public String unit = "bar";
    public boolean hasRange, hasValue, circular = true,
    compact;
    public int valueColor, textColor, ringColor, lowZoneColor,
    midZoneColor, highZoneColor, accentColor = Color.rgb(
            21, 94, 168);
    public String label = "ACMEGAUGE";
    /**
     * Each zone's value is a fraction 0..1 of the range, and its area runs from there to the next
     * entry's value, or to 1.0 for the last entry.
     */
    public List<MeasuredValue> zones;
    /**
     * NaN means formatValue falls back to its own fraction-digit rule instead of
     * MeasurementUtils.formatNumber.
     */
    public double resolution = Double.NaN;
    public List<ColorRange> temperatureBands;
    /**
     * Null when no finite temperature was supplied; the temperature panel is drawn only when this
     * is set and a value is present.
     */
    public Double sensorTemperature;

    public GaugeView( MainActivity activity ){
        super( activity );
        theme = new AppPreferences( activity );
        density = getResources( ).getDisplayMetrics( ).density;
        setImportantForAccessibility( IMPORTANT_FOR_ACCESSIBILITY_YES );
        setFocusable( true );
        // Initial accessibility text stating no reading has arrived yet; updateReading replaces
        // it.
        setContentDescription(
            Strings.translate("Messinstrument. Noch kein Messwert empfangen.") );
    }

    @Override
    public final void onMeasure( int widthMeasureSpec, int heightMeasureSpec ){
        // Asks for 360 x 260 dp, which resolveSize trims to whatever the parent's measure specs
        // allow.
        setMeasuredDimension(
            resolveSize( Math.round( 360f * density ), widthMeasureSpec ),
            resolveSize( Math.round( 260f * density ), heightMeasureSpec ) );
    }

    @Override
    public final void onDraw( Canvas c ){
        super.onDraw( c );
        // Colours are re-read on every draw, so theme changes show on the next invalidate without
        // extra wiring.
        updateColors( );
        float w = getWidth( ) - getPaddingLeft( ) - getPaddingRight( ),
        h = getHeight( ) - getPaddingTop( ) - getPaddingBottom( );
        // Below 40 dp of content in either direction nothing is drawn at all.
        if( w < 40f * density || h < 40f * density ) return;
        c.save( );
        // Shifts the origin past the padding so both routines can work in 0..w, 0..h; restore
        // below undoes the shift.
        c.translate( getPaddingLeft( ), getPaddingTop( ) );
        if( circular ) drawCircularGauge( c, w, h );
        else drawLinearGauge( c, w, h );
        c.restore( );
    }

    private void drawCircularGauge( Canvas c, float w, float h ){
        // Example, density 1, 360 x 260, not compact: side = min(336, 238) = 238, r = 119, arc =
        // 110.67, arcWidth about 7.7. With range 0..600 and warn 400, warnSweep = 0.667 x 270 =
        // 180 degrees.
        float side = Math.min(
            w - ( compact ? 8f : 24f ) * density, h -
            ( compact ? 8f : 22f ) * density ), cx = w / 2f, cy = h / 2f,
        r = side / 2f, scale = r / 106f, arc = r * .93f, arcWidth =
        r * .065f, warnSweep = normalize( warnThreshold ) * SWEEP_ANGLE,
        alarmSweep = normalize( alarmThreshold ) * SWEEP_ANGLE;
        // Filled face first, then the outline ring drawn over its edge.
        fill( theme.getSurfaceColor( ) );
        c.drawCircle( cx, cy, r, paint );
        stroke( ringColor, Math.max( density,
                r * .012f ) );
        c.drawCircle( cx, cy, r, paint );
        arcRect.set(
            cx - arc, cy - arc, cx + arc, cy + arc );
        // Custom zones need both a valid range and at least one entry; a zone at fraction 0.5
        // starts at 135 + 135 = 270 degrees, straight up.
        if( hasRange && zones != null && !zones.isEmpty( ) ){
            for( int i = 0; i < zones.size( ); i++ ){
                MeasuredValue zone = zones.get( i );
                double next = i + 1 < zones.size( ) ? zones.get( i + 1 ).value : 1.0;
                drawArc( c, theme.isMonochrome( ) ? valueColor :
                    zone.color, (float) zone.value * SWEEP_ANGLE + START_ANGLE, (float)( next -
                    zone.value ) * SWEEP_ANGLE, arcWidth );
            }
        }else if( zones == null ){
            // Without a valid range the three segments are still drawn, all in the ring colour.
            drawArc( c, hasRange ? lowZoneColor :
                ringColor, START_ANGLE, warnSweep, arcWidth );
            drawArc( c, hasRange ? midZoneColor :
                ringColor, START_ANGLE + warnSweep, alarmSweep - warnSweep, arcWidth );
            drawArc( c, hasRange ? highZoneColor :
                ringColor, START_ANGLE + alarmSweep, SWEEP_ANGLE - alarmSweep, arcWidth );
        }
        // 31 ticks, 9 degrees apart, cover 270 degrees; t = 0, 5, ..., 30 gives 7 major ticks.
        for( int t = 0; t <= 30; t++ ){
            float angle = START_ANGLE + t * 9f;
            boolean major = t % 5 == 0;
            float outer = r * .84f, inner = ( major ? .755f : .805f ) * r;
            stroke( major ? textColor :
                ringColor, Math.max( density * .75f, r * ( major ? .012f : .006f ) ) );
            c.drawLine(
                point( cx, outer, angle ), pointY( cy, outer, angle ),
                point( cx, inner, angle ), pointY( cy, inner, angle ), paint );
            // On small dials (r at most 65 dp) only t = 0, 15 and 30 are labelled, i.e. start,
            // middle and end.
            if( major && hasRange && ( r > 65f * density || t % 15 == 0 ) ){
                // For range 0..600, t = 10 gives 200.
                double tickValue = minValue + ( maxValue - minValue ) * t / 30.0;
                drawText( c, formatAxisValue( tickValue ), point( cx, r * .66f, angle ), pointY( cy, r * .66f, angle ) + 3.2f * scale,
                    Math.max( density * 5f, 9.5f * scale ), textColor, false, r * .48f );
            }
        }
        String title = label == null ? ""
            : label;
        drawText( c, title, cx, cy - r * .4f, r * .105f,
            theme.isMonochrome( ) ? valueColor : theme.isDarkMode(
            ) ? theme.getAccentColor( ) : accentColor, true, r * 1.04f );
        drawText( c, unit, cx, cy - r * .25f, r * .095f,
            textColor, false, r * .85f );
        // With a sensor temperature present the value card moves up from 0.58..0.81 r to
        // 0.14..0.33 r, freeing the lower part for the temperature segment.
        float cardTop = sensorTemperature == null ? .58f :
            .14f;
        float cardBottom = sensorTemperature == null ? .81f :
            .33f;
        // The card reaches 0.06 r below the value text's baseline, which sits at cardBottom.
        arcRect.set( cx - r * .45f, cy + cardTop * r, cx + r * .45f, cy + ( cardBottom + .06f ) * r );
        fill( theme.getSurfaceColor( ) );
        c.drawRoundRect( arcRect, r * .05f, r * .05f, paint );
        drawText( c, hasValue ? formatValue( value ) : Strings.translate("Kein Messwert"), cx,
            cy + cardBottom * r, r * ( hasValue ? .2f : .105f ), hasValue ? valueColor :
            textColor, hasValue, r * .87f );
        // Builds the lower circle segment: chord ends lie on the circle at 46 degrees each side of
        // straight down (cos 46 about 0.695 r across, sin 46 about 0.719 r down).
        if( hasValue && sensorTemperature != null ){
            float rise = (float) Math.cos( Math.toRadians( SENSOR_TEMP_ANGLE ) ) * r;
            float drop = (float) Math.sin( Math.toRadians( SENSOR_TEMP_ANGLE ) ) * r;
            path.reset( );
            path.moveTo( cx - rise, cy + drop );
            // The chord bows downward through a control point 0.4 r below centre, ending at the
            // lower-right point where the arc starts.
            path.quadTo(
                cx, cy + r * .4f, cx + rise, cy + drop );
            arcRect.set(
                cx - r, cy - r, cx + r, cy + r );
            // Sweeps 180 - 92 = 88 degrees clockwise along the rim from 46 to 134 degrees, back to
            // the lower-left start, so close() seals the shape.
            path.arcTo(
                arcRect, SENSOR_TEMP_ANGLE, 180f - 2f * SENSOR_TEMP_ANGLE, false );
            path.close( );
            ColorRange band =
                MeasurementUtils.findBandForTemp( temperatureBands, sensorTemperature );
            // Without a matching band the segment takes the ring colour; monochrome themes always
            // use the value colour.
            int bandColor = theme.isMonochrome( ) ? valueColor
                : band == null ? ringColor : band.color;
            // Light tint at 9 percent of the band colour over the surface, 25 percent in high
            // contrast; the outline below uses 45 percent.
            fill( blendWithSurface( bandColor, theme.isHighContrast( )
                ? .25f : .09f ) );
            c.drawPath( path, paint );
            stroke( blendWithSurface( bandColor, .45f ),
                Math.max( .7f * density, .007f * r ) );
            c.drawPath( path, paint );
            // Caption size reuses the arc stroke width (0.065 r) as its text size.
            drawText( c, Strings.translate("SENSORTEMPERATUR"), cx, cy + .685f * r, arcWidth, textColor, false, r * 1.15f );
            drawText( c, formatOneDecimal( sensorTemperature ) + " °C",
                cx, cy + .875f * r, r * .17f, valueColor, true, r * 1.02f );
        }
        // Out-of-range readings are still shown; the note sits near the bottom edge and the needle
        // is clamped to the dial end by normalize.
        if( hasValue && ( value < minValue || value > maxValue ) )
            drawText( c, Strings.translate("Außerhalb des Messbereichs"), cx, h -
                2f * density, Math.min( density * 11f, r * .1f ), highZoneColor, true,
                w - 24f * density );
        // Without a value only a small hub dot is drawn and there is no needle.
        if( !hasValue ){
            fill( ringColor );
            c.drawCircle( cx, cy, r * .04f, paint );
            return;
        }
        // Example: value 300 in 0..600 gives 135 + 270 x 0.5 = 270 degrees, straight up.
        float needle = angle( arc, value );
        float radians = (float)( Math.toRadians( needle ) );
        // Offset of 0.035 r at right angles to the needle, giving the half-width of its base.
        float perpendicularX = -(float) Math.sin( radians ) * ( r * .035f );
        float perpendicularY = (float) Math.cos( radians ) * ( r * .035f );
        // Four-point needle: tip at 0.76 r, two base corners either side of the centre, and a
        // short tail 0.10 r opposite the tip.
        path.reset( );
        path.moveTo( point( cx, r * .76f, needle ), pointY( cy, r * .76f, needle ) );
        path.lineTo(
            cx + perpendicularX, cy + perpendicularY );
        path.lineTo(
            cx - (float)( Math.cos( radians ) ) * ( r * .10f ),
            cy - (float)( Math.sin( radians ) ) * ( r * .10f ) );
        path.lineTo(
            cx - perpendicularX, cy - perpendicularY );
        path.close( );
        fill( valueColor );
        c.drawPath( path, paint );
        // Hub disc in the needle colour, then a smaller dot in the on-accent colour on top.
        c.drawCircle( cx, cy, r * .065f, paint );
        fill( theme.getOnAccentColor( ) );
        c.drawCircle( cx, cy, r * .022f, paint );
    }

    private void drawLinearGauge( Canvas c, float w, float h ){
        // size scales the 360 x 260 design to the view; the bar keeps a 20 dp margin each side but
        // is never narrower than 20 dp.
        float size = Math.min( h / 260f, w / 360f ), barHeight = Math.max( density * 5f, 6f * size ), barWidth = Math.max(
            20f * density, w - 40f * density ), cx = w / 2f;
        String title = label == null ? "" :
            label;
        drawText( c, title, cx, h * .12f, 12f * size, theme.isMonochrome( )
            ? valueColor : theme.isDarkMode( ) ? theme.getAccentColor( ) : accentColor, true, barWidth );
        drawText( c, hasValue ? formatValue( value ) : Strings.translate("Kein Messwert"), cx,
            h * .41f, hasValue ? 58f * size : 25f * size, hasValue ? valueColor :
            textColor, true, barWidth );
        drawText( c, unit, cx, h * .52f, 18f * size,
            textColor, false, barWidth );
        float left = ( w - barWidth ) / 2f, top = h * .61f;
        arcRect.set(
            left, top, left + barWidth, top + barHeight );
        fill( ringColor );
        c.drawRoundRect( arcRect, barHeight / 2f, barHeight / 2f, paint );
        // Clipping to the rounded bar gives the square zone fills rounded ends; restore removes
        // the clip before the marker is drawn.
        c.save( );
        path.reset( );
        path.addRoundRect( arcRect, barHeight / 2f, barHeight / 2f, Path.Direction.CW );
        c.clipPath( path );
        if( hasRange && zones != null && !zones.isEmpty( ) ){
            for( int i = 0; i < zones.size( ); i++ ){
                MeasuredValue zone = zones.get( i );
                double next = i + 1 < zones.size( ) ? zones.get( i + 1 ).value : 1.0;
                fill( theme.isMonochrome( ) ? valueColor :
                    zone.color );
                // Zone rectangle spans from its own fraction to the next zone's fraction of
                // barWidth.
                c.drawRect( left + (float)( zone.value ) * barWidth, top, left + (float)( next ) * barWidth, top + barHeight, paint );
            }
        }else if( zones == null ){
            fill( hasRange ? lowZoneColor :
                ringColor );
            c.drawRect( left, top, left + normalize( warnThreshold
                ) * barWidth, top + barHeight, paint );
            fill( hasRange ? midZoneColor :
                ringColor );
            c.drawRect( left + normalize( warnThreshold ) * barWidth, top, left + normalize( alarmThreshold ) * barWidth, top + barHeight, paint );
            fill( hasRange ? highZoneColor :
                ringColor );
            c.drawRect( left + normalize( alarmThreshold ) * barWidth, top, left + barWidth, top + barHeight, paint );
        }
        c.restore( );
        if( hasValue ){
            // normalize keeps the marker inside the bar even for out-of-range readings.
            float x = left + normalize( value ) * barWidth;
            stroke( valueColor, Math.max( density * 2f, 2f * size ) );
            c.drawLine(
                x, top - 4f * size, x, top + barHeight + 4f * size, paint );
        }
        String state = hasValue ? describeZone( ) : Strings.translate("Warte auf gültige Messdaten");
        // Colour precedence: out of range, then custom zones (value colour), then alarm, then
        // warning, else low zone; the text colour applies when there is no value.
        drawText( c, state, cx, h * .74f, 11f * size,
            hasValue && ( value < minValue || value > maxValue ) ? highZoneColor :
            hasValue && zones != null && !zones.isEmpty( ) ? valueColor : hasValue && value >= alarmThreshold ? highZoneColor :
            hasValue && value >= warnThreshold ? midZoneColor :
            hasValue ? lowZoneColor : textColor, false, barWidth );
        if( hasValue && sensorTemperature != null ){
            ColorRange band = MeasurementUtils
                .findBandForTemp( temperatureBands, sensorTemperature );
            // The tinted panel needs a matching band, but the temperature text is drawn either
            // way.
            if( band != null ){
                arcRect.set(
                    w * .15f, h * .81f, w * .85f, h * .97f );
                fill( blendWithSurface( theme.isMonochrome( ) ? valueColor :
                    band.color, .15f ) );
                c.drawRoundRect( arcRect, 8f * size, 8f * size, paint );
            }
            drawText( c, Strings.translate("Sensor  ") + formatOneDecimal( sensorTemperature ) + " °C",
                cx, h * .91f, 22f * size, valueColor, true, barWidth );
        }
    }

    /**
     * Each role takes a fixed theme getter that does not match by name; for example the ring
     * colour comes from getTextColor.
     */
    private void updateColors( ){
        valueColor = theme.getMonochromeColor( );
        textColor = theme.getHighlightColor( );
        ringColor = theme.getTextColor( );
        lowZoneColor = theme.getBorderColor( );
        midZoneColor = theme.getWarningColor( );
        highZoneColor = theme.getHeaderColor( );
    }

    public void drawArc( Canvas c, int color, float start, float sweep, float strokeWidth ){
        // Zero-width segments are skipped, e.g. the middle zone when warn and alarm thresholds are
        // equal.
        if( sweep <= 0f ) return;
        stroke( color, strokeWidth );
        c.drawArc(
            arcRect, start, sweep, false, paint );
    }

    /**
     * Per-channel linear mix: amount 0 gives the surface colour, 1 gives the colour. Example: base
     * red 255, colour red 0, amount 0.25 gives 191. The result is always opaque.
     */
    public int blendWithSurface( int color, float amount ){
        int base = theme.getSurfaceColor( );
        return Color.rgb( Math.round( Color.red( base ) + (
                Color.red( color ) - Color.red( base ) ) * amount ), Math.round( Color.green( base ) + ( Color.green( color ) - Color.green( base ) ) * amount ), Math.round( Color.blue( base ) + ( Color.blue( color ) - Color.blue( base ) ) * amount ) );
    }

    public void drawText( Canvas c, String text, float x, float y, float size, int color, boolean bold, float maxWidth ){
        fill( color );
        paint.setTypeface( bold || theme.isBold( ) ? MEDIUM
            : REGULAR );
        paint.setTextAlign( Paint.Align.CENTER );
        // Requested size is multiplied by the theme font scale and the system font scale, and
        // never set below 1.
        float actualSize = size * theme.getFontScale( ) *
            getResources( ).getConfiguration( ).fontScale;
        paint.setTextSize( Math.max( 1f, actualSize ) );
        float width = paint.measureText( text );
        // Overwide text is shrunk proportionally; 200 px wide with a 100 px limit halves the size.
        if( width > maxWidth && width > 0f )
            paint.setTextSize( actualSize * maxWidth / width );
        c.drawText( text, x, y, paint );
    }

    public void fill( int color ){
        paint.setStyle( Paint.Style.FILL );
        paint.setColor( color );
    }

    public void stroke( int color, float width ){
        paint.setStyle( Paint.Style.STROKE );
        paint.setColor( color );
        paint.setStrokeWidth( width );
        // Butt caps keep arc ends exactly on their start and sweep angles, so adjacent zones meet
        // without overlap.
        paint.setStrokeCap( Paint.Cap.BUTT );
    }

    /**
     * Does not invalidate; the new bands show on the next redraw.
     */
    public void setTemperatureBands(
            List<ColorRange> bands ){
        temperatureBands = bands;
    }

    public void setCompact( boolean compact ){
        this.compact = compact;
        invalidate( );
    }

    private float angle( float arc, double current ){
        // Only the value decides the angle: the start angle plus its clamped fraction of the
        // sweep.
        return START_ANGLE + SWEEP_ANGLE * normalize( current );
    }

    /**
     * Degrees to screen x; pointY gives y, and because y grows downward, positive angles turn
     * clockwise.
     */
    public static float point( float center, float radius, float angle ){
        return (float) Math.cos( Math.toRadians( angle ) ) * radius + center;
    }

    public static float pointY( float center, float radius, float angle ){
        return (float) Math.sin( Math.toRadians( angle ) ) * radius + center;
    }

    public float normalize( double current ){
        // Clamped to 0..1. Needs maxValue greater than minValue, which updateReading ensures.
        // Example: 750 in 0..600 gives 1.
        return (float)( Math.max( 0.0, Math.min( 1.0, ( current - minValue ) / ( maxValue - minValue ) ) ) );
    }

    public static String formatOneDecimal( double number ){
        NumberFormat f = NumberFormat
            .getNumberInstance( Strings.current( ).locale );
        f.setGroupingUsed( false );
        f.setMinimumFractionDigits( 1 );
        f.setMaximumFractionDigits( 1 );
        // Always exactly one decimal and no grouping, in the current locale's separators; 21.46
        // becomes 21.5.
        return f.format( number );
    }

    public String formatValue( double number ){
        // A finite resolution hands formatting to MeasurementUtils.formatNumber.
        if( Double.isFinite( resolution ) )
            return MeasurementUtils.formatNumber(
                number, resolution );
        NumberFormat f = NumberFormat
            .getNumberInstance( Strings.current( ).locale );
        f.setGroupingUsed( false );
        f.setMinimumFractionDigits( 1 );
        // Up to 3 decimals below magnitude 10, else 2, at least 1: 3.14159 gives 3.142, 123.456
        // gives 123.46.
        f.setMaximumFractionDigits(
            Math.abs( number ) < 10.0 ? 3 : 2 );
        return f.format( number );
    }

    public String formatAxisValue( double number ){
        NumberFormat f = NumberFormat
            .getNumberInstance( Strings.current( ).locale );
        f.setGroupingUsed( false );
        // Decimals follow one sixth of the span: 0..600 (step 100) gives none, 0..5 (step 0.83)
        // gives 2.
        double step = ( maxValue - minValue ) / 6.0;
        f.setMaximumFractionDigits(
            step < .1 ? 3 : step < 1 ? 2
                : step < 10 ? 1 : 0 );
        // Values within 1e-12 of zero are forced to 0.0 so rounding cannot print a negative zero.
        return f.format( Math.abs( number ) < 1e-12 ? 0.0
            : number );
    }

    public void setResolution( double value ){
        resolution = value;
    }

    public void setZones( List<MeasuredValue> values ){
        zones = values;
        invalidate( );
    }

    public String describeZone( ){
        // Range check comes first, so out-of-range readings never report a zone.
        if( value < minValue || value > maxValue )
            return Strings.translate("Außerhalb des Messbereichs");
        if( zones != null ){
            // With custom zones the text is the matching zone's unit field, looked up by
            // normalized value; an empty list gives an empty string.
            return zones.isEmpty( ) ? ""
                : MeasurementUtils.findZoneForValue(
                zones, normalize( value ) ).unit;
        }else if( value >= alarmThreshold ){
            return Strings.translate("Roter Bereich");
        }else if( value >= warnThreshold ){
            return Strings.translate("Gelber Bereich");
        }else{
            return Strings.translate("Grüner Bereich");
        }
    }

    /**
     * Safe to call from any thread; every field write and the invalidate happen on the main
     * thread.
     */
    public void updateReading( double next, Double sensorTemperature,
            String measurementUnit, double min, double max, double warningStart,
            double alarmStart, boolean circularGauge, boolean measuredValueAvailable,
            int unitRgb ){
        // Views may only be touched on the main thread.
        if( Looper.myLooper( ) != Looper.getMainLooper( ) ){
            // Re-posts the same arguments to run later on the main thread and skips the update
            // here.
            post( ( ) -> updateReading( next, sensorTemperature, measurementUnit,
                min, max, warningStart, alarmStart, circularGauge, measuredValueAvailable,
                unitRgb ) );
            return;
        }
        value = next;
        // NaN or infinite temperatures are treated as absent.
        this.sensorTemperature = sensorTemperature != null && Double.isFinite( sensorTemperature ) ? sensorTemperature : null;
        // A null or whitespace-only unit becomes the empty string.
        unit = measurementUnit == null || measurementUnit.codePoints( ).allMatch( Character::isWhitespace ) ? "" : measurementUnit;
        // A valid range needs finite bounds with max above min; otherwise 0..1 is used and
        // hasValue stays false.
        hasRange = Double.isFinite( min ) && Double.isFinite( max ) && max > min;
        minValue = hasRange ? min : 0.0;
        maxValue = hasRange ? max : 1.0;
        // Missing warning start defaults to two-thirds of the range, clamped inside it: 0..600
        // gives 400.
        warnThreshold = Math.max( minValue, Math.min( maxValue, Double.isFinite( warningStart ) ? warningStart : minValue + ( maxValue - minValue ) * 2.0 / 3.0 ) );
        // Alarm defaults to five-sixths (500 for 0..600) and is never below warnThreshold, so warn
        // 550 with alarm 500 gives 550.
        alarmThreshold = Math.max( warnThreshold, Math.max( minValue, Math.min( maxValue, Double.isFinite( alarmStart ) ? alarmStart : minValue + ( maxValue - minValue ) * 5.0 / 6.0 ) ) );
        circular = circularGauge;
        // A reading counts only with a finite value, a valid range and a non-blank unit; an empty
        // unit shows as no value.
        hasValue = measuredValueAvailable && Double.isFinite( next ) && hasRange && !unit.codePoints( ).allMatch( Character::isWhitespace );
        // Only the red, green and blue channels are kept, so the accent is always opaque.
        accentColor = Color.rgb( Color.red( unitRgb ), Color.green( unitRgb ), Color.blue( unitRgb ) );
        // Spoken text reuses the on-screen formatting and zone description so both match.
        String visible = hasValue ? Strings.translate("Messwert ") + formatValue( next ) + " " + unit
            + Strings.translate(". Messbereich ") + formatAxisValue( minValue ) + Strings.translate(" bis ")
            + formatAxisValue( maxValue ) + " " + unit + ". " + describeZone( ) + "."
            : Strings.translate("Kein gültiger Live-Messwert.");
        String temperature = hasValue && this.sensorTemperature != null ? Strings.translate(" Sensortemperatur ") + formatOneDecimal( this.sensorTemperature ) + Strings.translate(" Grad Celsius.") : "";
        setContentDescription( visible + temperature );
        invalidate( );
    }
}
