/*
 * Long-click handler whose fields are cast by kind: kind 0 runs a UiTask for the pressed channel's
 * name on a MainActivity, and any other kind starts dragging a LinearLayout that carries a sensor
 * name.
 */
package app.ui2;

import android.content.ClipData;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import de.lanlerel.messen.MainActivity;

/** Behandelt lange Klicks auf einen Kanal (0) oder startet das Ziehen eines Messfelds. */
public final class LongClickHandler implements View.OnLongClickListener {
    public final int kind;
    public final KeyEvent.Callback view;
    public final Object payload;

    public LongClickHandler(KeyEvent.Callback view, Object payload, int kind) {
        this.kind = kind;
        this.view = view;
        this.payload = payload;
    }

    @Override
    public boolean onLongClick(View anchor) {
        switch (kind) {
            case 0: {
                MainActivity owner = (MainActivity) view;
                ChannelStatus status = (ChannelStatus) payload;
                // run() is called directly, so the task executes on the thread delivering the
                // click before true reports it consumed.
                new UiTask(owner, status.channel.name, 26).run();
                return true;
            }
            default: {
                View field = (LinearLayout) view;
                String sensorName = (String) payload;
                ClipData data = ClipData.newPlainText(Strings.localize("Messfeld"), sensorName);
                // The name travels as plain-text clip data and as local state; returning
                // startDragAndDrop's result leaves the long click unconsumed if no drag started.
                return field.startDragAndDrop(data, new View.DragShadowBuilder(field), sensorName, 0);
            }
        }
    }
}
