/*
 * Holds an id and a callback, plus a payload and a done flag that are unset at construction.
 */
package app.ui2;

public final class PendingTask {
	public byte[] payload;
	public boolean done;
	public final int id;
	public final Runnable callback;

	public PendingTask(final int id, final Runnable callback){this.id=id;this.callback=callback;}
}
