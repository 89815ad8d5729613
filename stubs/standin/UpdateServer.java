/*
 * Serves the current body as JSON with status 200 over TLS on a loopback port for any request
 * under PATH, counting each request. The app reaches that server only through a loopback proxy
 * thread, which accepts one fixed CONNECT target, answers any other with 403, and then copies
 * bytes both ways. pointRunHere must run before the app fetches; it saves the old default socket
 * factory so close() can restore it. close() clears the proxy settings only if pointRunHere ran.
 */
package standin;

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
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the vendor's update server (the version file the app fetches from
 * https://vendor.example/mediafiles/app/aktuell.json, read by UpdateInfo.parse). It serves that path
 * over TLS on this machine with a certificate for vendor.example, behind a small CONNECT proxy.
 * {@link #pointRunHere()} points the run at it through the JDK's https.proxyHost/https.proxyPort
 * settings and trusts its certificate; the app's URL and checks stay as they are.
 */
public final class UpdateServer implements AutoCloseable {
    public static final String PATH = "/mediafiles/app/aktuell.json";
    static final char[] PASSWORD = "standin".toCharArray();
    /** PKCS12 with a key and a self-signed certificate for vendor.example (keytool, 100 years). */
    static final String KEYSTORE =
            "MIIEEAIBAzCCA7oGCSqGSIb3DQEHAaCCA6sEggOnMIIDozCCASoGCSqGSIb3DQEHAaCCARsEggEXMIIBEzCCAQ8GCyqGSIb3" +
            "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQAkhRx2sM3LS+jCzCGNdtXV5KPdwICJxACASAw" +
            "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEBfx9FZtellVf716EMjFcx0EUNRZzaOKR44DM3Vml1fNgOMxqmNacCsoen/T" +
            "ZKQ/7aQRQmih4Sa5oP0O0t2P1xUoMswVan/FGQTpLsuf9cISfQVI74udNOgxYRv7ItPjzc5XMUAwGwYJKoZIhvcNAQkUMQ4e" +
            "DAB2AGUAbgBkAG8AcjAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3NDI0NDEyMzQyMIICcQYJKoZIhvcNAQcGoIICYjCCAl4C" +
            "AQAwggJXBgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFK+OwqnqoqYRQog6wSidvGhXvmbNAgIn" +
            "EAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQ2aqGWFS4sYhh6uk7Wpe70oCCAeB1B0Ui4Uc83oPj4J0R8pJrSn5y" +
            "IMqtr9mXbzLi0PsSdzsxY4gldPqoiixtgufBiRuGaY4UEgEfn9uMtiwvc0M+wqNvy4rTySTWI1rJJynbm4JxPrg3MU1y1IKi" +
            "fIWSd5BSp/SeVAp9pNN7yrU1WEQqmB9+LgXRFXACi3R+oh8WQ8EIqQRk+qT+EG+kksFt8NpxsuTPbUCmu4e42IYkbl+pwzey" +
            "OamGrVJOVS0oszqh0OCPnPj1E2C4Bzj67Pm08IqiKX4W9uQk74oZG44YUx6bWdexVxTT3cptobpOrvMPTZ6dE6VLJLxSkeAc" +
            "5cwi+enueddwR9gjepkPjRFzZN3ML3S91eaLT9MszLsRZiCAIuSC6XugXP1tnQVtUafYbugj8KacXNsiAKMtn0z/KTPuX/3v" +
            "eE6oY3+0fZ/1TlROuRtTiaYvKDtLyAa+6u1iSkq16JpFanVUEZdQWeIIzMK6X+rYSmeBFhJpf33PvhleXq+yfDct2yIDTOSd" +
            "YKUWEZdbEPrZ3ZkPDe+A66csxAyeOZdsVEg2Clal2NyaSDnV1XZ7YEDC65sCqdInjgSV665pPgWhGMYYHwNbRKQYkW7R/+RA" +
            "JmajxTQ6WuVyCpQPl8omCxoQL0u700ZeVlNxJKEwTTAxMA0GCWCGSAFlAwQCAQUABCAknNil+BOOKW33SWp5b+DDA1n/8AA/" +
            "mbqjYUI4WDOP+AQUzHehgyvEI1Ix5egnkezuq/JywEMCAicQ";

    public volatile String body;
    public volatile int requests;
    public final SSLContext context;
    private final HttpsServer server;
    private final ServerSocket proxy;

    public UpdateServer(String body) throws Exception {
        this.body = body;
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
        server.createContext(PATH, exchange -> {
            requests++;
            // body is read again on each request, so a new value set between fetches is served on
            // the next one.
            byte[] answer = this.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "update-standin-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    private SSLSocketFactory previousFactory;

    /** The run's settings: HTTPS goes through this machine's proxy, and its certificate is trusted; close() undoes them. */
    public void pointRunHere() {
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "update-standin-tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers "CONNECT vendor.example:443" and then copies bytes both ways to the TLS server. */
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
            if (!head.toString().startsWith("CONNECT vendor.example:443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread back = new Thread(() -> copy(upstream, client), "update-standin-back");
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

    /** A version file in the format UpdateInfo.parse reads. */
    public static String versionFile(long versionCode, String versionName, int minSdk) {
        return "{\"schema\":1,\"packageName\":\"de.lanlerel.messen\",\"versionCode\":" + versionCode
                + ",\"minSdk\":" + minSdk + ",\"versionName\":\"" + versionName + "\",\"releaseDate\":\"2026-11-06\","
                + "\"downloadUrl\":\"https://downloads.example/mediafiles/app/App-" + versionName + ".apk\","
                + "\"sha256\":\"" + "0123456789abcdef".repeat(4) + "\"}";
    }

    @Override
    public void close() throws IOException {
        if (previousFactory != null) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        }
        proxy.close();
        server.stop(0);
    }
}
