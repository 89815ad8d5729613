/*
 * Holds one list row as final fields: a key, a title, a subtitle, a list of items and an enabled
 * flag, with equality and hashing over all five values.
 */
package app.ui2;

import java.util.List;
import java.util.Objects;

import p.RecordBase;

public final class ListItemState extends RecordBase
{
    public final String key;
    public final String title;
    public final String subtitle;
    /**
     * Stored as passed, so later changes to that list change equals and hashCode.
     */
    public final List items;
    public final boolean enabled;
    
    public ListItemState(final String key, final String title, final String subtitle, final List items, final boolean enabled) {
        super();
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
        this.enabled = enabled;
    }
    
    @Override
    public final boolean equals(final Object o) {
        // key and title are compared with equals and must be non-null. subtitle and items may be
        // null.
        return o instanceof ListItemState && this.enabled == ((ListItemState)o).enabled && this.key.equals(((ListItemState)o).key) && this.title.equals(((ListItemState)o).title) && Objects.equals(this.subtitle, ((ListItemState)o).subtitle) && Objects.equals(this.items, ((ListItemState)o).items);
    }
    
    @Override
    public final int hashCode() {
        // Folds enabled, key, title, subtitle and items in that order with multiplier 31, so equal
        // objects get equal hashes.
        return Objects.hashCode(this.items) + (Objects.hashCode(this.subtitle) + (this.title.hashCode() + (this.key.hashCode() + Boolean.hashCode(this.enabled) * 31) * 31) * 31) * 31;
    }
    
    @Override
    public final String toString() {
        final Object[] values = new Object[] { this.key, this.title, this.subtitle, this.items, this.enabled };
        // Labels are fixed letters paired with the values by position, giving for example
        // "ListItemState[a=k, b=T, c=null, d=[], e=true]".
        final String names = "a;b;c;d;e";
        final String[] parts = names.length() == 0 ? new String[0] : names.split(";");
        final StringBuilder builder = new StringBuilder();
        builder.append(ListItemState.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < parts.length; i++) {
            builder.append(parts[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != parts.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
