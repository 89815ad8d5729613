/*
 * Extracts a long key from one of several object types, picked by kind: JSON groups, sample keys,
 * camera sizes, JSON log entries or samples.
 */
package app.ui2;

import android.util.Size;

import java.util.function.ToLongFunction;

import org.json.JSONObject;

public final class ToLongMapper implements ToLongFunction {
    public final int kind;

    public ToLongMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object value) {
        switch (kind) {
            case 0 -> {
                JSONObject group = (JSONObject) value;
                // Uses importedAt when present, otherwise startedAt, otherwise 0.
                return group.optLong("importedAt", group.optLong("startedAt"));
            }
            case 1 -> {
                SampleKey key = (SampleKey) value;
                return key.source.limit;
            }
            case 2 -> {
                Size size = (Size) value;
                // Distance of the pixel count from 1280 x 720.
                return Math.abs((long) size.getWidth() * size.getHeight() - 921600L);
            }
            case 3 -> {
                JSONObject log = (JSONObject) value;
                // A missing receivedAt yields 0.
                return log.optLong("receivedAt");
            }
            default -> {
                Sample sample = (Sample) value;
                return sample.timestamp;
            }
        }
    }
}
