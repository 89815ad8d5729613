/*
 * Plots pressure samples over time for several channels, either together in one chart or stacked
 * as one panel per channel when settings.mode is 3. setData filters raw samples, converts them to
 * bar when the unit is known, and passes them with placeholder series to rebuildSeries.
 * rebuildSeries groups the visible samples per channel, sorts them by time, numbers the channels
 * and builds the accessibility description. onDraw finds one time window across all visible
 * samples and calls drawChannels for each panel. drawChannels computes a value axis with
 * computeAxis and draws the legend, ticks, zones, guides and curves, then places the collected
 * labels so they do not overlap. The paint, path, label list and occupied rectangles are shared,
 * mutable, and reused on every draw.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import de.lanlerel.messen.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Custom View whose whole picture is produced in onDraw from the fields filled by setData and
 * rebuildSeries.
 */
public final class PressureChartView extends View {
    // Samples further apart than this start a new line segment.
    private static final long LINE_GAP_MS = 15_000L;
    /**
     * Upper limit for value-axis ticks in normal layout; drawChannels lowers it when the plot is
     * too short to give each tick about two text rows.
     */
    private static final int TREND_MAX_TICKS = 4;
    /**
     * Tick limit used instead of TREND_MAX_TICKS when compact is set.
     */
    private static final int COMPACT_TREND_MAX_TICKS = 3;
    /**
     * Single paint shared by every drawing method, which each set style, color, stroke and path
     * effect before drawing, so a call that leaves a path effect or style behind changes later
     * output until it is reset.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Formats the start and end labels under the plot and the time of the latest value in the
     * description, using the locale from Strings.current().
     */
    public final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm:ss", Strings.current().locale);
    /**
     * Source of colors, contrast, bold text, monochrome and font-scale choices read on every draw.
     */
    public final AppPreferences theme;
    /**
     * Samples of the visible channels only, keyed in channelIndex order, each list sorted by
     * timestamp; its key set decides how many panels onDraw draws.
     */
    public final LinkedHashMap<String, List<Sample>> samplesByChannel = new LinkedHashMap<>();
    /**
     * Every series passed to rebuildSeries, including hidden ones, looked up by name for color,
     * unit, fixed range, thresholds and zones.
     */
    public final LinkedHashMap<String, MeasurementSeries> channelsByName = new LinkedHashMap<>();
    /**
     * Channel number per name, assigned on first sight with putIfAbsent; nothing in this class
     * removes entries, so a channel keeps its legend number and dash pattern across rebuilds.
     */
    public final LinkedHashMap<String, Integer> channelIndex = new LinkedHashMap<>();
    /**
     * Reused for each channel's curve and reset before each use, so no Path is allocated per
     * frame.
     */
    public final Path linePath = new Path();
    /**
     * Emptied at the start of onDraw and grown to the union of every plot area drawn in that pass.
     */
    public final RectF dirtyBounds = new RectF();
    /**
     * Flat list of every sample that rebuildSeries grouped into a visible channel; onDraw scans it
     * for the shared time window.
     */
    public final ArrayList<Sample> allSamples = new ArrayList<>();
    /**
     * Labels queued by drawGuide while one panel is drawn and placed together at the end of
     * drawChannels.
     */
    public final ArrayList<LabelInfo> labels = new ArrayList<>();
    /**
     * Rectangles of labels already placed in the current panel, used to drop any later label that
     * would overlap them.
     */
    public final ArrayList<RectF> occupiedRects = new ArrayList<>();

    /**
     * Display options; setData replaces this with a fresh default instance on every call.
     */
    public TrendSettings settings = new TrendSettings();
    /**
     * setData always sets this true; together with an unknown unit it makes the axis title and
     * description show the raw unit text.
     */
    public boolean customTitle = true;
    /**
     * Passed to buildAxisScale and formatFixed when showPrecise is set.
     */
    public int decimals = -1;
    public boolean showPrecise;
    public boolean compact;
    /**
     * Unit text given to setData; it may be one that PressureUnits does not know, in which case
     * values are kept unconverted.
     */
    public String unit = "bar";
    public String description = Strings.localize("Zeitverlauf der Messwerte");

    /**
     * Builds the theme from the activity and starts with the default description until
     * rebuildSeries replaces it.
     */
    public PressureChartView(MainActivity activity) {
        super(activity);
        theme = new AppPreferences(activity);
        setFocusable(true);
        setContentDescription(description);
        setOnClickListener(new ActionClickListener(this, 3));
    }

    /**
     * Returns the series step converted from bar into preferredUnit, or 0.001 when the conversion
     * gives null or a step that is not positive; a NaN step, as in the placeholder series from
     * setData, fails the comparison and also yields 0.001.
     */
    public static double minPositive(MeasurementSeries series, String preferredUnit) {
        Double baseStep = PressureUnits.convertFromBar(series.step, preferredUnit);
        return baseStep != null && baseStep > 0.0 ? baseStep : 0.001;
    }

    /**
     * Converts a bar value into preferredUnit and formats it to the given step; when the
     * conversion gives null the raw value is formatted instead, yet preferredUnit is still
     * appended, so a custom-unit value keeps its own number.
     */
    public static String formatWithUnit(double barValue, String preferredUnit, double baseStep) {
        Double displayValue = PressureUnits.convertFromBar(barValue, preferredUnit);
        return MeasurementUtils.formatScaled(displayValue == null ? barValue : displayValue, baseStep)
                + " " + preferredUnit;
    }

    /**
     * Single vertical mapping shared by ticks, zones, guides, labels and curves, so all of them
     * line up on the same axis.
     */
    public static float valueToY(
            double value,
            ValueRange range,
            float top,
            float bottom
    ) {
        // Maps value linearly so that range.lower lands on bottom and range.upper on top. For example,
        // min 0, max 10, top 0 and bottom 100 put 2.5 at y 75. range.upper must differ from
        // range.lower; computeAxis keeps end above start for every range with finite bounds.
        return (float) (bottom - (value - range.lower) * (bottom - top) / (range.upper - range.lower));
    }

    /**
     * Builds the value axis for one panel from the raw bar values (or percentages) and the panel's
     * series, returning a range whose start and end are whole multiples of its step, or a NaN
     * range with step 1 when no usable bounds exist.
     */
    public final ValueRange computeAxis(
            ArrayList<MeasurementSeries> series,
            ArrayList<Double> values,
            boolean percent,
            int maxTicks
    ) {
        // Outside percent mode, the precise mode builds its scale directly from the raw data
        // extremes in the configured unit. It skips the span, padding and fixed-range logic below,
        // and falls through to that logic when the unit cannot convert.
        if (showPrecise && !percent && !values.isEmpty()) {
            String preciseUnit = settings.unit;
            Double minDisplay = PressureUnits.convertFromBar(Collections.min(values), preciseUnit);
            Double maxDisplay = PressureUnits.convertFromBar(Collections.max(values), preciseUnit);
            if (minDisplay != null && maxDisplay != null) {
                return MeasurementUtils.buildAxisScale(
                        minDisplay,
                        maxDisplay,
                        preciseUnit,
                        decimals,
                        maxTicks
                );
            }
        }
        // Outside percent mode the axis unit comes from settings; "auto" lets pickPressureUnit
        // choose from the series and values.
        String preferred = settings.unit;
        boolean fullRange = settings.fullRange;
        String axisUnit = percent ? "%" : preferred;
        if (!percent && (axisUnit == null || axisUnit.equals("auto"))) {
            axisUnit = MeasurementUtils.pickPressureUnit(series, values);
        }
        // Any unit PressureUnits does not recognise falls back to bar, so the non-percent axis
        // always uses a convertible unit.
        if (!percent && !PressureUnits.isKnownUnit(axisUnit)) {
            axisUnit = "bar";
        }
        // Extremes start at the opposite infinities so that the first finite value sets both of
        // them; with no finite values they stay infinite.
        double dataMin = Double.POSITIVE_INFINITY;
        double dataMax = Double.NEGATIVE_INFINITY;
        for (double value : values) {
            if (!Double.isFinite(value)) continue;
            double display = percent
                    ? value
                    : PressureUnits.convertFromBar(value, axisUnit);
            dataMin = Math.min(dataMin, display);
            dataMax = Math.max(dataMax, display);
        }
        double spanReference = 0.0;
        double configuredResolution = 0.0;
        // Each series with a valid fixed range widens spanReference, and in full-range or percent
        // mode also stretches the data extremes to that range, 0 to 100 in percent mode.
        for (MeasurementSeries item : series) {
            double rangeMin = item.isValid()
                    ? (percent ? 0.0 : PressureUnits.convertFromBar(item.start, axisUnit))
                    : Double.NaN;
            double rangeMax = item.isValid()
                    ? (percent ? 100.0 : PressureUnits.convertFromBar(item.end, axisUnit))
                    : Double.NaN;
            double itemStep = item.step;
            if (item.isValid()) {
                spanReference = Math.max(spanReference, rangeMax - rangeMin);
                if (fullRange || percent) {
                    dataMin = Math.min(dataMin, rangeMin);
                    dataMax = Math.max(dataMax, rangeMax);
                }
            }
            // Keeps the coarsest configured step as the resolution; in percent mode a step is
            // expressed as a share of the fixed range, so a 0.01 bar step on a 0 to 10 bar range
            // becomes 0.1 %.
            if (Double.isFinite(itemStep) && itemStep > 0.0) {
                Double displayStep = percent
                        ? (item.isValid()
                                ? itemStep / (item.end - item.start) * 100.0
                                : null)
                        : PressureUnits.convertFromBar(itemStep, axisUnit);
                if (displayStep != null && Double.isFinite(displayStep)) {
                    configuredResolution = Math.max(configuredResolution, displayStep);
                }
            }
        }
        // Neither data nor fixed ranges gave finite bounds, so the axis cannot be drawn.
        if (!Double.isFinite(dataMin) || !Double.isFinite(dataMax)) {
            return new ValueRange(Double.NaN, Double.NaN, 1.0, axisUnit);
        }
        double span = dataMax - dataMin;
        if (!Double.isFinite(span)) {
            return new ValueRange(Double.NaN, Double.NaN, 1.0, axisUnit);
        }
        // Smallest span the axis may show: the larger of 0.5 % of the widest fixed range and eight
        // resolution steps; a 0 to 10 bar range with a 0.01 bar step gives max(0.05, 0.08) = 0.08.
        double minimumSpan = Math.max(spanReference * 0.005, configuredResolution * 8.0);
        // Without range or step information the minimum becomes 1 % of the data span, or 1 % of
        // the value itself when all values are equal, or 1 when that value is zero; a flat 5 bar
        // signal gets 0.05.
        if (minimumSpan <= 0) {
            minimumSpan = span > 0 ? span * 0.01
                    : Math.abs(dataMin) > 0 ? Math.abs(dataMin) * 0.01 : 1;
        }
        // Too narrow data is widened symmetrically about its middle; 4.99 to 5.01 with a minimum
        // of 0.08 becomes 4.96 to 5.04.
        if (span < minimumSpan) {
            double middle = span / 2.0 + dataMin;
            dataMin = middle - minimumSpan / 2.0;
            dataMax = middle + minimumSpan / 2.0;
        }
        // Non-percent axes get 12 % of the span or two resolution steps on each side, whichever is
        // more; 4.96 to 5.04 with 0.01 resolution pads by 0.02 to 4.94 to 5.06, while percent axes
        // keep their 0 to 100 bounds.
        double actualPadding = percent
                ? 0.0
                : Math.max((dataMax - dataMin) * 0.12, configuredResolution * 2.0);
        dataMin -= actualPadding;
        dataMax += actualPadding;
        // Divides the padded span by the tick limit, at least 1, and lets niceStep round the
        // result to a readable step.
        double baseStep = MeasurementUtils.niceStep((dataMax - dataMin) / Math.max(1, maxTicks));
        if (!Double.isFinite(baseStep) || baseStep <= 0) {
            return new ValueRange(Double.NaN, Double.NaN, 1.0, axisUnit);
        }
        double step = baseStep;
        // Keeps the step from getting finer than a rounded 0.1 % of the widest fixed range, so a
        // tiny data span on a large sensor is not split into meaningless ticks.
        if (!percent && spanReference > 0) {
            step = Math.max(baseStep, MeasurementUtils.niceStep(spanReference * 0.001));
        }
        // Snaps the bounds outward to whole steps so the first and last ticks sit on the axis
        // edges.
        double start = Math.floor(dataMin / step) * step;
        double end = Math.ceil(dataMax / step) * step;
        // Guards the case where both bounds round to the same multiple, which would give valueToY
        // a zero divisor.
        if (end <= start) end = start + step;
        return new ValueRange(start, end, step, axisUnit);
    }

    /**
     * Converts density-independent units to pixels with the display density; at density 2, 11 dp
     * gives 22 px.
     */
    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Cycles four line styles by channel number: 0, 4, 8 and so on are solid (null effect), the
     * rest get long dashes, dots or dash-dot; a new effect is created on each call.
     */
    public final DashPathEffect dashEffect(int channel) {
        int pattern = channel % 4;
        if (pattern == 1) {
            return new DashPathEffect(new float[]{dp(9), dp(5)}, 0);
        }
        if (pattern == 2) {
            return new DashPathEffect(new float[]{dp(2), dp(4)}, 0);
        }
        if (pattern == 3) {
            return new DashPathEffect(new float[]{dp(10), dp(4), dp(2), dp(4)}, 0);
        }
        return null;
    }

    /**
     * Draws one panel between top and bottom for the given channels: legend and axis title, tick
     * grid, zone bands and lines, min/max and alarm guides, the curves, and finally the queued
     * labels; start must be below end, which onDraw ensures.
     */
    public final void drawChannels(
            Canvas canvas,
            List<String> channels,
            float top,
            float bottom,
            long start,
            long end,
            float fontScale
    ) {
        // Label state is per panel, so in the stacked mode each panel places its labels
        // independently.
        labels.clear();
        occupiedRects.clear();
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        // Text size must be set before the font metrics are read, since rowHeight and all legend
        // spacing derive from it.
        paint.setTextSize(dp(compact ? 10 : 11) * fontScale);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float rowHeight = metrics.descent - metrics.ascent;
        ArrayList<MeasurementSeries> axisSeries = new ArrayList<>();
        ArrayList<Double> axisValues = new ArrayList<>();
        // Mode 2 shows each value as a percentage of its series' fixed range.
        boolean percent = settings.mode == 2;
        // Collects the axis inputs: markers are skipped, values stay in bar unless percent mode
        // converts them, and only finite results are kept.
        for (String channel : channels) {
            MeasurementSeries item = channelsByName.get(channel);
            axisSeries.add(item);
            for (Sample sample : samplesByChannel.get(channel)) {
                if (sample.marker) continue;
                double value = percent
                        ? MeasurementUtils.toPercentOfRange(sample.value, item)
                        : sample.value;
                if (Double.isFinite(value)) axisValues.add(value);
            }
        }
        // First axis pass with the full tick limit; its unit label is needed for the title before
        // the plot height is known.
        ValueRange axis = computeAxis(axisSeries, axisValues, percent,
                compact ? COMPACT_TREND_MAX_TICKS : TREND_MAX_TICKS);
        double tickStep = axis.step;
        String axisUnit = axis.label;
        // A custom unit that PressureUnits does not know is shown as the title, since the values
        // are drawn unconverted in that unit.
        String axisTitle = customTitle && !PressureUnits.isKnownUnit(unit)
                ? unit
                : axisUnit;
        float unitWidth = paint.measureText(axisTitle);
        // Legend space is the width left of the axis title minus margins, never less than 30 dp.
        float legendRight = getWidth() - dp(18) - unitWidth;
        float legendWidth = Math.max(dp(30), legendRight);
        float legendRowHeight = rowHeight + dp(3);
        // One column per 32 dp (scaled by the font), capped by the channel count and at least one;
        // at density 1, 200 px gives 6 columns, so 3 channels use 3 columns and one row.
        int columns = Math.max(1, Math.min(channels.size(),
                (int) (legendWidth / dp(32 * fontScale))));
        // Ceiling division: 5 channels in 3 columns need 2 rows.
        int rows = (channels.size() + columns - 1) / columns;
        float columnWidth = legendWidth / columns;
        int index = 0;
        for (String channel : channels) {
            MeasurementSeries item = channelsByName.get(channel);
            // Fills legend cells row by row: column from index modulo columns, row from index
            // divided by columns.
            float x = dp(5) + index % columns * columnWidth;
            float y = top + dp(3) - metrics.ascent
                    + index / columns * legendRowHeight;
            paint.setColor(themeColor(item.color));
            paint.setStrokeWidth(dp(theme.isHighContrast() ? 3f : 2.2f));
            paint.setStyle(Paint.Style.STROKE);
            // Swatch uses the same dash pattern as the channel's curve, so the two can be matched.
            paint.setPathEffect(dashEffect(channelIndex.get(channel)));
            canvas.drawLine(
                    x,
                    y - rowHeight * 0.28f,
                    x + dp(11),
                    y - rowHeight * 0.28f,
                    paint
            );
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(theme.getMonochromeColor());
            // Legend text is the 1-based channel number, with item.unit added only when a column
            // is at least 100 dp wide, then cut to fit beside the 19 dp swatch.
            String legend = String.valueOf(channelIndex.get(channel) + 1);
            if (columnWidth >= dp(100) * fontScale) {
                legend += " " + item.unit;
            }
            legend = ellipsize(legend, Math.max(0, columnWidth - dp(19)));
            canvas.drawText(legend, x + dp(15), y, paint);
            index++;
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(theme.getHighlightColor());
        canvas.drawText(
                axisTitle,
                getWidth() - dp(5),
                top + dp(3) - metrics.ascent,
                paint
        );
        // Plot area starts below all legend rows, with 3 dp of space above and below them.
        float plotTop = top + dp(3) + rows * legendRowHeight + dp(3);
        // Leaves one text row plus 6 dp at the bottom for the time labels.
        float plotBottom = bottom - rowHeight - dp(6);
        float width = getWidth() - dp(5);
        // A panel with 20 dp or less of plot height shows only its legend and title.
        if (plotBottom <= plotTop + dp(20)) return;
        // An unusable axis shows why: no measurements at all, or values whose range cannot be
        // drawn.
        if (!axis.valid) {
            paint.setTextAlign(Paint.Align.LEFT);
            String message = Strings.localize(axisValues.isEmpty()
                    ? "Noch keine Messwerte"
                    : "Wertebereich nicht darstellbar");
            canvas.drawText(message, dp(8), plotTop + rowHeight, paint);
            return;
        }
        // Reduces the tick limit so each tick gets at least 2.1 text rows; a 100 px plot with 14
        // px rows allows 100 / 29.4 = 3 ticks.
        int maxTicks = Math.max(1, Math.min(
                compact ? COMPACT_TREND_MAX_TICKS : TREND_MAX_TICKS,
                (int) ((plotBottom - plotTop) / (rowHeight * 2.1f))
        ));
        // The axis is recomputed only when the limit changed; if that second pass is unusable the
        // panel stops without a message.
        if (maxTicks != (compact ? COMPACT_TREND_MAX_TICKS : TREND_MAX_TICKS)) {
            axis = computeAxis(axisSeries, axisValues, percent, maxTicks);
            tickStep = axis.step;
            axisUnit = axis.label;
            if (!axis.valid) return;
        }
        List<Double> ticks = MeasurementUtils.buildTicks(axis);
        List<String> tickLabels = new ArrayList<>(ticks.size());
        float labelWidth = 0;
        for (double value : ticks) {
            // Labels are built before drawing because the widest one sets the left margin of the
            // plot.
            String text = showPrecise
                    ? MeasurementUtils.formatWithStep(value, tickStep)
                    : MeasurementUtils.formatScaled(value, tickStep);
            tickLabels.add(text);
            labelWidth = Math.max(labelWidth, paint.measureText(text));
        }
        // Plot starts right of the widest tick label plus padding; too little width left abandons
        // the panel.
        float left = dp(5) + labelWidth + dp(6);
        if (width <= left + dp(20)) return;
        RectF plotArea = new RectF(left, plotTop, width, plotBottom);
        if (dirtyBounds.isEmpty()) dirtyBounds.set(plotArea);
        else dirtyBounds.union(plotArea);
        // Zones are clipped to the plot so bands and lines cannot paint over the legend or tick
        // labels.
        canvas.save();
        canvas.clipRect(plotArea);
        // The configured zone channel counts only if it is a known series and is drawn in this
        // panel, so in stacked mode zones appear in one panel only.
        String zoneChannel = channelsByName.containsKey(settings.zoneChannel)
                ? settings.zoneChannel
                : "";
        if (channels.contains(zoneChannel)) {
            MeasurementSeries zoneSeries = channelsByName.get(zoneChannel);
            if (zoneSeries != null) {
                // Each zone bound is converted like a sample, to a percent of the fixed range or
                // from bar to the axis unit; a bound that cannot be converted becomes NaN, and
                // such zones are skipped, as are empty or inverted ones.
                for (ColorRange2 zoneRange : zoneSeries.extraPoints) {
                    double zoneMin = zoneRange.min;
                    if (percent) {
                        zoneMin = MeasurementUtils.toPercentOfRange(zoneMin, zoneSeries);
                    } else if (!axisUnit.equals("%")) {
                        Double converted = PressureUnits.convertFromBar(zoneMin, axisUnit);
                        zoneMin = converted == null ? Double.NaN : converted;
                    }
                    double zoneMax = zoneRange.max;
                    if (percent) {
                        zoneMax = MeasurementUtils.toPercentOfRange(zoneMax, zoneSeries);
                    } else if (!axisUnit.equals("%")) {
                        Double converted = PressureUnits.convertFromBar(zoneMax, axisUnit);
                        zoneMax = converted == null ? Double.NaN : converted;
                    }
                    if (!Double.isFinite(zoneMin) || !Double.isFinite(zoneMax)
                            || zoneMax <= zoneMin) continue;
                    if (settings.zoneBands) {
                        paint.setStyle(Paint.Style.FILL);
                        // Keeps the zone's tinted RGB and replaces its alpha with 0x20, about 12.5
                        // % opacity, so curves stay visible through the band.
                        paint.setColor(themeColor(zoneRange.color)
                                & 0x00FFFFFF | 0x20000000);
                        canvas.drawRect(
                                left,
                                valueToY(zoneMax, axis, plotTop, plotBottom),
                                width,
                                valueToY(zoneMin, axis, plotTop, plotBottom),
                                paint
                        );
                    }
                    if (settings.zoneLines) {
                        String zoneLabel = Strings.localize("Bereich ")
                                .concat(zoneRange.label);
                        // Only the lower boundary carries the zone label; the upper one gets empty
                        // text and so queues no label, and both use kind 2, unlike the 0 and 1
                        // used for min/max and alarm guides.
                        drawGuide(
                                canvas,
                                zoneMin,
                                zoneLabel,
                                zoneRange.color,
                                axis,
                                left,
                                plotTop,
                                width,
                                plotBottom,
                                false,
                                2
                        );
                        drawGuide(
                                canvas,
                                zoneMax,
                                "",
                                zoneRange.color,
                                axis,
                                left,
                                plotTop,
                                width,
                                plotBottom,
                                false,
                                2
                        );
                    }
                }
            }
        }
        // Clip is lifted before the ticks because their labels sit left of the plot area.
        canvas.restore();
        for (int tickIndex = 0; tickIndex < ticks.size(); tickIndex++) {
            double value = ticks.get(tickIndex);
            float y = valueToY(value, axis, plotTop, plotBottom);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(null);
            paint.setColor(theme.getTextColor());
            paint.setStrokeWidth(dp(theme.isHighContrast() ? 1.5f : 1f));
            canvas.drawLine(left, y, width, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(theme.getHighlightColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics tickMetrics = paint.getFontMetrics();
            // Centers the label's glyph box on the grid line; the next step keeps it fully inside
            // the plot's vertical extent, so edge labels do not overflow the panel.
            float labelY = y - (tickMetrics.ascent + tickMetrics.descent) / 2f;
            labelY = Math.max(plotTop - tickMetrics.ascent,
                    Math.min(plotBottom - tickMetrics.descent, labelY));
            canvas.drawText(tickLabels.get(tickIndex), left - dp(6), labelY, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        String startTime = timeFormat.format(new Date(start));
        String endTime = timeFormat.format(new Date(end));
        // Time labels share the bottom text row reserved when plotBottom was computed.
        float timeY = bottom - dp(2) - paint.getFontMetrics().descent;
        float timeWidth = paint.measureText(startTime)
                + paint.measureText(endTime) + dp(12);
        // The start time is drawn only when both times fit with a 12 dp gap; the end time is
        // always drawn, right-aligned.
        if (timeWidth <= width - left) {
            canvas.drawText(startTime, left, timeY, paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(endTime, width, timeY, paint);
        // Guides and curves are clipped to the plot area again.
        canvas.save();
        canvas.clipRect(plotArea);
        for (String channel : channels) {
            MeasurementSeries item = channelsByName.get(channel);
            // Label prefix is the same 1-based channel number shown in the legend.
            String prefix = channelIndex.get(channel) + 1 + " ";
            // For channels with min/max enabled, extremes are taken over the samples converted to
            // axis units, skipping markers and values that fail conversion.
            if (settings.minMaxChannels.contains(channel)) {
                double minimum = Double.POSITIVE_INFINITY;
                double maximum = Double.NEGATIVE_INFINITY;
                for (Sample sample : samplesByChannel.get(channel)) {
                    if (sample.marker) continue;
                    double value = sample.value;
                    if (percent) {
                        value = MeasurementUtils.toPercentOfRange(value, item);
                    } else if (!axisUnit.equals("%")) {
                        Double converted = PressureUnits.convertFromBar(value, axisUnit);
                        value = converted == null ? Double.NaN : converted;
                    }
                    if (!Double.isFinite(value)) continue;
                    minimum = Math.min(minimum, value);
                    maximum = Math.max(maximum, value);
                }
                if (Double.isFinite(minimum)) {
                    // Formatting step for the min/max text: in percent mode the series step as a
                    // share of the range, otherwise minPositive; an unusable step falls back to
                    // the tick step.
                    double step = percent && item.isValid()
                            ? item.step / (item.end - item.start) * 100.0
                            : minPositive(item, axisUnit);
                    if (!Double.isFinite(step) || step <= 0.0) step = tickStep;
                    String minimumLabel = MeasurementUtils.formatScaled(minimum, step);
                    String maximumLabel = MeasurementUtils.formatScaled(maximum, step);
                    float minimumY = valueToY(minimum, axis, plotTop, plotBottom);
                    float maximumY = valueToY(maximum, axis, plotTop, plotBottom);
                    // Positions are clamped the way drawGuide clamps labels, so the comparison
                    // below matches where the labels would land.
                    minimumY = clampLabelY(minimumY, plotTop, plotBottom);
                    maximumY = clampLabelY(maximumY, plotTop, plotBottom);
                    Paint.FontMetrics guideMetrics = paint.getFontMetrics();
                    // Labels closer than one text row plus 3 dp would collide, so they are merged
                    // into a single label on the maximum line.
                    boolean compactLabels =
                            Math.abs(minimumY - maximumY) < guideMetrics.descent
                                    - guideMetrics.ascent + dp(3);

                    if (compactLabels) {
                        // When minimum equals maximum only one line is drawn and the label says
                        // so.
                        if (minimum != maximum) {
                            drawGuide(canvas, minimum, "", item.color, axis, left,
                                    plotTop, width, plotBottom, true, 0);
                        }
                        String compactLabel;
                        if (minimum == maximum) {
                            compactLabel = "MIN = MAX " + minimumLabel;
                        } else {
                            compactLabel = "MIN " + minimumLabel
                                    + " / MAX " + maximumLabel;
                        }
                        drawGuide(canvas, maximum, prefix + compactLabel,
                                item.color, axis, left, plotTop, width, plotBottom,
                                true, 0);
                    } else {
                        drawGuide(canvas, minimum, prefix + "MIN " + minimumLabel,
                                item.color, axis, left, plotTop, width, plotBottom,
                                true, 0);
                        drawGuide(canvas, maximum, prefix + "MAX " + maximumLabel,
                                item.color, axis, left, plotTop, width, plotBottom,
                                true, 0);
                    }
                }
            }
            // Each alarm threshold is converted like the samples and drawn as a dashed guide;
            // drawGuide drops limits outside the axis range, so they do not change the zoom.
            if (settings.alarms) {
                for (Threshold threshold : item.points) {
                    double value = threshold.limit;
                    if (percent) {
                        value = MeasurementUtils.toPercentOfRange(value, item);
                    } else if (!axisUnit.equals("%")) {
                        Double converted = PressureUnits.convertFromBar(value, axisUnit);
                        value = converted == null ? Double.NaN : converted;
                    }
                    drawGuide(canvas, value, prefix.concat(threshold.label),
                            threshold.color, axis, left, plotTop, width,
                            plotBottom, true, 1);
                }
            }
        }
        // Curves are drawn after all guides so they stay on top of zone and guide lines.
        for (String channel : channels) {
            MeasurementSeries item = channelsByName.get(channel);
            List<Sample> series = samplesByChannel.get(channel);
            Path path = linePath;
            path.reset();
            paint.setColor(themeColor(item.color));
            paint.setStrokeWidth(dp(theme.isHighContrast() ? 3f : 2.2f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(dashEffect(channelIndex.get(channel)));
            long previousTime = 0;
            float previousX = 0;
            float previousY = 0;
            boolean hasPrevious = false;
            // Number of points in the current segment; a lone point is drawn as a dot.
            int segmentPoints = 0;
            for (Sample sample : series) {
                // A marker ends the current segment; the next sample starts a new one.
                if (sample.marker) {
                    if (segmentPoints == 1) drawDot(canvas, previousX, previousY);
                    hasPrevious = false;
                    segmentPoints = 0;
                    continue;
                }
                double value = sample.value;
                if (percent) {
                    value = MeasurementUtils.toPercentOfRange(value, item);
                } else if (!axisUnit.equals("%")) {
                    Double converted = PressureUnits.convertFromBar(value, axisUnit);
                    value = converted == null ? Double.NaN : converted;
                }
                // A value that cannot be shown ends the segment without drawing anything for it.
                if (!Double.isFinite(value)) {
                    hasPrevious = false;
                    segmentPoints = 0;
                    continue;
                }
                // Maps time linearly across the plot width; with start 0, end 10000, left 50 and
                // width 550, a sample at 5000 lands at x 300.
                float x = (float) (left + (sample.timestamp - start)
                        * (width - left) / (end - start));
                float y = valueToY(value, axis, plotTop, plotBottom);
                // A gap over 15 s starts a new subpath; samples at 0 and 20000 ms are not joined.
                if (!hasPrevious || sample.timestamp - previousTime > LINE_GAP_MS) {
                    if (segmentPoints == 1) drawDot(canvas, previousX, previousY);
                    path.moveTo(x, y);
                    segmentPoints = 1;
                } else {
                    path.lineTo(x, y);
                    segmentPoints++;
                }
                previousTime = sample.timestamp;
                previousX = x;
                previousY = y;
                hasPrevious = true;
            }
            // All segments of a channel are stroked in one call because each moveTo opens a new
            // subpath in the same Path.
            canvas.drawPath(path, paint);
            if (segmentPoints == 1) drawDot(canvas, previousX, previousY);
            paint.setPathEffect(null);
        }
        // List.sort is stable, so labels with equal sortKey keep the order drawGuide queued them;
        // labels placed earlier win any overlap.
        labels.sort(Comparator.comparingInt(info -> info.sortKey));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setPathEffect(null);
        Paint.FontMetrics labelMetrics = paint.getFontMetrics();
        // Each label is right-aligned at the plot edge at its queued height and skipped when its
        // padded rectangle meets one already placed; the description lists these labels as well.
        for (LabelInfo info : labels) {
            String text = ellipsize(info.text, width - left - dp(8));
            if (text.isEmpty()) continue;
            float labelRight = width - dp(3);
            float labelLeft = labelRight - paint.measureText(text) - dp(2);
            float labelTop = info.y + labelMetrics.ascent - dp(2);
            float labelBottom = info.y + labelMetrics.descent + dp(2);
            RectF bounds = new RectF(labelLeft, labelTop, labelRight + dp(2), labelBottom);
            boolean free = true;
            for (RectF occupied : occupiedRects) {
                if (RectF.intersects(bounds, occupied)) {
                    free = false;
                    break;
                }
            }
            if (free) {
                occupiedRects.add(bounds);
                paint.setColor(themeColor(info.color));
                canvas.drawText(text, labelRight, info.y, paint);
            }
        }
        // Ends the clip opened for guides and curves and leaves the paint in the default fill,
        // left-aligned state for the next panel.
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setPathEffect(null);
    }

    /**
     * Draws a 2.4 dp filled circle in the current color and restores the previous style, so the
     * curve loop keeps stroking afterward.
     */
    public final void drawDot(Canvas canvas, float x, float y) {
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, dp(2.4f), paint);
        paint.setStyle(style);
    }

    /**
     * Returns the text unchanged when it fits; otherwise breakText counts how many characters fit
     * in the width left after the ellipsis, and an empty string comes back when not even the
     * ellipsis fits.
     */
    public final String ellipsize(String value, float width) {
        if (paint.measureText(value) <= width) return value;
        float ellipsisWidth = width - paint.measureText("…");
        if (ellipsisWidth <= 0) return "";
        return value.substring(0, paint.breakText(value, true, ellipsisWidth, null))
                + "…";
    }

    /**
     * Passes a stored color through tintColor with the theme's dark, monochrome and
     * monochrome-color settings, so every drawn color follows the theme.
     */
    public final int themeColor(int color) {
        return MeasurementUtils.tintColor(
                color,
                theme.isDarkMode(),
                theme.isMonochrome(),
                theme.getMonochromeColor()
        );
    }

    /**
     * Only the stacked mode asks for more height: 145 units scaled by both font scales per
     * channel; with scales 1 and 1.2 and three channels that is 174 × 3 = 522, and the larger of
     * this and the given height is returned.
     */
    public final int requiredHeight(int height) {
        if (settings.mode != 3) return height;
        int panelHeight = Math.round(
                theme.getFontScale()
                        * 145.0F
                        * getResources().getConfiguration().fontScale
        );
        int channels = samplesByChannel.size();
        return Math.max(height, panelHeight * channels);
    }

    /**
     * Draws a 1 dp horizontal line at value across the plot and queues its label at a clamped
     * height for later placement; values that are not finite or lie outside the axis range draw
     * nothing.
     */
    public final void drawGuide(
            Canvas canvas,
            double value,
            String text,
            int color,
            ValueRange axis,
            float left,
            float top,
            float right,
            float bottom,
            boolean dashed,
            int kind
    ) {
        if (!Double.isFinite(value) || value < axis.lower || value > axis.upper) return;
        float y = valueToY(value, axis, top, bottom);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(themeColor(color));
        paint.setStrokeWidth(dp(1));
        paint.setPathEffect(dashed ? new DashPathEffect(
                new float[]{dp(4), dp(4)},
                0
        ) : null);
        canvas.drawLine(left, y, right, y, paint);
        paint.setPathEffect(null);
        if (!text.isEmpty()) {
            labels.add(new LabelInfo(text, color, kind, clampLabelY(y, top, bottom)));
        }
    }

    /**
     * Lifts the baseline 3 dp above the line, then clamps it so the text's ascent stays below top
     * and its descent above bottom.
     */
    public final float clampLabelY(float y, float top, float bottom) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return Math.max(top - metrics.ascent,
                Math.min(bottom - metrics.descent, y - dp(3)));
    }

    /**
     * Replaces all data: settings go back to defaults with the unit if PressureUnits knows it,
     * otherwise bar, and samples are filtered and normalized before rebuildSeries groups them.
     */
    public final void setData(String newUnit, List<Sample> newSamples) {
        customTitle = true;
        unit = newUnit == null ? "bar" : newUnit;
        settings = new TrendSettings();
        settings.unit = PressureUnits.isKnownUnit(unit)
                ? unit
                : "bar";
        LinkedHashMap<String, MeasurementSeries> sources = new LinkedHashMap<>();
        List<Sample> normalized = new ArrayList<>();
        for (Sample sample : newSamples) {
            if (sample == null) continue;
            double value = sample.value;
            // Markers need only a channel and a positive timestamp; measurements must also have a
            // finite value.
            if (sample.marker) {
                if (sample.channel == null || sample.timestamp <= 0) continue;
            } else if (sample.channel == null || sample.timestamp <= 0
                    || !Double.isFinite(value)) continue;
            if (!sample.marker) {
                // Known units are converted to bar so that all drawing code can convert from bar;
                // custom units keep their raw numbers.
                if (PressureUnits.isKnownUnit(unit))
                    value = PressureUnits.convertToBar(value, unit);
                normalized.add(new Sample(
                        sample.channel,
                        sample.unit,
                        sample.color,
                        sample.timestamp,
                        value,
                        false
                ));
                // Each measured channel gets a placeholder series with NaN range and step and no
                // thresholds or zones; a later sample of the same channel overwrites it, so the
                // last sample's unit and color win while the first appearance keeps its map
                // position.
                sources.put(sample.channel, new MeasurementSeries(
                        sample.channel,
                        sample.unit,
                        sample.color,
                        Double.NaN,
                        Double.NaN,
                        Double.NaN,
                        Collections.emptyList(),
                        Collections.emptyList()
                ));
            } else {
                // Markers are kept but create no series, so markers on channels without
                // measurements are dropped in rebuildSeries.
                normalized.add(sample);
            }
        }
        rebuildSeries(normalized, new ArrayList<>(sources.values()));
    }

    /**
     * Rebuilds the per-channel sample lists and the accessibility description from the given
     * samples and series, then requests a redraw.
     */
    public final void rebuildSeries(List<Sample> newSamples, List<MeasurementSeries> newSeries) {
        channelsByName.clear();
        for (MeasurementSeries item : newSeries) {
            if (item == null || item.name.isEmpty()) continue;
            // Assigns the next free number only to names never seen before.
            channelIndex.putIfAbsent(item.name, channelIndex.size());
            channelsByName.put(item.name, item);
        }
        allSamples.clear();
        LinkedHashMap<String, List<Sample>> grouped = new LinkedHashMap<>();
        // Only channels not hidden, and in percent mode only those with a valid fixed range, get a
        // list; samples for any other channel are dropped below.
        for (MeasurementSeries item : channelsByName.values()) {
            if (!settings.hiddenChannels.contains(item.name)
                    && (settings.mode != 2 || item.isValid())) {
                grouped.put(item.name, new ArrayList<>());
            }
        }
        if (newSamples != null) {
            for (Sample sample : newSamples) {
                if (sample == null || sample.channel == null
                        || sample.timestamp <= 0) {
                    continue;
                }
                // Repeats the sample checks, since this method can be given samples that did not
                // pass through setData.
                if (!sample.marker && !Double.isFinite(sample.value)) continue;
                List<Sample> target = grouped.get(sample.channel);
                if (target != null) {
                    target.add(sample);
                    allSamples.add(sample);
                }
            }
        }
        // Keys follow channelIndex, so panel and legend order match the channel numbers rather
        // than the input order.
        List<String> orderedKeys = new ArrayList<>(grouped.keySet());
        orderedKeys.sort(Comparator.comparingInt(
                key -> channelIndex.containsKey(key) ? channelIndex.get(key) : 0
        ));
        samplesByChannel.clear();
        for (String key : orderedKeys) {
            List<Sample> values = grouped.get(key);
            // Stable sort by time; samples with equal timestamps keep their input order.
            values.sort(Comparator.comparingLong(sample -> sample.timestamp));
            samplesByChannel.put(key, values);
        }
        // Description header: the custom unit when one is shown, otherwise a sentence for the
        // current mode.
        StringBuilder text = new StringBuilder(customTitle &&
                !PressureUnits.isKnownUnit(unit)
                ? Strings.localize("Zeitverlauf der Messwerte")
                    + " · " + unit + ". "
                : Strings.localize(settings.mode == 2
                ? "Prozent des festen Messbereichs. "
                : settings.mode == 3
                ? "Getrennte Druckfelder mit gemeinsamer Zeitachse. "
                : "Gemeinsamer Druckverlauf. "));
        for (String name : samplesByChannel.keySet()) {
            MeasurementSeries item = channelsByName.get(name);
            List<Sample> points = samplesByChannel.get(name);
            Sample latest = null;
            // Searches backwards for the newest measurement, skipping trailing markers.
            for (int i = points.size() - 1; i >= 0; i--) {
                if (!points.get(i).marker) {
                    latest = points.get(i);
                    break;
                }
            }
            text.append(Strings.localize("Messpunkt "))
                    .append(channelIndex.get(name) + 1)
                    .append(": ")
                    .append(item.unit);
            if (latest == null) {
                text.append(Strings.localize(". Noch keine Werte"));
            } else {
                double value = latest.value;
                // With customTitle the setData unit is used; if it cannot be converted,
                // convertFromBar gives null and the raw value is printed.
                String displayUnit = customTitle ? unit
                        : settings.mode == 2
                        || settings.unit.equals("auto")
                        ? MeasurementUtils.pickPressureUnit(
                                Collections.singletonList(item),
                                Collections.singletonList(value)
                        )
                        : settings.unit;
                Double displayValue = PressureUnits.convertFromBar(value, displayUnit);
                text.append(Strings.localize(". Zuletzt "))
                        .append(showPrecise
                                ? MeasurementUtils.formatFixed(displayValue == null
                                ? value : displayValue, decimals)
                                : MeasurementUtils.formatScaled(displayValue == null
                                ? value : displayValue, minPositive(item, displayUnit)))
                        .append(' ').append(displayUnit)
                        .append(" um ")
                        .append(timeFormat.format(new Date(latest.timestamp)));
                // Percent mode also reports the value as a share of the fixed range, to 0.1.
                if (settings.mode == 2) {
                    text.append("; ")
                            .append(MeasurementUtils.formatScaled(
                                    MeasurementUtils.toPercentOfRange(value, item),
                                    0.1
                            ))
                            .append(" %");
                }
            }
            // Fixed ranges are stated in bar with up to five decimal places.
            if (item.isValid()) {
                text.append(Strings.localize(". Fester Bereich "))
                        .append(MeasurementUtils.formatScaled(item.start, 0.00001))
                        .append(Strings.localize(" bis "))
                        .append(MeasurementUtils.formatScaled(item.end, 0.00001))
                        .append(" bar");
            }
            if (settings.minMaxChannels.contains(name)) {
                text.append(Strings.localize(". MIN/MAX im sichtbaren Zeitfenster"));
            }
            text.append(".\n");
        }
        // Percent mode explains each non-hidden channel that was left out for lacking a valid
        // fixed range.
        if (settings.mode == 2) {
            for (MeasurementSeries item : channelsByName.values()) {
                if (settings.hiddenChannels.contains(item.name)
                        || item.isValid()) {
                    continue;
                }
                text.append(item.unit).append(Strings.localize(
                        ": Prozentdarstellung ohne gültigen festen Bereich nicht möglich.\n"
                ));
            }
        }
        // Set once any min/max, alarm or zone line is written, to decide whether the closing note
        // is needed.
        boolean hasSketchDetails = false;
        for (String name : samplesByChannel.keySet()) {
            MeasurementSeries item = channelsByName.get(name);
            // Unit for the detail lines: the custom unit, a unit picked from the series alone when
            // set to auto, or the configured unit.
            String detailUnit = customTitle && !PressureUnits.isKnownUnit(unit)
                    ? unit
                    : settings.unit.equals("auto")
                    ? MeasurementUtils.pickPressureUnit(
                            Collections.singletonList(item),
                            Collections.emptyList()
                    )
                    : settings.unit;
            double detailStep = minPositive(item, detailUnit);
            String unitText = item.unit;
            if (settings.minMaxChannels.contains(name)) {
                double minimum = Double.POSITIVE_INFINITY;
                double maximum = Double.NEGATIVE_INFINITY;
                // These extremes are in the stored unit, bar or the custom unit, and
                // formatWithUnit converts them when they are in bar.
                for (Sample sample : samplesByChannel.get(name)) {
                    if (sample.marker) continue;
                    minimum = Math.min(minimum, sample.value);
                    maximum = Math.max(maximum, sample.value);
                }
                if (Double.isFinite(minimum)) {
                    text.append(unitText).append(": MIN ")
                            .append(formatWithUnit(minimum, detailUnit, detailStep))
                            .append(" / MAX ")
                            .append(formatWithUnit(maximum, detailUnit, detailStep))
                            .append(".\n");
                    hasSketchDetails = true;
                }
            }
            if (settings.alarms) {
                for (Threshold threshold : item.points) {
                    text.append(unitText).append(": ").append(threshold.label)
                            .append(Strings.localize(" bei "))
                            .append(formatWithUnit(threshold.limit, detailUnit, detailStep))
                            .append(".\n");
                    hasSketchDetails = true;
                }
            }
            // Zone lines are written only when zones are drawn at all, and only for the configured
            // zone channel.
            if (!(settings.zoneLines || settings.zoneBands)) continue;
            String zoneChannel = channelsByName.containsKey(settings.zoneChannel)
                    ? settings.zoneChannel : "";
            if (!name.equals(zoneChannel)) continue;
            for (ColorRange2 range : item.extraPoints) {
                text.append(unitText).append(Strings.localize(": Bereich "))
                        .append(range.label).append(Strings.localize(" von "))
                        .append(formatWithUnit(range.min, detailUnit, detailStep))
                        .append(Strings.localize(" bis "))
                        .append(formatWithUnit(range.max, detailUnit, detailStep))
                        .append(".\n");
                hasSketchDetails = true;
            }
        }
        if (hasSketchDetails) {
            text.append(Strings.localize(
                "Grenzen außerhalb des Bildausschnitts verändern den Messwertzoom nicht. Bei engem Platz stehen alle Beschriftungen in dieser Übersicht.\n"
            ));
        }
        // The same text serves as content description and tooltip; invalidate schedules onDraw
        // with the new data.
        description = text.toString();
        setContentDescription(description);
        setTooltipText(description);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared here so the drawChannels calls of this pass can grow it from empty.
        dirtyBounds.setEmpty();
        // App font scale times system font scale; it sizes text and legend columns.
        float fontScale = theme.getFontScale()
                * getResources().getConfiguration().fontScale;
        paint.setTypeface(theme.isBold() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setPathEffect(null);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(dp(compact ? 10 : 11) * fontScale);
        paint.setColor(theme.getHighlightColor());
        paint.setStyle(Paint.Style.FILL);
        // Distinguishes having no series at all from having series that are all hidden or filtered
        // out.
        if (samplesByChannel.isEmpty()) {
            String text = channelsByName.isEmpty()
                    ? Strings.localize("Noch keine Messwerte")
                    : Strings.localize("Keine darstellbaren Kurven ausgewählt");
            canvas.drawText(text, dp(8),
                    Math.min(getHeight() - dp(6), dp(24) * fontScale), paint);
            return;
        }
        // One time window over all visible measurements, markers excluded, so every panel shares
        // the same time axis.
        long start = Long.MAX_VALUE;
        long end = 0;
        boolean hasMeasurements = false;
        for (Sample sample : allSamples) {
            if (sample.marker) continue;
            hasMeasurements = true;
            start = Math.min(start, sample.timestamp);
            end = Math.max(end, sample.timestamp);
        }
        if (!hasMeasurements) {
            canvas.drawText(Strings.localize("Noch keine Messwerte"),
                    dp(8), Math.min(getHeight() - dp(6), dp(24) * fontScale),
                    paint);
            return;
        }
        // Equal first and last timestamps would give a zero divisor in the x mapping, so the
        // window is widened to one second.
        if (end <= start) end = start + 1000;
        // Stacked mode splits the height equally among channels in samplesByChannel order.
        if (settings.mode == 3) {
            float height = getHeight() / (float) samplesByChannel.size();
            int index = 0;
            for (String channel : samplesByChannel.keySet()) {
                drawChannels(
                        canvas,
                        Collections.singletonList(channel),
                        index * height,
                        (index + 1) * height,
                        start,
                        end,
                        fontScale
                );
                index++;
            }
        } else {
            drawChannels(
                    canvas,
                    new ArrayList<>(samplesByChannel.keySet()),
                    0,
                    getHeight(),
                    start,
                    end,
                    fontScale
            );
        }
    }

    /**
     * Compact mode changes text size and tick limits, so the view is redrawn.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
        invalidate();
    }

}
