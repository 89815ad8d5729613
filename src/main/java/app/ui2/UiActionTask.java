package app.ui2;

import android.content.SharedPreferences;

import de.lanlerel.messen.MainActivity;

import java.util.ArrayList;

/**
 * Runs one UI action on target. The meaning of value depends on the action.
 */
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
				final ColorRangeEditor colorRangeEditor = (ColorRangeEditor)target;
				final ArrayList<MeasuredValue> ranges = colorRangeEditor.ranges;
				try {
					final ArrayList ranges2 = colorRangeEditor.readRanges();
					// value is an int, so this removes by index.
					ranges2.remove(value);
					// After the first range is removed, the new first range must start at 0.0.
					if (value == 0 && !ranges2.isEmpty()) {
						((MeasuredValue)ranges2.get(0)).value = 0.0;
					}
					MeasurementUtils.validateGaugeZones(ranges2);
					// The ranges are replaced only after validation passes. On an exception the
					// editor keeps its old rows.
					ranges.clear();
					ranges.addAll(ranges2);
					colorRangeEditor.rebuildRows();
				}
				catch (Exception ex) {
					colorRangeEditor.showError(ex);
				}
				break;
			case 2:
				final ItemSelectionHandler itemSelectionHandler = (ItemSelectionHandler)target;
				final int[] chartColors = MainActivity.chartColors;
				itemSelectionHandler.accept(value);
				break;
			case 0:
				final BleScanCallback bleScanCallback = (BleScanCallback)target;
				final BleDeviceManager owner = bleScanCallback.manager;
				// This ignores callbacks from a replaced scan or a released manager.
				if (owner.scanCallback == bleScanCallback && !owner.released) {
					owner.stopDiscovery();
					owner.sessionHub.onSearchStatus("Bluetooth-Suche fehlgeschlagen, Code " + value);
					break;
				}
				break;
			default:
				final MainActivity mainActivity = (MainActivity)target;
				final SharedPreferences.Editor edit = mainActivity.prefs.edit();
				String s;
				if (mainActivity.isDashboardCompact()) {
					s = "compactColumns";
				}
				else {
					s = "dashboardColumns";
				}
				final SharedPreferences.Editor putInt = edit.putInt(s, value);
				// A new column count resets every visible widget to span 1 in flow order. The
				// trend widget spans the full count.
				for (final ChannelStatus channelStatus : mainActivity.visibleReadings()) {
					putInt.putInt("widget." + channelStatus.channel.name + ".span", 1).putString("widget." + channelStatus.channel.name + ".align", "flow");
				}
				putInt.putInt("widget.trend.span", value).putString("widget.trend.align", "flow").apply();
				mainActivity.rebuildScreen();
				break;
		}
	}
}
