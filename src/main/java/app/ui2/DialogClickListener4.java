/*
 * Handles a dialog choice in one of two ways, chosen by kind. For kind 0, target is cast to the
 * main activity and data to a channel status, and the picked entry index starts a widget action
 * such as switching session, hiding, opening a settings dialog or disconnecting. For any other
 * kind, target is cast to a schedule view and data to recording automation settings, and a
 * RecordingArmer built from them is run. The casts happen only at click time, so constructor
 * arguments that don't match the kind throw a ClassCastException then.
 */
package app.ui2;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;

/**
 * Reagiert auf die Auswahl im Kontextmenü eines Kanal-Widgets (kind 0) oder auf die Bestätigung einer
 * Aufnahmeautomatik.
 */
public final class DialogClickListener4 implements DialogInterface.OnClickListener {

    public final KeyEvent.Callback target;
    public final Object data;
    /**
     * For kind 0, true sends entries 0, 1 and 4 to the difference dialog instead of their normal
     * action; for other kinds it is passed on to the RecordingArmer.
     */
    public final boolean flag;
    public final int kind;

    public DialogClickListener4(KeyEvent.Callback target, boolean flag, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                ChannelStatus status = (ChannelStatus) data;
                // which is the index of the picked list entry; an index outside 0 to 9 matches no
                // case and does nothing.
                switch (which) {
                    case 0:
                        // Without flag, entry 0 makes this channel the current session: the filter
                        // and archive id are cleared and the device label is reset, and
                        // rebuildScreen must run last so the screen is built from the new values.
                        if (flag) activity.showDifferenceDialog(status.channel.name);
                        else { String id = status.channel.name; activity.activeFilter = "";
                        activity.deviceLabel = "Geräte"; activity.currentSessionId = id;
                    activity.archiveId = ""; activity.rebuildScreen(); } break;
                    case 1:
                        if (flag) activity.showDifferenceDialog(status.channel.name);
                        else activity.showDisplayDialog(activity.deviceRegistry.findDevice(status.channel.name));
                        break;
                    case 2: activity.showCompactInfoDialog(); break;
                    // Hides the widget by storing a theme key made from the channel name, for
                    // example "widget.A.hidden" for a channel named A, and then rebuilds so the
                    // widget disappears at once.
                    case 3: activity.theme.setBoolean("widget." + status.channel.name + ".hidden", true); activity.rebuildScreen(); break;
                    case 4:
                        if (flag) activity.showDifferenceDialog(status.channel.name);
                        else activity.showColorDialog(status.channel.name);
                        break;
                    case 5: activity.showWidgetSettings(status.channel.name); break;
                    case 6: activity.toggleItem(status); break;
                    case 7: ColorRangeEditor.show(activity, activity.theme, status.channel, status.unit,
                        activity.displayUnit(status), new ActionClickListener3(activity, 0)); break;
                    case 8: AlarmPanel.show2(activity, activity.theme, activity.sessionHub, status.channel.name,
                        new RefreshCallback(activity, 16)); break;
                    case 9: activity.sessionHub.disconnectDevice(status.channel.name); break;
                }
                break;
            }
            default: {
                ScheduleView view = (ScheduleView) target;
                RecordingAutomation settings = (RecordingAutomation) data;
                RecordingArmer armer = new RecordingArmer(view, flag, settings);
                // Any exception from arming is shown to the user as a long toast, and the statuses
                // are refreshed so the view shows the state after the failure.
                try {
                    armer.run();
                } catch (Exception ex) {
                    Strings.safe(ex.getMessage());
                    String message = Strings.safe(ex.getMessage());
                    Toast.makeText(view.activity, message, Toast.LENGTH_LONG).show();
                    view.refreshStatuses();
                }
                break;
            }
        }
    }
}
