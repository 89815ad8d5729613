/*
 * Brings a threshold form in line with its spinners: it reads the selected type, source, point and
 * source item, shows or hides the matching panels and passes the resulting unit, limit type and
 * hint to the ThresholdEditor. It holds only references given at construction and reads the
 * spinners fresh on each run, so it can be run again after any selection change.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public final class SensorVisibilityUpdater implements Runnable {
   public final ScheduleView host;
   public final int[] typeCodes;
   public final Spinner typeSpinner;
   public final LinearLayout tempPanel;
   public final LinearLayout rangePanel;
   public final LinearLayout lowPanel;
   public final LinearLayout highPanel;
   public final LinearLayout unitPanel;
   public final Spinner sourceSpinner;
   public final Spinner pointSpinner;
   public final ArrayList sourceItemsA;
   public final Spinner pairSpinnerA;
   public final ArrayList sourceItemsB;
   public final Spinner pairSpinnerB;
   public final LinearLayout diffPanel;
   public final LinearLayout limitPanel;
   public final ThresholdEditor editor;
   public final RangePosition[] points;
   public final LinearLayout startPanel;
   public final LinearLayout hysteresisPanel;

   public SensorVisibilityUpdater(ScheduleView host, int[] typeCodes, Spinner typeSpinner, LinearLayout tempPanel, LinearLayout rangePanel, LinearLayout lowPanel, LinearLayout highPanel, LinearLayout unitPanel, Spinner sourceSpinner, Spinner pointSpinner, ArrayList sourceItemsA, Spinner pairSpinnerA, ArrayList sourceItemsB, Spinner pairSpinnerB, LinearLayout diffPanel, LinearLayout limitPanel, ThresholdEditor editor, RangePosition[] points, LinearLayout startPanel, LinearLayout hysteresisPanel) {
      this.host = host;
      this.typeCodes = typeCodes;
      this.typeSpinner = typeSpinner;
      this.tempPanel = tempPanel;
      this.rangePanel = rangePanel;
      this.lowPanel = lowPanel;
      this.highPanel = highPanel;
      this.unitPanel = unitPanel;
      this.sourceSpinner = sourceSpinner;
      this.pointSpinner = pointSpinner;
      this.sourceItemsA = sourceItemsA;
      this.pairSpinnerA = pairSpinnerA;
      this.sourceItemsB = sourceItemsB;
      this.pairSpinnerB = pairSpinnerB;
      this.diffPanel = diffPanel;
      this.limitPanel = limitPanel;
      this.editor = editor;
      this.points = points;
      this.startPanel = startPanel;
      this.hysteresisPanel = hysteresisPanel;
   }

   @Override
   public final void run() {
      int typePosition = this.typeSpinner.getSelectedItemPosition();
      // typeCodes maps spinner positions to type codes; with no selection the position is
      // AdapterView.INVALID_POSITION, -1, and this lookup throws.
      int type = this.typeCodes[typePosition];
      // Exactly one of the four type panels is shown for types 1 to 4, and the unit panel is
      // hidden only for type 2.
      this.tempPanel.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
      this.rangePanel.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
      this.lowPanel.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
      this.highPanel.setVisibility(type == 4 ? View.VISIBLE : View.GONE);
      // For a code outside 1 to 4 all four type panels stay hidden while the unit panel shows.
      this.unitPanel.setVisibility(type == 2 ? View.GONE : View.VISIBLE);
      int source = this.sourceSpinner.getSelectedItemPosition();
      int point = this.pointSpinner.getSelectedItemPosition();
      int itemPosition;
      ArrayList items;
      // source 2 is a difference between two measuring points
      if(source == 2) {
         itemPosition = this.pairSpinnerA.getSelectedItemPosition();
         items = this.sourceItemsA;
      } else {
         itemPosition = this.pairSpinnerB.getSelectedItemPosition();
         items = this.sourceItemsB;
      }

      // The item list must line up with its spinner's positions, since the position indexes it
      // directly.
      String item = (String)items.get(itemPosition);
      // The last argument is 2 for source 1 and 1 for sources 0 and 2; the unit is looked up in
      // host.hub for the chosen item.
      String unit = MeasurementUtils.getDisplayUnit(this.host.hub, item, source == 1 ? 2 : 1);
      // After each run exactly one of the difference and limit panels is visible, the limit panel
      // only for source 2.
      this.diffPanel.setVisibility(source == 2 ? View.GONE : View.VISIBLE);
      this.limitPanel.setVisibility(source == 2 ? View.VISIBLE : View.GONE);
      boolean temperatureOnly = source == 1;
      RangePosition limitType = this.points[point];
      // Sources 2 and 1 get their own hints; any other source gets the third hint, about the
      // chosen measuring point.
      String hint = Strings.localize(source == 2
            ? "Beim Scharfschalten wird das Quellenpaar der Differenz festgehalten. Grenzen gelten in ihrer Anzeigeeinheit."
            : source == 1
            ? "Nur empfangene Sensortemperatur wird geprüft. Ohne Temperaturwert wartet das Programm."
            : "Startgrenze und Rückkehrabstand verwenden die Anzeigeeinheit des gewählten Messpunkts.");
      this.editor.applyConfig(temperatureOnly, unit, limitType, hint);
      // Example: point 0 hides the start panel and shows hysteresis, point 1 shows start and hides
      // hysteresis, and point 2 shows both.
      this.startPanel.setVisibility(point == 0 ? View.GONE : View.VISIBLE);
      this.hysteresisPanel.setVisibility(point != 1 ? View.VISIBLE : View.GONE);
   }
}
