/*
 * Receives a chosen text value for the archive view. By action code it stores the value as the
 * type filter (1), the period filter (2) or the relative unit (any other code), then saves the
 * selection and refreshes; code 0 only refreshes.
 */
package app.ui2;

import app.ui2.ArchiveListener;

import java.util.function.Consumer;

public final class TextFieldConsumer implements Consumer {
	public final int action;
	public final ArchiveView view;
/**
 * This constructor always uses code 0, so its consumer only refreshes.
 */
public TextFieldConsumer(final ArchiveView view, final ArchiveListener listener){this.action=0;this.view=view;}
		/**
		 * The value is cast to String before the switch, even for code 0.
		 */
		@Override public final void accept(final Object value) { final String text=(String)value; switch (this.action) {
			case 0 : {
				this.view.refresh();
				break; }
			case 1 : {
				this.view.typeFilter=text;
				this.view.saveSelectionSettings();
				this.view.refresh();
				break; }
			case 2 : {
				this.view.periodFilter=text;
				this.view.saveSelectionSettings();
				this.view.refresh();
				break; }
			default : {
				this.view.relativeUnit=text;
				this.view.saveSelectionSettings();
				this.view.refresh();
				break; }
		} }
	public TextFieldConsumer(final ArchiveView view, final int action) {this.action=action;this.view=view;}
}
