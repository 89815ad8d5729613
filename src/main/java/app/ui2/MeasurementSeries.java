/*
 * Immutable description of a chart series: name, unit, an opaque color, a start-to-end range with
 * a step, and two lists of Threshold and ColorRange2 items.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MeasurementSeries {
    public final String name;
    public final String unit;
    public final int color;
    public final double start;
    public final double end;
    public final double step;
    public final List<Threshold> points;
    public final List<ColorRange2> extraPoints;

    public MeasurementSeries(String name, String unit, int color, double start, double end, double step, List points, List extraPoints) {
        // A null name becomes empty and a null unit falls back to the name, so neither field is
        // ever null.
        this.name = name == null ? "" : name;
        this.unit = unit == null ? this.name : unit;
        this.color = 0xFF000000 | color;
        this.start = start;
        this.end = end;
        this.step = step;
        // Each list is copied before wrapping, so later changes to the caller's lists do not reach
        // this series. A null list becomes empty.
        this.points = Collections.unmodifiableList(new ArrayList<>(points == null ? Collections.emptyList() : points));
        this.extraPoints = Collections.unmodifiableList(new ArrayList<>(extraPoints == null ? Collections.emptyList() : extraPoints));
    }

    public final boolean isValid() {
        // Checking end - start rejects finite bounds whose difference overflows. For example,
        // start -1e308 and end 1e308 give an infinite span.
        return Double.isFinite(start) && Double.isFinite(end) && end > start && Double.isFinite(end - start);
    }
}
