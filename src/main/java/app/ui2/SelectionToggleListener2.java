package app.ui2;

import android.widget.CompoundButton;

import java.util.HashSet;

public final class SelectionToggleListener2 implements CompoundButton.OnCheckedChangeListener{
  public final int type;
  public final TrendSettingsView settingsView;
  public final MeasurementSeries series;

  public SelectionToggleListener2(TrendSettingsView dialog,MeasurementSeries series,int index){type=index;settingsView=dialog;this.series=series;}

  /**
   * Type 0: checked means visible, so the name leaves hiddenSeries. Other types: checked adds it
   * to selectedSeries. Series sharing a name toggle together.
   */
  @Override
  public final void onCheckedChanged(CompoundButton button,boolean checked){switch(type){case 0:String key=series.name;HashSet<String> hidden=settingsView.draft.hiddenChannels;if(checked)hidden.remove(key);else hidden.add(key);break;default:String key2=series.name;HashSet<String> selected=settingsView.draft.minMaxChannels;if(checked)selected.add(key2);else selected.remove(key2);}}
}
