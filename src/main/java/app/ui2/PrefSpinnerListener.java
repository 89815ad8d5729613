package app.ui2;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import app.ui.ViewFactory;

/**
 * Stores a boolean preference from a two-item spinner and runs the owner again after a change.
 */
public final class PrefSpinnerListener implements AdapterView.OnItemSelectedListener {
   public final String prefKey;
   public final boolean defaultValue;
   public final ViewFactory factory;

   public PrefSpinnerListener(ViewFactory factory, String prefKey, boolean defaultValue) {
      this.prefKey = prefKey;
      this.defaultValue = defaultValue;
      this.factory = factory;
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      // factory.second must be an AppPreferences and factory.third a RefreshCallback, or the
      // casts throw ClassCastException.
      AppPreferences preferences = (AppPreferences)factory.second;
      // Spinner also reports its initial selection. Without the comparison below, just showing the
      // spinner would write the preference and run the owner.
      boolean selected = position == 1;
      SharedPreferences prefs = preferences.prefs;
      // position 1 means "on"; only store and refresh when the value changes
      if(selected != prefs.getBoolean(prefKey, defaultValue)) {
         preferences.setBoolean(prefKey, position == 1);
         ((RefreshCallback)factory.third).run();
      }
   }

   @Override
   public final void onNothingSelected(AdapterView parent) {
   }
}
