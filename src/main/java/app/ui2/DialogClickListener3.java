package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.lanlerel.messen.MainActivity;

import java.util.function.Consumer;

/**
 * Click listener for several dialogs; {@link #kind} selects the action.
 */
public final class DialogClickListener3 implements android.view.View.OnClickListener {
    /** Selects which click action this listener performs. */
    public final int kind;
    /** Variant-specific payload: consumer, folder callback or current selection. */
    public final Object callback;
    /** Variant-specific payload: store or label handler. */
    public final Object model;
    /** Variant-specific payload: dialog, preferences or button. */
    public final Object dialog;
    /** Activity or input field the action works on. */
    public final KeyEvent.Callback primary;

    /** Constructs a listener for the given variant and payload. */
    public DialogClickListener3(Activity host,Object listener,Object store,Object callback,int mode) { kind=mode; primary=host; dialog=listener; model=store; this.callback=callback; }

    /** Constructs the listener that adds a new folder from the input field. */
    public DialogClickListener3(AlertDialog dialog,EditText input,Consumer callback,MeasurementStore store) {
        super();
        this.kind = 1;
        this.primary = input;
        this.model = store;
        this.dialog = dialog;
        this.callback = callback;
    }

    /** Runs the variant-specific dialog action. */
    @Override public void onClick(View view) {
        switch(kind) {
            case 1: {
                EditText input=(EditText)primary; MeasurementStore store=(MeasurementStore)model; AlertDialog dialog=(AlertDialog)this.dialog; Consumer callback=(Consumer)this.callback;
                // The folder is added first. If adding throws, the dialog stays open and the error
                // appears on the field, and the callback only runs after a successful add.
                try {
                    String folder=input.getText().toString().trim();
                    store.addFolder(folder); dialog.dismiss(); callback.accept(folder);
                } catch(Exception ex) { input.setError(Strings.errorText(ex.getMessage())); }
                return;
            }
            default: {
                MainActivity main=(MainActivity)primary; Button button=(Button)dialog; ItemSelectionHandler labels=(ItemSelectionHandler)model; int[] current=(int[])callback;
                // Applies the chosen value to the button and labels once the dialog reports a
                // choice.
                UiUpdateTask update=new UiUpdateTask(main,button,labels,current,1);
                // Index 0 means automatic and index i means i−1 decimals, so the list covers 0 to
                // 8 decimals.
                String[] values=new String[10];
                values[0]=Strings.translate("Automatisch");
                for(int i=1;i<values.length;i++) values[i]=Integer.toString(i-1);
                // The checked item is archiveDecimals+1, which matches the index mapping of the
                // list above.
                main.createDialogBuilder().setTitle(Strings.translate("Nachkommastellen"))
                        .setSingleChoiceItems(values,AppPreferences.archiveDecimals(main.prefs)+1,new DialogChoiceListener(main,update,11))
                        .setNegativeButton(Strings.translate("Abbrechen"),null).show();
                return;
            }
            case 0: ArchiveView.showNewFolderDialog((Activity)primary,(AppPreferences)dialog,(MeasurementStore)model,(FolderSpinnerConsumer)callback); return;
        }
    }
}
