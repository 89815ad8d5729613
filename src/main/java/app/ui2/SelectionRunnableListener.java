/*
 * Runs a stored action when a spinner selection changes, but skips it while the panel is not ready
 * or is updating its text, so selections made during those phases trigger nothing.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

public final class SelectionRunnableListener implements AdapterView.OnItemSelectedListener {
   public final Runnable action;
   public final GaugeCalculatorView panel;

   public SelectionRunnableListener(GaugeCalculatorView panel, Runnable action) {
      this.action = action;
      this.panel = panel;
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      if(panel.ready && !panel.updatingText) {
         this.action.run();
      }
   }

   @Override
   public final void onNothingSelected(AdapterView parent) {
   }
}
