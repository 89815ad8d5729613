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

    public ArchiveTask(TemperatureRangeEditor form, int position, int actionMode) {
        mode = actionMode;
        owner = form;
        index = position;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                int selected = index;
                TemperatureRangeEditor form = owner;
                try {
                    // If saving fails, the picker is not opened.
                    form.save();
                    form.showColorPicker(selected);
                } catch (Exception error) {
                    form.showError(error);
                }
                break;
            default:
                selected = index;
                form = owner;
                ArrayList current = form.ranges;
                try {
                    // Validate the list without the removed row before applying it.
                    ArrayList edited = form.collectRanges();
                    // Removes by position, because selected is an int. An out-of-range index
                    // throws and is shown as an error.
                    edited.remove(selected);
                    MeasurementUtils.validateTemperatureBands(edited);
                    // The live list changes only after validation passed, so a failed check leaves
                    // it intact.
                    current.clear();
                    current.addAll(edited);
                    form.rebuildRows();
                } catch (Exception error) {
                    form.showError(error);
                }
                break;
        }
    }
}
