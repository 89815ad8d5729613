/*
 * Reorders dashboard entries by drag and drop. The dragged entry's key travels as the drag's local
 * state, and the target view dims while a drag hovers over it. On a drop the dragged key moves in
 * front of this listener's key, the new order is saved as a JSON array under dashboardOrder and
 * the screen is rebuilt.
 */
package app.ui2;

import android.view.DragEvent;
import android.view.View;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public final class DashboardDragListener implements View.OnDragListener {
    public final MainActivity activity;

    public final String key;

    public DashboardDragListener(MainActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        Object local = event.getLocalState();
        // Returning false ignores drags whose local state is not a String key.
        if (!(local instanceof String))
            return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED -> v.setAlpha(0.65F);
            case DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DROP -> {
                v.setAlpha(1.0F);
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    String moving = (String) event.getLocalState();
                    ArrayList<String> keys = activity.loadDashboardOrder();
                    // Nothing changes when an entry is dropped on itself or its key is missing
                    // from the stored order. The target index is looked up after removal, so order
                    // A,B,C with A dropped on C gives B,A,C.
                    if (!moving.equals(key) && keys.remove(moving)) {
                        keys.add(keys.indexOf(key), moving);
                        activity.prefs.edit().putString("dashboardOrder", new JSONArray(keys).toString()).apply();
                        activity.rebuildScreen();
                    }
                }
            }
        }
        return true;
    }
}
