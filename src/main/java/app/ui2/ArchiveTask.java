package app.ui2;

import java.util.ArrayList;

/**
 * Mode 0 saves and then opens the colour picker for the row. Other modes delete the row at index.
 * Errors are shown, not thrown.
 */
public final class ArchiveTask implements Runnable {
    public final int mode;
    public final TemperatureRangeEditor owner;
    public final int index;

    public ArchiveTask(TemperatureRangeEditor owner, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                try {
                    // If saving fails, the picker is not opened.
                    owner.save();
                    owner.showColorPicker(index);
                } catch (Exception error) {
                    owner.showError(error);
                }
                break;
            default:
                ArrayList current = owner.ranges;
                try {
                    // Validate the list without the removed row before applying it.
                    ArrayList edited = owner.collectRanges();
                    // Removes by position, because index is an int. An out-of-range index
                    // throws and is shown as an error.
                    edited.remove(index);
                    MeasurementUtils.validateTemperatureBands(edited);
                    // The live list changes only after validation passed, so a failed check leaves
                    // it intact.
                    current.clear();
                    current.addAll(edited);
                    owner.rebuildRows();
                } catch (Exception error) {
                    owner.showError(error);
                }
                break;
        }
    }
}
