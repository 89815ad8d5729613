/*
 * Reports an exception on a DeviceProfileActivity. In both modes, while the activity is not
 * destroyed, it calls setBusy with the localized error message and false. Mode 0 first deletes the
 * capture.
 */
package app.ui2;

import de.lanlerel.messen.DeviceProfileActivity;

public final class DeviceErrorRunnable implements Runnable {
    public final int mode; public final DeviceProfileActivity activity; public final Exception error;
    public DeviceErrorRunnable(DeviceProfileActivity activity,Exception error,int mode){this.mode=mode;this.activity=activity;this.error=error;}
    @Override public final void run(){
        // Mode 0 deletes the capture even when the activity is already destroyed; only the setBusy
        // call depends on the activity still being alive.
        switch(mode){case 0:activity.deleteCapture();if(!activity.isDestroyed()){Strings.localizeMessage(error.getMessage());activity.setBusy(Strings.localizeMessage(error.getMessage()),false);}break;
            default:if(!activity.isDestroyed()){Strings.localizeMessage(error.getMessage());activity.setBusy(Strings.localizeMessage(error.getMessage()),false);}break;}
    }
}
