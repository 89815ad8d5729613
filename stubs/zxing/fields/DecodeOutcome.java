package fields;

/**
 * Stands in for zxing's package-private BlockParsedResult: the text of a finished field, or none
 * when the block only switched modes.
 */
public final class DecodeOutcome {
  public final DecodedText decoded;
  public final boolean finished;

  public DecodeOutcome() {
    this(null, false);
  }

  public DecodeOutcome(DecodedText decoded, boolean finished) {
    this.decoded = decoded;
    this.finished = finished;
  }
}
