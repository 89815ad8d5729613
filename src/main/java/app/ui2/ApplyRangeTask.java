/*
 * Copies a range value into the gauge's upper input and refreshes, unless a device source is
 * selected, in which case it only shows a toast.
 */
package app.ui2;

import android.widget.Toast;

import java.math.BigDecimal;

public final class ApplyRangeTask implements Runnable{
  public final GaugeCalculatorView owner;
  public final double rangeValue;

  public ApplyRangeTask(GaugeCalculatorView owner,double rangeValue){this.owner=owner;this.rangeValue=rangeValue;}

  @Override
  public final void run(){
    if(!owner.sourceName.isEmpty()){
      String message=Strings.translate("Der Messbereich kommt vom ausgewählten Gerät.");
      Toast.makeText(owner.activity,message,Toast.LENGTH_SHORT).show();
      return;}
    // A double 10.0 becomes "10", and 1e7 becomes "10000000" rather than exponent form.
    String text=BigDecimal.valueOf(rangeValue).stripTrailingZeros().toPlainString();
    owner.setTextAndStore(owner.upperInput,text);
    owner.refreshView();
  }
}
