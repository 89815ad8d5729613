package app.ui2;

import android.content.Intent;

import de.lanlerel.messen.DeviceProfileActivity;

/**
 * Mode 0 puts a confirmed serial number into the form. Mode 1 runs after a save: the pass is read
 * again, the staged photo state is cleared and the form unlocks with the given message.
 */
public final class ProfileConfirmAction implements Runnable {
    public final int mode;
    public final DeviceProfileActivity activity;
    public final String text;

    public ProfileConfirmAction(DeviceProfileActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.serialInput.setText(text);
                return;
            default:
                if (activity.isDestroyed()) return;
                // The saved pass becomes the new baseline, so confirmLeave sees no open changes.
                RuleConfig saved = activity.store.findDevice(activity.device.name);
                if (saved != null) activity.device = saved;
                activity.deleteStagedPhoto();
                activity.removeRequested = false;
                activity.refreshPhotoPreview();
                activity.setResult(DeviceProfileActivity.RESULT_OK, new Intent().putExtra("deviceId", activity.device.name));
                activity.setBusy(Strings.text(text), false);
        }
    }
}
