/*
 * Runnable for a colour range editor. Mode 0 adds a new range, and any other mode applies the
 * edited ranges and rebuilds the rows. Both start with applyRanges, and any exception from it or
 * the later steps is passed to the owner's showError.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Comparator;

public final class RangeUpdateTask implements Runnable {
    public final int mode;
    public final ColorRangeEditor owner;

    public RangeUpdateTask(ColorRangeEditor owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ArrayList ranges = owner.ranges;
                try {
                    owner.applyRanges();
                    // The limit is checked after applyRanges, so once there are 12 ranges no new
                    // one is added.
                    if (ranges.size() >= 12) {
                        throw new IllegalArgumentException(Strings.tr("Höchstens 12 Bereiche."));
                    }
                    ranges.sort(Comparator.comparingDouble(new ValueExtractor(0)));
                    // Place the new range in the middle of the widest gap up to 1.0
                    double bestGap = -1.0;
                    double bestMid = 0.0;
                    int next;
                    // Each range is compared with the next one in list order, and the last with
                    // 1.0. For example, values 0.0, 0.5 and 0.8 give gaps of 0.5, 0.3 and 0.2, so
                    // the new range goes at 0.25. The strict > keeps the first of equal gaps, and
                    // an empty list leaves bestMid at 0.0.
                    for (int index = 0; index < ranges.size(); index = next) {
                        next = index + 1;
                        double nextValue;
                        if (next < ranges.size()) {
                            nextValue = ((MeasuredValue) ranges.get(next)).value;
                        } else {
                            nextValue = 1.0;
                        }
                        if (nextValue - ((MeasuredValue) ranges.get(index)).value > bestGap) {
                            bestGap = nextValue - ((MeasuredValue) ranges.get(index)).value;
                            bestMid = bestGap / 2.0 + ((MeasuredValue) ranges.get(index)).value;
                        }
                    }
                    ranges.add(new MeasuredValue(bestMid, -9333058, Strings.tr("Eigener Bereich")));
                    // The list is sorted again after the new range is added, before rebuildRows
                    // draws the rows.
                    ranges.sort(Comparator.comparingDouble(new ValueExtractor(1)));
                    owner.rebuildRows();
                } catch (Exception ex) {
                    owner.showError(ex);
                }
                return;
            default:
                try {
                    owner.applyRanges();
                    owner.rebuildRows();
                } catch (Exception ex) {
                    owner.showError(ex);
                }
                return;
        }
    }
}
