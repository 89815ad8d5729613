/*
 * Runs one of two actions selected by kind. Kind 0 runs a wrapped action only while the export
 * manager is not closed and its activity is not destroyed. Every other kind sets a shared cancel
 * flag and, if a connection has already been stored, starts a CancelUpdateTask for it on a new
 * thread named "update-cancel".
 */
package app.ui2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

public final class GuardedRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object extra;

    /**
     * The parameter order (target, extra, kind) differs from the field order, so callers must pass
     * the kind last.
     */
    public GuardedRunnable(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }
    
    @Override public final void run() {
        switch (this.kind) {
            case 0:
                ExportManager manager = (ExportManager) this.target;
                Runnable action = (Runnable) this.extra;
                // Skipping the action after close or destroy keeps a late callback from touching a
                // finished screen.
                if (!manager.closed && !manager.activity.isDestroyed()) {
                    action.run();
                }
                return;
        
            default:
                AtomicBoolean cancelled = (AtomicBoolean) this.target;
                AtomicReference connectionRef = (AtomicReference) this.extra;
                // The flag is set even when no connection is stored yet.
                cancelled.set(true);
                HttpsURLConnection connection = (HttpsURLConnection) connectionRef.get();
                if (connection != null) {
                    // The cancel task runs on its own thread instead of the thread that called
                    // run.
                    new Thread(new CancelUpdateTask(connection, 6), "update-cancel").start();
                }
                return;
        }
    }
}
