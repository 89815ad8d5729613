/*
 * Connects to a discovered device on the main activity. Mode 0 asks for Bluetooth permissions and
 * hands over a mode-1 copy of itself as the task for that request to run; every other mode
 * connects directly.
 */
package app.ui2;

import de.lanlerel.messen.MainActivity;

public final class MainActivityTask implements Runnable {
  public final DiscoveredDevice item;
  public final int mode;
  public final MainActivity activity;

  public MainActivityTask(MainActivity activity, DiscoveredDevice item, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    DiscoveredDevice item = this.item;
    switch (mode) {
      default: {
        try {
          // The address is set as detail text and filter before connecting; if connectDevice
          // throws, both are reset to empty and the error is shown, so no stale filter remains.
          activity.detailText = item.address;
          activity.activeFilter = item.address;
          activity.sessionHub.connectDevice(item, false);
        } catch (Exception e) {
          activity.detailText = "";
          activity.activeFilter = "";
          activity.showError(e);
        }
        break;
      }
      case 0: {
        activity.requestBluetoothPermissions(new MainActivityTask(activity, item, 1));
      }
    }
  }
}
