package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for a certificate portal at https://zeugnis.example.com: a QR link that redirects to a
 * page listing PDF links, and the PDFs. It serves over TLS on this machine with a certificate for
 * zeugnis.example.com, behind a small CONNECT proxy. {@link #pointRunHere()} points the run at it
 * through the JDK's https.proxyHost/https.proxyPort settings and trusts its certificate;
 * stubs/hosts (the run's jdk.net.hosts.file) gives the name a public address (203.0.113.7), so
 * PdfLinkFetcher's address check stays in force and passes.
 */
public final class CertificatePortal implements AutoCloseable {
    public static final String HOST = "zeugnis.example.com";
    static final char[] PASSWORD = "standin".toCharArray();
    /** PKCS12 with a key and a self-signed certificate for zeugnis.example.com (keytool, 100 years). */
    static final String KEYSTORE =
            "MIIEIAIBAzCCA8oGCSqGSIb3DQEHAaCCA7sEggO3MIIDszCCASoGCSqGSIb3DQEHAaCCARsEggEXMIIBEzCCAQ8GCyqGSIb3" +
            "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRhV36T2pHSUiicyTgk6BBEmWrcpgICJxACASAw" +
            "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEBXihCjia+X9L36AZMyyuC8EUFe2NdS3gpL1vUKQ51ioWy+cORqxWtoZZ+go" +
            "q3H72kVOsbhyc0KkZmBIfuP6pHGSu5uXMBfKM3Q9mVm/P8vMBko/Y4VrlE0bQC5XDEZhoVrIMUAwGwYJKoZIhvcNAQkUMQ4e" +
            "DABwAG8AcgB0AGEAbDAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3NDI2MTQ2NzEyMIICgQYJKoZIhvcNAQcGoIICcjCCAm4C" +
            "AQAwggJnBgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFNlTDGzxb3OC5Wkxgc9xzxXbtAolAgIn" +
            "EAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQT1oI+fmwdjXMm673LKh4a4CCAfC2Svuq/oanFrK6fhConYCSS/3o" +
            "pMh5pNtBhAkEnb1Mhtb7YsFkpg9JDOx2Zrp7jEiAu5aK6kUre+SoySMdexyk6EGZkFDvQMMfxQhLI8hED3p9UfFtXerS3j75" +
            "PYmYea75q8XqQ8dsUe8reiZN8ZsBzHO8twPLXMZbrQNVsaPc0KtrASaJX7FhI2HdT3Nk3uW+W+GF4ECtb3Ft7YFkwdklrkuT" +
            "uNnmRYuVjv/TlKnFPOvVpejziNvI0vy3sLHIsh6iCZPUmmjiBnrmb8j5+oYVrZnKGv8wxDbEfmUbmrG6pjWTst80AjH3d0WJ" +
            "6Ugk0cDqVQTCo7n+/idXyHa8IwoTXRqcr8eVhVIFnJrjlwjtikiiQX20rK7z4fWZUzmqkQabO0gbZWIdArwubRk7y9kekDig" +
            "OvDM3ckxtECsz9Xv9+bg1LoxhQe5ciJdryeDRUKk2JjJhnpoWVe2g56mUmdSbVXolTfWUKV+gFibAW9FBW0VDcw+irtAjTDQ" +
            "D2csD2KXL7NNJGeOShuIy8kZlqHknYW2hgK/4uEri8vBUoTGBVO+IeigKtnOyBCiE9QvrG9Rbo1mggSDWDafdvUFn0Tl1c4g" +
            "kim7EDeVmUcbj2oRzfxprwxAFcwaSjoPAhZKgUu09QrKXjl8FNC+YI1zR//qME0wMTANBglghkgBZQMEAgEFAAQgUuN/d+sP" +
            "zO/uCxhaiP9Ox+tE+4Xa0waSJNmFenFQ0FsEFLJcJhyJ0+QozqFgpAbWSV/I0kDwAgInEA==";

    public final byte[] pdf;
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLContext context;

    /** Serves /z/4711 (a redirect), /zeugnisse/liste.html and its two documents, each being pdf. */
    public CertificatePortal(byte[] pdf) throws Exception {
        this.pdf = pdf;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/z/4711", exchange -> {
            exchange.getResponseHeaders().set("Location", "/zeugnisse/liste.html");
            answer(exchange, 302, "text/plain", new byte[0]);
        });
        server.createContext("/zeugnisse/liste.html", exchange -> answer(exchange, 200, "text/html; charset=utf-8",
                ("<html><body><h1>Prüfzeugnisse</h1>"
                        + "<a href=\"ZN-4711.pdf\">Prüfzeugnis ZN-4711</a>"
                        + "<a href=\"/download.php?token=k3y&amp;id=12\">Werkszeugnis 12</a>"
                        + "<a href=\"https://fremd.example.org/ZN-1.pdf\">Fremd</a>"
                        + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/zeugnisse/ZN-4711.pdf", exchange -> answer(exchange, 200, "application/pdf", this.pdf));
        server.createContext("/download.php", exchange -> answer(exchange, 200, "application/pdf", this.pdf));
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "portal-standin-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The run's settings: HTTPS goes through this machine's proxy, and its certificate is trusted. */
    public void pointRunHere() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "portal-standin-tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers "CONNECT zeugnis.example.com:443" and then copies bytes both ways to the TLS server. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread back = new Thread(() -> copy(upstream, client), "portal-standin-back");
            back.setDaemon(true);
            back.start();
            copy(client, upstream);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        server.stop(0);
    }
}
