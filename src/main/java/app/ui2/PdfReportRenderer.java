/*
 * Lays out a paginated A4 report on an Android PdfDocument, drawing top to bottom while cursorY
 * tracks the next free vertical position. startPage finishes any open page, draws a header band
 * and sets cursorY to 66. Each drawing method calls ensureSpace, which starts a new page when
 * content would reach the 64-point footer zone. drawWrappedText wraps text between x = 42 and
 * pageWidth - 42, and drawTrendChart plots series against shared time and value axes with numbered
 * event markers. All methods share one Paint and set the attributes they need, and canvas stays
 * null until startPage first runs.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PdfReportRenderer {
    public final PdfDocument document;
    public final JSONObject options;
    public final Bitmap logo;
    public final int pageWidth;
    public final int pageHeight;
    public final String title;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public PdfDocument.Page page;
    public Canvas canvas;
    /**
     * Vertical drawing position in points on the current page; startPage resets it to 66 and every
     * drawing method moves it down.
     */
    public float cursorY;
    /**
     * Incremented by startPage, so the first page is numbered 1.
     */
    public int pageNumber;

    public PdfReportRenderer(PdfDocument document, JSONObject options,
            Bitmap logo, boolean landscape, String reportTitle) {
        this.document = document;
        this.options = options;
        this.logo = logo;
        pageWidth = landscape ? 842 : 595;    // A4 in points
        pageHeight = landscape ? 595 : 842;
        title = reportTitle;
    }

    public static int getPageHeight(PdfReportRenderer renderer) {
        return renderer.pageHeight;
    }

    public static int getPageWidth(PdfReportRenderer renderer) {
        return renderer.pageWidth;
    }

    /**
     * Puts every point of every series on one time axis (earliest to latest receivedAt) and one
     * value axis from buildAxisScale. It then draws gridlines, event markers, one path per series
     * split at gaps, the start and end times, a note and a legend, and finally moves cursorY below
     * the chart.
     */
    public void drawTrendChart(String headline, List<ChartSeries> series,
            String axis, JSONArray events, float plotHeight, int axisTicks) {
        // One check for the plot height plus 112 points of headline, notes and labels, so a new
        // page is started up front if the chart would not fit.
        ensureSpace(plotHeight + 112);
        drawSection(headline, 14);
        // With no points at all, these sentinel values go unchanged into buildAxisScale, and its
        // valid flag decides what happens next.
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (ChartSeries channel : series) {
            for (JSONObject point : channel.points) {
                double value = point.optDouble("value");
                min = Math.min(min, value);
                max = Math.max(max, value);
                long at = point.optLong("receivedAt");
                first = Math.min(first, at);
                last = Math.max(last, at);
            }
        }
        drawWrappedText(Strings.localize("Gemeinsame ") + axis
                + Strings.localize("-Achse · ") + series.size() + Strings.localize(" Messkanal/Kan\u00E4le"),
                9, ReportExporter.mutedColor);
        ValueRange range = MeasurementUtils.buildAxisScale(min, max, axis, axisTicks, 4);
        // An unusable range leaves only the headline and this note, and no plot is drawn.
        if (!range.valid) {
            drawWrappedText(Strings.localize("Wertebereich nicht darstellbar"), 9, ReportExporter.mutedColor);
            return;
        }
        double chartMin = range.lower;
        double chartMax = range.upper;
        List<Double> ticks = MeasurementUtils.buildTicks(range);
        List<String> labels = new ArrayList<>(ticks.size());
        // The left plot edge starts at 92 and widens to the widest tick label plus 52; a 60-point
        // label gives left = 112.
        float left = 92;
        paint.setTextSize(8);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        for (double tick : ticks) {
            String label = MeasurementUtils.formatWithStep(tick, range.step);
            labels.add(label);
            left = Math.max(left, paint.measureText(label) + 52);
        }
        float right = pageWidth - 46;
        float top = cursorY + 10;
        float bottom = top + plotHeight;
        // A span of at least 1 ms keeps the x divisions below from dividing by zero; if all points
        // share one timestamp, each x equals left.
        long time = Math.max(1, last - first);
        paint.setStrokeWidth(0.6f);
        for (int tick = 0; tick < ticks.size(); tick++) {
            // Linear value-to-y mapping with chartMin at the bottom edge; with chartMin 0,
            // chartMax 10, tick 5 and plotHeight 200, y = bottom - 100.
            float y = bottom - (float)((ticks.get(tick) - chartMin) / (chartMax - chartMin)) * (bottom - top);
            paint.setColor(ReportExporter.lightColor);
            canvas.drawLine(left, y, right, y, paint);
            // Right-aligns the label 8 points left of the plot, and the +3 moves the baseline near
            // the gridline.
            drawText(labels.get(tick), left - 8 - paint.measureText(labels.get(tick)), y + 3, 8, ReportExporter.mutedColor, false);
        }
        if (events != null) {
            // Only the first 30 events get a number; nearby numbers are grouped
            // and spread over three label lanes.
            List<int[]> eventLabels = new ArrayList<>();
            // Event numbers are the 1-based array positions, counting skipped entries, so they
            // match the event list even when events outside the time span draw nothing.
            for (int event = 0; event < events.length(); event++) {
                JSONObject entry = events.optJSONObject(event);
                if (entry == null) continue;
                long at = entry.optLong("at");
                if (at < first || at > last) continue;
                float x = left + (float)((at - first) * (right - left) / time);
                paint.setColor(Color.rgb(177, 187, 200));
                paint.setStrokeWidth(0.5f);
                canvas.drawLine(x, top, x, bottom, paint);
                if (event < 30) eventLabels.add(new int[]{Math.round(x), event + 1});
            }
            // Sorting by x lets the grouping below work from left to right.
            eventLabels.sort(Comparator.comparingInt(item -> item[0]));
            // Each of the three lanes (at top + 9, + 18 and + 27) stores the right end of its last
            // label; starting at left - 10 lets a label at left fit at once.
            float[] laneEnds = {left - 10, left - 10, left - 10};
            int start = 0;
            while (start < eventLabels.size()) {
                int end = start + 1;
                // A group takes the following labels less than 12 pixels from its first one; for x
                // = 100, 105, 111 and 113, the first three group and 113 starts a new group.
                while (end < eventLabels.size()
                        && eventLabels.get(end)[0] - eventLabels.get(start)[0] < 12) end++;
                StringBuilder labelText = new StringBuilder();
                for (int item = start; item < Math.min(end, start + 3); item++) {
                    if (item > start) labelText.append(',');
                    labelText.append(eventLabels.get(item)[1]);
                }
                // At most three numbers are shown and the rest are counted; events 3 to 7 read
                // "3,4,5 +2".
                if (end - start > 3) labelText.append(" +").append(end - start - 3);
                paint.setTextSize(7);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                float labelWidth = paint.measureText(labelText.toString());
                // Clamps the label between left and right - labelWidth, and left wins if the label
                // is wider than the plot.
                float labelX = Math.min(eventLabels.get(start)[0] + 2, right - labelWidth);
                labelX = Math.max(left, labelX);
                // The label goes in the first lane with at least 3 points of room after its
                // previous label; if no lane has room, the group gets no label.
                for (int lane = 0; lane < laneEnds.length; lane++) if (laneEnds[lane] + 3 <= labelX) {
                    drawText(labelText.toString(), labelX, top + 9 + lane * 9, 7, ReportExporter.mutedColor, false);
                    laneEnds[lane] = labelX + labelWidth;
                    break;
                }
                start = end;
            }
        }
        for (ChartSeries channel : series) {
            paint.setColor(channel.color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            Path path = new Path();

            ArrayList<JSONObject> channelPoints = channel.points;
            // A 5-second cadence is assumed when a channel has fewer than two points or no
            // positive interval.
            long sampleInterval = 5_000L;
            if (channelPoints.size() >= 2) {
                ArrayList<Long> intervals = new ArrayList<>();
                // Only up to the first 200 positive intervals are sampled, so long series stay
                // cheap.
                for (int j = 1; j < channelPoints.size() && intervals.size() < 200; j++) {
                    long dt = channelPoints.get(j).optLong("receivedAt")
                            - channelPoints.get(j - 1).optLong("receivedAt");
                    if (dt > 0) intervals.add(dt);
                }
                // The median of the first positive intervals estimates the
                // normal sampling cadence.
                if (!intervals.isEmpty()) {
                    intervals.sort(Long::compare);
                    // Takes the upper median with a 500 ms floor; intervals 1000, 1000 and 4000
                    // give 1000, so gaps over 10000 ms split the line.
                    sampleInterval = Math.max(500L, intervals.get(intervals.size() / 2));
                }
            }
            long splitAfter = sampleInterval * 10L;
            // Split at gaps so they show as blank stretches instead of
            // straight lines.
            ArrayList<List<JSONObject>> segments = new ArrayList<>();
            int segmentStart = 0;
            for (int j = 1; j < channelPoints.size(); j++) {
                long dt = channelPoints.get(j).optLong("receivedAt") - channelPoints.get(j - 1).optLong("receivedAt");
                // A segment ends before a point flagged gapBefore, before a backward time step or
                // before a jump of more than ten cadences.
                if (channelPoints.get(j).optBoolean("gapBefore") || dt < 0 || dt > splitAfter) {
                    segments.add(channelPoints.subList(segmentStart, j));
                    segmentStart = j;
                }
            }
            // Adds the final segment; an empty channel yields no segments and draws nothing.
            if (segmentStart < channelPoints.size())
                segments.add(channelPoints.subList(segmentStart, channelPoints.size()));

            for (List<JSONObject> segment : segments) {
                // Thins out points only when there are more than four per horizontal point of plot
                // width.
                if (segment.size() > (int) (right - left) * 4) {
                    // Keep every horizontal pixel's first, lowest, highest and last point.
                    ArrayList<JSONObject> drawnPoints = new ArrayList<>();
                    for (int start = 0; start < segment.size(); ) {
                        // Integer arithmetic turns the time offset into a pixel column, so points
                        // that share a column fall into one bucket.
                        long bucket = (segment.get(start).optLong("receivedAt") - first)
                                * (int) (right - left) / time;
                        int minIndex = start, maxIndex = start, end = start + 1;
                        while (end < segment.size()
                                && (segment.get(end).optLong("receivedAt") - first)
                                * (int) (right - left) / time == bucket) {
                            if (segment.get(end).optDouble("value") < segment.get(minIndex).optDouble("value"))
                                minIndex = end;
                            if (segment.get(end).optDouble("value") > segment.get(maxIndex).optDouble("value"))
                                maxIndex = end;
                            end++;
                        }
                        // Sorting restores time order and the previous check drops repeats; for a
                        // bucket covering indexes 10 to 20 with its maximum at 10 and its minimum
                        // at 14, the kept points are 10, 14 and 20.
                        int[] keep = {start, minIndex, maxIndex, end - 1};
                        Arrays.sort(keep);
                        int previous = -1;
                        for (int index : keep)
                            if (index != previous) {
                                drawnPoints.add(segment.get(index));
                                previous = index;
                            }
                        start = end;
                    }
                    // Only the local variable is replaced, so the subList view of channel.points
                    // stays as it was.
                    segment = drawnPoints;
                }
                boolean firstPoint = true;
                for (JSONObject point : segment) {
                    float x = left + (float)((point.optLong("receivedAt") - first) * (right - left) / time);
                    float y = bottom - (float)((point.optDouble("value") - chartMin) / (chartMax - chartMin)) * (bottom - top);
                    // Each segment starts with moveTo, so no line joins neighbouring segments
                    // across a gap.
                    if (firstPoint) path.moveTo(x, y);
                    else path.lineTo(x, y);
                    firstPoint = false;
                }
                // A lone moveTo draws nothing, so a one-point segment gets a circle of radius 2 to
                // stay visible.
                if (segment.size() == 1) {
                    JSONObject point = segment.get(0);
                    path.addCircle(left + (float)((point.optLong("receivedAt") - first) * (right - left) / time),
                            bottom - (float)((point.optDouble("value") - chartMin) / (chartMax - chartMin)) * (bottom - top), 2, Path.Direction.CW);
                }
            }
            canvas.drawPath(path, paint);
        }
        // The series loop left the paint in STROKE mode, and later text needs FILL.
        paint.setStyle(Paint.Style.FILL);
        // Milliseconds are shown only when the whole span is under one second.
        DateFormat clock = new SimpleDateFormat(
                time < 1_000 ? "HH:mm:ss.SSS" : "HH:mm:ss",
                Strings.current().locale);
        // The timeZoneId option sets the zone for the time labels, and the device zone is the
        // fallback.
        clock.setTimeZone(TimeZone.getTimeZone(
                options.optString("timeZoneId", TimeZone.getDefault().getID())));
        drawText(clock.format(new Date(first)), left, bottom + 15,
                8, ReportExporter.mutedColor, false);
        // drawText set the size, but it is set again here so the measured width right-aligns the
        // end time exactly at right.
        paint.setTextSize(8);
        drawText(clock.format(new Date(last)), right - paint.measureText(clock.format(new Date(last))),
                bottom + 15, 8, ReportExporter.mutedColor, false);
        cursorY = bottom + 23;
        // The note text depends on whether the source option is "device_memory".
        drawWrappedText(Strings.localize("device_memory".equals(options.optString("source"))
                ? "Ger\u00E4tezeit ohne bekannte Zeitzone."
                : "Empfangszeit; Ereignisnummern verweisen auf die Ereignisliste. Nahe Ereignisse sind gruppiert."),
                8, ReportExporter.mutedColor);
        for (ChartSeries channel : series)
            drawWrappedText("● " + channel.name, 9, channel.color);
        cursorY += 12;
    }

    public void drawKeyValue(String label, String value) {
        drawWrappedText(label + ": " + value, 9, ReportExporter.mutedColor);
    }

    /**
     * Keeps the bottom 64 points free for the footer that finishPage draws at pageHeight - 47 and
     * - 30.
     */
    public void ensureSpace(float height) {
        if (cursorY + height > pageHeight - 64) startPage();
    }

    /**
     * Draws the footer rule, title and page number, then hands the page to the document; with no
     * open page it does nothing, so startPage can call it every time.
     */
    public void finishPage() {
        if (page == null) return;
        paint.setColor(ReportExporter.lightColor);
        paint.setStrokeWidth(.5f);
        canvas.drawLine(42, pageHeight - 47, pageWidth - 42, pageHeight - 47, paint);
        // Two specific short titles are replaced by a longer footer title, and any other title is
        // used as given.
        String exportTitle = "Messen".equals(title) || "VALORA".equals(title) ? "VALORA Messen" : title;
        // Titles over 65 characters are cut to 62 and followed by "...", so the result is 65
        // characters long.
        String safeTitle = exportTitle.length() > 65 ? exportTitle.substring(0, 62) + "..." : exportTitle;
        drawText(safeTitle + " · "
                + Strings.localize(options.optBoolean("demo") ? "Demonstration" : "Messbericht"),
                42, pageHeight - 30, 8, ReportExporter.mutedColor, false);
        drawText(Strings.localize("Seite ") + pageNumber, pageWidth - 83, pageHeight - 30, 8, ReportExporter.mutedColor, false);
        document.finishPage(page);
        page = null;
    }

    /**
     * The extra 25 points keep a heading from being placed alone at the foot of a page; 8 points
     * go before the heading and 5 after it.
     */
    public void drawSection(String text, float size) {
        ensureSpace(size + 25);
        cursorY += 8;
        drawWrappedText(text, size, ReportExporter.darkColor);
        cursorY += 5;
    }

    /**
     * Closes any open page before opening the next numbered one, then draws a 7-point colour band,
     * the logo or a text mark, and the data label.
     */
    public void startPage() {
        finishPage();
        pageNumber++;
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
        page = document.startPage(info);
        canvas = page.getCanvas();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ReportExporter.primaryColor);
        canvas.drawRect(0, 0, pageWidth, 7, paint);
        if (logo != null) {
            // Scale the logo into its slot, keeping the aspect ratio.
            float scale = Math.min(105f / logo.getWidth(), 32f / logo.getHeight());
            paint.setFilterBitmap(true);
            canvas.drawBitmap(logo, null, new RectF(42, 18,
                    42 + logo.getWidth() * scale, 18 + logo.getHeight() * scale), paint);
        } else drawText("VALORA", 42, 37, 13, ReportExporter.primaryColor, true);
        drawText(Strings.localize(options.optBoolean("demo") ? "DEMO · SIMULIERTE DATEN" : "MESSDATEN"),
                pageWidth - 247, 37, 9, ReportExporter.mutedColor, false);
        cursorY = 66;
    }

    /**
     * The tinted box is a fixed 36 points tall, whatever the number of lines the text wraps to,
     * and cursorY ends 10 points below the text.
     */
    public void drawBanner(String text, boolean good) {
        ensureSpace(44);
        paint.setColor(good ? Color.rgb(229, 238, 251) : Color.rgb(255, 239, 218));
        canvas.drawRoundRect(38, cursorY - 1, pageWidth - 38, cursorY + 35, 5, 5, paint);
        cursorY += 5;
        drawWrappedText(text, 10, ReportExporter.darkColor);
        cursorY += 10;
    }

    /**
     * Line height is 1.45 times the size; carriage returns become spaces, and the -1 split limit
     * keeps trailing empty lines, each advancing one blank line.
     */
    public void drawWrappedText(String value, float size, int color) {
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextSize(size);
        for (String line : value.replace('\r', ' ').split("\n", -1)) {
            if (line.isEmpty()) {
                ensureSpace(size * 1.45f);
                cursorY += size * 1.45f;
                continue;
            }
            while (!line.isEmpty()) {
                paint.setTextSize(size);
                // breakText counts the characters that fit the 84-point-narrower width; a minimum
                // of 1 makes each pass use up at least one character.
                int fit = Math.max(1, paint.breakText(line, true, pageWidth - 84, null));
                // Breaks at the last space inside the fitted part; if none fits, or it lies before
                // half the fit, the line is cut hard at fit, so with fit 40 and a space at 10 the
                // cut is at 40.
                int breakAt = fit < line.length() ? line.lastIndexOf(' ', fit - 1) : -1;
                if (breakAt <= fit / 2) breakAt = fit;
                ensureSpace(size * 1.45f);
                // The baseline sits one text size below cursorY, so the text occupies the band
                // that cursorY then moves past.
                drawText(line.substring(0, breakAt), 42, cursorY + size, size, color, false);
                cursorY += size * 1.45f;
                String rest = line.substring(breakAt);
                int whitespace = 0;
                // Leading whitespace of the rest is dropped so a wrapped line never starts with a
                // space.
                while (whitespace < rest.length() && Character.isWhitespace(rest.charAt(whitespace)))
                    whitespace++;
                line = rest.substring(whitespace);
            }
        }
        cursorY += 3;
    }

    /**
     * Sets style, colour, size and typeface on each call so earlier drawing cannot leak into this
     * text; it needs a page opened by startPage.
     */
    public void drawText(String text, float x, float y, float size, int color, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(text, x, y, paint);
    }
}
