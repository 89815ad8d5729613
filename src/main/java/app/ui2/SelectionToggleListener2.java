package app.ui2;

import android.widget.CompoundButton;

import java.util.HashSet;

public final class SelectionToggleListener2 implements CompoundButton.OnCheckedChangeListener{
  public final int type;
  public final TrendSettingsView settingsView;
  public final MeasurementSeries series;

  public SelectionToggleListener2(TrendSettingsView settingsView,MeasurementSeries series,int type){this.type=type;this.settingsView=settingsView;this.series=series;}

  /**
   * Type 0: checked means visible, so the name leaves hiddenChannels. Other types: checked adds it
   * to minMaxChannels. Series sharing a name toggle together.
   */
  @Override
  public final void onCheckedChanged(CompoundButton button,boolean checked){switch(type){case 0:HashSet<String> hidden=settingsView.draft.hiddenChannels;if(checked)hidden.remove(series.name);else hidden.add(series.name);break;default:HashSet<String> selected=settingsView.draft.minMaxChannels;if(checked)selected.add(series.name);else selected.remove(series.name);}}
}
