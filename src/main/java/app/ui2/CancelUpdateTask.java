package app.ui2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanlerel.messen.QrScannerActivity;
import de.lanlerel.messen.SessionHub;

import javax.net.ssl.HttpsURLConnection;

public final class CancelUpdateTask implements Runnable {
    public final int mode; public final Object target;
    public CancelUpdateTask(Object target,int mode){this.mode=mode;this.target=target;}
    @Override public final void run(){
        // 0 and 8 match View.VISIBLE and View.GONE. Mode 0 shows any view that is not visible.
        // Mode 5 hides any view that is not gone, so an INVISIBLE view ends up in opposite states.
        final int visible=0,hidden=8;int mode=this.mode;Object target=this.target;switch(mode){case 0:View cal=(LinearLayout)target;cal.setVisibility(cal.getVisibility()==visible?hidden:visible);break;
            case 1:FormBuilder fb=(FormBuilder)target;fb.store.run();break;
            case 2:FloatingRecordButton btn=(FloatingRecordButton)target;btn.restorePosition();break;
            case 3:QrScannerActivity activity=(QrScannerActivity)target;activity.configureTransform();break;
            case 4:SessionHub h=(SessionHub)target;h.updateNotificationHints();h.notifyActivity(false);h.scheduleRefresh();break;
            // Every mode above 5 expects an HTTPS connection and disconnects it.
            case 5:View v=(TextView)target;v.setVisibility(v.getVisibility()==hidden?visible:hidden);break;default:((HttpsURLConnection)target).disconnect();break;}
    }
}
