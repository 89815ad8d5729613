/*
 * Fetches a test-certificate PDF from an HTTPS link read from a QR code; when the link leads to an
 * HTML page, it collects same-origin PDF links from it instead. fetchDocument validates the link
 * with normalizeHttpsUrl, rejects hosts that resolve to local addresses, and follows up to three
 * same-origin redirects itself. A body starting with "%PDF-" is streamed through copyLimited into
 * a new file, capped at 25 MiB. Any other body is read up to 1 MiB and passed to extractPdfLinks.
 * The result is a SelectionState holding either the file or the candidate list. cancelled and
 * activeConnection are volatile so another thread can stop a fetch; checkAborted polls the flag
 * and the per-fetch deadline.
 */
package app.ui2;

import android.net.Uri;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class PdfLinkFetcher {
    /**
     * Set while a request is open and cleared in fetchDocument's finally block, so it is null
     * between requests.
     */
    public volatile HttpsURLConnection activeConnection;
    public volatile boolean cancelled;
    /**
     * Absolute System.nanoTime value; zero disables the deadline check, and each fetchDocument
     * call sets it 45 seconds ahead.
     */
    public long deadlineNanos;

    /**
     * Every failure, including URI syntax errors, is turned into one IOException with the same
     * user message, so callers cannot tell which rule failed.
     */
    public static URL normalizeHttpsUrl(String value) throws IOException {
        try {
            if (value == null || value.length() > 8192 || value.trim().isEmpty()) {
                throw new IllegalArgumentException();
            }
            String text = value.trim();
            // Trimming removes only surrounding whitespace, so embedded control characters such as
            // a newline are rejected here.
            for (int index = 0; index < text.length(); index++) {
                if (Character.isISOControl(text.charAt(index))) {
                    throw new IllegalArgumentException();
                }
            }
            URI uri = new URI(text);
            String host = uri.getHost();
            // Only https is accepted, with either no port or an explicit 443; user info such as
            // "name@" before the host is refused.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                throw new IllegalArgumentException();
            }
            host = host.toLowerCase(Locale.ROOT);
            if (!host.contains(".") || host.endsWith(".local") || host.endsWith(".localhost")
                    || host.endsWith(".") || host.matches("[0-9.]+") || host.contains(":")) {
                throw new IllegalArgumentException();
            }
            int fragment = text.indexOf('#');
            return new URL(fragment >= 0 ? text.substring(0, fragment) : text);
        } catch (Exception error) {
            throw new IOException("Bitte einen vollständigen öffentlichen HTTPS-Link verwenden. "
                    + "Dieser QR-Code ist möglicherweise nur eine Zeugnis- oder Seriennummer.");
        }
    }

    public static boolean sameOrigin(URL base, URL target) {
        return base.getProtocol().equalsIgnoreCase(target.getProtocol())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && (base.getPort() == -1 ? 443 : base.getPort())
                        == (target.getPort() == -1 ? 443 : target.getPort());
    }

    public static ArrayList<NamePair> extractPdfLinks(URL base, String html) throws IOException {
        // The size is checked before any regex work; 1 MiB matches the limit fetchDocument uses
        // when reading the page.
        if (html.length() > 1024 * 1024) {
            throw new IOException("Die Portalseite ist zu groß für den gezielten Dokumentimport.");
        }
        // Comments, scripts and styles are removed first so that anchors inside them are not
        // collected.
        String cleaned = html.replaceAll(
                "(?is)<!--.*?-->|<script\\b[^>]*>.*?</script\\s*>|<style\\b[^>]*>.*?</style\\s*>", "");
        // Group 2 is an href quoted with the same quote mark on both sides (backreference 1), and
        // group 3 is the anchor text. Unquoted hrefs do not match.
        Pattern pattern = Pattern.compile(
                "(?is)<a\\b[^>]*?\\s+href\\s*=\\s*(['\"])(.*?)\\1[^>]*>(.*?)</a\\s*>");
        Matcher matcher = pattern.matcher(cleaned);
        LinkedHashMap<String, NamePair> map = new LinkedHashMap<>();
        // Collection stops once 50 distinct URLs are kept; duplicates and skipped links do not
        // count.
        while (matcher.find() && map.size() < 50) {
            try {
                // Entities such as "&amp;" are decoded before the href is resolved against the
                // page URL.
                String raw = Html.fromHtml(matcher.group(2), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                URL url = normalizeHttpsUrl(new URL(base, raw).toExternalForm());
                if (!sameOrigin(base, url)) {
                    continue;
                }

                // The path is lowercased so ".PDF" also matches; the query string plays no part in
                // the extension test.
                String path = url.getPath().toLowerCase(Locale.ROOT);
                boolean directPdf = path.endsWith(".pdf");
                boolean measurementDownload = path.endsWith("/download.php");
                // A download.php link is kept only with a non-empty token and an id that is a
                // positive integer without a leading zero.
                if (measurementDownload) {
                    Uri uri = Uri.parse(url.toExternalForm());
                    String token = uri.getQueryParameter("token");
                    String id = uri.getQueryParameter("id");
                    if (token == null || token.isEmpty() || id == null || !id.matches("[1-9][0-9]*")) {
                        continue;
                    }
                }
                if (!directPdf && !measurementDownload) {
                    continue;
                }

                // The label is the anchor's visible text with whitespace runs collapsed, a fixed
                // default when empty, and at most 100 characters.
                String label = Html.fromHtml(matcher.group(3), Html.FROM_HTML_MODE_LEGACY)
                        .toString().trim().replaceAll("\\s+", " ");
                if (label.isEmpty()) {
                    label = "PDF-Prüfzeugnis";
                }
                if (label.length() > 100) {
                    label = label.substring(0, 100);
                }
                // The first label seen for a URL wins, and the LinkedHashMap keeps page order for
                // the returned list.
                map.putIfAbsent(url.toExternalForm(), new NamePair(url.toExternalForm(), label));
            } catch (Exception ignored) {
                // An unsafe or malformed candidate must not block safe alternatives.
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Also honours thread interruption, so a fetch run on a worker thread stops when that thread
     * is interrupted.
     */
    public void checkAborted() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("Abruf abgebrochen.");
        }
        if (deadlineNanos > 0L && System.nanoTime() > deadlineNanos) {
            throw new IOException("Der Abruf hat zu lange gedauert. Bitte später erneut versuchen.");
        }
    }

    /**
     * The limit applies to the running total, and the chunk that crosses it is not written, so the
     * output never exceeds the limit. The 26214400 limit (25 × 1024 × 1024) selects the PDF size
     * message; any other limit gets the page-size message.
     */
    public void copyLimited(BufferedInputStream input, OutputStream output, int limit) throws IOException {
        byte[] buffer = new byte[16384];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            checkAborted();
            total += read;
            if (total > limit) {
                throw new IOException(limit == 26214400
                        ? "Das Prüfzeugnis darf höchstens 25 MiB groß sein."
                        : "Die Portalseite ist zu groß für den gezielten Dokumentimport.");
            }
            output.write(buffer, 0, read);
        }
    }

    public SelectionState fetchDocument(File allowedDirectory, String sourceUrl) throws IOException {
        // One deadline covers every redirect and the whole download, not each request.
        deadlineNanos = System.nanoTime() + 45_000_000_000L;
        URL current = normalizeHttpsUrl(sourceUrl);
        URL original = current;
        if (!allowedDirectory.isDirectory() && !allowedDirectory.mkdirs()) {
            throw new IOException("Lokaler Vorschauordner konnte nicht erstellt werden.");
        }

        // There are at most four requests; a redirect on the fourth (redirects == 3) fails.
        for (int redirects = 0; redirects <= 3; redirects++) {
            checkAborted();
            // A single local, loopback, site-local, link-local or multicast address among the
            // resolved ones rejects the whole fetch.
            for (InetAddress address : InetAddress.getAllByName(current.getHost())) {
                if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                        || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                        || address.isMulticastAddress()) {
                    throw new IOException("Lokale Netzwerkadressen werden über QR nicht abgerufen. "
                             + "Bitte die PDF über die Dateiauswahl importieren.");
                }
            }

            HttpsURLConnection connection = (HttpsURLConnection) current.openConnection();
            activeConnection = connection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Redirects are handled by hand so that each target passes normalizeHttpsUrl and the
            // origin check.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/pdf, text/html;q=0.8");
            // Requesting an unencoded body makes the first bytes the real file bytes for the
            // "%PDF-" signature test.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "LANLEREL-Messen-Zeugnisimport/0.3");
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 3) {
                        throw new IOException("Zu viele oder unvollständige Weiterleitungen. Bitte die PDF manuell importieren.");
                    }
                    // A relative Location is resolved against the URL that returned it.
                    current = normalizeHttpsUrl(new URL(current, location).toExternalForm());
                    // The comparison is with the first URL, not the previous hop, so a chain of
                    // redirects cannot drift to another origin.
                    if (!sameOrigin(original, current)) {
                        throw new IOException("Die Seite leitet zu einer anderen Internetadresse weiter. Diese wird nicht automatisch geöffnet.");
                    }
                    // The finally block still runs, so the connection is closed before the next
                    // request.
                    continue;
                }
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new IOException("Das Portal hat den Zugriff nicht freigegeben. "
                            + "Bitte die Berechtigung beim Anbieter klären oder eine vorhandene PDF importieren.");
                }
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new IOException("Das Zeugnis wurde nicht gefunden oder ist für diesen Zugang nicht verfügbar.");
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Der Dokumentabruf wurde vom Server nicht abgeschlossen (HTTP " + status + ").");
                }
                // A declared length over the limit fails early; an unknown length (-1) passes and
                // copyLimited enforces the cap while reading.
                if (connection.getContentLengthLong() > 26214400L) {
                    throw new IOException("Das Prüfzeugnis darf höchstens 25 MiB groß sein.");
                }

                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream())) {
                    // The mark lets the five signature bytes be re-read, so they stay part of the
                    // saved PDF or parsed HTML.
                    input.mark(512);
                    byte[] signature = new byte[5];
                    int read = 0;
                    // read may return fewer bytes than asked, so it loops until five arrive or the
                    // stream ends.
                    while (read < signature.length) {
                        int count = input.read(signature, read, signature.length - read);
                        if (count == -1) break;
                        read += count;
                    }
                    input.reset();

                    // A body shorter than five bytes is treated as HTML.
                    boolean pdf = read == 5 && signature[0] == '%' && signature[1] == 'P'
                            && signature[2] == 'D' && signature[3] == 'F' && signature[4] == '-';
                    if (pdf) {
                        File temporary = new File(allowedDirectory, "Pruefzeugnis-" + UUID.randomUUID() + ".pdf");
                        boolean complete = false;
                        try (FileOutputStream output = new FileOutputStream(temporary)) {
                            copyLimited(input, output, 26214400);
                            // The file is synced before it counts as complete, so a returned file
                            // is fully on disk.
                            output.getFD().sync();
                            complete = true;
                        } finally {
                            // Any failure, including the size limit or a cancel, deletes the
                            // partial file.
                            if (!complete) {
                                temporary.delete();
                            }
                        }
                        return new SelectionState(temporary, new ArrayList<>());
                    } else {
                        ByteArrayOutputStream html = new ByteArrayOutputStream();
                        copyLimited(input, html, 1024 * 1024);
                        // The page is decoded as UTF-8 whatever charset it declares, and links
                        // resolve against the URL after redirects.
                        ArrayList<NamePair> candidates = extractPdfLinks(current,
                                html.toString(StandardCharsets.UTF_8.name()));
                        if (candidates.isEmpty()) {
                            throw new IOException("Die Seite bietet keinen freigegebenen PDF-Link an. "
                                    + "Möglicherweise ist eine Anmeldung oder Portal-Freigabe nötig. "
                                    + "Bitte die PDF sonst manuell importieren.");
                        }
                        return new SelectionState(null, candidates);
                    }
                }
            } catch (IOException error) {
                // After a cancel, whatever error the closed connection raises is reported as a
                // cancellation.
                if (cancelled) {
                    throw new IOException("Abruf abgebrochen.");
                }
                // Only a plain IOException whose message has no "://" and starts with one of these
                // words passes through unchanged. That covers the messages thrown in this class.
                // Subclasses such as SSL or socket errors get the generic message below.
                if (error.getClass() == IOException.class && error.getMessage() != null
                        && !error.getMessage().contains("://")
                        && (error.getMessage().startsWith("Die ")
                        || error.getMessage().startsWith("Das ")
                        || error.getMessage().startsWith("Der ")
                        || error.getMessage().startsWith("Zu ")
                        || error.getMessage().startsWith("Bitte ")
                        || error.getMessage().startsWith("Abruf "))) {
                    throw error;
                }
                // Transport and SSL stack details are not useful user messages
                // and may contain internal URLs.
                throw new IOException("Der Abruf ist nicht möglich. Bitte Internetverbindung und "
                        + "Portalzugang prüfen oder die PDF manuell importieren.");
            } finally {
                // This runs on every path, including the redirect continue, so no connection stays
                // open and activeConnection is cleared.
                connection.disconnect();
                activeConnection = null;
            }
        }
        throw new IOException("Der Dokumentabruf konnte nicht abgeschlossen werden.");
    }

}
