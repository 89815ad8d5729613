/*
 * Resets MainActivity.activeFilter to an empty string whenever the view is pressed or dragged
 * over.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

import de.lanlerel.messen.MainActivity;

/** Clears the active filter when the view is touched or dragged. */
public final class ClearTextOnTouchListener implements View.OnTouchListener {
        public final MainActivity activity;

        public ClearTextOnTouchListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                activity.activeFilter = "";
            }
            // Returning false leaves the event unconsumed, so the view still handles the touch.
            return false;
        }
    }
