/*
 * Runs one deferred UI action on an untyped target, chosen by the action code, with an int value
 * as argument. Action 0 reports a failed Bluetooth scan, 1 deletes a gauge range row, 2 passes the
 * value to a selection handler, and any other code stores a dashboard column count. target must
 * have the type its action casts to.
 */
package app.ui2;

import android.content.SharedPreferences;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;

public final class UiActionTask implements Runnable
{
	public final Object target;
	public final int value;
	public final int action;
	
	public UiActionTask(final Object target, final int value, final int action) {
		super();
		this.action = action;
		this.target = target;
		this.value = value;
	}
	
	@Override
	public final void run() {
		switch (action) {
			case 1:
				final ColorRangeEditor rangeEditor = (ColorRangeEditor)target;
				final ArrayList<MeasuredValue> ranges = rangeEditor.ranges;
				try {
					final ArrayList edited = rangeEditor.readRanges();
					// value is an int, so this removes by index. A bad index raises an exception
					// that is caught below and shown through showError.
					edited.remove(value);
					// When the first row is deleted, the new first row is moved to start at 0.0
					// before validation.
					if (value == 0 && !edited.isEmpty()) {
						((MeasuredValue)edited.get(0)).value = 0.0;
					}
					MeasurementUtils.validateGaugeZones(edited);
					// The ranges are replaced only after validation passes. On an exception the
					// rangeEditor keeps its old rows.
					ranges.clear();
					ranges.addAll(edited);
					rangeEditor.rebuildRows();
				}
				catch (Exception ex) {
					rangeEditor.showError(ex);
				}
				break;
			case 2:
				final ItemSelectionHandler handler = (ItemSelectionHandler)target;
				handler.accept(value);
				break;
			case 0:
				final BleScanCallback callback = (BleScanCallback)target;
				final BleDeviceManager manager = callback.manager;
				// Only the manager's current scan callback acts, and only while the manager is not
				// released, so a failure from an older scan is ignored.
				if (manager.scanCallback == callback && !manager.released) {
					manager.stopDiscovery();
					manager.sessionHub.onSearchStatus("Bluetooth-Suche fehlgeschlagen, Code " + value);
					break;
				}
				break;
			default:
				final MainActivity activity = (MainActivity)target;
				final SharedPreferences.Editor prefsEditor = activity.prefs.edit();
				String columnsKey;
				if (activity.isDashboardCompact()) {
					columnsKey = "compactColumns";
				}
				else {
					columnsKey = "dashboardColumns";
				}
				// The column count goes under the key for the current layout. Every visible
				// reading widget is reset to span 1 with flow alignment and the trend widget gets
				// the full count, and all of it is applied once before the screen is rebuilt.
				final SharedPreferences.Editor editor = prefsEditor.putInt(columnsKey, value);
				for (final ChannelStatus channelStatus : activity.visibleReadings()) {
					editor.putInt("widget." + channelStatus.channel.name + ".span", 1).putString("widget." + channelStatus.channel.name + ".align", "flow");
				}
				editor.putInt("widget.trend.span", value).putString("widget.trend.align", "flow").apply();
				activity.rebuildScreen();
				break;
		}
	}
}
