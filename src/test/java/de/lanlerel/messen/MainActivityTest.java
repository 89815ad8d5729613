/*
 * Launches MainActivity and checks that the hub's activityRef points to it and that the empty
 * measure page shows. It then taps each bottom navigation entry and expects deviceLabel to follow
 * and a page-specific text to appear. Helpers find navigation entries by content description and
 * gather the text of every TextView.
 */
package de.lanlerel.messen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theNavigationOpensEachOfTheFivePages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(activity, ((SessionHub) activity.getApplication()).activityRef.get());
        assertTrue(texts(activity).contains("Noch kein Gerät verbunden."));

        // Pairs of navigation label and a text expected on that page; Messen comes last, so the
        // loop also checks the return to the start page.
        String[][] pages = {{"Geräte", "Geräte suchen"}, {"Rechner", "Druck und\nGenauigkeit"},
                {"Archiv", "Keine Messungen für diese Auswahl."}, {"Mehr", "Hilfe und Bedienung"}, {"Messen", "Demo starten"}};
        for (String[] page : pages) {
            navigationItem(activity, page[0]).performClick();
            assertEquals(page[0], activity.deviceLabel);
            assertTrue(page[0] + " shows " + page[1] + ": " + texts(activity), texts(activity).contains(page[1]));
        }
    }

    /** The bottom navigation entry named by its content description. */
    static View navigationItem(MainActivity activity, String page) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, page, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Only a clickable view whose description equals the label counts; if none matches,
        // assertNotNull fails, so the return below is not reached.
        for (View view : found) if (view.hasOnClickListeners() && page.contentEquals(view.getContentDescription())) return view;
        assertNotNull("navigation item " + page, null);
        return null;
    }

    static ArrayList<String> texts(MainActivity activity) {
        ArrayList<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, ArrayList<String> texts) {
        // Depth-first walk that also picks up buttons and any other TextView subclass.
        if (view instanceof TextView text) texts.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
}
