/*
 * Fills the min and max fields from a range spinner's selection.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;

public final class RangeSpinnerListener implements AdapterView.OnItemSelectedListener{
  public final EditText minField;
  public final EditText maxField;
  public final ArrayList options;

  public RangeSpinnerListener(EditText minField,EditText maxField,ArrayList options){this.minField=minField;this.maxField=maxField;this.options=options;}

  /**
   * Position 0 changes nothing, 1 sets -1 to 0 and 2 sets -1 to 1; from position 3 on, min is 0
   * and max is the option text after its first six characters.
   */
  @Override
  public final void onItemSelected(AdapterView adapter,View view,int position,long id){if(position==1){minField.setText("-1");maxField.setText("0");}else if(position==2){minField.setText("-1");maxField.setText("1");}else if(position>=3){minField.setText("0");maxField.setText(((String)options.get(position)).substring(6));}}

  @Override
  public final void onNothingSelected(AdapterView adapter){}
}
