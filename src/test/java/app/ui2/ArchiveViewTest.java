package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lanlerel.messen.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveViewTest {
    @Test
    public void theTimeSpanIsHalfOpenAndEachTypeAddsItsCondition() throws Exception {
        TimeSpan span = new TimeSpan(1000L, 2000L);
        JSONObject plain = new JSONObject().put("title", "Leitung Nord").put("folder", "Kunde A");
        assertTrue(ArchiveView.matchesFilter(plain.put("startedAt", 1000L), "", "Alle", span));
        assertFalse(ArchiveView.matchesFilter(plain.put("startedAt", 2000L), "", "Alle", span));
        assertFalse(ArchiveView.matchesFilter(plain.put("startedAt", 1500L), "", "Alle", new TimeSpan(2000L, 1000L)));
        assertTrue(ArchiveView.matchesFilter(plain, "  kunde a ", "Echte Messungen", span));
        assertFalse(ArchiveView.matchesFilter(plain, "Süd", "Alle", span));
        assertFalse(ArchiveView.matchesFilter(plain, "", "Demo", span));
        assertFalse(ArchiveView.matchesFilter(plain, "", "Unterbrochen", span));
        assertTrue(ArchiveView.matchesFilter(plain.put("interrupted", true), "", "Unterbrochen", span));
        assertFalse(ArchiveView.matchesFilter(plain, "", "Vom Gerät geladen", span));
    }

    @Test
    public void lastHoursDaysAndACustomRangeCountFromTheRecordingStart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long now = System.currentTimeMillis();
        File archive = activity.recorder.archiveDir;
        finished(archive, "two-hours", now - 2 * 3_600_000L);
        finished(archive, "five-hours", now - 5 * 3_600_000L);
        finished(archive, "ten-days", now - 10 * 86_400_000L);
        ArchiveView view = new ArchiveView(activity, activity.theme, activity.recorder, new ArchiveListener(0));

        view.periodFilter = "Letzte …";
        view.relativeCount = 3;
        view.relativeUnit = "Stunden";
        view.refresh();
        assertEquals(List.of("two-hours"), List.copyOf(view.selection.visibleIds));
        view.relativeUnit = "Tage";
        view.refresh();
        assertEquals(Arrays.asList("two-hours", "five-hours"), List.copyOf(view.selection.visibleIds));
        view.relativeCount = 0;
        view.refresh();
        assertTrue(view.selection.visibleIds.isEmpty());
        // From and until the same day: the end date counts in full.
        view.periodFilter = "Eigener Zeitraum";
        view.fromMillis = now - 10 * 86_400_000L;
        view.untilMillis = view.fromMillis;
        view.refresh();
        assertEquals(List.of("ten-days"), List.copyOf(view.selection.visibleIds));
    }

    static void finished(File archive, String id, long startedAt) throws Exception {
        File directory = new File(archive, id);
        assertTrue(directory.mkdirs());
        JSONObject metadata = new JSONObject().put("id", id).put("title", id).put("status", "finished")
                .put("startedAt", startedAt).put("folder", "");
        Files.write(new File(directory, "metadata.json").toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(directory, "events.jsonl").toPath(), new byte[0]);
    }
}
