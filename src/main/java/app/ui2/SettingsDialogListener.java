/*
 * Dialog click handler with two actions that read from a ViewFactory's first, second and third
 * fields. Action 0 opens a fixed web page in a browser, and shows a toast when no app can handle
 * it. Any other action removes a fixed set of preference keys, sets the language to system and
 * runs a RefreshCallback.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import app.ui.ViewFactory;

import de.lanlerel.messen.MainActivity;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int which; public final ViewFactory target;
    public SettingsDialogListener(ViewFactory target,int which){this.which=which;this.target=target;}
    @Override public final void onClick(DialogInterface d,int w){
        // Catching ActivityNotFoundException means a missing browser produces a localized long
        // toast instead of an uncaught exception.
        switch(which){case 0:MainActivity activity=(MainActivity)target.first;try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://vendor.example/Impressum")));}catch(ActivityNotFoundException e){Toast.makeText(activity,Strings.localize("Kein Browser verfügbar."),Toast.LENGTH_LONG).show();}break;
            // Removes 29 fixed keys, plus every key that starts with one of seven per-item
            // prefixes such as widget. or trend., and all other keys stay. All removals share one
            // editor, and apply writes them asynchronously. The prefix scan reads getAll before
            // apply, so it sees the stored keys.
            default:AppPreferences prefs=(AppPreferences)target.second;String[] keys={"brandName","brandLogoPath","fontScale","bold","themeMode","highContrast","monochrome","reduceMotion","language","pdfLandscape","pdfCombined","archivePressureDecimals","keepScreenOn","protectRecording","dashboardColumns","dashboardOrder","showAddresses","navigationHeight","dashboardCompact","compactColumns","launchAnimation","chooseRecordingChannels","floatingRecordButton","recordButtonX","recordButtonY","alarmVisual","alarmSound","alarmVibrate","alarmSoundUri"};SharedPreferences preferences=prefs.prefs;SharedPreferences.Editor editor=preferences.edit();for(int i=0;i<keys.length;editor.remove(keys[i++]));for(String key:preferences.getAll().keySet()){if(key.startsWith("photoHeight.")||key.startsWith("widget.")||key.startsWith("gaugeZones.")||key.startsWith("temperatureBands.")||key.startsWith("compact.")||key.startsWith("displayUnit.")||key.startsWith("trend.")) editor.remove(key);}editor.apply();
                    // The language reset and the refresh callback run only after the editor has
                    // been applied, and the refresh comes last.
                    Strings.setLanguage(prefs.context,"system");((RefreshCallback)target.third).run();break;}
    }
}
