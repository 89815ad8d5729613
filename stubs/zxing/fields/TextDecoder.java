package fields;

/**
 * Stands in for zxing's package-private FieldParser.parseFieldsInGeneralPurpose. Its table of GS1
 * application identifiers is not rebuilt: empty text gives null, any other text is kept as it is.
 */
public final class TextDecoder {
  public static String normalize(String text) {
    return text.isEmpty() ? null : text;
  }
}
