package p;

/** Common base of value classes that compare their fields in equals and hashCode. */
public abstract class RecordBase {
}
