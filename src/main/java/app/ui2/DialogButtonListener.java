/*
 * Serves the confirm button of four different dialogs, chosen by mode. Mode 0 files the archive
 * selection into the folder picked in a spinner, on a worker thread. Mode 1 clears a channel's
 * colour, mode 2 stores a validated hex colour on a measured value, and any other mode starts a
 * recording. Each branch casts the four Object fields to its own types and does its work. Modes 1,
 * 2 and the default dismiss the dialog only after that work succeeds, while mode 0 dismisses it as
 * soon as a valid folder is chosen. Failures are shown to the user and leave the dialog open.
 */
package app.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.util.ArrayList;

public final class DialogButtonListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick, and context, text, callback and owner mean different things
     * in each branch.
     */
    public final int mode;
    public final Object context;
    public final Object text;
    public final Object callback;
    public final AlertDialog dialog;
    public final Object owner;

    /**
     * Fixes mode 1 and stores the hub, channel name, save callback and activity in the slots that
     * branch reads.
     */
    public DialogButtonListener(SessionHub hub, String channel, AlertDialog dialog, ActionClickListener3 onSaved, MainActivity activity) {
        this.mode = 1;
        this.context = hub;
        this.text = channel;
        this.dialog = dialog;
        this.callback = onSaved;
        this.owner = activity;
    }

    /**
     * The caller must pass objects of the types the chosen mode casts to, or onClick throws
     * ClassCastException.
     */
    public DialogButtonListener(int mode, AlertDialog dialog, View view, Object context, Object callback, Object owner) {
        this.mode = mode;
        this.context = context;
        this.text = view;
        this.callback = callback;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        ArrayList list = null;
        Object owner = this.owner;
        Dialog dialog = this.dialog;
        Object callback = this.callback;
        Object text = this.text;
        Object context = this.context;
        switch (this.mode) {
            case 0: {
                ArchiveView archiveView = (ArchiveView) context;
                AdapterView spinner = (Spinner) text;
                ArrayList folders = (ArrayList) callback;
                ArrayList selection = (ArrayList) owner;
                int position = spinner.getSelectedItemPosition();
                // A position of -1, which means nothing is selected, or a position past the end of
                // the folder list shows the error and keeps the dialog open.
                if (position >= 0 && position < folders.size()) {
                    String folder = (String) folders.get(position);
                    // The dialog closes before the busy check, so a request made while another
                    // archive operation runs is dropped without notice.
                    dialog.dismiss();
                    FolderAssignTask task = new FolderAssignTask(archiveView, selection, folder);
                    // Only one archive operation runs at a time.
                    if (!archiveView.selectionBusy) {
                        // The flag is set and the bar refreshed on the calling thread before the
                        // worker starts, so a second click sees the busy state at once.
                        archiveView.selectionBusy = true;
                        archiveView.updateSelectionBar();
                        new Thread(new BackgroundTask(archiveView, task, "eingeordnet", 2), "Example-Archivauswahl").start();
                    }
                } else {
                    ArchiveView.showError(archiveView.activity, new IllegalStateException(Strings.translate("Bitte einen Zielordner ausw\u00e4hlen.")));
                }
                return;
            }
            case 1: {
                SessionHub hub = (SessionHub) context;
                String channel = (String) text;
                ActionClickListener3 onSaved = (ActionClickListener3) callback;
                MainActivity activity = (MainActivity) owner;
                try {
                    // The dialog is dismissed and onSaved runs only if setChannelColor returns
                    // normally. The fixed text stands in when the exception has no message.
                    hub.setChannelColor(channel, null);
                    dialog.dismiss();
                    onSaved.run();
                } catch (Exception exception) {
                    Toast.makeText(activity,
                            exception.getMessage() == null ? Strings.translate("Farbe konnte nicht gespeichert werden.")
                            : Strings.translateMessage(exception.getMessage()), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2: {
                ColorRangeEditor colorRangeEditor = (ColorRangeEditor) context;
                EditText input = (EditText) text;
                MeasuredValue measuredValue = (MeasuredValue) callback;
                RangeUpdateTask rangeUpdateTask = (RangeUpdateTask) owner;
                try {
                    String colorText = input.getText().toString().trim();
                    // Only a # followed by exactly six hex digits passes, so #abc or an
                    // eight-digit form with alpha is rejected before parsing.
                    if (!colorText.matches("#[0-9a-fA-F]{6}")) {
                        throw new IllegalArgumentException(Strings.translate("Bitte # und sechs Farbzeichen eingeben."));
                    }
                    // parseColor gives six-digit input full alpha, so #FF8000 is stored as
                    // 0xFFFF8000.
                    measuredValue.color = Color.parseColor(colorText);
                    dialog.dismiss();
                    rangeUpdateTask.run();
                } catch (Exception exception) {
                    // Both the format error and any parse failure land here, and the dialog stays
                    // open.
                    colorRangeEditor.showError(exception);
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) context;
                EditText input = (EditText) text;
                MeasurementSelectionView selectionView = (MeasurementSelectionView) callback;
                TextView errorView = (TextView) owner;
                try {
                    // Without a selection view, startRecording receives a null list.
                    activity.sessionHub.startRecording(input.getText().toString().trim(), selectionView != null ? selectionView.getSelectedChannels() : list);
                    dialog.dismiss();
                    // The rebuild and the permission request happen only after startRecording
                    // returns normally.
                    activity.rebuildScreen();
                    activity.requestNotificationPermission();
                } catch (Exception exception) {
                    errorView.setText(Strings.translateMessage(exception.getMessage()));
                    // The error view asks to be scrolled fully on screen, so a message placed low
                    // in a long form is still seen.
                    errorView.requestRectangleOnScreen(new Rect(0, 0, errorView.getWidth(), errorView.getHeight()), true);
                }
                return;
            }
        }
    }
}
