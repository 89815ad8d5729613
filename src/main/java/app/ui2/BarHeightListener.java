/*
 * Keeps a label in step with a seek bar while it moves, writing a localized prefix plus the
 * progress. The prefix is fixed by barChart, so progress 120 reads Diagrammhöhe: 120 for a chart
 * and Gesamthöhe: 120 otherwise; touch start and stop do nothing.
 */
package app.ui2;

import android.widget.SeekBar;
import android.widget.TextView;

public final class BarHeightListener implements SeekBar.OnSeekBarChangeListener {
   public final TextView label;
   public final boolean barChart;

   public BarHeightListener(TextView label, boolean barChart) {
      this.label = label;
      this.barChart = barChart;
   }

   @Override
   public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      String text = new StringBuilder().append(Strings.localize(barChart ? "Diagrammhöhe: " : "Gesamthöhe: ")).append(progress).toString();
      label.setText(text);
   }

   @Override
   public final void onStartTrackingTouch(SeekBar bar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar bar) {
   }
}
