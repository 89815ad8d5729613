/*
 * Holds the mutable state of one recording session: the current and pending RecordingWindow,
 * progress fields, flags and an insertion-ordered entries map. lastIndex starts at -1. getElapsed
 * returns 0 without a window; otherwise it returns the limit of pendingWindow while paused and of
 * window when not paused.
 */
package app.ui2;

import app.ui.ViewFactory;

import java.util.LinkedHashMap;

public final class SessionState {
    public final ViewFactory listener;
    public RecordingWindow window;
    public RecordingWindow pendingWindow;
    public SampleKey source;
    public long lastIndex = -1L;
    public long lastSample;
    public long startTime;
    public long firstTime;
    public String label;
    public boolean active;
    public boolean dirty;
    public boolean paused;
    public int count;
    public final LinkedHashMap entries = new LinkedHashMap<>();

    public SessionState(ViewFactory listener) { this.listener = listener; }

    public long getElapsed() {
        if (this.window == null) return 0L;
        return this.paused ? this.pendingWindow.limit : this.window.limit;
    }
}
