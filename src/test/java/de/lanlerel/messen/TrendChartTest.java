package de.lanlerel.messen;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.ui2.MeasurementSeries;
import app.ui2.PressureChartView;
import app.ui2.Sample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The drawn trend line, in real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendChartTest {
    static final int GREEN = 0xff00c000;

    /** Pixels of the line colour after drawing the samples of one point on a 0 to 10 bar range. */
    static int linePixels(PressureChartView chart, List<Sample> samples) {
        ArrayList<MeasurementSeries> series = new ArrayList<>();
        series.add(new MeasurementSeries("A", "Vorlauf", GREEN, 0, 10, Double.NaN, null, null));
        chart.rebuildSeries(samples, series);
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 300);
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < 300; y++) for (int x = 0; x < 600; x++) if (bitmap.getPixel(x, y) == GREEN) count++;
        return count;
    }

    @Test
    public void aGapMarkerBreaksTheLineBetweenItsNeighbours() {
        PressureChartView chart = new PressureChartView(Robolectric.buildActivity(MainActivity.class).setup().get());
        ArrayList<Sample> samples = new ArrayList<>();
        for (long t : new long[]{1_000, 2_000, 4_000, 5_000}) samples.add(new Sample("A", "Vorlauf", GREEN, t, 5, false));
        int unbroken = linePixels(chart, samples);
        samples.add(2, Sample.gap("A", 3_000));
        int broken = linePixels(chart, samples);
        // Without the marker the line runs from 1 s to 5 s; with it the middle half is left out.
        assertTrue(unbroken + " / " + broken, broken < unbroken * 0.7 && broken > unbroken * 0.3);
    }
}
