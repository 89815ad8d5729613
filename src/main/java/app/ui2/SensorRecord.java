/*
 * Plain mutable record with a label, three long fields and three flags, and no behaviour.
 */
package app.ui2;

public final class SensorRecord {
    public String label;
    public long createdAt, updatedAt, lastSeenAt;
    public boolean synced, active, locked;
}
