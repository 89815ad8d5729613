/*
 * Runnable with three modes over six untyped fields, whose roles depend on the constructor used.
 * Mode 0 opens an archive view's new-folder dialog. Mode 1 redraws a 22 by 22 unit-conversion
 * table around the picked cell and shows the conversion of one unit. The update-check branch
 * fetches a JSON file over HTTPS, parses it into UpdateInfo and posts an UpdateCheckTask with
 * runOnUiThread. While the check runs, it keeps the open connection in the shared AtomicReference
 * and checks the shared cancel flag between reads.
 */
package app.ui2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui2.ArchiveListener;

import de.lanlerel.messen.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

public final class MatrixUpdater implements Runnable {
    public final int mode; public final Object ref; public final Object context; public final Object data; public final Object flag; public final Object dialog;
    /**
     * Update-check constructor: it sets mode 2, stores the cancel flag in flag and stores the
     * preferences in data.
     */
    public MatrixUpdater(AtomicReference ref,AtomicBoolean cancelled,MainActivity activity,AlertDialog dialog,AppPreferences prefs){this.mode=2;this.ref=ref;this.flag=cancelled;this.context=activity;this.dialog=dialog;this.data=prefs;}
    /**
     * Constructor for modes 0 and 1. ox goes to context, pick to data, calc to flag and table to
     * dialog, and run reads them back under local names that follow this mapping.
     */
    public MatrixUpdater(LinearLayout v,Object ox,Object pick,Object calc,Object table,int mode){this.mode=mode;this.ref=v;this.context=ox;this.data=pick;this.flag=calc;this.dialog=table;}
    @Override public final void run(){
        // The 12000 ms timeout is used for both the connect and the read timeout. In the locals,
        // target is ref, calc is flag, ox is context and prefs is dialog, while data is read
        // directly.
        int mode=this.mode;long timeout=12000L;Object target=this.ref;Object calc=this.flag;Object ox=this.context;Object prefs=this.dialog;switch(mode){case 0:
                ArchiveView archive=(ArchiveView)target;MainActivity activity=(MainActivity)ox;AppPreferences settings=(AppPreferences)data;MeasurementStore store=(MeasurementStore)calc;
                // The dialog's result goes to a TextFieldConsumer built from the archive view and
                // the listener.
                ArchiveListener listener=(ArchiveListener)prefs;ArchiveView.showNewFolderDialog(activity,settings,store,new TextFieldConsumer(archive,listener));break;
            case 1:
                // pick holds a row index and a column index into units. Table indices are offset
                // by one from pick, so table index 0 is never the picked row or column. Both loops
                // run from 0 to 21, so table must be at least 22 by 22.
                GaugeCalculatorView gauge=(GaugeCalculatorView)target;String[] units=(String[])ox;int[] pick=(int[])data;TextView[][] table=(TextView[][])calc;TextView result=(TextView)prefs;AppPreferences prefs2=gauge.settings;
                // Every cell in the picked table row or column is activated, and the cell where
                // they cross is selected. Selected cells get the accent color. Other matched cells
                // get a dark-mode or light-mode highlight value, with separate values when
                // monochrome or high contrast is on. All other cells get the on-accent color.
                // Example: pick {2,5} activates row 3 and column 6 and selects cell [3][6].
                for(int row=0;row<=21;row++)for(int column=0;column<=21;column++){final boolean match=row==pick[0]+1||column==pick[1]+1;boolean selected=row==pick[0]+1&&column==pick[1]+1;TextView cell=table[row][column];cell.setActivated(match);cell.setSelected(selected);cell.setBackground(gauge.roundedBackground(selected?prefs2.getAccentColor():match?!prefs2.isMonochrome()&&!prefs2.isHighContrast()?prefs2.isDarkMode()?0xFF214466:0xFFE2F2FC:prefs2.isDarkMode()?0xFF3C3C3C:0xFFE1E1E1:prefs2.getOnAccentColor(),prefs2.getTextColor(),0));cell.setTextColor(selected?prefs2.isDarkMode()?prefs2.getSurfaceColor():Color.WHITE:prefs2.getMonochromeColor());}
                // Shows what one unit of the row unit equals in the column unit; for example, pick
                // {2,5} shows 1 units[2] = converted value units[5].
                result.setText("1 "+units[pick[0]]+" = "+GaugeCalculatorView.formatPrecise(PressureUnits.convertBetweenUnits(1.,units[pick[0]],units[pick[1]]))+" "+units[pick[1]]);break;
            default:
                // This branch runs for every mode other than 0 and 1, and it casts the fields back
                // to the types set by the update-check constructor.
                AtomicReference connectionRef=(AtomicReference)target;AtomicBoolean cancelled=(AtomicBoolean)calc;MainActivity act=(MainActivity)ox;AlertDialog d=(AlertDialog)prefs;AppPreferences p=(AppPreferences)data;
                // The connection is put into connectionRef before any I/O and cleared again on
                // both the normal path and the failure path. Redirects and caches are off. A
                // status other than 200, or a content type that does not start with
                // application/json, fails. The body is read in 2048-byte chunks and rejected once
                // it would pass 16384 bytes; for example, with full reads a 17000-byte reply fails
                // on its ninth chunk. Any Exception becomes one generic localized message, passed
                // on with remote null.
                UpdateInfo remote=null;String err=null;try{HttpsURLConnection cnx=(HttpsURLConnection)new URL("https://vendor.example/mediafiles/app/aktuell.json").openConnection();connectionRef.set(cnx);cnx.setConnectTimeout((int)timeout);cnx.setReadTimeout((int)timeout);cnx.setInstanceFollowRedirects(false);cnx.setUseCaches(false);cnx.setRequestProperty("Accept","application/json");cnx.setRequestProperty("User-Agent","Vendor-App-Update");cnx.setRequestProperty("Cache-Control","no-cache");boolean complete=false;try{if(!cancelled.get()){if(cnx.getResponseCode()!=200)throw new IOException(Strings.localize("Die Updateprüfung ist zurzeit nicht erreichbar. Ihre installierte App bleibt unverändert."));if(cnx.getContentType()==null||!cnx.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json"))throw new IOException(Strings.localize("Ungültige Updateantwort."));final ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=cnx.getInputStream()){for(byte[] b=new byte[2048];;){int n=in.read(b);if(n==-1){complete=true;break;}else if(cancelled.get())break;else if(out.size()+n>16384)throw new IOException(Strings.localize("Updateantwort zu groß."));else out.write(b,0,n);}}if(complete)remote=UpdateInfo.parse(new String(out.toByteArray(),StandardCharsets.UTF_8));}}catch(Throwable t){cnx.disconnect();connectionRef.set(null);throw t;}cnx.disconnect();connectionRef.set(null);
                    // Abgebrochene Prüfungen melden kein Ergebnis.
                    if(!complete)return;}catch(Exception ex){err=Strings.localize("Die Updateprüfung konnte nicht abgeschlossen werden. Bitte die Internetverbindung prüfen und später erneut versuchen.");}act.runOnUiThread(new UpdateCheckTask(cancelled,act,d,err,p,remote,1));break;}
    }
}
