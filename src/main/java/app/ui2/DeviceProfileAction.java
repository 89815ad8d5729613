/*
 * Runs one action of DeviceProfileActivity picked by the number given at construction. Numbers 0
 * to 5 leave the screen, fill in the serial, scan a barcode, pick a photo, take a photo and mark
 * the photo for removal; any other number saves the profile.
 */
package app.ui2;

import android.content.Intent;

import de.lanlerel.messen.DeviceProfileActivity;
import de.lanlerel.messen.QrScannerActivity;
import de.lanlerel.messen.SessionHub;

/** Runs one action of the device profile screen, chosen by its number. */
public final class DeviceProfileAction implements Runnable {
    public final int action;
    public final DeviceProfileActivity activity;

    public DeviceProfileAction(DeviceProfileActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            // Catches every number not listed below.
            default: {
                activity.saveProfile();
                break;
            }
            case 5: {
                activity.deleteStagedPhoto();
                // removeRequested records the removal for the save step, and the preview is
                // refreshed to show it.
                activity.removeRequested = true;
                activity.refreshPhotoPreview();
                activity.showStatus(Strings.translate("Das Foto wird beim Speichern aus diesem Gerätepass entfernt. Bereits exportierte Kopien bleiben erhalten."));
                break;
            }
            case 4: {
                activity.launchCamera();
                break;
            }
            case 3: {
                try {
                    // Request code 101 identifies the photo pick result; any exception from the
                    // launch is shown as a status message instead.
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 101);
                    break;
                }
                catch (Exception exception) {
                    activity.showStatus(Strings.translate("Die Fotoauswahl ist nicht verfügbar."));
                    break;
                }
            }
            case 2: {
                // Request code 102 identifies the scanner result; the serialBarcode extra is
                // passed to the scanner screen.
                activity.startActivityForResult(new Intent(activity, QrScannerActivity.class).putExtra("serialBarcode", true), 102);
                break;
            }
            case 1: {
                RuleConfig device = activity.device;
                // Demo devices skip the serial fill-in and only get a status message.
                if (!device.demo) {
                    final String serial = SessionHub.stripColons(device.pointId);
                    ProfileConfirmAction applySerial = new ProfileConfirmAction(activity, serial, 0);
                    String currentInput = activity.serialInput.getText().toString();
                    // Blank input, or input already equal to serial, is replaced without asking;
                    // any other text needs confirmation in a dialog whose positive button runs the
                    // same ProfileConfirmAction.
                    if (!isBlank(currentInput)) {
                        if (!activity.serialInput.getText().toString().equals(serial)) {
                            activity.newDialogBuilder().setTitle(Strings.translate("Seriennummer ersetzen?")).setMessage(Strings.translate("Die bisherige Eingabe durch ") + serial + Strings.translate(" ersetzen?")).setNegativeButton(Strings.translate("Abbrechen"), null).setPositiveButton(Strings.translate("Übernehmen"), new DialogClickHandler(applySerial, 0)).show();
                            return;
                        }
                    }
                    applySerial.run();
                    break;
                }
                activity.showStatus(Strings.translate("Demogeräte haben keine echte MAC-Adresse."));
                break;
            }
            case 0: {
                activity.confirmLeave();
            }
        }
    }

    /** Empty or only whitespace in the sense of Character.isWhitespace. */
    private static boolean isBlank(String text) {
        // Steps by code point so surrogate pairs are tested as one character; empty text counts as
        // blank.
        int length = text.length();
        for (int index = 0; index < length; ) {
            int codePoint = text.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) return false;
            index += Character.charCount(codePoint);
        }
        return true;
    }
}
