/*
 * Handles a dialog button press in one of three ways chosen by variant. Variants 0 and 1 start a
 * feedback mail, differing only in the boolean passed to sendFeedbackMail; any other value starts
 * an update check. The update check shows a cancellable progress dialog and runs MatrixUpdater on
 * a new thread. The dialog's button and its cancel listener both route to one GuardedRunnable that
 * shares the cancelled flag and the connection reference with that worker.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.lanlerel.messen.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final AppPreferences profile;
  public final int variant;

  public DialogClickListener(MainActivity activity, AppPreferences profile, int variant) {
    this.variant = variant;
    this.activity = activity;
    this.profile = profile;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    switch (variant) {
      case 0: {
        MeasurementUtils.sendFeedbackMail(activity, profile, false);
        break;
      }
      case 1: {
        MeasurementUtils.sendFeedbackMail(activity, profile, true);
        break;
      }
      default: {
        // The flag and reference are created fresh per click, so each update check has its own
        // cancellation state and connection slot.
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicReference connection = new AtomicReference();
        final GuardedRunnable cancelAction = new GuardedRunnable(cancelled, connection, 1);
        final AlertDialog progressDialog = MeasurementUtils.createDialogBuilder(activity, profile).setTitle(Strings.localize("Updateprüfung")).setMessage(Strings.localize("Veröffentlichte Version wird abgefragt …")).setNegativeButton(Strings.localize("Abbrechen"), new DialogClickHandler(cancelAction, 6)).create();
        // Cancelling with back or an outside touch takes the same GuardedRunnable path as the
        // cancel button.
        progressDialog.setOnCancelListener(new CancelListener(cancelAction, 1));
        progressDialog.show();
        new Thread(new MatrixUpdater(connection, cancelled, activity, progressDialog, profile), "acme-update").start();
      }
    }
  }
}
