/*
 * Runnable with four modes that share one target, payload and flag. Mode 0 fades a scrim out
 * before running a BackgroundTask. Mode 1 exports a report as PDF or CSV, then uses runOnUiThread
 * to post either a mode 2 instance, built by the three-argument constructor, or an
 * ActivityErrorTask. Mode 2 hands the exported file to the app state, and the remaining modes act
 * on a channel status.
 */
package app.ui2;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import de.lanlerel.messen.MainActivity;

import java.io.File;

import org.json.JSONObject;

public final class ExportRunnable implements Runnable {
    public final int mode; public final KeyEvent.Callback target; public final Object payload; public final boolean flag;
    public ExportRunnable(MainActivity a,File file,boolean pdf){this.mode=2;this.target=a;this.payload=file;this.flag=pdf;}
    @Override public final void run(){
        // When flag is false, the next task runs at once instead of after the 250 ms fade to alpha
        // 0.
        int mode=this.mode;Object payload=this.payload;boolean flag=this.flag;KeyEvent.Callback target=this.target;switch(mode){case 0:{FrameLayout scrim=(FrameLayout)target;BackgroundTask next=(BackgroundTask)payload;if(flag){scrim.animate().alpha(0f).setDuration(250L).withEndAction(next).start();}else next.run();break;}
            case 1:{MainActivity a=(MainActivity)target;JSONObject report=(JSONObject)payload;try{final File file=flag?new ReportExporter(a).exportPdfLocalized(report):new ReportExporter(a).exportCsv(report);a.runOnUiThread(new ExportRunnable(a,file,flag));}catch(final Exception e){a.runOnUiThread(new ActivityErrorTask(a,e,0));}break;}
            // busy is cleared even when the activity is finishing; only the export to the folder
            // is skipped. The flag picks the MIME type: true gives application/pdf, and false
            // gives text/csv.
            case 2:{MainActivity a=(MainActivity)target;File file=(File)payload;a.busy=false;if(!a.isFinishing())a.appState.exportToFolder(file,flag?"application/pdf":"text/csv");break;}
            // When flag is true, the difference dialog opens for the channel's name. Otherwise the
            // filter, device label and archive id are reset, and the screen is rebuilt with that
            // name as the current session.
            default:{MainActivity a=(MainActivity)target;ChannelStatus ch=(ChannelStatus)payload;String sourceId=ch.channel.name;if(flag)a.showDifferenceDialog(sourceId);else{a.activeFilter="";a.deviceLabel="Geräte";a.currentSessionId=sourceId;a.archiveId="";a.rebuildScreen();}break;}}
    }

    /**
     * General constructor, used for mode 1 and for the channel-status branch.
     */
    public ExportRunnable(MainActivity a,boolean flag,Object payload,int mode){this.mode=mode;this.target=a;this.flag=flag;this.payload=payload;}

    public ExportRunnable(boolean animate,FrameLayout view,BackgroundTask next){this.mode=0;this.flag=animate;this.target=view;this.payload=next;}
}
