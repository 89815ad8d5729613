/*
 * Start and end times in milliseconds. ascending is true only when end is strictly later than
 * start.
 */
package app.ui2;

public final class TimeSpan {
        public final long startMs;
        public final long endMs;
        public final boolean ascending;

        public TimeSpan(long start, long end) {
            startMs = start;
            endMs = end;
            ascending = end > start;
        }
    }
