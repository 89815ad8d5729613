/*
 * An immutable, validated description of a device recording window. matches compares all four
 * fields.
 */
package app.ui2;

public final class RecordingWindow {
    public final long start;
    public final long end;
    public final long limit;
    public final int slots;

    public RecordingWindow(long start, long end, long limit, int slots) {
        // Times must fit 0..0xFFFFFFFF, limit 0..1,000,000, and slots 0..0xFFFF and no more than
        // limit. With slots of 1 or less and a positive limit, start must not exceed end: start
        // 10, end 5, limit 3, slots 1 is rejected, but slots 2 passes.
        if (start < 0
                || start > 0xFFFFFFFFL
                || end < 0
                || end > 0xFFFFFFFFL
                || limit < 0
                || limit > 1_000_000
                || slots < 0
                || slots > 0xFFFF
                || slots > limit
                || (slots <= 1 && limit > 0 && start > end)) {
            Failures.throwIllegalArgument("Ungültiger Gerätezeitraum oder zu viele Speichereinträge.");
            throw null;
        }
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.slots = slots;
    }

    public boolean matches(RecordingWindow other) {
        return start == other.start
                && end == other.end
                && limit == other.limit
                && slots == other.slots;
    }
}
