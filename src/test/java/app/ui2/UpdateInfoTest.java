/*
 * Checks UpdateInfo.parse against a JSON version file built from one valid template. The untouched
 * text must parse into the expected fields. Each change that breaks a single rule must raise an
 * IOException that carries one fixed German message. The helper swaps one field's value in place,
 * so each bad case differs from the accepted file in that field alone.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class UpdateInfoTest {
    static String file(String field, String value) {
        // The template is valid only as a whole; sha256 is 64 lowercase hex characters, made by
        // repeating a two-character pair 32 times.
        String valid = "{\"schema\":1,\"packageName\":\"de.lanlerel.messen\",\"versionCode\":7,\"minSdk\":31,"
                + "\"versionName\":\"1.4.0\",\"releaseDate\":\"2026-11-06\","
                + "\"downloadUrl\":\"https://downloads.example/mediafiles/app/App-1.4.0.apk\","
                + "\"sha256\":\"" + "ab".repeat(32) + "\"}";
        // A null field returns the template unchanged. Otherwise the first key and its
        // quoted-string or integer value are replaced by the raw value text, so callers supply the
        // quotes for strings. For example, field versionCode with value 0 turns "versionCode":7
        // into "versionCode":0.
        return field == null ? valid : valid.replaceFirst("\"" + field + "\":(\"[^\"]*\"|[0-9]+)", "\"" + field + "\":" + value);
    }

    @Test
    public void acceptsTheVersionFile() {
        UpdateInfo info = UpdateInfo.parse(file(null, null));
        assertEquals(7, info.versionCode);
        assertEquals("1.4.0", info.versionName);
        assertEquals("2026-11-06", info.releaseDate);
        assertEquals("https://downloads.example/mediafiles/app/App-1.4.0.apk", info.downloadUrl);
        assertEquals(31, info.minSdk);
    }

    @Test
    public void rejectsEveryFieldOutsideItsRule() {
        // Each pair is a field and a raw JSON value that breaks one rule: another schema or
        // package, versionCode 0 or one past Integer.MAX_VALUE, minSdk 30 or 101, a two-part
        // versionName, an impossible calendar day and uppercase hex. The download URLs use plain
        // http, an explicit port, a query, another host, or a file name for a version other than
        // 1.4.0.
        String[][] bad = {
                {"schema", "2"}, {"packageName", "\"de.other.app\""}, {"versionCode", "0"},
                {"versionCode", "2147483648"}, {"minSdk", "30"}, {"minSdk", "101"}, {"versionName", "\"1.4\""},
                {"releaseDate", "\"2026-02-30\""}, {"sha256", "\"" + "AB".repeat(32) + "\""},
                {"downloadUrl", "\"http://downloads.example/mediafiles/app/App-1.4.0.apk\""},
                {"downloadUrl", "\"https://downloads.example:8443/mediafiles/app/App-1.4.0.apk\""},
                {"downloadUrl", "\"https://downloads.example/mediafiles/app/App-1.4.0.apk?x=1\""},
                {"downloadUrl", "\"https://evil.example/mediafiles/app/App-1.4.0.apk\""},
                {"downloadUrl", "\"https://downloads.example/mediafiles/app/App-1.3.9.apk\""}};
        for (String[] field : bad) {
            // The field and value become the assertion message, so a failing case names itself.
            IOException error = assertThrows(field[0] + "=" + field[1], IOException.class,
                    () -> UpdateInfo.parse(file(field[0], field[1])));
            // Every rejection must carry the same message, so the shown text never says which
            // field failed.
            assertEquals("Die Updateinformationen konnten nicht geprüft werden. Bitte später erneut versuchen.", error.getMessage());
        }
        // A file holding only the schema key must fail. So must the valid file padded with 16,384
        // trailing spaces, even though its JSON content is unchanged.
        assertThrows(IOException.class, () -> UpdateInfo.parse("{\"schema\":1}"));
        assertThrows(IOException.class, () -> UpdateInfo.parse(file(null, null) + " ".repeat(16_384)));
    }
}
