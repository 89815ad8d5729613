/*
 * Runnable whose int mode decides how an untyped target is handled, casting the target to the type
 * that mode expects. The modes toggle a layout, run a form's store, restore a floating button,
 * configure a QR transform, refresh a session hub, or toggle a text view. Any mode outside 0 to 5
 * disconnects an HTTPS connection. A target of the wrong type for its mode fails with
 * ClassCastException.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanlerel.messen.QrScannerActivity;
import de.lanlerel.messen.SessionHub;

import javax.net.ssl.HttpsURLConnection;

public final class CancelUpdateTask implements Runnable {
    /**
     * The target is cast per mode inside run, so whoever builds this object must pair each mode
     * with the matching object type.
     */
    public final int mode; public final Object target;
    public CancelUpdateTask(Object target,int mode){this.mode=mode;this.target=target;}
    @Override public final void run(){
        // Mode 0 shows any view that is not visible. Mode 5 hides any view that is not gone, so an
        // INVISIBLE view ends up in opposite states.
        switch(mode){case 0:View box=(LinearLayout)target;box.setVisibility(box.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);break;
            case 1:FormBuilder form=(FormBuilder)target;form.store.run();break;
            case 2:FloatingRecordButton button=(FloatingRecordButton)target;button.restorePosition();break;
            case 3:QrScannerActivity activity=(QrScannerActivity)target;activity.configureTransform();break;
            // On each pass, the hub updates its notification hints, then notifies the activity
            // with false, then schedules the next refresh.
            case 4:SessionHub hub=(SessionHub)target;hub.updateNotificationHints();hub.notifyActivity(false);hub.scheduleRefresh();break;
            // The default branch treats the target as an HttpsURLConnection, so any negative mode
            // or mode above 5 disconnects it.
            case 5:View v=(TextView)target;v.setVisibility(v.getVisibility()==View.GONE?View.VISIBLE:View.GONE);break;default:((HttpsURLConnection)target).disconnect();break;}
    }
}
