/*
 * Turns a tap on a list dialog entry into a load request: the tapped index picks both a label and
 * a stored record, which go with the activity, request code and session to the owner's load
 * dialog.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Opens the load dialog for the recording picked from the list.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final StorageDownloadView owner;
    public final Activity activity;
    public final int requestCode;
    public final String[] labels;
    public final RecordingWindow session;
    public final MeterSettings store;

    public ChoiceClickListener(StorageDownloadView owner, Activity activity, int requestCode, String[] labels, RecordingWindow session, MeterSettings store) {
        this.owner = owner;
        this.activity = activity;
        this.requestCode = requestCode;
        this.labels = labels;
        this.session = session;
        this.store = store;
    }

    /**
     * Assumes labels and store.recordList hold the same recordings in the same order; an index
     * past the end of either throws.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String label = labels[which];
        SampleKey record = store.recordList.get(which);
        owner.showLoadDialog(activity, requestCode, label, session, record);
    }
}
