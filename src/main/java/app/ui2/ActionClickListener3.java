/*
 * Runnable that dispatches on a fixed mode: mode 0 rebuilds the activity's screen, and every other
 * mode opens the new-recording dialog for that activity.
 */
package app.ui2;

import de.lanlerel.messen.MainActivity;

public final class ActionClickListener3 implements Runnable {
    public final int mode; public final MainActivity activity;
    public ActionClickListener3(MainActivity activity,int mode){this.mode=mode;this.activity=activity;}
    @Override public final void run(){
        switch(mode){case 0:activity.rebuildScreen();break;
            default:MainActivity.showNewRecordingDialog(activity);break;}
    }
}
