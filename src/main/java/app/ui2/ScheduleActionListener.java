/*
 * Runnable for a ScheduleView with three actions. Mode 0 opens the edit dialog with null. Mode 1
 * asks for confirmation before disarming all programs. Any other mode shows the scheduler's
 * history in a scrolling dialog.
 */
package app.ui2;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public final class ScheduleActionListener implements Runnable {
    public final int mode; public final ScheduleView host;
    public ScheduleActionListener(ScheduleView host,int mode){this.mode=mode;this.host=host;}
    @Override public final void run(){
        switch(mode){case 0:host.showEditDialog(null);break;
            // The cancel button does nothing; only the positive button runs DialogClickHandler
            // with action 3 on the host.
            case 1:host.createDialogBuilder().setTitle(Strings.localize("Alle Programme entschärfen?")).setMessage(Strings.localize("Geplante Starts werden aufgehoben. Eine von der Automatik laufende Aufnahme wird abgeschlossen und im Archiv behalten. Eine separat gestartete manuelle Aufnahme bleibt bestehen.")).setNegativeButton(Strings.localize("Abbrechen"),null).setPositiveButton(Strings.localize("Entschärfen"),new DialogClickHandler(host,3)).show();break;
            // The history is copied into a new list before it is read, so the dialog shows a
            // snapshot. An empty history shows one placeholder line at size 15, while entries
            // appear at size 14 after localizeMessage. The column is wrapped in a ScrollView so
            // that a long history can scroll.
            default:LinearLayout root=host.createColumn();root.setPadding(host.dpToPx(16),host.dpToPx(8),host.dpToPx(16),host.dpToPx(12));List<String> entries=new ArrayList<>(host.scheduler.history);if(entries.isEmpty()) host.addTextView(root,Strings.localize("Noch keine automatischen Abläufe."),15,false);else{for(String entry:entries){host.addTextView(root,Strings.localizeMessage(entry),14,false);}}ScrollView scroll=new ScrollView(host.activity);scroll.addView(root);host.createDialogBuilder().setTitle(Strings.localize("Ablaufchronik · neueste zuerst")).setView(scroll).setPositiveButton(Strings.localize("Schließen"),null).show();break;}
    }
}
