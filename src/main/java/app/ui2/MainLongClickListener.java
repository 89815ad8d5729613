/*
 * Opens the main activity's long-press menu on any long click and returns true, so the long press
 * counts as handled.
 */
package app.ui2;

import android.view.View;

import de.lanlerel.messen.MainActivity;

public final class MainLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public MainLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        activity.showLongPressMenu();
        return true;
    }
}
