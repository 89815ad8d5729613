/*
 * Immutable value holding a label and two flags; a null label is stored as an empty string, so
 * label is never null.
 */
package app.ui2;

public final class Option {
    public final boolean probe;
    public final String label;
    public final boolean fromCode;

    public Option(boolean probe, String label, boolean fromCode) {
        this.probe = probe;
        this.label = label == null ? "" : label;
        this.fromCode = fromCode;
    }
}
