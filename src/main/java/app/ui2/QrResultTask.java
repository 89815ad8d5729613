/*
 * Hands scanner results to the QR scanner activity. Mode 0 shows the text in its hint view, and
 * any other mode returns the text as the activity result and closes the activity.
 */
package app.ui2;

import android.content.Intent;

import de.lanlerel.messen.QrScannerActivity;

public final class QrResultTask implements Runnable {
    public final int mode;
    public final QrScannerActivity activity;
    public final String text;

    public QrResultTask(QrScannerActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Both branches skip an activity that is already finishing, so a late task changes
                // nothing after the screen closes.
                if (!activity.isFinishing()) {
                    activity.hintView.setText(text);
                }
                return;
            default:
                // Return the scanned text to the caller
                if (!activity.isFinishing()) {
                    // The text goes to the caller under "qrText".
                    activity.setResult(QrScannerActivity.RESULT_OK, new Intent().putExtra("qrText", text));
                    activity.finish();
                }
                return;
        }
    }
}
