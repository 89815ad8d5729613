/*
 * Sorts by order: 1 puts JSON samples newest first, 0 puts strings longest first, and any other
 * value sorts Longs ascending. The unchecked casts require the matching element type.
 */
package app.ui2;

import java.util.Comparator;

import org.json.JSONObject;

public final class NumberComparator implements Comparator {
        public final int order; public NumberComparator(int order) { this.order = order; }
        @Override
        public final int compare(Object a, Object b) { switch (order) {
            case 1 -> {
                JSONObject left = (JSONObject) a;
                JSONObject right = (JSONObject) b;
                return Long.compare(importedAt(right), importedAt(left));
            }
            case 0 -> {
                String first = (String) a;
                String second = (String) b;
                return Integer.compare(second.length(), first.length());
            }
            default -> { return Long.compare((Long) a, (Long) b); }
        }
        }
        // Importzeitpunkt, ersatzweise der Startzeitpunkt.
        private static long importedAt(JSONObject sample) {
            // Without either key, optLong yields 0. A sample with only startedAt 300 therefore
            // sorts between one imported at 500 and one with neither key.
            return sample.optLong("importedAt", sample.optLong("startedAt"));
        }
    }
