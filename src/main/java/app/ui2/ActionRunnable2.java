/*
 * Runs one UI action for one device on the main screen, picked by an integer code fixed at
 * construction. Each run reads and writes MainActivity state directly: the session hub for
 * connecting and disconnecting, fields such as detailText and activeFilter, and the registry,
 * dialogs and activities it opens. Codes 1 and 17 chain back into this class by handing
 * requestBluetoothPermissions a new instance with code 2 or 3 as the connect step. Codes 8, 9 and
 * 13 start activities for results with request codes 47, 42 and 45.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.ui.ViewFactory;
import de.lanlerel.messen.CertificateQrActivity;
import de.lanlerel.messen.DeviceProfileActivity;
import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.io.File;

public final class ActionRunnable2 implements Runnable {
   /**
    * Handled codes are 0 to 18; any other value falls through to the default branch, which resets
    * the screen to show this device.
    */
   public final int action;
   public final MainActivity activity;
   public final RuleConfig device;

   public ActionRunnable2(MainActivity activity, RuleConfig device, int action) {
      this.action = action;
      this.activity = activity;
      this.device = device;
   }

   @Override
   public final void run() {
      switch(action) {
      case 0:
         // Unlike code 16, this disconnects without calling rebuildScreen.
         activity.sessionHub.disconnectDevice(device.name);
         return;
      case 1: {
         // The connect step is not run here; requestBluetoothPermissions receives it as a code 2
         // runnable and decides when to run it.
         activity.requestBluetoothPermissions(new ActionRunnable2(activity, device, 2));
         return;
      }
      case 2: {
         try {
            // detailText is set before onDeviceFound, so it already names the device if that call
            // throws; in this branch the catch leaves it set.
            activity.detailText = device.name;
            activity.sessionHub.onDeviceFound(device);
         } catch (Exception e) {
            activity.showError(e);
         }
         return;
      }
      case 3: {
         try {
            // The chained assignment sets both the filter and the detail text to the device name.
            activity.detailText = activity.activeFilter = device.name;
            activity.sessionHub.onDeviceFound(device);
         } catch (Exception e) {
            // Both fields go back to empty so a failed connect does not leave the screen filtered
            // to this device.
            activity.detailText = "";
            activity.activeFilter = "";
            activity.showError(e);
         }
         return;
      }
      case 4: {
         // Three size choices. The chosen index goes to DialogChoiceListener with mode 12.
         activity.createDialogBuilder().setTitle(Strings.localize("Foto im Gerätepass")).setItems(new String[]{Strings.localize("Klein"), Strings.localize("Mittel"), Strings.localize("Groß")}, new DialogChoiceListener(activity, device, 12)).show();
         return;
      }
      case 5:
         AlarmPanel.show2(activity, activity.theme, activity.sessionHub, device.name, new RefreshCallback(activity, 16));
         return;
      case 6: {
         ChannelStatus status = activity.devicesById.get(device.name);
         // Without a live ChannelStatus the units come from preferences keyed by device name.
         // Example: no status and no saved keys give lastUnit bar and displayUnit auto, so the
         // dialog shows bar.
         String lastUnit = status == null ? activity.prefs.getString("lastUnit." + device.name, "bar") : status.unit;
         String displayUnit;
         if(status == null) {
            displayUnit = activity.prefs.getString("displayUnit." + device.name, "auto");
         } else {
            displayUnit = activity.displayUnit(status);
         }

         // "auto" falls back to the last unit reported by the device
         String shownUnit = displayUnit.equals("auto") ? lastUnit : displayUnit;
         DisplayUnitDialog.show(activity, activity.theme, activity.deviceRegistry.findDevice(device.name), lastUnit, shownUnit, new ActionClickListener3(activity, 0));
         return;
      }
      case 7: {
         AppPreferences theme = activity.theme;
         String deviceId = device.name;
         ActionClickListener3 onSaved = new ActionClickListener3(activity, 0);
         TemperatureRangeEditor editor = new TemperatureRangeEditor(activity, theme, deviceId, onSaved);
         Activity context;
         // All views and the dialog below use the editor's activity as context.
         LinearLayout layout = new LinearLayout(context = editor.activity);
         layout.setOrientation(LinearLayout.VERTICAL);
         // Padding values 18, 6, 18 and 12 go through editor.toPixels before use.
         layout.setPadding(editor.toPixels(18), editor.toPixels(6), editor.toPixels(18), editor.toPixels(12));
         layout.addView(editor.makeLabel(Strings.localize("Eigene Anzeigegrenzen in °C. Jeder Bereich reicht bis zur nächsten Grenze. Ohne Bereiche bleibt die Anzeige neutral.")));
         layout.addView(editor.makeLabel(Strings.localize("40/60 °C sind nur ein Farbbeispiel, keine zulässigen Geräte- oder Sicherheitsgrenzen.")));
         LinearLayout rows = new LinearLayout(context);
         rows.setOrientation(LinearLayout.VERTICAL);
         // The editor receives the row container before rebuildRows is called on it.
         editor.container = rows;
         layout.addView(rows);
         editor.rebuildRows();
         layout.addView(editor.makeButton(Strings.localize("+ Temperaturbereich hinzufügen"), new RangeEditTask(editor, 0)));
         layout.addView(editor.makeButton(Strings.localize("Beispiel laden"), new RangeEditTask(editor, 1)));
         ScrollView scroll = new ScrollView(context);
         scroll.addView(layout);
         // The dialog theme follows the dark mode setting of editor.settings.
         AlertDialog dialog = new AlertDialog.Builder(context,
               editor.settings.isDarkMode() ? android.R.style.Theme_Material_Dialog_Alert
               : android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(Strings.localize("Temperaturfarben"))
               .setView(scroll).setNegativeButton(Strings.localize("Abbrechen"), null)
               .setPositiveButton(Strings.localize("Speichern"), null).create();
         // Both buttons are created with null listeners; DialogButtonBinder with mode 1 runs as
         // the show listener, once the dialog and its buttons exist.
         dialog.setOnShowListener(new DialogButtonBinder(editor, dialog, 1));
         dialog.show();
         return;
      }
      case 8: {
         // The profile screen opens only when the registry knows the device, and it receives the
         // registry entry's name.
         RuleConfig found = activity.deviceRegistry.findDevice(device.name);
         if(found != null) {
            activity.startActivityForResult(new Intent(activity, DeviceProfileActivity.class).putExtra("deviceId", found.name), 47);
         }
         return;
      }
      case 9: {
         // pendingFilter keeps the device name for when the picked PDF comes back with request
         // code 42.
         activity.pendingFilter = device.name;
         activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), 42);
         return;
      }
      case 10:
         // Actions 10 to 12 need device.certificatePath to be set, because new File(null) throws
         // NullPointerException.
         activity.appState.exportToFolder(new File(device.certificatePath), "application/pdf");
         return;
      case 11: {
         activity.openPdf(new File(device.certificatePath));
         return;
      }
      case 12: {
         activity.shareFile(new File(device.certificatePath), "application/pdf");
         return;
      }
      case 13: {
         activity.startActivityForResult(new Intent(activity, CertificateQrActivity.class).putExtra("deviceId", device.name), 45);
         return;
      }
      case 14:
         activity.showDisplayDialog(activity.deviceRegistry.findDevice(device.name));
         return;
      case 15: {
         activity.showColorDialog(device.name);
         return;
      }
      case 16:
         // Disconnects like code 0 and then rebuilds the screen.
         activity.sessionHub.disconnectDevice(device.name);
         activity.rebuildScreen();
         return;
      case 17: {
         // Same as code 1, but the follow-up is code 3, which also sets activeFilter.
         activity.requestBluetoothPermissions(new ActionRunnable2(activity, device, 3));
         return;
      }
      case 18: {
         SessionHub hub = activity.sessionHub;
         String deviceId = device.name;
         // A device without a channel entry is left unchanged. The signal reading is cleared
         // together with the state, and listeners are notified.
         ChannelStatus status = hub.devices.get(deviceId);
         // only a channel in the error state is reset to disconnected
         if(status != null && status.connectionState == ConnectionState.ERROR) {
            status.connectionState = ConnectionState.DISCONNECTED;
            // The status text goes through ViewFactory.fromStatusText and is applied with
            // applyStatus.
            SessionHub.applyStatus(status, ViewFactory.fromStatusText("Getrennt"));
            status.rssi = null;
            status.rssiTime = 0L;
            hub.notifyActivity(true);
         }
         return;
      }
      default: {
         // Clears filter and session id, sets the list label, shows the device name as detail and
         // then rebuilds.
         activity.activeFilter = "";
         activity.deviceLabel = "Geräte";
         activity.detailText = device.name;
         activity.currentSessionId = "";
         activity.rebuildScreen();
         return;
      }
      }
   }
}
