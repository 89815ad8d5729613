package fields;

/**
 * Stands in for zxing's package-private DecodedChar: one decoded character and the bit offset after it.
 */
public final class CharPair {
  public final int nextCharOffset;
  public final char ch;

  public CharPair(int nextCharOffset, char ch) {
    this.nextCharOffset = nextCharOffset;
    this.ch = ch;
  }
}
