/*
 * Value key for one sample, built from slot, source window, timestamp, index and count. equals and
 * hashCode use all five fields, so equal keys hash alike in maps and sets. sameKeyAs compares the
 * same fields but uses the source's matches method instead of equals and returns false for null.
 */
package app.ui2;

public final class SampleKey extends MetricCodec {
  public final int slot;
  public final RecordingWindow source;
  public final long timestamp;
  public final int index;
  public final int count;
  public SampleKey(int slot, RecordingWindow source, long timestamp, int index, int count) {
    this.slot = slot;
    this.source = source;
    this.timestamp = timestamp;
    this.index = index;
    this.count = count;
  }

  @Override
  public final boolean equals(Object obj) {
    // A null argument fails instanceof and gives false; this key's own source must be non-null, or
    // equals throws.
    boolean equal = false;
    if (obj instanceof SampleKey) {
      SampleKey other = (SampleKey) obj;
      if (slot == other.slot && index == other.index && count == other.count && timestamp == other.timestamp && source.equals(other.source)) {
        equal = true;
      }
    }

    return equal;
  }

  public final boolean sameKeyAs(SampleKey other) {
    if (other != null && slot == other.slot && source.matches(other.source) && timestamp == other.timestamp && index == other.index && count == other.count) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    int timeHash = Long.hashCode(timestamp);
    int sourceHash = source.hashCode();
    // Fields are folded with multiplier 31 in a fixed order; e.g. slot 1, index 2 and count 3 give
    // (1*31+2)*31+3 = 1026 before timeHash and sourceHash are folded in.
    return ((((slot * 31 + index) * 31 + count) * 31 + timeHash) * 31) + sourceHash;
  }

  @Override
  public final String toString() {
    final Object[] values = new Object[]{slot, source, timestamp, index, count};
    // Names come from a fixed semicolon list and are paired with values by position; the loop runs
    // over names, so both arrays must stay the same length. Output has the form
    // SampleKey[name=value, ...].
    final String[] names = "a;b;c;d;e".length() == 0 ? new String[0] : "a;b;c;d;e".split(";");
    StringBuilder builder = new StringBuilder();
    builder.append(SampleKey.class.getSimpleName());
    builder.append("[");

    for (int i = 0; i < names.length; ++i) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }

    builder.append("]");
    return builder.toString();
  }
}
