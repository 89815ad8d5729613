/*
 * Handles the system back gesture for two screens. Kind 0 asks the device profile screen to
 * confirm leaving, and any other kind steps the main screen back by one level.
 */
package app.ui2;

import android.window.OnBackInvokedCallback;

import de.lanlerel.messen.DeviceProfileActivity;
import de.lanlerel.messen.MainActivity;

public final class BackInvokeCallback implements OnBackInvokedCallback {
        public final LocaleBaseActivity target;
        public final int kind; public BackInvokeCallback(LocaleBaseActivity target, int kind) { this.target = target; this.kind = kind; }
        @Override
        public final void onBackInvoked() { switch (kind) {
            case 0 -> ((DeviceProfileActivity) target).confirmLeave();
            default -> {
                MainActivity activity = (MainActivity) target;
                // The filter is cleared on every back press. Only one level is left per press, in
                // this order: fullscreen first, then the open session, then the archive. The
                // screen is then rebuilt.
                activity.activeFilter = "";
                if (activity.fullscreen) activity.fullscreen = false;
                else if (!activity.currentSessionId.isEmpty()) activity.currentSessionId = "";
                else activity.archiveId = "";
                activity.rebuildScreen();
            }
        }
    }}
