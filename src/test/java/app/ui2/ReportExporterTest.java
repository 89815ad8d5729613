package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportExporterTest {
    @Test
    public void csvHasFiveInformationRowsThenOneColumnPerChannelAndTheEventsLast() throws Exception {
        JSONObject measurement = new JSONObject().put("id", "m1").put("title", "Prüfung 1").put("startedAt", 1_000_000L)
                .put("timeZoneId", "UTC")
                .put("devices", new JSONArray()
                        .put(new JSONObject().put("id", "dev1").put("name", "Links").put("model", "MD-S211").put("displayUnit", "bar"))
                        .put(new JSONObject().put("id", "difference.x").put("name", "Diff").put("calculation", "A-B")
                                .put("sourceA", "dev1").put("sourceB", "dev2")))
                .put("points", new JSONArray()
                        .put(new JSONObject().put("deviceId", "dev1").put("value", 1.5).put("unit", "bar")
                                .put("temperatureC", 21.5).put("receivedAt", 1_000_500L).put("elapsedMs", 500L))
                        .put(new JSONObject().put("deviceId", "difference.x").put("value", 100).put("unit", "mbar")
                                .put("receivedAt", 1_000_500L).put("elapsedMs", 500L))
                        .put(new JSONObject().put("deviceId", "dev1").put("value", 2000).put("unit", "mbar")
                                .put("receivedAt", 1_002_000L).put("elapsedMs", 2000L)))
                .put("markers", new JSONArray()
                        .put(new JSONObject().put("label", "Ereignis 1").put("at", 1_002_000L).put("elapsedMs", 2000L)));

        File csv = new ReportExporter(RuntimeEnvironment.getApplication()).exportCsv(measurement);

        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("\ufeff"));
        String[] rows = text.substring(1).split("\r\n");
        assertEquals(8, rows.length);
        assertEquals("\"Format\";\"LANLEREL-CSV-1\";\"\";\"\";\"Messung · Abgeschlossen\"", rows[0]);
        assertEquals("\"Titel\";\"Prüfung 1\";\"\";\"\";\"\"", rows[1]);
        assertEquals("\"Start\";\"1970-01-01T00:16:40Z\";\"\";\"\";\"\"", rows[2]);
        assertTrue(rows[3], rows[3].startsWith("\"Zuordnung\";\"M1: Links, MD-S211, "));
        assertTrue(rows[3], rows[3].endsWith(";\"D1: Diff, , ; A=dev1; B=dev2\";\"Ereignismarken\""));
        assertEquals("\"Einheiten\";\"bar\";\"°C\";\"mbar\";\"\"", rows[4]);
        assertEquals("\"Zeit\";\"M1_Druck\";\"M1_Temperatur\";\"D1_Druck\";\"Ereignis\"", rows[5]);
        // Readings received together share a row; a value in another unit is converted to the column's unit.
        assertEquals("\"00:00:00,500\";\"1,5\";\"21,5\";\"100\";\"\"", rows[6]);
        assertEquals("\"00:00:02,000\";\"2\";\"\";\"\";\"Ereignis 1\"", rows[7]);
    }
}
