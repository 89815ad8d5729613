/*
 * Reacts to a dialog's cancellation according to kind. Kind 0 finishes the owner activity, and any
 * other kind runs the owner as a GuardedRunnable.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;

import de.lanlerel.messen.DeviceProfileActivity;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object owner;

    public CancelListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0: {
                // With kind 0 the owner must be a DeviceProfileActivity, or this cast fails.
                Activity activity = (DeviceProfileActivity) this.owner;
                activity.finish();
                break;
            }
            default: {
                ((GuardedRunnable) this.owner).run();
            }
        }
    }
}
