/*
 * Handles the confirm button of a colour dialog for one temperature range. It validates the typed
 * hex colour, stores it on the range at index, closes the dialog and rebuilds the editor rows.
 */
package app.ui2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

public final class ColorInputListener implements View.OnClickListener {
	public final TemperatureRangeEditor editor;
	public final EditText input;
	public final int index;
	public final AlertDialog dialog;
public ColorInputListener(final int index, final AlertDialog dialog, final EditText input, final TemperatureRangeEditor editor){this.editor=editor;this.input=input;this.index=index;this.dialog=dialog;}
		@Override public final void onClick(final View unused) { try{
				final String value=input.getText().toString().trim();
				// Only # plus exactly six hex digits passes, for example #1A2B3C. Forms such as
				// #FFF, like any other exception, go to showError, and the dialog stays open.
				if(!value.matches("#[0-9a-fA-F]{6}"))throw new IllegalArgumentException(Strings.localize("Bitte # und sechs Farbzeichen eingeben."));
				editor.ranges.get(index).color=Color.parseColor(value);
				dialog.dismiss();
				editor.rebuildRows();
			}
			catch(final Exception error){
				editor.showError(error);
			} }
	}
