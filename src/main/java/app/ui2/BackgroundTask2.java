/*
 * Runs one step of a file export, picked by mode. Mode 0 writes a report as PDF or CSV and posts a
 * mode 1 task to the UI thread, which then opens or shares the file. Mode 2, set by the first
 * constructor, builds export files for a sample list and posts the share intent to a
 * BackgroundTask. Failures are posted to ActivityErrorTask with code 1 from mode 0 and code 2 from
 * mode 2.
 */
package app.ui2;

import android.content.Intent;

import de.lanlerel.messen.MainActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public final class BackgroundTask2 implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;
    public final boolean direct;
    public final boolean pdfFormat;

    public BackgroundTask2(MainActivity activity, ArrayList samples, boolean direct, boolean pdfFormat) {
        this.mode = 2;
        this.activity = activity;
        this.payload = samples;
        this.direct = direct;
        this.pdfFormat = pdfFormat;
    }

    /**
     * direct and pdfFormat mean different things in each mode; mode 0 swaps them when it creates
     * the mode 1 task.
     */
    public BackgroundTask2(MainActivity activity, boolean direct, Object payload, boolean pdfFormat, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.direct = direct;
        this.payload = payload;
        this.pdfFormat = pdfFormat;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                JSONObject configuration = (JSONObject) payload;
                // Mode 0 reads pdfFormat as "open after export" and direct as "export as PDF". In
                // mode 1, direct means "open" and pdfFormat picks the MIME type. Example: direct
                // true and pdfFormat false export a PDF, and mode 1 then shares it as
                // application/pdf.
                boolean openPdf = pdfFormat;
                boolean pdfExport = direct;
                try {
                    ReportExporter exporter = new ReportExporter(activity);
                    File file = pdfExport ? exporter.exportPdfLocalized(configuration) : exporter.exportCsv(configuration);
                    activity.runOnUiThread(new BackgroundTask2(activity, openPdf, file, pdfExport, 1));
                } catch (Exception error) {
                    activity.runOnUiThread(new ActivityErrorTask(activity, error, 1));
                }
            }
            case 1 -> {
                File file = (File) payload;
                // busy is cleared before the finishing check, so it is reset even when the
                // activity is closing and the file is neither opened nor shared.
                activity.busy = false;
                if (!activity.isFinishing()) {
                    if (direct) {
                        activity.openPdf(file);
                    } else {
                        activity.shareFile(file, pdfFormat ? "application/pdf" : "text/csv");
                    }
                }
            }
            default -> {
                ArrayList samples = (ArrayList) payload;
                try {
                    Intent intent = MeasurementUtils.createShareIntent(activity,
                            MeasurementUtils.buildExportFiles(activity, activity.recorder, samples, direct, pdfFormat),
                            direct, pdfFormat);
                    activity.runOnUiThread(new BackgroundTask(activity, intent, samples, 7));
                } catch (Exception error) {
                    activity.runOnUiThread(new ActivityErrorTask(activity, error, 2));
                }
            }
        }
    }
}
