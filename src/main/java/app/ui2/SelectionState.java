package app.ui2;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * A pair of values. The archive selection keeps the visible ids in first and the selected ids in
 * second; the certificate fetch keeps a checked file in first or the offered documents in second.
 */
public final class SelectionState {
    public final Object first, second;
    /** Other names used for first and second. */
    public final Object available, selected, items;
    public final LinkedHashSet<String> visibleIds, selectedIds;

    public SelectionState() {
        visibleIds = new LinkedHashSet<>(); selectedIds = new LinkedHashSet<>();
        first = available = visibleIds; second = selected = items = selectedIds;
    }

    public SelectionState(Object first, Object second) {
        this.first = available = first; this.second = selected = items = second;
        visibleIds = selectedIds = null;
    }

    /** A copy of the selected ids in selection order. */
    public final ArrayList<String> selectedKeys() { return new ArrayList<>(selectedIds); }
}
