/*
 * An immutable pair of key and value strings, with no null checks.
 */
package app.ui2;

public final class NamePair {
    public final String key;
    public final String value;

    public NamePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
