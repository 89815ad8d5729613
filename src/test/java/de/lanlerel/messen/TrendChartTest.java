package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.ui2.MeasurementSeries;
import app.ui2.PressureChartView;
import app.ui2.Sample;
import app.ui2.ValueRange;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

/** The drawn trend line, as the paths the chart hands to the canvas. */
@RunWith(RobolectricTestRunner.class)
public class TrendChartTest {
    static final int GREEN = 0xff00c000;

    /** Line segments in the line colour after drawing the samples of one point on a 0 to 10 bar range. */
    static int lineSegments(PressureChartView chart, List<Sample> samples) {
        ArrayList<MeasurementSeries> series = new ArrayList<>();
        series.add(new MeasurementSeries("A", "Vorlauf", GREEN, 0, 10, Double.NaN, null, null));
        chart.rebuildSeries(samples, series);
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        int count = 0;
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
            if (drawn.getDrawnPathPaint(i).getColor() != GREEN) continue;
            ShadowLegacyPath path = Shadow.extract(drawn.getDrawnPath(i));
            for (ShadowPath.Point point : path.getPoints()) if (point.getType() == ShadowPath.Point.Type.MOVE_TO) count++;
        }
        return count;
    }

    @Test
    public void aGapMarkerBreaksTheLineBetweenItsNeighbours() {
        PressureChartView chart = new PressureChartView(Robolectric.buildActivity(MainActivity.class).setup().get());
        ArrayList<Sample> samples = new ArrayList<>();
        for (long t : new long[]{1_000, 2_000, 4_000, 5_000}) samples.add(new Sample("A", "Vorlauf", GREEN, t, 5, false));
        assertEquals(1, lineSegments(chart, samples));
        // With the marker at 3 s the line from 1 s to 5 s becomes two, 1 to 2 s and 4 to 5 s.
        samples.add(2, Sample.gap("A", 3_000));
        assertEquals(2, lineSegments(chart, samples));
    }

    @Test
    public void thePreciseScaleOfThePercentModeIsInPercent() {
        PressureChartView chart = new PressureChartView(Robolectric.buildActivity(MainActivity.class).setup().get());
        chart.showPrecise = true;
        chart.settings.unit = "bar";
        ArrayList<MeasurementSeries> series = new ArrayList<>();
        series.add(new MeasurementSeries("A", "Vorlauf", GREEN, 0, 10, Double.NaN, null, null));
        // 2 and 8 bar on the fixed 0 to 10 bar range, handed on as percent.
        ValueRange axis = chart.computeAxis(series, new ArrayList<>(List.of(20.0, 80.0)), true, 6);
        assertEquals("%", axis.label);
    }
}
