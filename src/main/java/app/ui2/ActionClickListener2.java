/*
 * Dispatches one click to one of four behaviours chosen by kind, casting target and payload to the
 * types that branch expects. Kind 0 runs a Runnable unless the DeviceProfileActivity is busy. Kind
 * 2 switches the MainActivity to the page named by payload. Kind 1 and every other value apply
 * edited ranges, persist them, close the dialog and run the editor's completion hook, reporting
 * any exception through the editor.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;

import de.lanlerel.messen.DeviceProfileActivity;
import de.lanlerel.messen.MainActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Only 0, 1 and 2 have their own branch; any other value falls through to the
     * temperature-range branch, so target and payload must then be a TemperatureRangeEditor and an
     * AlertDialog or the casts throw ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Argument order (target, payload, kind) differs from the field order; callers must pass kind
     * last.
     */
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
            // While the activity reports busy, the click is dropped rather than queued.
            if(!activity.busy){
                action.run();
            }
            break;
          }
          case 1:{
            ColorRangeEditor editor=( ColorRangeEditor)target;
            AlertDialog dialog=( AlertDialog)payload;
            // Ranges are applied and saved before the dialog is dismissed, so if either step
            // throws, the dialog stays open for correction and onDone is not run.
            try {
                editor.applyRanges();
                MeasurementUtils.saveGaugeZones(editor.theme.prefs, editor.range.name, editor.ranges);
                dialog.dismiss();
                editor.onDone.run();
            } catch(Exception error) {
                editor.showError(error);
            }
            break;
          }
          case 2:{
            MainActivity activity=( MainActivity)target;
            String pageName=( String)payload;
            activity.setPage(pageName);
            break;
          }
          default:{
            TemperatureRangeEditor editor=( TemperatureRangeEditor)target;
            AlertDialog dialog=( AlertDialog)payload;
            try {
                editor.save();
                MeasurementUtils.saveTemperatureBands(editor.settings.prefs, editor.sourceName, editor.ranges);
                dialog.dismiss();
                // Unlike onDone in kind 1, this callback is optional and skipped when null.
                if(editor.callback!=null){
                    editor.callback.run();
                }
            } catch(Exception error) {
                editor.showError(error);
            }
        }
        }
    }
}
