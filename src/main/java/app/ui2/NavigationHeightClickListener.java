/*
 * Steps the stored navigation height by four on each click. Kind 0 lowers it and any other kind
 * raises it. Both paths read the current height through AppPreferences and write the new value
 * under navigationHeight. They then run the factory's third slot as a RefreshCallback so the
 * screen shows the change.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.view.View;

import app.ui.ViewFactory;

public final class NavigationHeightClickListener implements View.OnClickListener {
    public final int kind;
    public final ViewFactory holder;

    public NavigationHeightClickListener(ViewFactory uiHolder, int kind) {
        this.kind = kind;
        this.holder = uiHolder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                ViewFactory uiHolder = this.holder;
                AppPreferences preferences = (AppPreferences) uiHolder.second;
                SharedPreferences.Editor editor = preferences.prefs.edit();
                int n = preferences.getNavigationHeight() + 4;
                // The sum is stored as it is, so a height of 48 becomes 52.
                editor.putInt("navigationHeight", n).apply();
                ((RefreshCallback) uiHolder.third).run();
                break;
            }
            case 0: {
                ViewFactory uiHolder = this.holder;
                AppPreferences preferences = (AppPreferences) uiHolder.second;
                SharedPreferences.Editor editor = preferences.prefs.edit();
                int n = preferences.getNavigationHeight() - 4;
                editor.putInt("navigationHeight", n).apply();
                ((RefreshCallback) uiHolder.third).run();
            }
        }
    }
}
