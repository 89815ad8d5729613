/*
 * One predicate class serves four filters. Each kind casts the operand and the argument to its own
 * types, so mismatched types throw ClassCastException.
 */
package app.ui2;

import android.util.Size;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Tests an argument against the stored operand; {@code kind} selects the test.
 */
public final class FilterPredicate implements Predicate {
    public final Object operand;
    public final int kind;

    public FilterPredicate(Object operand, int kind) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public boolean test(Object argument) {
        int kind = this.kind;
        boolean match = false;
        Object operand = this.operand;
        switch (kind) {
            case 0: {
                // Another recording whose time window overlaps the selected one.
                SampleKey selected = (SampleKey) operand;
                SampleKey other = (SampleKey) argument;
                // The same slot never matches, so the selected recording is not counted against
                // itself. The window test includes its ends, e.g. 10–20 and 20–30 overlap because
                // 10 <= 30 and 20 <= 20.
                if (selected.slot != other.slot) {
                    RecordingWindow window = selected.source;
                    long start = window.start;
                    RecordingWindow otherWindow = other.source;
                    if (start <= otherWindow.end && otherWindow.start <= window.end) match = true;
                }
                return match;
            }
            case 1: {
                Size[] reference = (Size[]) operand;
                Size candidate = (Size) argument;
                // Keeps only sizes no larger than 1920×1080 that also appear in the reference
                // array; Size equality compares width and height.
                if (candidate.getWidth() <= 1920 && candidate.getHeight() <= 1080 && Arrays.asList(reference).contains(candidate)) match = true;
                return match;
            }
            case 2: {
                DifferenceConfig config = (DifferenceConfig) operand;
                Sample sample = (Sample) argument;
                String seriesId = sample.seriesId;
                // A sample with a null seriesId fails here and in the default kind, because
                // equals(null) is false.
                return config.id.equals(seriesId);
            }
            default: {
                String expectedId = (String) operand;
                Sample sample = (Sample) argument;
                String seriesId = sample.seriesId;
                return expectedId.equals(seriesId);
            }
        }
    }
}
