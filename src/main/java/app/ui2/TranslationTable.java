/*
 * Holds one locale's translations plus a list of the longer keys that have edge whitespace or end
 * in a period or colon, sorted longest first.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TranslationTable {
	public final String tag;
	public final Locale locale;
	public final Map<String, String> entries;
	public final List<String> longKeys;

	public TranslationTable(String tag, Locale locale, Map<String, String> entries) {
		this.tag = tag;
		this.locale = locale;
		this.entries = Map.copyOf(entries);
		ArrayList<String> keys = new ArrayList<>();
		// Keys that carry surrounding whitespace or trailing punctuation, longest first.
		for (String key : entries.keySet()) {
			if (key.length() > 8 && (key.startsWith(" ") || key.endsWith(" ") || key.startsWith("\n")
					|| key.endsWith(".") || key.endsWith(":"))) {
				keys.add(key);
			}
		}
		// Sorts by descending length, e.g. lengths 12, 30, 9 become 30, 12, 9; keys of equal
		// length keep their earlier order.
		keys.sort((a, b) -> b.length() - a.length());
		this.longKeys = List.copyOf(keys);
	}
}
