package fields;

/**
 * Stands in for zxing's package-private DecodedNumeric: two digits (10 ends the field) and the bit
 * offset after them.
 */
public final class BlockState {
  public final int nextIndex;
  public final int firstDigit;
  public final int secondDigit;

  public BlockState(int nextIndex, int firstDigit, int secondDigit) {
    this.nextIndex = nextIndex;
    this.firstDigit = firstDigit;
    this.secondDigit = secondDigit;
  }
}
