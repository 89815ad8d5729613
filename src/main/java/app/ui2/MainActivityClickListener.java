/*
 * Forwards a click on a channel entry to MainActivity. Codes 0, 1 and 2 open the widget menu for
 * that entry, and any other code shows its connection info.
 */
package app.ui2;

import android.view.View;

import de.lanlerel.messen.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
	public final int action;
	public final MainActivity activity;
	/**
	 * Passed unchanged to whichever activity method the code selects.
	 */
	public final ChannelStatus entry;

	public MainActivityClickListener(final MainActivity activity, final ChannelStatus entry, final int action){this.action=action;this.activity=activity;this.entry=entry;}
		@Override public final void onClick(final View unused){switch (this.action) { case 0 : { {this.activity.showWidgetMenu(this.entry); }
			break;
		}
		case 1 : { {this.activity.showWidgetMenu(this.entry); }
			break; }
		case 2 : { {this.activity.showWidgetMenu(this.entry); }
			break; }
		default : { {this.activity.showConnectionInfo(this.entry); }}}}
}
