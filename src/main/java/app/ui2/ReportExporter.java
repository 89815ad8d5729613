/*
 * Builds CSV and PDF report files from a measurement held as a JSONObject and writes them into an
 * exports folder under the app's files directory. Each export first gets a unique file name from
 * createExportFile, then writes through an AtomicFile, and finally has its size checked with
 * verifyFileSize. The PDF path reads layout and branding from the "preferences" SharedPreferences
 * and turns the points into chart series with buildSeries. It then passes sections, charts, device
 * details and markers in a fixed order to a PdfReportRenderer. exportPdfLocalized wraps exportPdf
 * so the translations used while rendering come from the active table, set on the calling thread.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.util.AtomicFile;

import de.lanlerel.messen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Erstellt CSV- und PDF-Berichte aus gespeicherten Messaufnahmen. */
public final class ReportExporter {
    /**
     * Report colours shared with the renderer calls below; primaryColor is also the first entry of
     * chartPalette.
     */
    public static final int primaryColor = Color.rgb(20, 76, 145);
    public static final int darkColor = Color.rgb(26, 44, 64);
    public static final int mutedColor = Color.rgb(92, 110, 128);
    public static final int lightColor = Color.rgb(234, 240, 247);
    /**
     * Fallback chart colours, given out by device position in buildSeries and wrapping after four
     * devices.
     */
    public static final int[] chartPalette = new int[]{
        primaryColor, Color.rgb(15, 123, 114), Color.rgb(137, 79, 180), Color.rgb(181, 92, 26)
    };

    public final Context context;
    public final File exportDir;

    /**
     * Default logo, decoded once in the constructor; loadBrandLogo returns it whenever no custom
     * logo can be used.
     */
    public final Bitmap logo;

    public ReportExporter(Context context) {
        this.context = context;
        this.exportDir = new File(context.getFilesDir(), "exports");
        this.logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.lanlerel_logo);
    }

    /**
     * Writes the CSV through an AtomicFile, so the target only gets its new content after
     * finishWrite succeeds. IOExceptions pass through unchanged, and RuntimeExceptions are wrapped
     * in an IOException with a translated message.
     */
    public final File exportCsv(JSONObject measurement) throws IOException {
        File file = createExportFile(measurement, "csv");
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream outputStream = null;
        try {
            outputStream = atomicFile.startWrite();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            // The leading U+FEFF is written as a UTF-8 byte order mark, so readers can detect the
            // encoding; it also makes the written size at least three bytes.
            writer.write('\ufeff');
            if ("device_memory".equals(measurement.optString("source"))) {
                File recordingDir = new File(
                    new File(context.getFilesDir(), "measurements"),
                    measurement.optString("id")
                );
                File journal = new File(recordingDir, "events.jsonl");
                // The recording folder must resolve directly under the canonical measurements
                // folder. An id such as "../x" or "a/b" resolves elsewhere, so the export stops
                // before the journal is read.
                File root = new File(context.getFilesDir(), "measurements").getCanonicalFile();
                if (!recordingDir.getCanonicalFile().getParentFile().equals(root)) {
                    throw new IOException("Ungültiger Archivpfad.");
                }
                MeasurementUtils.writeDeviceImportCsv(writer, measurement, journal);
            } else {
                MeasurementUtils.writeCsvExport(writer, measurement);
            }
            writer.flush();
            // The byte count is taken from the channel after the flush and before finishWrite, and
            // then compared with the file's length once the write is committed.
            long size = outputStream.getChannel().position();
            atomicFile.finishWrite(outputStream);
            // Clearing the stream after finishWrite keeps the catch block from calling failWrite
            // on a write that was already committed, for example when verifyFileSize fails.
            outputStream = null;
            verifyFileSize(file, size);
            return file;
        } catch (IOException | RuntimeException exception) {
            if (outputStream != null) {
                atomicFile.failWrite(outputStream);
            }
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException(Strings.translate("Der CSV-Bericht konnte nicht erstellt werden."), exception);
        }
    }

    /**
     * Erstellt den PDF-Bericht mit der aktiven Übersetzungstabelle für den
     * aktuellen Thread und stellt danach den vorherigen Zustand wieder her.
     */
    public final File exportPdfLocalized(JSONObject measurement) throws IOException {
        ThreadLocal<TranslationTable> threadTable = Strings.threadTable;
        TranslationTable previous = threadTable.get();
        threadTable.set(Strings.activeTable());
        try {
            return exportPdf(measurement);
        } finally {
            if (previous == null) {
                threadTable.remove();
            } else {
                threadTable.set(previous);
            }
        }
    }

    /**
     * Draws the whole report into one PdfDocument, then writes it atomically in a single step
     * after finishPage. startPage must run before any drawing, and the document is always closed
     * in finally, on success or failure.
     */
    public final File exportPdf(JSONObject measurement) throws IOException {
        File file = createExportFile(measurement, "pdf");
        AtomicFile atomicFile = new AtomicFile(file);
        PdfDocument document = new PdfDocument();
        FileOutputStream outputStream = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String storedBrandName = preferences.getString("brandName", "GAUGEWORKS");
            // A null, empty or whitespace-only stored brand name falls back to the default name;
            // the name passed to the renderer is trimmed.
            String brandName = storedBrandName == null || storedBrandName.trim().isEmpty()
                ? "GAUGEWORKS" : storedBrandName;
            Bitmap brandLogo = loadBrandLogo(preferences);
            boolean landscape = preferences.getBoolean("pdfLandscape", false);
            PdfReportRenderer renderer = new PdfReportRenderer(
                document, measurement, brandLogo, landscape, brandName.trim()
            );
            // From here on the sections draw in a fixed order: title and banners, charts,
            // recording details, measuring points, events, then the id footer.
            renderer.startPage();

            renderer.drawSection(Strings.translate("Messbericht"), 25f);
            renderer.drawWrappedText(measurement.optString("title", Strings.translate("Neue Messung")),
                14f, darkColor);
            if (measurement.optBoolean("demo")) {
                renderer.drawBanner(Strings.translate("DEMO: Alle Messwerte dieser Aufnahme sind simuliert."), true);
            }
            if (measurement.optBoolean("interrupted")) {
                renderer.drawBanner(Strings.translate("device_memory".equals(measurement.optString("source"))
                    ? "Gerätedownload unvollständig. Der Bericht enthält nur die empfangenen Werte."
                    : "Unterbrochene Aufnahme: Der Bericht enthält die wiederhergestellten Daten."),
                    false);
            }
            if ("recording".equals(measurement.optString("status"))) {
                renderer.drawBanner(Strings.translate("Zwischenstand einer noch laufenden Aufnahme."), false);
            }
            if (measurement.optInt("unreadableJournalLines") > 0) {
                renderer.drawBanner(Strings.translate("Datenlücke: ") + measurement.optInt("unreadableJournalLines")
                    + Strings.translate(" Journalzeile(n) waren nicht lesbar."), false);
            }

            // The device map is built once and shared by all three series builds and the
            // measuring-point section, so charts and details list devices in the same order.
            LinkedHashMap<String, JSONObject> devices = indexDevicesById(measurement);
            ArrayList<ChartSeries> pressureSeries =
                buildSeries(measurement, devices, "pressure", "");
        
        ArrayList<ChartSeries> temperatureSeries = buildTemperatureSeries(measurement, devices);
            ArrayList<ChartSeries> humiditySeries =
                buildSeries(measurement, devices, "humidityPercent", "% r. F.");

            boolean combined = preferences.getBoolean("pdfCombined", true);
            int decimals = AppPreferences.archiveDecimals(preferences);
            JSONArray markers = measurement.optJSONArray("markers");
            String humidityTitle = Strings.translate("Luftfeuchte") + (
                "device_memory".equals(measurement.optString("source"))
                ? " (" + Strings.translate("Richtwert") + ")" : "");
            // In combined mode, pressure series are grouped by unit, and temperature and humidity
            // each get at most one chart.
            if (combined) {
                // Charts shrink to 88 only on a portrait page with exactly one device and one
                // series of each kind, so the three small charts can share the page. Any second
                // device or missing series keeps the height at 158.
                float chartHeight =
                    PdfReportRenderer.getPageWidth(renderer) < PdfReportRenderer.getPageHeight(renderer)
                        && pressureSeries.size() == 1
                        && temperatureSeries.size() == 1
                        && humiditySeries.size() == 1
                        && devices.size() == 1
                        ? 88f : 158f;
                // One pressure chart is drawn per distinct display unit; two devices shown in bar
                // and psi give two pressure charts.
                for (Map.Entry<String, List<ChartSeries>> entry : groupSeriesByUnit(pressureSeries).entrySet()) {
                    renderer.drawTrendChart(Strings.translate("Druckverlauf"), entry.getValue(), entry.getKey(),
                        markers, chartHeight, decimals);
                }
                if (!temperatureSeries.isEmpty()) {
                    // Temperature and humidity charts pass -1 where pressure charts pass the
                    // archive-decimals preference.
                    renderer.drawTrendChart(Strings.translate("Sensortemperatur"), temperatureSeries, "°C",
                        markers, chartHeight, -1);
                }
                if (!humiditySeries.isEmpty()) {
                    renderer.drawTrendChart(humidityTitle, humiditySeries, "% r. F.",
                        markers, chartHeight, -1);
                }
            } else {
                // Separate mode draws one fixed-height chart per series, with the series name as
                // the title prefix.
                for (ChartSeries series : pressureSeries) {
                    renderer.drawTrendChart(series.name + Strings.translate(" · Druck"),
                        List.of(series), series.unit, markers, 158f, decimals);
                }
                for (ChartSeries series : temperatureSeries) {
                    renderer.drawTrendChart(series.name + Strings.translate(" · Temperatur"),
                        List.of(series), series.unit, markers, 158f, -1);
                }
                for (ChartSeries series : humiditySeries) {
                    renderer.drawTrendChart(series.name + " · " + humidityTitle,
                        List.of(series), series.unit, markers, 158f, -1);
                }
            }

            // The placeholder text appears only when none of the three builds produced a non-empty
            // series.
            if (pressureSeries.isEmpty() && temperatureSeries.isEmpty()
                    && humiditySeries.isEmpty()) {
                renderer.drawWrappedText(Strings.translate("Keine darstellbaren Messwerte vorhanden."), 11f,
                    mutedColor);
            }
            // This banner reflects all finite pressure points, including ones that buildSeries
            // skipped because they could not be converted.
            if (hasUnconvertibleValues(measurement)) {
                renderer.drawBanner(Strings.translate("Nicht umrechenbare Druckeinheiten sind im Diagramm ausgelassen. Die CSV enthält alle ursprünglichen Werte."), false);
            }

            // Each section asks the renderer for room before its heading is drawn, so the heading
            // starts together with its first rows.
            renderer.ensureSpace(155f);
            renderer.drawSection(Strings.translate("Aufnahmedetails"), 16f);
            renderer.drawKeyValue(Strings.translate("Beginn"), formatTimestamp(measurement.optLong("startedAt"), measurement));
            // A null endedAt marks a recording still in progress, instead of being formatted as a
            // time.
            renderer.drawKeyValue(Strings.translate("Ende"), measurement.isNull("endedAt")
                ? Strings.translate("Aufnahme läuft") : formatTimestamp(measurement.optLong("endedAt"), measurement));
            renderer.drawKeyValue(Strings.translate("Dauer"), formatDuration(measurement.optLong("durationMs")));
            if (!measurement.optString("folder").isEmpty()) {
                renderer.drawKeyValue(Strings.translate("Projektordner"), measurement.optString("folder"));
            }
            renderer.drawKeyValue(Strings.translate("Quelle"), sourceLabel(measurement));
            renderer.drawKeyValue(Strings.translate("Messwerte / Ereignisse"),
                measurement.optLong("pointCount") + " / " + measurement.optLong("markerCount"));
            // Only device-memory recordings show received against announced counts, since the
            // announced count comes from the device download.
            if ("device_memory".equals(measurement.optString("source"))) {
                renderer.drawKeyValue(Strings.translate("Empfangene / angekündigte Werte"),
                    measurement.optLong("pointCount") + " / "
                        + measurement.optLong("expectedPointCount"));
            }
            if ("device_memory".equals(measurement.optString("source"))) {
                renderer.drawWrappedText(Strings.translate("Vom Gerät geladene Kalenderzeiten ohne bekannte Zeitzone. Druckskalierung aus dem Gerätestatus beim Abruf; eine zwischenzeitlich geänderte Geräteeinheit ist nicht rückwirkend erkennbar. Die CSV enthält alle empfangenen Einträge einschließlich Geräte-Minimum und Geräte-Maximum."), 9f, mutedColor);
                if (measurement.optBoolean("displayDownsampled")) {
                    renderer.drawBanner(Strings.translate("Die Diagrammansicht ist für große Aufzeichnungen verdichtet. Die CSV enthält sämtliche empfangenen Werte."), false);
                }
            } else {
                renderer.drawWrappedText(Strings.translate("Zeitangaben zeigen den Empfang am Telefon. Fehlende Werte werden ") + Strings.translate("nicht durch Null ersetzt. Die CSV enthält die einzelnen Empfangszeitpunkte."), 9f,
                    mutedColor);
            }

            renderer.ensureSpace(152f);
            renderer.drawSection(Strings.translate("Verwendete Messpunkte"), 16f);
            for (JSONObject device : devices.values()) {
                renderer.ensureSpace(125f);
                renderer.drawWrappedText(device.optString("name", Strings.translate("Messpunkt")), 12f, primaryColor);
                // Difference channels only show the calculation summary, decoded from the address
                // field, and skip model, range, MAC and serial. The 8-point gap is still added
                // before the next device.
                if (DifferenceConfig.isDifferenceId(device.optString("id"))
                        || "A-B".equals(device.optString("calculation"))) {
                    String summary = MetricCodec.decode(device.optString("address"));
                    if (!summary.isEmpty()) {
                        renderer.drawKeyValue(Strings.translate("Berechnung"), summary);
                    }
                    renderer.ensureSpace(8f);
                    renderer.cursorY += 8f;
                    continue;
                }
                String model = MetricCodec.decode(device.optString("model"));
                if (!model.isEmpty()) {
                    renderer.drawKeyValue(Strings.translate("Modell"), MeasurementUtils.getModelLabel(model));
                }
                String range = MeasurementStore.formatRange(device);
                if (!range.isEmpty()) {
                    renderer.drawKeyValue(Strings.translate("Messbereich"), range);
                }
                // Both addresses are normalised with colons removed, and a value that normalizeMac
                // rejects stays empty. For example, a stored and printed address that both
                // normalise to AABBCCDDEEFF give one "MAC-Adresse" row.
                String storedAddress = MetricCodec.decode(device.optString("address"));
                String bluetoothMac = "";
                try {
                    bluetoothMac = MeasurementUtils.normalizeMac(storedAddress).replace(":", "");
                } catch (IllegalArgumentException ignored) {
                }
                String printedAddress = device.optString("printedAddress");
                String printedMac = "";
                try {
                    printedMac = MeasurementUtils.normalizeMac(printedAddress).replace(":", "");
                } catch (IllegalArgumentException ignored) {
                }
                // Two rows are shown only when a printed MAC exists, differs from the Bluetooth
                // MAC and a stored address is present. An unparsable stored address is then
                // printed as stored.
                if (!printedMac.isEmpty() && !printedMac.equals(bluetoothMac) && !storedAddress.isEmpty()) {
                    renderer.drawKeyValue(Strings.translate("Bluetooth-Adresse"), bluetoothMac.isEmpty() ? storedAddress : bluetoothMac);
                    renderer.drawKeyValue(Strings.translate("Aufgedruckte MAC"), printedMac);
                } else if (!printedMac.isEmpty() || !bluetoothMac.isEmpty()) {
                    renderer.drawKeyValue(Strings.translate("MAC-Adresse"), printedMac.isEmpty() ? bluetoothMac : printedMac);
                }
                if (!device.optString("serial").isEmpty()) {
                    renderer.drawKeyValue(Strings.translate("Seriennummer"), device.optString("serial"));
                }
                renderer.drawKeyValue(Strings.translate("Gerätekennung"), device.optString("id"));
                if (!device.optString("certificateName").isEmpty()) {
                    renderer.drawWrappedText(Strings.translate("Hinterlegtes Dokument: ")
                        + device.optString("certificateName")
                        + Strings.translate(". In dieser Vorabfassung nicht als Anhang eingebunden."),
                        9f, mutedColor);
                }
                // The space check comes before moving the cursor, so the gap between device blocks
                // does not run past the page end.
                renderer.ensureSpace(8f);
                renderer.cursorY += 8f;
            }

            renderer.ensureSpace(75f);
            renderer.drawSection(Strings.translate("Ereignisse"), 16f);
            if (markers != null && markers.length() != 0) {
                // Numbering uses the array index, so null entries are skipped but still use a
                // number; a null at index 1 gives items 1 and 3.
                for (int markerIndex = 0; markerIndex < markers.length(); markerIndex++) {
                    JSONObject marker = markers.optJSONObject(markerIndex);
                    if (marker != null) {
                        String text = (markerIndex + 1) + ". "
                            + formatTimestamp(marker.optLong("at"), measurement)
                            + "  |  " + marker.optString("label");
                        renderer.drawWrappedText(text, 10f, darkColor);
                    }
                }
            } else {
                renderer.drawWrappedText(Strings.translate("Keine Ereignisse markiert."), 10f, mutedColor);
            }

            renderer.ensureSpace(10f);
            renderer.cursorY += 10f;
            renderer.drawWrappedText(Strings.translate("Aufnahme-ID: ") + measurement.optString("id"), 8f, mutedColor);
            renderer.finishPage();
            outputStream = atomicFile.startWrite();
            document.writeTo(outputStream);
            long size = outputStream.getChannel().position();
            atomicFile.finishWrite(outputStream);
            outputStream = null;
            verifyFileSize(file, size);
            return file;
        } catch (IOException | RuntimeException exception) {
            if (outputStream != null) {
                atomicFile.failWrite(outputStream);
            }
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException(Strings.translate("Der PDF-Bericht konnte nicht erstellt werden."), exception);
        } finally {
            document.close();
        }
    }

    /**
     * Uses a custom logo only when its canonical path lies inside the app's files directory and
     * points to a regular file. It returns the default logo on a blank path, a path outside that
     * folder, a failed decode or any exception.
     */
    public final Bitmap loadBrandLogo(SharedPreferences preferences) {
        String path = preferences.getString("brandLogoPath", "");
        if (path == null || path.isEmpty()) {
            return logo;
        }
        try {
            File file = new File(path).getCanonicalFile();
            // The trailing separator keeps a sibling folder whose name merely starts with the
            // files-directory name from matching.
            String root = context.getFilesDir().getCanonicalPath() + File.separator;
            if (!file.getPath().startsWith(root) || !file.isFile()) {
                return logo;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the image dimensions, which set the sample size before the
            // real decode.
            BitmapFactory.decodeFile(file.getPath(), bounds);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // The sample size doubles until the longer side divided by it is at most 1600; a
            // 5000-pixel side gives 2500 at 2, then 1250 at 4. If the bounds read fails, the
            // dimensions are -1 and the loop does not run.
            while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 1600) {
                decode.inSampleSize *= 2;
            }
            Bitmap branded = BitmapFactory.decodeFile(file.getPath(), decode);
            return branded != null ? branded : logo;
        } catch (IOException | RuntimeException ignored) {
            return logo;
        }
    }

    /**
     * Maps devices by their "id" string in array order, skipping non-object entries. A device
     * without an id gets the key "". A duplicate id replaces the earlier device but keeps its
     * position in the map.
     */
    public static LinkedHashMap<String, JSONObject> indexDevicesById(JSONObject measurement) {
        LinkedHashMap<String, JSONObject> devices = new LinkedHashMap<>();
        JSONArray devicesJson = measurement.optJSONArray("devices");
        if (devicesJson != null) {
            for (int i = 0; i < devicesJson.length(); i++) {
                JSONObject device = devicesJson.optJSONObject(i);
                if (device != null) {
                    devices.put(device.optString("id"), device);
                }
            }
        }
        return devices;
    }

    /**
     * Only finite point values are checked. It returns true at the first one whose unit cannot be
     * converted to bar, or whose converted value is not finite.
     */
    public static boolean hasUnconvertibleValues(JSONObject measurement) {
        JSONArray points = measurement.optJSONArray("points");
        if (points == null) {
            return false;
        }
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            if (point != null && Double.isFinite(point.optDouble("value", Double.NaN))) {
                Double normalized = PressureUnits.convertToBar(
                    point.optDouble("value"), point.optString("unit"));
                if (normalized == null || !Double.isFinite(normalized))
                    return true;
            }
        }
        return false;
    }

    public static ArrayList<ChartSeries> buildTemperatureSeries(
        JSONObject measurement, LinkedHashMap<String, JSONObject> devices
    ) throws IOException {
        return buildSeries(measurement, devices, "temperatureC", "°C");
    }

    /**
     * Builds one chart series per device, in device-map order, from points grouped by deviceId.
     * Points whose deviceId matches no device are ignored. valueKey "pressure" switches to
     * pressure mode: values are read from "value" and converted to the device's display unit.
     * Other keys read that key directly and use fixedUnit.
     */
    public static ArrayList<ChartSeries> buildSeries(
        JSONObject measurement,
        LinkedHashMap<String, JSONObject> devices,
        String valueKey,
        String fixedUnit
    ) throws IOException {
        LinkedHashMap<String, List<JSONObject>> pointsByDevice = new LinkedHashMap<>();
        JSONArray points = measurement.optJSONArray("points");
        if (points != null) {
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.optJSONObject(i);
                if (point != null) {
                    pointsByDevice.computeIfAbsent(
                        point.optString("deviceId"), ignored -> new ArrayList<>()
                    ).add(point);
                }
            }
        }

        ArrayList<ChartSeries> result = new ArrayList<>();
        int colorIndex = 0;
        boolean pressure = "pressure".equals(valueKey);
        for (JSONObject device : devices.values()) {
            // The palette index advances for every device, even ones skipped later, so a device's
            // fallback colour depends only on its position. Here channelColor overrides the
            // palette, and the OR forces full opacity.
            int color = chartPalette[colorIndex % chartPalette.length];
            colorIndex++;
            if (device != null) {
                color = device.optInt("channelColor", color);
            }
            color |= (int) 0xff000000L;
            String id = device.optString("id");
            List<JSONObject> rawPoints = pointsByDevice.get(id);
            if (rawPoints == null || rawPoints.isEmpty()) {
                continue;
            }
            String unit = fixedUnit;
            if (pressure) {
                // The display unit comes from the device, using the first point's unit or, failing
                // that, the measurement's scalingUnit. A device whose resolved unit is unknown
                // gets no pressure series.
                unit = MeasurementStore.resolveDisplayUnit(device,
                    rawPoints.get(0).optString("unit", measurement.optString("scalingUnit")));
                if (!PressureUnits.isKnownUnit(unit)) {
                    continue;
                }
            }
            String address = device.optString("address").replace(":", "");
            ChartSeries series = new ChartSeries(
                id,
                device.optString("name", Strings.translate("Messpunkt"))
                    + (address.isEmpty() ? "" : " [" + address + "]"),
                unit,
                color
            );
            for (JSONObject point : rawPoints) {
                double value = point.optDouble(pressure ? "value" : valueKey, Double.NaN);
                // Points in another unit are converted; a point whose conversion returns null is
                // dropped instead of being charted in the wrong unit.
                if (pressure && !unit.equals(point.optString("unit"))) {
                    Double converted =
                        PressureUnits.convertBetweenUnits(value, point.optString("unit"), unit);
                    if (converted == null) {
                        continue;
                    }
                    value = converted;
                }
                // NaN or infinite values, including missing keys read as NaN, are left out instead
                // of being drawn as zero.
                if (Double.isFinite(value)) {
                    JSONObject item = new JSONObject();
                    try {
                        item.put("value", value);
                        item.put("receivedAt", point.optLong("receivedAt"));
                        if (point.optBoolean("afterGap")) {
                            item.put("gapBefore", true);
                        }
                        series.points.add(item);
                    } catch (JSONException exception) {
                        throw new IOException(Strings.translate("Ungültiger Diagrammwert."), exception);
                    }
                }
            }
            // Sorting by receive time comes before the marker pass, so the first point found at or
            // after a marker time is the earliest one.
            series.points.sort(Comparator.comparingLong(
                item -> item.optLong("receivedAt")));
            // Each marker whose gapDeviceId names this device sets gapBefore on the first point at
            // or after the marker time. A marker later than every point changes nothing.
            JSONArray markers = measurement.optJSONArray("markers");
            if (markers != null) {
                for (int i = 0; i < markers.length(); i++) {
                    JSONObject marker = markers.optJSONObject(i);
                    if (marker == null
                        || !device.optString("id").equals(marker.optString("gapDeviceId"))) {
                        continue;
                    }
                    long at = marker.optLong("at");
                    for (JSONObject item : series.points) {
                        if (item.optLong("receivedAt") >= at) {
                            try {
                                item.put("gapBefore", true);
                            } catch (JSONException exception) {
                                throw new IOException(exception);
                            }
                            break;
                        }
                    }
                }
            }
            // Devices with no drawable points after filtering are left out of the result.
            if (!series.points.isEmpty()) {
                result.add(series);
            }
        }
        return result;
    }

    /**
     * Groups series by unit, keeping the order in which each unit first appears and the original
     * order within each group.
     */
    public static LinkedHashMap<String, List<ChartSeries>> groupSeriesByUnit(
        ArrayList<ChartSeries> series
    ) {
        LinkedHashMap<String, List<ChartSeries>> result = new LinkedHashMap<>();
        for (ChartSeries item : series) {
            result.computeIfAbsent(item.unit, ignored -> new ArrayList<>()).add(item);
        }
        return result;
    }

    /**
     * Negative durations become zero and leftover milliseconds are dropped. Hours do not wrap
     * after a day, so 3723999 ms gives 01:02:03 and 90000000 ms gives 25:00:00.
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        return String.format(
            Strings.activeTable().locale,
            "%02d:%02d:%02d",
            seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L
        );
    }

    /**
     * Device-memory times go to Strings.formatDeviceTime even when zero or negative. Other sources
     * return an empty string for times at or below zero; otherwise they show a short locale date
     * and a millisecond time with the zone name.
     */
    public static String formatTimestamp(long timestampMs, JSONObject measurement) {
        if ("device_memory".equals(measurement.optString("source"))) {
            return Strings.formatDeviceTime(timestampMs);
        }
        if (timestampMs <= 0L) {
            return "";
        }
        // The recorded timeZoneId wins over the phone's default zone; an unrecognised id makes
        // TimeZone.getTimeZone return GMT.
        TimeZone timeZone = TimeZone.getTimeZone(measurement.optString(
            "timeZoneId", TimeZone.getDefault().getID()
        ));
        DateFormat dateFormat =
            DateFormat.getDateInstance(DateFormat.SHORT, Strings.activeTable().locale);
        dateFormat.setTimeZone(timeZone);
        DateFormat timeFormat =
            new SimpleDateFormat("HH:mm:ss.SSS z", Strings.activeTable().locale);
        timeFormat.setTimeZone(timeZone);
        return dateFormat.format(new Date(timestampMs)) + " " + timeFormat.format(new Date(timestampMs));
    }

    /**
     * Device-memory recordings are labelled as loaded from the device, marked incomplete unless
     * downloadComplete is set. Other recordings are labelled as demo data or Bluetooth reception.
     */
    public static String sourceLabel(JSONObject measurement) {
        if ("device_memory".equals(measurement.optString("source"))) {
            return Strings.translate("Vom Gerät geladen")
                + (measurement.optBoolean("downloadComplete")
                    ? "" : " · " + Strings.translate("unvollständig"));
        }
        return Strings.translate(measurement.optBoolean("demo")
            ? "DEMO: simulierte Daten" : "Bluetooth-Empfang");
    }

    /**
     * Reports failure through Failures.throwIoException when the path is not a regular file, the
     * expected size is zero or less, or the stored length differs.
     */
    public static void verifyFileSize(File file, long expectedSize) {
        if (!file.isFile() || expectedSize <= 0L || file.length() != expectedSize) {
            Failures.throwIoException(Strings.translate("Die Exportdatei wurde nicht vollständig gespeichert."));
        }
    }

    /**
     * Only builds the File; nothing is created until AtomicFile writes it. The export folder is
     * created on demand.
     */
    public final File createExportFile(JSONObject measurement, String extension) {
        if (!exportDir.isDirectory() && !exportDir.mkdirs()) {
            Failures.throwIoException(Strings.translate("Der Exportordner konnte nicht erstellt werden."));
            return null;
        }
        // Each run of characters other than letters, digits, underscore or hyphen becomes one
        // underscore, so "Test 1/2" becomes "Test_1_2". The result is cut to 45 characters, and an
        // empty result falls back to the translated word.
        String title = measurement.optString("title", Strings.translate("Messung"))
            .replaceAll("[^\\p{L}\\p{N}_-]+", "_");
        if (title.length() > 45) {
            title = title.substring(0, 45);
        }
        if (title.isEmpty()) {
            title = Strings.translate("Messung");
        }
        // Locale.ROOT keeps the digits ASCII; the time is taken in the phone's default zone.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT)
            .format(new Date());
        // Eight characters of a random UUID keep names unique when several exports of the same
        // title happen in the same second.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String fileName = "GAUGEWORKS_"
            + (measurement.optBoolean("demo") ? "DEMO_" : "")
            + title + "_" + timestamp + "_" + suffix + "." + extension;
        return new File(exportDir, fileName);
    }
}
