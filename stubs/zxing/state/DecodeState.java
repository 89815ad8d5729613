package state;

/**
 * Stands in for zxing's package-private CurrentParsingState (oned.rss.expanded.decoders): the bit
 * offset and the block mode (1 numeric, 2 the 5/6-bit block, 3 the 5/7/8-bit block) of ViewFactory's
 * field decoder.
 */
public final class DecodeState {
  public int byteOffset;
  public int mode;
}
