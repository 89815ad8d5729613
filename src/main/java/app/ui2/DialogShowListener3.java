/*
 * Replaces the positive button's click handling once the dialog is shown, choosing the
 * DialogButtonListener mode from type.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class DialogShowListener3 implements DialogInterface.OnShowListener{
  public final int type;
  public final Object data;
  public final View field;
  public final Object owner;
  public final Object target;
  public final AlertDialog dialog;

  public DialogShowListener3(int type,AlertDialog dialog,View field,Object owner,Object target,Object data){this.type=type;this.owner=owner;this.dialog=dialog;this.field=field;this.target=target;this.data=data;}

  /**
   * Setting the listener on the button itself bypasses AlertDialog's automatic dismiss on a
   * positive click.
   */
  @Override
  public final void onShow(DialogInterface shownDialog){
    // Each variant hooks the positive button up to its matching click handler mode.
    switch(type){case 0:
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogButtonListener(0,dialog,field,owner,target,data));
    break;case 1:
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogButtonListener(2,dialog,field,owner,target,data));
    // Type 0 uses mode 0, type 1 mode 2 and every other type mode 3; mode 1 is never chosen here.
    break;default:
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogButtonListener(3,dialog,field,owner,target,data));
    }}
}
