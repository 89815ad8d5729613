package fields;

/**
 * Stands in for zxing's package-private DecodedInformation: a field's text, the bit offset after it
 * and, if hasValue, a pending digit carried into the next field.
 */
public final class DecodedText {
  public final int nextIndex;
  public final String text;
  public final int value;
  public final boolean hasValue;

  public DecodedText(int nextIndex, String text) {
    this.nextIndex = nextIndex;
    this.text = text;
    this.value = 0;
    this.hasValue = false;
  }

  public DecodedText(int nextIndex, int value, String text) {
    this.nextIndex = nextIndex;
    this.text = text;
    this.value = value;
    this.hasValue = true;
  }
}
