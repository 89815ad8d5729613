package app.ui2;

import android.app.AlertDialog;
import android.view.View;

import de.lanlerel.messen.DeviceProfileActivity;
import de.lanlerel.messen.MainActivity;

/**
 * Dispatches on kind, and kind fixes what target and payload must be. They are cast without
 * checks, so a mismatched pair throws ClassCastException on click, not at construction.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ActionClickListener2(Object target, Object payload, int kind) {
        this.kind=kind;
        this.target=target;
        this.payload=payload;
    }

    @Override
    public final void onClick(View v) {
        switch(kind){
          case 0:{
            DeviceProfileActivity activity=( DeviceProfileActivity)target;
            Runnable action=( Runnable)payload;
            // The click is dropped while the activity is busy, so the action cannot start again
            // before the current one finishes.
            if(!activity.busy){
                action.run();
            }
            break;
          }
          case 1:{
            ColorRangeEditor editor=( ColorRangeEditor)target;
            AlertDialog dialog2=( AlertDialog)payload;
            try {
                // The dialog is dismissed and onDone runs only after both the apply and the save
                // succeed. On any exception the dialog stays open and the error is shown.
                editor.applyRanges();
                MeasurementUtils.saveGaugeZones(editor.theme.prefs, editor.range.name, editor.ranges);
                dialog2.dismiss();
                editor.onDone.run();
            } catch(Exception error) {
                editor.showError(error);
            }
            break;
          }
          case 2:{
            MainActivity activity2=( MainActivity)target;
            String pageName=( String)payload;
            activity2.setPage(pageName);
            break;
          }
          // Every kind other than 0, 1 and 2 ends up here. The callback is optional.
          default:{
            TemperatureRangeEditor editor2=( TemperatureRangeEditor)target;
            AlertDialog dialog=( AlertDialog)payload;
            try {
                editor2.save();
                MeasurementUtils.saveTemperatureBands(editor2.settings.prefs, editor2.sourceName, editor2.ranges);
                dialog.dismiss();
                if(editor2.callback!=null){
                    editor2.callback.run();
                }
            } catch(Exception error2) {
                editor2.showError(error2);
            }
        }
        }
    }
}
