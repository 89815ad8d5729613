package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfLinkFetcherTest {
    @Test
    public void onlyPublicHttpsLinksOnPort443AreAcceptedAndTheFragmentIsCut() throws Exception {
        assertEquals("https://portal.example.com/z/123.pdf?k=a%20b",
                PdfLinkFetcher.normalizeHttpsUrl("  https://portal.example.com/z/123.pdf?k=a%20b#seite=2 ").toExternalForm());
        assertEquals("https://portal.example.com:443/a.pdf",
                PdfLinkFetcher.normalizeHttpsUrl("https://portal.example.com:443/a.pdf").toExternalForm());
        for (String refused : new String[]{
                "http://portal.example.com/a.pdf",
                "https://portal.example.com:8443/a.pdf",
                "https://user:secret@portal.example.com/a.pdf",
                "https://192.168.1.20/a.pdf",
                "https://[::1]/a.pdf",
                "https://zeugnis.local/a.pdf",
                "https://intranet/a.pdf",
                "https://portal.example.com./a.pdf",
                "https://portal.exa\tmple.com/a.pdf",
                "ZN-2024-0815 SN 4711"}) {
            IOException error = assertThrows(refused, IOException.class, () -> PdfLinkFetcher.normalizeHttpsUrl(refused));
            assertTrue(error.getMessage().startsWith("Bitte einen vollständigen öffentlichen HTTPS-Link verwenden."));
        }
    }

    @Test
    public void aHostOnThisMachineIsRefusedBeforeAnyConnection() {
        // stubs/hosts (the run's jdk.net.hosts.file) resolves zeugnis.example.test to this machine.
        File previewDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "qr-preview");
        IOException error = assertThrows(IOException.class,
                () -> new PdfLinkFetcher().fetchDocument(previewDir, "https://zeugnis.example.test/zeugnis/123.pdf"));
        assertEquals("Lokale Netzwerkadressen werden über QR nicht abgerufen. Bitte die PDF über die Dateiauswahl importieren.",
                error.getMessage());
    }

    @Test
    public void pageOffersOnlySameOriginPdfAndValidDownloadLinks() throws Exception {
        URL base = new URL("https://portal.example.com/zeugnisse/liste.html");
        String html = "<html><body>"
                + "<a href=\"dokumente/ZN-1.pdf\">Prüfzeugnis   ZN-1</a>"
                + "<a class='x' href='/download.php?token=abc&amp;id=12'>Download 12</a>"
                + "<a href=\"/download.php?token=abc&amp;id=012\">führende Null</a>"
                + "<a href=\"/download.php?token=&amp;id=13\">ohne Token</a>"
                + "<a href=\"https://fremd.example.org/ZN-2.pdf\">fremde Seite</a>"
                + "<a href=\"http://portal.example.com/ZN-3.pdf\">ohne TLS</a>"
                + "<a href=\"/info.html\">Info</a>"
                + "<!-- <a href=\"/alt.pdf\">alt</a> -->"
                + "<script>var s = '<a href=\"/skript.pdf\">s</a>';</script>"
                + "<a href=\"dokumente/ZN-1.pdf\">zweites Label</a>"
                + "<a href=\"/leer.pdf\"> </a>"
                + "</body></html>";
        ArrayList<NamePair> links = PdfLinkFetcher.extractPdfLinks(base, html);
        assertEquals(3, links.size());
        assertEquals("https://portal.example.com/zeugnisse/dokumente/ZN-1.pdf", links.get(0).key);
        assertEquals("Prüfzeugnis ZN-1", links.get(0).value);
        assertEquals("https://portal.example.com/download.php?token=abc&id=12", links.get(1).key);
        assertEquals("https://portal.example.com/leer.pdf", links.get(2).key);
        assertEquals("PDF-Prüfzeugnis", links.get(2).value);
    }

    @Test
    public void atMostFiftyLinksAreOfferedAndLargePagesAreRefused() throws Exception {
        URL base = new URL("https://portal.example.com/");
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= 60; i++) html.append("<a href=\"/z").append(i).append(".pdf\">Z").append(i).append("</a>");
        assertEquals(50, PdfLinkFetcher.extractPdfLinks(base, html.toString()).size());
        String tooLarge = "x".repeat(1024 * 1024 + 1);
        assertThrows(IOException.class, () -> PdfLinkFetcher.extractPdfLinks(base, tooLarge));
    }

    @Test
    public void aDownloadStopsBeforeThe25MiBLimitIsPassed() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        BufferedInputStream input = new BufferedInputStream(new ByteArrayInputStream(new byte[26_214_400 + 1]));
        IOException error = assertThrows(IOException.class, () -> new PdfLinkFetcher().copyLimited(input, output, 26_214_400));
        assertEquals("Das Prüfzeugnis darf höchstens 25 MiB groß sein.", error.getMessage());
        assertTrue(output.size() <= 26_214_400);

        ByteArrayOutputStream exact = new ByteArrayOutputStream();
        new PdfLinkFetcher().copyLimited(new BufferedInputStream(new ByteArrayInputStream(new byte[26_214_400])), exact, 26_214_400);
        assertEquals(26_214_400, exact.size());
    }
}
