package app.ui2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Mode 3 holds the demo rows, mode 4 the model codes that adverts reported per address. As the
 * archive screen's listener, host is the MainActivity and view the ArchiveView it built.
 */
public final class ArchiveListener {
    public final int mode;
    public Object host;
    public ArchiveView view;
    public final ArrayList<SessionDefaults> ranges = new ArrayList<>();
    public final HashMap<String, Integer> modelCodes = new HashMap<>();

    public ArchiveListener(int mode) { this.mode = mode; }

    /** Checks the demo rows before they are saved or offered: one to four devices, each with min below max. */
    public final void prepare() {
        if (ranges.isEmpty() || ranges.size() > 4) Failures.throwIllegalArgument("Bitte ein bis vier Demo-Geräte wählen.");
        for (SessionDefaults range : ranges) {
            if (!(range.min < range.max)) Failures.throwIllegalArgument("Der Anfang des Messbereichs muss kleiner als sein Ende sein.");
        }
    }

    /** The model of a known code reported for this address, or null. */
    public final String profileName(String address) {
        Integer code = modelCodes.get(address);
        return code == null ? null : ModelDetector.modelForCode(code);
    }

    /** A reported code that names no supported model, or null. */
    public final Integer modelCodeFor(String address) {
        Integer code = modelCodes.get(address);
        return code == null || ModelDetector.modelForCode(code) != null ? null : code;
    }

    public final void openReport(String measurementId) { new ReportTask(view, measurementId, 0).run(); }

    public final void shareBundle(String measurementId) { new ReportTask(view, measurementId, 1).run(); }

    public final void confirmDelete(JSONObject metadata, String measurementId) { new BackgroundTask(view, metadata, measurementId, 1).run(); }

    /** The selection actions read the selected ids from the view themselves. */
    public final void moveMeasurements(ArrayList<String> ids) { new MeasurementActions(view, 2).run(); }

    public final void shareMeasurements(ArrayList<String> ids) { new MeasurementActions(view, 3).run(); }

    public final void deleteMeasurements(ArrayList<String> ids) { new MeasurementActions(view, 4).run(); }
}
