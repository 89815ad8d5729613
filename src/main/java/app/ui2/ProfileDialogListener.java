/*
 * Handles a device profile dialog's buttons: mode 0 saves the profile, while mode 1 and every
 * other mode close the activity without saving.
 */
package app.ui2;

import android.content.DialogInterface;

import de.lanlerel.messen.DeviceProfileActivity;

public final class ProfileDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final DeviceProfileActivity activity;

    public ProfileDialogListener(DeviceProfileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                this.activity.saveProfile();
                break;
            case 1:
                this.activity.finish();
                break;
            default:
                this.activity.finish();
        }
    }
}
