/*
 * Dispatches a click to one of four targets chosen by the action code. Code 0 runs a Runnable, 1
 * runs a BackgroundTask, 2 finishes a QrScannerActivity, and any other code shows a chart's
 * description. The target is cast only when the click arrives, so a mismatched pair fails at that
 * point.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import de.lanlerel.messen.QrScannerActivity;

public final class ActionClickListener implements View.OnClickListener {
	public final int action;
	public final Object target;
	public ActionClickListener(final Object target, final int action){this.action=action;this.target=target;}
		@Override public final void onClick(final View unused){switch (this.action) { case 0 : { ((Runnable) this.target).run(); }
			break;
		case 1 : { ((BackgroundTask) this.target).run(); }
			break;
		case 2 : { final Activity activity=(QrScannerActivity)this.target; { activity.finish(); }
			break;
		}
		default : { final PressureChartView chart=(PressureChartView) this.target; {
				// The dialog opens only when the chart's samplesByChannel is not empty; otherwise
				// the click does nothing.
				if(!chart.samplesByChannel.isEmpty())new AlertDialog.Builder(chart.getContext()).setTitle(Strings.localize("Kurven und aktuelle Werte")).setMessage(chart.description).setPositiveButton(Strings.localize("Schließen"),null).show();
			}}}}
}
