package app.ui2;

public final class Option {
    public final boolean flagFirst;
    public final String label;
    public final boolean flagSecond;

    public Option(boolean flagFirst, String label, boolean flagSecond) {
        this.flagFirst = flagFirst;
        // A null label becomes "", so label is never null.
        this.label = label == null ? "" : label;
        this.flagSecond = flagSecond;
    }
}
