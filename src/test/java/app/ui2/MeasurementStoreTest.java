package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lanlerel.messen.SessionHub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasurementStoreTest {
    @Test
    public void aRecordingLeftByAnEarlierProcessIsMarkedInterruptedWithCountsFromItsJournal() throws Exception {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        File archive = new File(hub.getFilesDir(), "measurements");
        File left = measurement(archive, "left-1", "recording",
                "{\"type\":\"point\",\"deviceId\":\"dev1\",\"value\":1.5,\"receivedAt\":5000,\"elapsedMs\":4000}\n"
                        + "{\"type\":\"marker\",\"label\":\"Ereignis 1\",\"at\":6000,\"elapsedMs\":5000}\n"
                        + "{\"type\":\"point\",\"deviceId\"\n\n");
        File finished = measurement(archive, "done-1", "finished", "");

        MeasurementStore store = new MeasurementStore(hub);

        assertNull(store.initError);
        JSONObject recovered = MeasurementStore.readMetadata(left);
        assertEquals("interrupted", recovered.getString("status"));
        assertTrue(recovered.getBoolean("interrupted"));
        assertEquals(1, recovered.getLong("pointCount"));
        assertEquals(1, recovered.getLong("markerCount"));
        assertEquals(1, recovered.getInt("unreadableJournalLines"));
        assertEquals(6000, recovered.getLong("endedAt"));
        assertEquals(5000, recovered.getLong("durationMs"));
        JSONObject untouched = MeasurementStore.readMetadata(finished);
        assertEquals("finished", untouched.getString("status"));
        assertEquals(7, untouched.getLong("pointCount"));
        assertFalse(untouched.has("interrupted"));
    }

    @Test
    public void aLeftRecordingWithoutItsJournalDisablesTheStore() throws Exception {
        SessionHub hub = (SessionHub) RuntimeEnvironment.getApplication();
        File left = measurement(new File(hub.getFilesDir(), "measurements"), "left-2", "recording", null);

        MeasurementStore store = new MeasurementStore(hub);

        assertEquals("Die Messdaten-Datei fehlt.", store.initError.getMessage());
        assertEquals("recording", MeasurementStore.readMetadata(left).getString("status"));
    }

    /** A measurement folder as an earlier run left it; a null journal leaves events.jsonl out. */
    static File measurement(File archive, String id, String status, String journal) throws Exception {
        File directory = new File(archive, id);
        assertTrue(directory.mkdirs());
        JSONObject metadata = new JSONObject().put("id", id).put("title", "Alt").put("status", status)
                .put("startedAt", 1000L).put("pointCount", 7L).put("markerCount", 0L);
        Files.write(new File(directory, "metadata.json").toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));
        if (journal != null) {
            Files.write(new File(directory, "events.jsonl").toPath(), journal.getBytes(StandardCharsets.UTF_8));
        }
        return directory;
    }
}
