/*
 * Parses and checks update information from a JSON text and keeps the version code, version name,
 * release date, download URL and minimum SDK. parse accepts only the expected schema and package
 * name, bounded numbers, a dotted version, a dated release, a 64-character hex digest and a
 * download URL whose path is built from the version name. Every failed check ends in
 * Failures.throwIoException with one general message.
 */
package app.ui2;

import java.net.URI;
import java.time.LocalDate;

import org.json.JSONObject;

public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String releaseDate;
    public final String downloadUrl;
    public final int minSdk;

    public UpdateInfo(
            long versionCode,
            String versionName,
            String releaseDate,
            String downloadUrl,
            int minSdk) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.releaseDate = releaseDate;
        this.downloadUrl = downloadUrl;
        this.minSdk = minSdk;
    }

    public static UpdateInfo parse(String body) {
        try {
            // Bodies longer than 16384 characters are rejected before any JSON parsing.
            if (body.length() > 16_384) {
                throw new IllegalArgumentException();
            }
            JSONObject json = new JSONObject(body);
            if (json.getInt("schema") != 1
                    || !json.getString("packageName").equals("de.lanlerel.messen")) {
                throw new IllegalArgumentException();
            }
            long code = json.getLong("versionCode");
            int minimum = json.getInt("minSdk");
            String version = json.getString("versionName");
            String date = json.getString("releaseDate");
            String url = json.getString("downloadUrl");
            String digest = json.getString("sha256");
            URI uri = new URI(url);
            // LocalDate.parse rejects impossible dates such as month 13, which the pattern check
            // below would let through.
            LocalDate.parse(date);
            // versionCode must lie in 1..Integer.MAX_VALUE and minSdk in 31..100.
            if (code <= 0
                    || code > Integer.MAX_VALUE
                    || minimum < 31
                    || minimum > 100
                    || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    || !digest.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException();
            }
            // Only an https URL on the fixed host passes, with the default port and no user info,
            // query or fragment. For version 1.2.3 the path must be /mediafiles/app/App-1.2.3.apk.
            if (!"https".equals(uri.getScheme())
                    || !"downloads.example".equals(uri.getHost())
                    || uri.getPort() != -1
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null
                    || !uri.getRawPath().equals("/mediafiles/app/App-" + version + ".apk")) {
                throw new IllegalArgumentException();
            }
            return new UpdateInfo(code, version, date, url, minimum);
        } catch (Exception error) {
            // Every exception in the block ends here with the same message, whether it is one of
            // the bare IllegalArgumentExceptions or a JSON, URI or date parse error, so callers
            // cannot tell which check failed.
            Failures.throwIoException("Die Updateinformationen konnten nicht geprüft werden. Bitte später erneut versuchen.");
            return null;
        }
    }
}
