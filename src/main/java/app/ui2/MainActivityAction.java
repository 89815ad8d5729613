package app.ui2;

import de.lanlerel.messen.MainActivity;

/**
 * Forwards a channel to one of two actions of the main activity, chosen by {@code kind}.
 */
public final class MainActivityAction implements Runnable {
    public final MainActivity activity;
    public final ChannelStatus target;

    public MainActivityAction(MainActivity activity, ChannelStatus target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    /**
     * kind is declared after the constructor but is still assigned there.
     */
    public final int kind;

    @Override
    public void run() {
        int kind = this.kind;
        ChannelStatus target = this.target;
        MainActivity activity = this.activity;
        // kind 0 toggles the item. Any other value shows the connection info.
        switch (kind) {
            case 0:
                activity.toggleItem(target);
                return;
            default:
                activity.showConnectionInfo(target);
        }
    }
}
