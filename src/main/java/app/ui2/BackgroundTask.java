/*
 * Runs one of several deferred jobs chosen by the integer type, with the three Object fields as
 * that job's arguments, cast to the types each branch expects. Some branches touch dialogs or
 * views directly and so must run on the UI thread. Others do file or network work and post their
 * outcome back with runOnUiThread through UiTask, ReportTask, CertificateActions,
 * DeviceErrorRunnable or BackupActionRunnable. Callers must pass arguments in the order and types
 * of the chosen branch; a mismatch fails with ClassCastException when run is called.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.lanlerel.messen.CertificateQrActivity;
import de.lanlerel.messen.DeviceProfileActivity;
import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SharedFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import app.ui2.SelectionState;

public final class BackgroundTask implements Runnable {
  /**
   * Selects the branch in run; first, second and third carry that branch's arguments and only make
   * sense together with it.
   */
  public final int type;
  public final Object first;
  public final Object second;
  public final Object third;

  public BackgroundTask(Object first, Object second, Object third, int type) {
    this.type = type;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (type) {
      case 1: {
        final ArchiveView archive = (ArchiveView) first;
        final JSONObject entry = (JSONObject) second;
        final String dirName = (String) third;
        // Only the positive button acts, through ConfirmClickListener mode 1 with the directory
        // name; the cancel button has a null listener, so it just closes the dialog. optString
        // yields an empty title when the entry has none.
        ArchiveView.dialogBuilder(archive.activity, archive.settings).setTitle(Strings.localize("Messung löschen?")).setMessage("„" + entry.optString("title") + Strings.localize("“ wird aus dem App-Archiv entfernt. Geräte und Prüfzeugnisse bleiben erhalten.")).setNegativeButton(Strings.localize("Abbrechen"), null).setPositiveButton(Strings.localize("Löschen"), new ConfirmClickListener(archive, dirName, 1)).show();
        break;
      }
      case 7: {
        final MainActivity mainActivity = (MainActivity) first;
        final Intent shareIntent = (Intent) second;
        final ArrayList shared = (ArrayList) third;
        // The busy flag is cleared before the finishing check, so the activity is not left busy
        // even when the chooser is skipped.
        mainActivity.busy = false;
        if (mainActivity.isFinishing()) {
          break;
        }

        try {
          // The chooser title starts with the number of shared items, e.g. 3 items gives "3" plus
          // the localized suffix; any failure to start it goes to showError.
          mainActivity.startActivity(Intent.createChooser(shareIntent, shared.size() + Strings.localize(" Messungen teilen")));
        } catch (Exception e) {
          mainActivity.showError(e);
        }
        break;
      }
      case 0: {
        final ArchiveView archive = (ArchiveView) first;
        final HashSet closedFolders = (HashSet) second;
        final String folder = (String) third;
        // Toggles membership: add returns false when the folder was already closed, so it is
        // removed instead, and the next call closes it again.
        if (!closedFolders.add(folder)) {
          closedFolders.remove(folder);
        }

        // The whole set is persisted before the archive is redrawn, so the display follows the
        // stored state.
        archive.settings.prefs.edit().putStringSet("closedFolders", closedFolders).apply();
        archive.refresh();
        break;
      }
      case 4: {
        final CertificateQrActivity qrActivity = (CertificateQrActivity) first;
        final RuleConfig expectedPass = (RuleConfig) second;
        final File pdf = (File) third;

        try {
          RuleConfig currentPass = qrActivity.devicePasses.findDevice(qrActivity.deviceId);
          // Re-reads the pass and aborts if it was deleted or its pointId, serial or sensorId
          // differ from the confirmed one. This keeps the PDF from being attached to a changed
          // assignment.
          if (currentPass == null || !currentPass.pointId.equals(expectedPass.pointId) || !currentPass.serial.equals(expectedPass.serial) || !currentPass.sensorId.equals(expectedPass.sensorId)) {
            throw new IOException(Strings.localize("Die Gerätezuordnung hat sich geändert. Bitte erneut bestätigen."));
          }

          // Attaches the content URI of the PDF, not its file path, to the re-read pass, then
          // reports success on the UI thread.
          qrActivity.devicePasses.attachCertificate(currentPass, SharedFiles.getContentUri(qrActivity, pdf));
          qrActivity.runOnUiThread(new CertificateActions(qrActivity, 0));
        } catch (Exception e) {
          // Every failure, including the assignment mismatch above, ends in this same fixed
          // message posted as UiTask kind 18, so no exception detail reaches the user.
          String message = Strings.localize("Das Prüfzeugnis konnte diesem Gerätepass nicht zugeordnet werden. Vorhandene Zeugnisse bleiben erhalten. Bitte die Zuordnung erneut prüfen.");
          qrActivity.runOnUiThread(new UiTask(qrActivity, message, 18));
        }
        break;
      }
      case 5: {
        final DeviceProfileActivity profileActivity = (DeviceProfileActivity) first;
        final Uri sourceUri = (Uri) second;
        final File photo = (File) third;

        try {
          // A picked URI is copied; without one the captured photo file is decoded and cropped
          // instead. The resulting file goes to the UI as UiTask kind 22, and errors go to
          // DeviceErrorRunnable.
          File result = sourceUri != null
              ? MeasurementUtils.copyPhotoSource(profileActivity, sourceUri)
              : MeasurementUtils.decodeAndCropPhoto(profileActivity, photo);
          profileActivity.runOnUiThread(new UiTask(profileActivity, result, 22));
        } catch (Exception e) {
          profileActivity.runOnUiThread(new DeviceErrorRunnable(profileActivity, e, 0));
        }
        break;
      }
      case 6: {
        final ImageView image = (ImageView) first;
        final FrameLayout overlay = (FrameLayout) second;
        final ViewGroup parent = (ViewGroup) third;
        // Running animations on both views are cancelled before the overlay is detached, so they
        // do not keep acting on a removed view.
        image.animate().cancel();
        overlay.animate().cancel();
        parent.removeView(overlay);
        break;
      }
      case 3: {
        final CertificateQrActivity qrActivity = (CertificateQrActivity) first;
        final PdfLinkFetcher fetcher = (PdfLinkFetcher) second;
        final String url = (String) third;
        int code = CertificateQrActivity.resultCanceled;
        // pdf stays null until fetchDocument returns, so if the fetch itself throws, the catch
        // hands null to deleteFile; after a failed checkPdf it removes the downloaded file.
        File pdf = null;

        try {
          SelectionState fetched = fetcher.fetchDocument(qrActivity.getPreviewDir(), url);
          pdf = (File) fetched.first;
          // checkPdf runs only when a file came back; a result with a null first element is still
          // forwarded to the UI as kind 19.
          if (pdf != null) {
            CertificateQrActivity.checkPdf(pdf);
          }

          qrActivity.runOnUiThread(new UiTask(qrActivity, fetched, 19));
        } catch (Exception e) {
          qrActivity.deleteFile(pdf);
          // Only an exception of exactly class IOException can show its own detail; a subclass
          // such as FileNotFoundException, or any message containing "://" or "token=", gets the
          // generic text.
          String detail = Strings.describe(e.getMessage());
          // Messages that may contain addresses or tokens are replaced by a generic text.
          String message = e.getClass() != IOException.class || detail.contains("://") || detail.contains("token=")
              ? Strings.localize("Der Abruf konnte nicht abgeschlossen werden. Bitte Verbindung und Portalberechtigung prüfen oder die PDF manuell importieren.")
              : detail;
          qrActivity.runOnUiThread(new UiTask(qrActivity, message, 18));
        }
        break;
      }
      case 2: {
        final ArchiveView archive = (ArchiveView) first;
        final IntTask countTask = (IntTask) second;
        final String suffix = (String) third;
        String report;

        try {
          // The count from countTask is formatted by measurementCountText and followed by the
          // suffix and a period; on failure the described exception message is the report. Either
          // way exactly one ReportTask kind 2 is posted.
          report = ArchiveView.measurementCountText(countTask.run()) + " " + suffix + ".";
        } catch (Exception e) {
          Strings.describe(e.getMessage());
          report = Strings.describe(e.getMessage());
        }

        archive.activity.runOnUiThread(new ReportTask(archive, report, 2));
        break;
      }
      // Every type not matched above, such as 8 or a negative value, lands here and must carry
      // ExportManager, File and Uri.
      default: {
        final ExportManager exportManager = (ExportManager) first;
        final File exportFile = (File) second;
        final Uri targetUri = (Uri) third;

        try {
          // The copy uses the application context; BackupActionRunnable gets 2 on success and 3 on
          // failure.
          MeasurementUtils.copyToUri(exportManager.appContext, exportFile, targetUri);
          exportManager.runOnUiThread(new BackupActionRunnable(exportManager, 2));
        } catch (Exception e) {
          exportManager.runOnUiThread(new BackupActionRunnable(exportManager, 3));
        }
      }
    }
  }
}
