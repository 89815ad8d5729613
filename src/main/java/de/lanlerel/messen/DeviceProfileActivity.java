/*
 * Lets the user edit one device record's name, serial number and dial label, and stage a new photo
 * or the removal of the current one; nothing is committed until the user saves. onCreate finds the
 * record from the "deviceId" extra, builds the whole form in code and restores any edits in
 * progress. Photo picking, camera capture and serial scanning all come back through
 * onActivityResult. Photo preparation and saving run as tasks on a single background executor, and
 * the busy flag set by setBusy locks the form, back handling and file cleanup while a task runs.
 * stagedPath, capturePath and removeRequested hold the uncommitted photo state and survive
 * recreation through the instance-state bundle.
 */
package de.lanlerel.messen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui2.AppPreferences;
import app.ui2.BackCompat;
import app.ui2.BackgroundTask;
import app.ui2.BackInvokeCallback;
import app.ui2.DeviceProfileAction;
import app.ui2.DeviceStore;
import app.ui2.ActionClickListener2;
import app.ui2.LocaleBaseActivity;
import app.ui2.MeasurementUtils;
import app.ui2.PaddingInsetsListener;
import app.ui2.PhotoExportTask;
import app.ui2.ProfileDialogListener;
import app.ui2.RuleConfig;
import app.ui2.Strings;

/** Editor for a device's own name, serial number, dial label and photo. */
public final class DeviceProfileActivity extends LocaleBaseActivity {
    public static final int DEFAULT_VALUE = 0;
    public DeviceStore store;
    /**
     * The record being edited. The form starts from its unit, serial and dialLabel values, and
     * confirmLeave compares the current input against it.
     */
    public RuleConfig device;
    public AppPreferences theme;
    public ImageView photoView;
    public TextView statusView;
    public EditText nameInput;
    public EditText serialInput;
    public EditText dialInput;
    public BackInvokeCallback backCallback;
    /**
     * True while a background task started from this screen is running. While it is set, saving,
     * leaving and the file cleanup in onDestroy are all blocked.
     */
    public boolean busy;
    /**
     * Path of a prepared photo that is waiting to be saved. Empty means no new photo is staged,
     * and refreshPhotoPreview then falls back to the stored device photo.
     */
    public String stagedPath = "";
    /**
     * Holds only the file name of the camera output, not a full path. It is resolved again through
     * PhotoCaptureFiles, and it is empty when no capture is pending.
     */
    public String capturePath = "";
    /**
     * When true, the stored photo is hidden in the preview and the removal is passed to the save
     * task. It takes precedence over stagedPath in refreshPhotoPreview.
     */
    public boolean removeRequested;
    /**
     * Every button added through addButton, so that setBusy can enable or disable them all
     * together.
     */
    public final ArrayList<Button> buttons = new ArrayList<>();
    /**
     * A single worker thread, so photo preparation and saving run one at a time in the order they
     * were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the result to cancelled up front. Any finish that sets no other result, including
        // the missing-record case just below, therefore reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        theme = new AppPreferences(this);
        store = new DeviceStore(this);
        device = store.findDevice(getIntent().getStringExtra("deviceId"));
        if (device == null) {
            finish();
            return;
        }
        // Restores the uncommitted photo state after recreation, for example when the activity is
        // rebuilt while the camera app is in front. Without capturePath, a request 103 result
        // could not locate its output file.
        if (savedInstanceState != null) {
            stagedPath = savedInstanceState.getString("staged", "");
            capturePath = savedInstanceState.getString("capture", "");
            removeRequested = savedInstanceState.getBoolean("remove", false);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(theme.getSurfaceColor());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Uses 20dp on the sides, 12dp on top and 24dp at the bottom, each converted with the
        // screen density by dpToPx.
        root.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(24));
        scroll.addView(root);
        scroll.setOnApplyWindowInsetsListener(new PaddingInsetsListener(1));
        addTextLabel(root, Strings.text("Gerät benennen und zuordnen"), 24, true);
        addTextLabel(root, device.sensorId + " · " + SessionHub.stripColons(device.pointId), 14, false);
        // On a fresh start the field takes the stored value. On recreation it takes the saved
        // edit, falling back to the stored value if the key is missing. The name is backed by
        // device.unit and capped at 120 characters.
        nameInput = addInputField(root, Strings.text("Eigener Gerätename"), savedInstanceState == null ? device.unit : savedInstanceState.getString("name", device.unit), 120);
        nameInput.setTag("profile-name");
        // The serial number is backed by device.serial and capped at 160 characters.
        serialInput = addInputField(root, Strings.text("Seriennummer (optional)"), savedInstanceState == null ? device.serial : savedInstanceState.getString("serial", device.serial), 160);
        serialInput.setTag("profile-serial");
        // Each button gets a DeviceProfileAction with a different number. addButton wraps it in a
        // click listener and registers the button so setBusy can toggle it.
        addButton(root, Strings.text("MAC-Adresse als Seriennummer übernehmen"), new DeviceProfileAction(this, 1));
        addButton(root, Strings.text("Seriennummer scannen"), new DeviceProfileAction(this, 2));
        addTextLabel(root, Strings.text("Erkannten Barcode vor dem Speichern mit dem Geräteaufdruck vergleichen. Führende Nullen bleiben erhalten. Die MAC-Adresse wird nicht geändert."), 13, false);
        // The dial label is backed by device.dialLabel and capped at 40 characters. The hint is visible
        // only while the field is empty.
        dialInput = addInputField(root, Strings.text("Beschriftung im analogen Zifferblatt"), savedInstanceState == null ? device.dialLabel : savedInstanceState.getString("dial", device.dialLabel), 40);
        dialInput.setHint("LANLEREL");
        dialInput.setTag("profile-dial-label");
        addTextLabel(root, Strings.text("Leer lassen für LANLEREL. Diese Beschriftung ist unabhängig vom Gerätenamen und vom Kundenlogo."), 13, false);
        addTextLabel(root, Strings.text("Gerätefoto (optional)"), 19, true);
        photoView = new ImageView(this);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setContentDescription(Strings.text("Vorschau des Gerätefotos"));
        photoView.setTag("profile-photo");
        // Full width with a fixed 150dp height; FIT_CENTER keeps the picture's proportions inside
        // that box.
        root.addView(photoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(150)));
        addButton(root, Strings.text("Foto auswählen / ersetzen"), new DeviceProfileAction(this, 3));
        addButton(root, Strings.text("Foto aufnehmen"), new DeviceProfileAction(this, 4));
        addButton(root, Strings.text("Foto entfernen"), new DeviceProfileAction(this, 5));
        addTextLabel(root, Strings.text("Fotos werden proportional als kleine Vorschau angezeigt und im Hochformat 3:4 mit höchstens 600 × 800 Pixeln gespeichert. Der mittlere Bildausschnitt bleibt erhalten, bitte das Gerät mittig aufnehmen und die Vorschau vor dem Speichern prüfen. Dateimetadaten werden nicht übernommen. Bei einem eingestellten Ausgabeordner entsteht zusätzlich eine geprüfte Kopie. Im Messbericht wird das Foto noch nicht verwendet."), 13, false);
        statusView = addTextLabel(root, Strings.text("Änderungen erst mit Speichern übernehmen."), 14, false);
        // A polite live region lets accessibility services announce each new status message
        // without interrupting current speech.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addButton(root, Strings.text("Speichern"), new DeviceProfileAction(this, 6));
        addButton(root, Strings.text("Abbrechen"), new DeviceProfileAction(this, 0));
        setContentView(scroll);
        // From API 33, back gestures go through the OnBackInvokedDispatcher. The callback is kept
        // in a field so that onDestroy can unregister it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = new BackInvokeCallback(this, 0);
            BackCompat.registerOnBackCallback(getOnBackInvokedDispatcher(), backCallback);
        }
        // Keeps the keyboard closed when the screen opens, even though an EditText is present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Runs after the restore above, so a restored staged photo or pending removal is shown in
        // place of the stored photo.
        refreshPhotoPreview();
    }

    /**
     * Works on a copy, so the device field itself is not modified here, and the three texts are
     * taken exactly as typed, without trimming. The busy check prevents a second submission. The
     * photo state is read into locals before the form is locked, so the task receives the values
     * from this moment.
     */
    public final void saveProfile() {
        if (busy) return;
        RuleConfig changed = device.copy();
        changed.unit = nameInput.getText().toString();
        changed.serial = serialInput.getText().toString();
        changed.dialLabel = dialInput.getText().toString();
        String photo = stagedPath;
        boolean remove = removeRequested;
        setBusy(Strings.text("Gerätepass wird gespeichert …"), true);
        executor.execute(new PhotoExportTask(this, changed, photo, remove));
    }

    /**
     * Stores value in busy and sets every registered button and all three inputs to the opposite
     * state, then shows the message. Calling it with false unlocks the form again.
     */
    public final void setBusy(String message, boolean value) {
        busy = value;
        for (Button button : buttons) button.setEnabled(!value);
        nameInput.setEnabled(!value);
        serialInput.setEnabled(!value);
        dialInput.setEnabled(!value);
        showStatus(message);
    }

    public final void showStatus(String message) {
        if (statusView != null) statusView.setText(message);
    }

    public final void refreshPhotoPreview() {
        if (photoView == null) return;
        // Precedence is: a pending removal shows nothing, then a staged photo, then the stored
        // device photo. For example, with removeRequested true and a staged path set, the result
        // is still null and the view is hidden.
        File file = removeRequested ? null : stagedPath.isEmpty()
                ? MeasurementUtils.findDevicePhoto(this, device) : new File(stagedPath);
        // decodeFile returns null when the file is missing or cannot be decoded. That null, like a
        // null file, hides the view with GONE instead of leaving an empty 150dp box.
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
        photoView.setImageBitmap(bitmap);
        photoView.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102: serial scan, 101: photo picker, 103: camera capture
        if (requestCode == 102 && resultCode == RESULT_OK && data != null) {
            String scan = data.getStringExtra("qrText");
            if (scan != null) {
                // The scanned text only replaces the serial field and is not saved until the user
                // saves. The length filter cuts it to 160 characters.
                serialInput.setText(scan);
                serialInput.requestFocus();
                showStatus(Strings.text("Seriennummer erkannt. Bitte prüfen und gegebenenfalls korrigieren, dann speichern."));
                return;
            }
        }
        if (requestCode == 101 && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            // Preparation runs on the executor with the picked URI and no file, and the form stays
            // locked meanwhile.
            Uri photo = data.getData();
            setBusy(Strings.text("Foto wird vorbereitet …"), true);
            executor.execute(new BackgroundTask(this, photo, null, 5));
            return;
        }
        // A cancelled or failed capture deletes the output file that launchCamera prepared and
        // revokes its URI grant.
        if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                try {
                    // Resolves the stored file name. Any exception here, for example from an empty
                    // capture name, is treated as an unusable camera result.
                    File captured = PhotoCaptureFiles.getPhotoFile(this, capturePath);
                    setBusy(Strings.text("Foto wird vorbereitet …"), true);
                    executor.execute(new BackgroundTask(this, null, captured, 5));
                } catch (Exception ex) {
                    deleteCapture();
                    showStatus(Strings.text("Kein lesbares Kamerafoto zurückgegeben. Bitte erneut aufnehmen oder ein Foto auswählen."));
                }
            } else deleteCapture();
        }
    }

    public final void launchCamera() {
        // Without camera permission, the request goes out with code 104.
        // onRequestPermissionsResult calls launchCamera again once permission is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 104);
            return;
        }
        try {
            File output = PhotoCaptureFiles.createPhotoFile(this);
            // Only the name is kept, both for building the content URI below and for restoring
            // after recreation.
            capturePath = output.getName();
            // Builds a content URI under the de.lanlerel.messen.photos authority. The camera app
            // writes through this URI rather than through a file path.
            Uri uri = new Uri.Builder().scheme("content")
                    .authority("de.lanlerel.messen.photos")
                    .appendPath(output.getName()).build();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The URI is also placed in ClipData because the framework applies the grant flags to
            // ClipData entries, not to the EXTRA_OUTPUT extra alone.
            intent.setClipData(ClipData.newRawUri(Strings.text("Gerätefoto"), uri));
            startActivityForResult(intent, 103);
        } catch (Exception ex) {
            // Any failure, such as no activity handling ACTION_IMAGE_CAPTURE, removes the output
            // file that was just created.
            deleteCapture();
            showStatus(Strings.text("Keine Kamera-App verfügbar. Sie können ein vorhandenes Foto auswählen."));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == 104) {
            // An empty grants array, as returned when the request is interrupted, is treated as
            // denied.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else showStatus(Strings.text("Ohne Kamerafreigabe bleibt die Auswahl eines vorhandenen Fotos möglich."));
        }
    }

    @Override
    public final void onBackPressed() {
        if (busy) showStatus(Strings.text("Bitte den laufenden Vorgang kurz abwarten."));
        else confirmLeave();
    }

    public final void confirmLeave() {
        if (busy) {
            showStatus(Strings.text("Bitte den laufenden Vorgang kurz abwarten."));
            return;
        }
        // Compares the current form against the stored record. Example: the name is unchanged but
        // the serial changed from "A1" to "A12", so changed is true and the dialog offers save,
        // discard or keep editing. The neutral button has no listener and only closes the dialog.
        boolean changed = !stagedPath.isEmpty() || removeRequested
                || !nameInput.getText().toString().equals(device.unit)
                || !serialInput.getText().toString().equals(device.serial)
                || !dialInput.getText().toString().equals(device.dialLabel);
        if (!changed) {
            finish();
            return;
        }
        newDialogBuilder().setTitle(Strings.text("Änderungen speichern?"))
                .setMessage(Strings.text("Das Foto und die bearbeiteten Angaben sind noch nicht dauerhaft gespeichert."))
                .setPositiveButton(Strings.text("Speichern"), new ProfileDialogListener(this, 0))
                .setNegativeButton(Strings.text("Verwerfen"), new ProfileDialogListener(this, 1)).setNeutralButton(Strings.text("Weiter bearbeiten"), null)
                .show();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the typed text and the photo state under the same keys that onCreate reads back.
        outState.putString("name", nameInput.getText().toString());
        outState.putString("serial", serialInput.getText().toString());
        outState.putString("dial", dialInput.getText().toString());
        outState.putString("staged", stagedPath);
        outState.putString("capture", capturePath);
        outState.putBoolean("remove", removeRequested);
    }

    @Override
    public final void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            // Unregisters the API 33 back callback, and the field is cleared so it is never
            // unregistered twice.
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
        // Temporary photo files are deleted only when the activity is truly finishing and no task
        // is running. During a configuration change they are kept for the recreated activity, and
        // while busy a task may still be using them.
        if (isFinishing() && !busy) {
            deleteStagedPhoto();
            deleteCapture();
        }
        // shutdown rejects new submissions but lets a task that is already running or queued
        // complete.
        executor.shutdown();
        super.onDestroy();
    }

    public final void deleteStagedPhoto() {
        if (!stagedPath.isEmpty()) {
            try {
                MeasurementUtils.getPreparedPhoto(this, stagedPath).delete();
            } catch (Exception ignored) {
            }
        }
        // Deletion failures are ignored, and stagedPath is cleared either way, so a repeated call
        // does nothing.
        stagedPath = "";
    }

    public final void deleteCapture() {
        if (!capturePath.isEmpty()) {
            try {
                File photo = PhotoCaptureFiles.getPhotoFile(this, capturePath);
                // Revokes the read and write grant given to the camera app before the file is
                // deleted.
                revokeUriPermission(new Uri.Builder().scheme("content")
                        .authority("de.lanlerel.messen.photos")
                        .appendPath(photo.getName()).build(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                photo.delete();
            } catch (Exception ignored) {
            }
        }
        // Cleared even when resolving or deleting failed, so the same capture is never handled
        // twice.
        capturePath = "";
    }

    public final void addButton(LinearLayout root, String text, Runnable action) {
        // Wrapping the context in a Material theme that matches the dark-mode setting gives the
        // button the matching default style before the explicit colours below are applied.
        Button button = new Button(new ContextThemeWrapper(this,
                theme.isDarkMode() ? android.R.style.Theme_Material_NoActionBar
                        : android.R.style.Theme_Material_Light_NoActionBar));
        button.setBackgroundTintList(ColorStateList.valueOf(
                theme.getSurfaceColor()));
        button.setText(text);
        button.setAllCaps(false);
        // Scales 15sp by the theme font scale; for example, a scale of 1.2 gives 18sp.
        button.setTextSize(15 * theme.getFontScale());
        button.setTextColor(theme.getAccentColor());
        MeasurementUtils.styleButton(button, theme);
        button.setOnClickListener(new ActionClickListener2(this, action, 0));
        root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttons.add(button);
    }

    public final EditText addInputField(LinearLayout root, String label, String text,
            int maxLength) {
        addTextLabel(root, label, 15, true);
        EditText input = new EditText(new ContextThemeWrapper(this,
                theme.isDarkMode() ? android.R.style.Theme_Material_NoActionBar
                        : android.R.style.Theme_Material_Light_NoActionBar));
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The length filter also applies to the setText call below. A stored value longer than
        // maxLength therefore appears truncated: a 50-character dial label shows only its first 40
        // characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setText(text);
        input.setTextColor(theme.getMonochromeColor());
        input.setHintTextColor(theme.getHighlightColor());
        root.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }

    public final TextView addTextLabel(LinearLayout root, String text, int size,
            boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        // The size is in sp and scaled by the theme; for example, 24 at a font scale of 1.2
        // becomes 28.8sp.
        label.setTextSize(size * theme.getFontScale());
        label.setTextColor(theme.getMonochromeColor());
        // Adds 10dp above and 7dp below each label, spacing out the sections.
        label.setPadding(0, dpToPx(10), 0, dpToPx(7));
        if (bold) label.setTypeface(null, Typeface.BOLD);
        root.addView(label);
        return label;
    }

    public final AlertDialog.Builder newDialogBuilder() {
        // Picks the dialog theme that matches the dark-mode setting, like the buttons and inputs.
        return new AlertDialog.Builder(this, theme.isDarkMode()
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 20dp at density 2.75 gives 55px, and 12dp
        // gives 33px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
