/*
 * Builds a screen that attaches a certificate PDF to one device pass: the user scans a QR code,
 * pastes an HTTPS link or picks an existing PDF, previews it and then confirms the assignment. The
 * pending PDF lives only in the app's private "qr-preview" folder, and its path and preview flag
 * survive recreation through the saved-instance bundle. Downloads and local checks run one at a
 * time on a single-thread executor while the volatile busy flag disables the buttons. The confirm
 * button appears only after the preview activity has returned with the file still present. Cleanup
 * in onDestroy stops any running fetch and deletes the pending file when the screen is really
 * closing.
 */
package de.lanlerel.messen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui2.AppPreferences;
import app.ui2.BackgroundTask;
import app.ui2.CertificateActions;
import app.ui2.DialogChoiceListener;
import app.ui2.DeviceStore;
import app.ui2.Failures;
import app.ui2.MeasurementUtils;
import app.ui2.PaddingInsetsListener;
import app.ui2.PdfLinkFetcher;
import app.ui2.LocaleBaseActivity;
import app.ui2.RuleConfig;
import app.ui2.RunnableClickListener;
import app.ui2.Strings;
import app.ui2.UiTask;

public final class CertificateQrActivity extends LocaleBaseActivity {
    /**
     * Equal to Activity.RESULT_CANCELED (0); it is set first in onCreate so any exit that sets no
     * later result reports a cancel.
     */
    public static final int resultCanceled = 0;
    /**
     * Request codes matched in onActivityResult to tell the scanner, the PDF picker and the
     * preview viewer apart.
     */
    private static final int REQUEST_QR = 81;
    private static final int REQUEST_PDF = 82;
    private static final int REQUEST_PREVIEW = 83;
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes, the upper size bound enforced by checkPdf.
     */
    private static final long MAX_PDF_BYTES = 25L * 1024L * 1024L;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AppPreferences theme;
    public DeviceStore devicePasses;
    public String deviceId;
    public File pendingFile;
    public boolean previewSeen;
    /**
     * Volatile so that a change made on another thread is seen by the UI thread when the buttons
     * are refreshed.
     */
    public volatile boolean busy;
    public TextView statusView;
    public PdfLinkFetcher fetchTask;
    public Button previewButton;
    public Button confirmButton;
    public final ArrayList<Button> actionButtons = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra is looked up as the empty string; if no device matches, the screen
        // closes before any view is built.
        setResult(resultCanceled);
        theme = new AppPreferences(this);
        devicePasses = new DeviceStore(this);
        deviceId = getIntent().getStringExtra("deviceId");
        RuleConfig device = devicePasses.findDevice(deviceId == null ? "" : deviceId);
        if (device == null) {
            finish();
            return;
        }
        // A restored path is accepted only if resolvePreviewFile still finds it inside the preview
        // folder, and previewSeen is kept only when that file resolved.
        if (savedInstanceState != null) {
            try {
                pendingFile = resolvePreviewFile(savedInstanceState.getString("pending", ""));
            } catch (IOException ignored) {
                pendingFile = null;
            }
            previewSeen = savedInstanceState.getBoolean("previewSeen", false) && pendingFile != null;
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(theme.getSurfaceColor());
        scrollView.setOnApplyWindowInsetsListener(new PaddingInsetsListener(0));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(20);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);
        addTextView(content, Strings.get("Prüfzeugnis hinzufügen"), 25, true);
        // The MAC is shown without colons, so "AA:BB:CC" displays as "AABBCC"; a null or empty
        // value shows the "not stored" text instead.
        addTextView(content, device.unit + "\n" + device.sensorId + " · MAC " + (device.pointId == null || device.pointId.isEmpty() ? Strings.get("nicht hinterlegt") : device.pointId.replace(":", "")), 16, true);
        addTextView(content, Strings.get("QR-Code scannen, einen HTTPS-Link einfügen oder eine vorhandene PDF auswählen. Das Dokument wird zuerst angezeigt und erst danach diesem Gerätepass zugeordnet."), 16, false);
        actionButtons.add(addButton(content, Strings.get("QR-Code mit Kamera scannen"), new CertificateActions(this, 1)));
        actionButtons.add(addButton(content, Strings.get("HTTPS-Link einfügen"), new CertificateActions(this, 2)));
        actionButtons.add(addButton(content, Strings.get("Vorhandene PDF auswählen"), new CertificateActions(this, 3)));
        // The status text depends on whether a pending file was restored from a previous instance.
        statusView = addTextView(content, Strings.get(pendingFile == null ? "Bereit zum Auswählen." : "PDF für die Zuordnung vorbereitet."), 15, false);
        previewButton = addButton(content, Strings.get("PDF-Vorschau öffnen"), new CertificateActions(this, 4));
        confirmButton = addButton(content, Strings.get("Zuordnung bestätigen"), new CertificateActions(this, 5));
        addButton(content, Strings.get("Zurück"), new CertificateActions(this, 6));
        setContentView(scrollView);
        refreshButtons();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending", pendingFile == null ? "" : pendingFile.getAbsolutePath());
        outState.putBoolean("previewSeen", previewSeen);
    }

    /**
     * Font size is the given size times the theme's font scale; emphasized text gets the
     * monochrome colour and bold, and plain text is also bold when the theme asks for bold.
     */
    public final TextView addTextView(LinearLayout content, String textValue, int size, boolean emphasized) {
        TextView textView = new TextView(this);
        textView.setText(textValue);
        textView.setTextSize(theme.getFontScale() * size);
        textView.setTextColor(emphasized ? theme.getMonochromeColor() : theme.getHighlightColor());
        textView.setPadding(0, dpToPx(8), 0, dpToPx(14));
        if (emphasized || theme.isBold()) textView.setTypeface(null, Typeface.BOLD);
        content.addView(textView);
        return textView;
    }

    public final Button addButton(LinearLayout content, String textValue, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(textValue);
        button.setTextSize(theme.getFontScale() * 15);
        button.setTextColor(theme.getAccentColor());
        button.setMinHeight(dpToPx(48));
        button.setBackgroundTintList(ColorStateList.valueOf(theme.getOnAccentColor()));
        MeasurementUtils.styleButton(button, theme);
        content.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(new RunnableClickListener(3, action));
        return button;
    }

    /**
     * Preview shows only while a file is pending, and confirm only after that file has been
     * previewed; every button is disabled while busy.
     */
    public final void refreshButtons() {
        for (Button button : actionButtons) button.setEnabled(!busy);
        previewButton.setVisibility(pendingFile == null ? View.GONE : View.VISIBLE);
        previewButton.setEnabled(!busy);
        confirmButton.setVisibility(previewSeen && pendingFile != null ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!busy);
    }

    public final void handleScannedText(String textValue) {
        try {
            // The link is normalised once, and the host is taken from a second parse of the
            // normalised form; an IOException from either parse leads to the "no usable link"
            // dialog.
            String url = PdfLinkFetcher.normalizeHttpsUrl(textValue).toExternalForm();
            String host = PdfLinkFetcher.normalizeHttpsUrl(url).getHost();
            dialogBuilder().setTitle(Strings.get("Prüfzeugnis abrufen?"))
                    .setMessage("Quelle: https://" + host + Strings.get("\n\nDiese Adresse wird jetzt einmal für den gewählten Zeugnisabruf kontaktiert. Kamerabilder werden nicht übertragen. Die Berechtigung prüft das Portal."))
                    .setNegativeButton(Strings.get("Abbrechen"), null)
                    .setPositiveButton(Strings.get("Abrufen"), new DialogChoiceListener(this, url, 4)).show();
        } catch (IOException error) {
            // Control characters become spaces, any text containing "://" is hidden entirely, and
            // longer text is cut to 180 characters, so a 200-character code shows its first 180
            // characters plus an ellipsis.
            String safePreview = textValue == null ? "" : textValue.replaceAll("[\\p{Cntrl}]", " ").trim();
            if (safePreview.contains("://")) safePreview = "";
            if (safePreview.length() > 180) safePreview = safePreview.substring(0, 180) + "…";
            dialogBuilder().setTitle(Strings.get("Kein abrufbarer Zeugnislink"))
                    .setMessage(Strings.get("Dieser Code enthält keinen unterstützten HTTPS-Downloadlink. Ein QR1-Code mit Zeugnisnummer und Seriennummer dient der Identifikation und reicht nicht als Downloadzugang aus.\n\nBitte einen QR2-/QR3-Link oder eine vorhandene PDF verwenden.")
                            + (safePreview.isEmpty() ? "" : Strings.get("\n\nGelesener Text: ") + safePreview))
                    .setPositiveButton(Strings.get("Verstanden"), null).show();
        }
    }

    public final void fetchCertificate(String url) {
        // The busy guard stops a second download from starting while one is running; the task
        // handle is kept so onDestroy can cancel it.
        if (busy) return;
        busy = true;
        statusView.setText(Strings.get("Zeugnis wird abgerufen …"));
        refreshButtons();
        fetchTask = new PdfLinkFetcher();
        executor.execute(new BackgroundTask(this, fetchTask, url, 3));
    }

    public final void openPreview() {
        if (pendingFile == null || busy) return;
        try {
            // The viewer gets a content URI with a read grant rather than the raw file path; any
            // failure only changes the status text.
            Intent intent = new Intent(this, PDFViewerActivity.class)
                    .setData(SharedFiles.getContentUri(this, pendingFile))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_PREVIEW);
        } catch (Exception error) {
            statusView.setText(Strings.get("Die PDF-Vorschau konnte nicht geöffnet werden."));
        }
    }

    public final void showAssignDialog() {
        // The device is looked up again because the pass may have been removed while the preview
        // was open.
        if (busy || !previewSeen || pendingFile == null) return;
        RuleConfig device = devicePasses.findDevice(deviceId);
        if (device == null) {
            statusView.setText(Strings.get("Der ausgewählte Gerätepass ist nicht mehr vorhanden."));
            return;
        }
        // The serial number line is omitted when serial is empty.
        String message = device.unit + Strings.get("\nModell: ") + device.sensorId + "\nMAC: "
                + (device.pointId == null || device.pointId.isEmpty() ? Strings.get("nicht hinterlegt") : device.pointId.replace(":", ""))
                + (device.serial.isEmpty() ? "" : Strings.get("\nSeriennummer: ") + device.serial)
                + Strings.get("\n\nBitte die Angaben im PDF mit diesem Gerät vergleichen. Es erfolgt keine automatische Zuordnung über den Namen. Die PDF wird unverändert gespeichert; ältere Zeugnisfassungen bleiben erhalten.");
        dialogBuilder().setTitle(Strings.get("Prüfzeugnis diesem Gerät zuordnen?"))
                .setMessage(message).setNegativeButton(Strings.get("Noch nicht"), null)
                .setPositiveButton(Strings.get("Diesem Gerät zuordnen"), new DialogChoiceListener(this, device, 5)).show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three checks are independent, and a picked PDF is ignored while another task is
        // busy.
        if (requestCode == REQUEST_QR && resultCode == Activity.RESULT_OK && data != null) {
            handleScannedText(data.getStringExtra("qrText"));
        }
        if (requestCode == REQUEST_PDF && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            if (!busy) {
                busy = true;
                statusView.setText(Strings.get("PDF wird lokal geprüft …"));
                refreshButtons();
                executor.execute(new UiTask(this, uri, 20));
            }
        }
        // Any return from the viewer counts as seen, whatever its result code, as long as the
        // pending file still exists.
        if (requestCode == REQUEST_PREVIEW && pendingFile != null && pendingFile.isFile()) {
            previewSeen = true;
            refreshButtons();
            showAssignDialog();
        }
    }

    /**
     * The folder is created on demand under the app's internal files directory; if it cannot be
     * created, the failure is reported through Failures.
     */
    public final File getPreviewDir() {
        File previewDir = new File(getFilesDir(), "qr-preview");
        if (!previewDir.isDirectory() && !previewDir.mkdirs()) {
            Failures.throwIoException(Strings.get("Der lokale Vorschauordner ist nicht verfügbar."));
            return null;
        }
        return previewDir;
    }

    // Accepts only certificate PDFs that lie directly in the preview directory.
    public final File resolvePreviewFile(String pathValue) throws IOException {
        // Both paths are made canonical, so ".." segments or links that lead out of the folder
        // fail the parent check; for example "qr-preview/Pruefzeugnis-1.pdf" passes, while the
        // same name one level higher returns null.
        if (pathValue.isEmpty()) return null;
        File previewDir = getPreviewDir().getCanonicalFile();
        File candidate = new File(pathValue).getCanonicalFile();
        return candidate.isFile() && candidate.getParentFile().equals(previewDir)
                && candidate.getName().startsWith("Pruefzeugnis-") && candidate.getName().endsWith(".pdf")
                ? candidate : null;
    }

    /**
     * Files shorter than 5 bytes or larger than MAX_PDF_BYTES are rejected before parsing. After
     * that, PdfRenderer must open the file read-only and find at least one page. Any exception,
     * including the page-count one, is reported as unreadable or password-protected. The
     * descriptor and renderer are closed by try-with-resources.
     */
    public static void checkPdf(File file) {
        if (file.length() > MAX_PDF_BYTES || file.length() < 5) {
            Failures.throwIoException(Strings.get("Die PDF ist leer oder zu groß."));
            return;
        }
        try (android.os.ParcelFileDescriptor descriptor = android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            if (renderer.getPageCount() < 1) throw new IOException(Strings.get("Die PDF enthält keine lesbare Seite."));
        } catch (Exception error) {
            Failures.throwIoException(Strings.get("Die PDF ist nicht lesbar oder passwortgeschützt."));
        }
    }

    /**
     * Deletion goes through resolvePreviewFile, so only files named like a certificate PDF
     * directly in the preview folder are removed; the result of delete is not checked.
     */
    public final void deleteFile(File file) {
        if (file == null) return;
        try {
            File safeFile = resolvePreviewFile(file.getPath());
            if (safeFile != null) safeFile.delete();
        } catch (IOException ignored) {
            // Interner Aufräumpfad; ungültige Dateinamen werden bewusst nicht gelöscht.
        }
    }

    public final AlertDialog.Builder dialogBuilder() {
        // The dialog theme follows the app's dark-mode preference rather than the system one.
        return new AlertDialog.Builder(this, theme.isDarkMode()
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * Density-scaled and rounded, so 20 dp at density 2.75 gives 55 px.
     */
    public final int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onDestroy() {
        // Setting the cancel flag and disconnecting the active connection stops a download that is
        // still in progress; shutdownNow then interrupts the executor's worker.
        if (fetchTask != null) {
            fetchTask.cancelled = true;
            HttpURLConnection connection = fetchTask.activeConnection;
            if (connection != null) connection.disconnect();
        }
        executor.shutdownNow();
        // The pending file is deleted only when the activity is finishing, not on recreation,
        // where its path was saved in the bundle.
        if (isFinishing()) deleteFile(pendingFile);
        super.onDestroy();
    }
}
