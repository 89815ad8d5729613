/*
 * Edits the temperature editor's range list by mode: mode 0 saves pending input and appends one
 * range, and any other mode restores the default zones; both then rebuild the rows.
 */
package app.ui2;

import java.util.ArrayList;

public final class RangeEditTask implements Runnable {
    public final TemperatureRangeEditor editor;
    public final int mode;

    public RangeEditTask(TemperatureRangeEditor editor, int mode) {
        this.mode = mode;
        this.editor = editor;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ArrayList ranges = editor.ranges;
                try {
                    // Saving comes first; its exceptions reach showError just like those from the
                    // checks below, and no range is added.
                    editor.save();
                    if (ranges.size() >= 12) {
                        throw new IllegalArgumentException(Strings.translate("Höchstens zwölf Bereiche."));
                    }
                    // Neue Grenze: 0 für den ersten, 40 für den zweiten, sonst letzte Grenze + 10.
                    double limit;
                    if (ranges.isEmpty()) {
                        limit = 0.0;
                    } else if (ranges.size() == 1) {
                        limit = 40.0;
                    } else {
                        limit = ((ColorRange) ranges.get(ranges.size() - 1)).threshold + 10.0;
                    }
                    // Rejects a limit that is infinite or not above the last one; with a last
                    // threshold of 1e17, adding 10 leaves the double unchanged, so it is rejected.
                    if (!Double.isFinite(limit) || ranges.size() > 1
                            && limit <= ((ColorRange) ranges.get(ranges.size() - 1)).threshold) {
                        throw new IllegalArgumentException(Strings.translate("Bitte zunächst die letzte Grenze verkleinern."));
                    }
                    ranges.add(new ColorRange(limit, -9333058, Strings.translate("Eigener Bereich")));
                    editor.rebuildRows();
                } catch (Exception e) {
                    editor.showError(e);
                }
                return;
            }
            default: {
                // Does not call save before replacing the list.
                ArrayList ranges = editor.ranges;
                ranges.clear();
                ranges.addAll(MeasurementUtils.defaultZones());
                editor.rebuildRows();
                return;
            }
        }
    }
}
