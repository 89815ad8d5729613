/*
 * Runs a deferred start on a MeterBleSession, but only if the session is still in the state it had
 * when the start was scheduled.
 */
package app.ui2;

public final class DeferredStart implements Runnable {
    public final MeterBleSession owner;
    public final ResultCallback source;
    public final String tag;
    public final int count;
    public final int level;

    public DeferredStart(MeterBleSession owner, ResultCallback source, String tag, int count, int level) {
        this.owner = owner;
        this.source = source;
        this.tag = tag;
        this.count = count;
        this.level = level;
    }

    @Override
    public final void run() {
        // Does nothing if the link dropped, the session is not ready or pendingAction no longer
        // equals source, so a stale run cannot clear state or send command 3. Otherwise it passes
        // level lowered by one to the GattCallbackRunnable.
        if (owner.connected && owner.session.ready && owner.pendingAction == source) {
            owner.awaitingConfirm = false;
            owner.eraseArchiveInfo();
            owner.sendCommand(3, new GattCallbackRunnable(owner, tag, count, level - 1, 3));
        }
    }
}
