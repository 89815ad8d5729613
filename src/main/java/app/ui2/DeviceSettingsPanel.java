/*
 * Builds the settings card for one pressure gauge and sends confirmed setting changes to it over
 * its Bluetooth session. Attaching to a window starts one posted readSettings. readSettings and
 * runAction look up the gauge's session by normalized address, set busy, refresh the status in
 * place and hand the session a ResultCallback that holds the panel only weakly. rebuildUi discards
 * and recreates every child from the scanner's latest snapshot, carrying over edited inputs,
 * focus, caret position and the enclosing ScrollView offset. Every button click runs through
 * runGuarded, and every write except the storage status query first passes a confirmation dialog.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.SessionHub;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bereich f\u00fcr die Ger\u00e4teeinstellungen eines Manometers. */
public final class DeviceSettingsPanel extends LinearLayout {
    final MainActivity activity;
    /**
     * The panel works on the result of device.copy() rather than on the caller's object.
     */
    final RuleConfig device;
    private final ChartPointSupplier scannerSupplier;
    private final MainStateSupplier recordingCheck;
    final AppPreferences prefs;
    private final int accentColor;
    /**
     * Keyed by identity, so each input made by addTextInput maps to the text it was created with.
     * rebuildUi compares against this to find edited fields, and clears it on every rebuild.
     */
    private final IdentityHashMap<EditText, String> originalTexts = new IdentityHashMap<>();
    /**
     * attached follows the window lifecycle. loaded makes the automatic first read happen once per
     * panel. busy blocks new reads and actions and disables inputs until something outside this
     * class clears it.
     */
    boolean attached, loaded, busy;
    /**
     * focusedTag and savedSelection hold the focused input's tag and caret captured by
     * refreshStatus. They are used when a rebuild finds nothing focused, and -1 means no saved
     * caret.
     */
    String statusMessage = "", focusedTag;
    boolean statusIsInfo = true;
    /**
     * Decides whether the storage busy row shows the status message; only some action modes turn
     * it on.
     */
    private boolean showStatus;
    private int savedSelection = -1;
    private TextView statusView, busyLabel;
    private ProgressBar progressBar;
    /**
     * Snapshot taken from the scanner on the last rebuild. It stays null without a scanner and is
     * not set in demo mode.
     */
    private MeterSettings settings;

    public DeviceSettingsPanel(MainActivity activity, RuleConfig device, ChartPointSupplier scannerSupplier, MainStateSupplier recordingCheck) {
        super(activity);
        this.activity = activity;
        this.device = device.copy();
        this.scannerSupplier = scannerSupplier;
        this.recordingCheck = recordingCheck;
        prefs = new AppPreferences(activity);
        // A monochrome preference wins; otherwise one of two fixed accents is picked by dark mode.
        // The accent also draws the card's border.
        accentColor = prefs.isMonochrome() ? prefs.getMonochromeColor() : prefs.isDarkMode()
                ? 0xffffa9c6 : 0xffa93660;
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(prefs.getOnAccentColor());
        background.setStroke(dp(2), accentColor);
        background.setCornerRadius(dp(18));
        setBackground(background);
        rebuildUi();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // The read is posted so it runs after attachment completes, and it is guarded by loaded so
        // re-attaching does not read again. Demo devices never read.
        if (!loaded && !device.demo) { loaded = true; post(() -> readSettings()); }
    }

    /**
     * Clearing attached makes later readSettings and runAction calls return at once.
     */
    @Override public void onDetachedFromWindow() { attached = false; super.onDetachedFromWindow(); }

    void readSettings() {
        // A second read while one is pending, or on a detached panel, is ignored.
        if (!attached || busy) return;
        BleDeviceManager scanner = (BleDeviceManager) scannerSupplier.get();
        // Without a scanner, the rebuild shows the "connect this gauge" hint instead.
        if (scanner == null) { rebuildUi(); return; }
        // Reads report through statusView only, so the busy row under the storage section stays
        // hidden.
        showStatus = false;
        busy = true;
        statusMessage = Strings.translate("Ger\u00e4tedaten werden gelesen \u2026");
        statusIsInfo = true;
        refreshStatus();
        String address = device.pointId;
        // The weak reference lets the panel be collected while a Bluetooth reply is still pending.
        ResultCallback callback = new ResultCallback(new WeakReference<>(this), 0);
        MeterBleSession connection = scanner.connections.get(BleDeviceManager.normalizeAddress(address));
        if (connection == null) {
            // A missing session is reported through the same callback path as a failed reply, so
            // the outcome is handled in one place.
            callback.deliver("Ger\u00e4t ist nicht verbunden.", false);
            return;
        }
        connection.checkConnection(callback);
    }

    void rebuildUi() {
        // Walks up to the nearest ScrollView ancestor, at any depth, so its offset can be restored
        // after the children are replaced.
        ScrollView parentScroll = null; ViewParent parent = getParent();
        while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
        if (parent instanceof ScrollView) parentScroll = (ScrollView) parent;
        int scrollX = parentScroll == null ? 0 : parentScroll.getScrollX();
        int scrollY = parentScroll == null ? 0 : parentScroll.getScrollY();

        // Ge\u00e4nderte Eingaben \u00fcber den Neuaufbau hinweg erhalten.
        LinkedHashMap<String, String> formValues = new LinkedHashMap<>();
        // Only fields whose text differs from their creation text are carried over. Untouched
        // fields show the fresh device value after the rebuild.
        for (Map.Entry<EditText, String> entry : originalTexts.entrySet()) {
            EditText editor = entry.getKey();
            String current = editor.getText().toString();
            Object tag = editor.getTag();
            if (tag instanceof String && !current.equals(entry.getValue()))
                formValues.put((String) tag, current);
        }
        View focus = findFocus();
        // A live focus wins. Otherwise the tag saved by refreshStatus is used, because inputs
        // disabled while busy may have dropped focus.
        String restoredFocus = focus != null && focus.getTag() instanceof String ? (String) focus.getTag() : focusedTag;
        int restoredSelection = focus instanceof EditText ? ((EditText) focus).getSelectionStart() : savedSelection;

        // From here on, every old child and every EditText reference in originalTexts is gone.
        // Edited values survive only through formValues, keyed by tag.
        removeAllViews();
        originalTexts.clear();
        busyLabel = null;
        progressBar = null;
        TextView headline = addText(Strings.translate("Ger\u00e4teeinstellungen"), 20, true);
        headline.setTextColor(accentColor);
        headline.setAccessibilityHeading(true);
        addText(Strings.translate("\u00dcbernommene Einstellungen werden direkt am Manometer gespeichert."), 13, false);
        if (device.demo) {
            addText(Strings.translate("Demo: Es werden keine Ger\u00e4teeinstellungen gesendet. Die folgenden M\u00f6glichkeiten werden am verbundenen echten Ger\u00e4t gepr\u00fcft."), 14, false);
        } else {
        BleDeviceManager scanner = (BleDeviceManager) scannerSupplier.get();
        settings = scanner == null ? null : scanner.snapshot(device.pointId);
        statusView = addText(Strings.translateMessage(statusMessage), 14, false);
        statusView.setMinHeight(dp(32));
        statusView.setTextColor(statusIsInfo ? prefs.getBorderColor() : prefs.getWarningColor());
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Without a snapshot or a live connection, only hints are shown, and the same restore
        // steps run before the early return.
        if (settings == null || !scanner.isConnected(device.pointId)) {
            DefaultMeta defaultMeta = ((SessionHub) activity.getApplication()).defaultMeta;
            // Shown only when the stored default device matches this gauge's address, ignoring
            // case, and carries a message.
            if (device.pointId.equalsIgnoreCase(defaultMeta.address) && !defaultMeta.message.isEmpty())
                addText(Strings.translateMessage(defaultMeta.message), 14, false);
            addText(Strings.translate("F\u00fcr Ger\u00e4teeinstellungen dieses Manometer verbinden und einen aktuellen Messwert abwarten."), 14, false);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof EditText && formValues.containsKey(child.getTag()))
                    ((EditText) child).setText(formValues.get(child.getTag()));
            }
            if (restoredFocus != null) {
                View target = findViewWithTag(restoredFocus);
                if (target != null) {
                    target.requestFocus();
                    if (target instanceof EditText && restoredSelection >= 0) {
                        EditText editor = (EditText) target;
                        editor.setSelection(Math.min(restoredSelection, editor.length()));
                    }
                }
            }
            // While busy, the saved focus is kept for the rebuild that follows the operation;
            // otherwise it is consumed here.
            if (!busy) { focusedTag = null; savedSelection = -1; }
            // The scroll is posted so it runs after the new children are laid out; scrolling at
            // once would be clamped to the empty layout.
            if (parentScroll != null) { ScrollView scroll = parentScroll; int x = scrollX, y = scrollY; scroll.post(() -> scroll.scrollTo(x, y)); }
            return;
        }
        // The label shows the busy text, and addButton also disables the button while busy.
        addButton(Strings.translate(busy ? "Ger\u00e4tevorgang l\u00e4uft \u2026" : "Einstellungen neu lesen"), () -> readSettings());
        if (settings.ready) {
            addText(device.sensorId
                    + (isBlank(settings.firmware) ? "" : Strings.translate(" \u00b7 Firmware ") + settings.firmware)
                    + (isBlank(settings.hardware) ? "" : Strings.translate(" \u00b7 Hardware ") + settings.hardware)
                    + (settings.battery == null ? "" : Strings.translate(" \u00b7 Akku ") + settings.battery + " %"), 13, false);
            if (!isBlank(settings.model))
                addText(Strings.translate("Modelltext vom Ger\u00e4t: ") + settings.model, 13, false);
            // A profile message replaces every setting control below it.
            if (settings.messages.containsKey("profile")) {
                addText(Strings.translateMessage(settings.messages.get("profile")), 14, false);
            } else {
            if (recordingCheck.getAsBoolean())
                addText(Strings.translate("App-Aufnahme l\u00e4uft. \u00c4nderungen erst nach dem Beenden der Aufnahme; reines Lesen bleibt m\u00f6glich."), 14, false);

            addText(Strings.translate("Druckeinheit am Ger\u00e4t"), 17, true);
            // checkAllowed adds its block reason as text when it refuses, so the call order also
            // fixes where that text appears.
            if (checkAllowed(1)) {
                ArrayList<Integer> codes = new ArrayList<>(settings.units.keySet());
                // If the current code is not among the allowed units, indexOf returns -1 and
                // addSpinner falls back to the first entry.
                Spinner unit = addSpinner(new ArrayList<>(settings.units.values()), codes.indexOf(settings.getStatusCode()));
                // The selected code is read when the button is clicked, not when the dialog
                // confirms.
                addButton(Strings.translate("Ger\u00e4teeinheit \u00fcbernehmen"), () -> confirmAction(Strings.translate("Druckeinheit am Ger\u00e4t \u00e4ndern?"),
                        Strings.translate("Es wird nur die vom Ger\u00e4t erlaubte Statusoption ") + codes.get(unit.getSelectedItemPosition())
                                + Strings.translate(" geschrieben. Die Best\u00e4tigung erfolgt erst durch einen neuen Live-Statusrahmen."),
                        new SettingsRecord(1, 0L, codes.get(unit.getSelectedItemPosition()), "", false)));
            }
            addText(Strings.translate("Messintervall / Messfrequenz"), 17, true);
            addText(Strings.translate("Messintervall ist der Abstand der Ger\u00e4temessungen. Die tats\u00e4chliche Bluetooth-Empfangsrate kann abweichen. Das Speicherintervall ist eine eigene Einstellung."), 13, false);
            if (checkAllowed(2)) {
                // Example: an interval of 250 ms shows 4.000 Hz. A zero interval divides as a
                // double and prints Infinity instead of throwing.
                addText(String.format(Strings.current().locale, Strings.translate("Aktuell %d ms (%.3f Hz). Erlaubt: %d bis %d ms."), settings.interval,
                        1000.0 / settings.interval, settings.intervalMin, settings.intervalMax), 14, false);
                EditText value = addTextInput(String.valueOf(settings.interval), true);
                value.setTag("interval");
                value.setContentDescription(Strings.translate("Messintervall in Millisekunden"));
                // The interval record is built from number(value) on click, before the dialog opens. A
                // non-number is reported at once, and edits made while the dialog is open are not
                // sent.
                addButton(Strings.translate("Messintervall \u00fcbernehmen"), () -> confirmAction(Strings.translate("Messintervall am Ger\u00e4t \u00e4ndern?"),
                        Strings.translate("Die Eingabe muss manuell best\u00e4tigt und vom Ger\u00e4t echo-gepr\u00fcft werden."),
                        new SettingsRecord(2, (int) number(value), 0, "", false)));
            }
            addText(Strings.translate("Bluetooth-Name"), 17, true);
            if (checkAllowed(4)) {
                EditText name = addTextInput(settings.name, false);
                name.setTag("name");
                name.setContentDescription(Strings.translate("Bluetooth-Name des Ger\u00e4ts"));
                addText(Strings.translate("1 bis 20 Buchstaben A-Z, Ziffern, Bindestriche oder Unterstriche. Der lokale Name im Ger\u00e4tepass bleibt separat."), 13, false);
                addButton(Strings.translate("Bluetooth-Namen \u00fcbernehmen"), () -> confirmAction(Strings.translate("Bluetooth-Namen \u00e4ndern?"),
                        Strings.translate("") + name.getText() + Strings.translate("\nDer Name wird strikt validiert; selbst verursachte Namensechos erscheinen nicht als Messvorg\u00e4nge."),
                        new SettingsRecord(4, 0L, 0, name.getText().toString(), false)));
            }
            addText(Strings.translate("Zweitanzeige am Ger\u00e4t"), 17, true);
            if (device.sensorId.equals("MD-S261"))
                addText(Strings.translate("Die App speichert Luftfeuchte, sobald das Ger\u00e4t einen g\u00fcltigen Wert sendet. Wenn live kein Wert erscheint, w\u00e4hlen Sie am Ger\u00e4t die Zweitanzeige %."), 13, false);
            if (checkAllowed(3)) {
                ArrayList<Integer> codes = new ArrayList<>(settings.getDisplayOptions().keySet());
                // status[5] & 255 turns the signed byte into 0 to 255. Without extended status, -1
                // selects the first option.
                Spinner display = addSpinner(new ArrayList<>(settings.getDisplayOptions().values()), codes.indexOf(settings.hasExtendedStatus() ? settings.status[5] & 255 : -1));
                addButton(Strings.translate("Zweitanzeige \u00fcbernehmen"), () -> confirmAction(Strings.translate("Zweitanzeige am Ger\u00e4t \u00e4ndern?"),
                        Strings.translate("Es wird nur ein allgemeiner Ger\u00e4tezustand geschrieben. \u00dcber Live-Rahmen wird gepr\u00fcft, ob das Ger\u00e4t den Vorgang angenommen hat."),
                        new SettingsRecord(3, 0L, codes.get(display.getSelectedItemPosition()), "", false)));
            }
            if (settings.isSupportedModel()) {
                addText(Strings.translate("Interner Ger\u00e4tespeicher"), 17, true);
                addText(Strings.translate("Die interne Aufzeichnung liegt im Manometer. Sie ist unabh\u00e4ngig von \u201eAufnahme starten\u201c in dieser App. Speichergr\u00f6\u00dfe wird nicht aus der Eintragszahl abgeleitet."), 13, false);
                if (checkAllowed(6)) {
                    addText(Strings.translate("Aufzeichnung: ") + (settings.recordFlag == null ? Strings.translate("noch nicht abgefragt") : Strings.translate(settings.recordFlag ? "l\u00e4uft" : "gestoppt")) + Strings.translate(" \u00b7 Eintr\u00e4ge: ") + (settings.recordTotal == null ? Strings.translate("noch nicht abgefragt") : settings.recordTotal), 14, false);
                    if (settings.storageUnit != null) {
                        // Storage unit 0 prints s, 1 prints min, and any other value prints ms,
                        // matching the order of the spinner entries below.
                        addText(Strings.translate("Speicherintervall: ") + settings.storageInterval + " " + (settings.storageUnit == 0 ? "s" : settings.storageUnit == 1 ? "min" : "ms"), 14, false);
                    }
                    // The busy row exists only when this section is built. updateBusyRow and
                    // refreshStatus skip it while busyLabel or progressBar is null.
                    busyLabel = addText("", 14, false);
                    busyLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                    progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                    progressBar.setIndeterminate(true);
                    progressBar.setIndeterminateTintList(ColorStateList.valueOf(prefs.getAccentColor()));
                    addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(8)));
                    updateBusyRow();
                    // This query runs without a confirmation dialog and is the one action still
                    // allowed during an app recording.
                    addButton(Strings.translate("Speicherstatus abfragen"), () -> runAction(SettingsRecord.create(6, false)));
                    addButton(Strings.translate("Interne Aufzeichnung starten"), () -> confirmAction(Strings.translate("Interne Aufzeichnung starten?"),
                            Strings.translate("Das Ger\u00e4t startet seine eigene Messdatenaufzeichnung."), SettingsRecord.create(7, false)));
                    addButton(Strings.translate("Interne Aufzeichnung stoppen"), () -> confirmAction(Strings.translate("Interne Aufzeichnung stoppen?"),
                            Strings.translate("Das Ger\u00e4t stoppt seine eigene Messdatenaufzeichnung."), SettingsRecord.create(8, false)));
                    if (!"MD-S211".equals(device.sensorId) && checkAllowed(9)) {
                        ArrayList<String> units = new ArrayList<>();
                        units.add(Strings.translate("Sekunden"));
                        units.add(Strings.translate("Minuten"));
                        // The spinner position is written as the unit code, so position 2
                        // (milliseconds) exists only for this model.
                        if (device.sensorId.equals("MD-S261")) units.add(Strings.translate("Millisekunden"));
                        // A missing storage unit selects seconds, and a missing interval pre-fills
                        // 1.
                        Spinner unit = addSpinner(units, settings.storageUnit == null ? 0 : settings.storageUnit);
                        EditText value = addTextInput(settings.storageInterval == null ? "1" : String.valueOf(settings.storageInterval), true);
                        value.setTag("recordInterval");
                        value.setContentDescription(Strings.translate("Speicherintervall"));
                        addButton(Strings.translate("Speicherintervall \u00fcbernehmen"), () -> confirmAction(Strings.translate("Ger\u00e4tespeicherintervall \u00e4ndern?"),
                                Strings.translate("Die Einheit kommt aus der Ger\u00e4teantwort. Nur Wert und erlaubte Einheit werden geschrieben."),
                                new SettingsRecord(9, (int) number(value), unit.getSelectedItemPosition(), "", false)));
                    }
                    addButton(Strings.translate("Gesamten Ger\u00e4tespeicher l\u00f6schen \u2026"), () -> confirmAction(Strings.translate("Ger\u00e4tespeicher l\u00f6schen?"),
                            Strings.translate("Diese Aktion l\u00f6scht den gesamten aufgezeichneten Ger\u00e4tespeicher. Beim MD-S211 ist das kontrollierte Ger\u00e4teverhalten maximal 60 s alt und verwendet den einz\u00e4hligen, best\u00e4tigten Aufzeichnungsstopp. Weitere Aufzeichnungen, Verbindungen und Messungen sind blockiert, bis die Ger\u00e4te\u00e4nderung best\u00e4tigt ist."),
                            SettingsRecord.create(11, true)));
                }
                // The download view is added only when the records channel can be both written and
                // notified.
                if (settings.canWrite("records") && settings.canNotify("records")) addView(new StorageDownloadView(activity, device));
                addText(Strings.translate("Ger\u00e4teuhr"), 17, true);
                if (checkAllowed(5))
                    addButton(Strings.translate("Handy-Ortszeit an Ger\u00e4t senden \u2026"), () -> confirmAction(Strings.translate("Ger\u00e4teuhr stellen?"),
                            Strings.translate("Die aktuelle Handy-Ortszeit wird als 32-Bit-Unix-Sekundenzeit in Ger\u00e4tezeit geschrieben; Zeitzone und Sommerzeit sind nicht enthalten, und es wird kein Write-Echo vorausgesetzt."),
                            SettingsRecord.create(5, false)));
            }
            addText(Strings.translate("Nullstellung"), 17, true);
            if (checkAllowed(10))
                addButton(Strings.translate("Nullstellung vorbereiten \u2026"), () -> confirmAction(Strings.translate("Nullstellung vorbereiten?"),
                        Strings.translate("Diese Aktion korrigiert den dauerhaften Druckoffset und darf nur am drucklosen Ger\u00e4t erfolgen. Das Ger\u00e4t sperrt Verbindungen, Aufzeichnung und weitere Messungen, bis die Nullstelltolerant best\u00e4tigt wird."),
                        SettingsRecord.create(10, true)));
            addText(Strings.translate("Nicht dokumentierte Kalibrierparameter, Alarmparameter und Firmware-Updates werden nicht geschrieben. Unbekannte Formate bleiben gesperrt."), 13, false);
            // The unitConfirmation message is shown bare; every other message is prefixed with its
            // key.
            for (Map.Entry<String, String> message : settings.messages.entrySet())
                addText(message.getKey().equals("unitConfirmation") ? message.getValue() : message.getKey() + ": " + message.getValue(), 12, false);
            }
        } else {
            // Reached when a snapshot exists but is not yet marked ready.
            addText(Strings.translate("Zuerst Einstellungen lesen. Das ver\u00e4ndert keine Ger\u00e4teeinstellung."), 14, false);
        }
        }

        // Ge\u00e4nderte Eingaben, Fokus und Scrollposition wiederherstellen.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText && formValues.containsKey(child.getTag()))
                ((EditText) child).setText(formValues.get(child.getTag()));
        }
        if (restoredFocus != null) {
            View target = findViewWithTag(restoredFocus);
            if (target != null) {
                target.requestFocus();
                if (target instanceof EditText && restoredSelection >= 0) {
                    EditText editor = (EditText) target;
                    // The caret is clamped to the restored text length, so a shorter value cannot
                    // cause an out-of-range selection.
                    editor.setSelection(Math.min(restoredSelection, editor.length()));
                }
            }
        }
        if (!busy) { focusedTag = null; savedSelection = -1; }
        if (parentScroll != null) { ScrollView scroll = parentScroll; int x = scrollX, y = scrollY; scroll.post(() -> scroll.scrollTo(x, y)); }
    }

    /**
     * Called from confirmation dialogs and the status query button. It checks attached and busy
     * again because the state can change while a dialog is open.
     */
    void runAction(SettingsRecord action) {
        if (!attached || busy) return;
        int mode = ActionCodes.Modes.indexOf(action.action);
        // showStatus turns on the busy row only for modes 5, 6, 7, 8 and 10; other modes report
        // through statusView alone.
        showStatus = mode == 5 || mode == 6
                || mode == 7
                || mode == 8
                || mode == 10;
        // Only action code 6 passes during an app recording. Any other action is refused with a
        // warning, and nothing is sent.
        if (recordingCheck.getAsBoolean() && action.action != 6) {
            statusMessage = Strings.translate("Bitte zuerst die App-Aufnahme beenden, dann die Ger\u00e4teeinstellung \u00e4ndern.");
            statusIsInfo = false;
            rebuildUi();
            return;
        }
        BleDeviceManager scanner = (BleDeviceManager) scannerSupplier.get();
        if (scanner == null) { rebuildUi(); return; }
        // busy is set before the session lookup. Even the not-connected result goes through the
        // callback, and busy is not cleared anywhere in this class.
        busy = true;
        statusMessage = Strings.translate("Ger\u00e4teaktion l\u00e4uft. Bitte warten \u2026");
        statusIsInfo = true;
        refreshStatus();
        String address = device.pointId;
        ResultCallback callback = new ResultCallback(new WeakReference<>(this), 0);
        MeterBleSession connection = scanner.connections.get(BleDeviceManager.normalizeAddress(address));
        if (connection == null) {
            callback.deliver("Ger\u00e4t ist nicht verbunden.", false);
            return;
        }
        try {
            // A request the session rejects with IllegalArgumentException is delivered as a
            // failure before canStartOperation is consulted.
            connection.session.writeRequest(action);
        } catch (IllegalArgumentException ex) {
            callback.deliver(ex.getMessage(), false);
            return;
        }
        int code = action.code;
        // If this returns false, nothing is written; the callback has already been handed to the
        // session.
        if (!connection.canStartOperation(callback, true)) return;
        try {
            switch (mode) {
                case 0:
                    connection.setUnit(code);
                    break;
                case 1:
                    // encodeMillis turns the interval into the bytes written to the interval
                    // channel. The StorageTask index tells the follow-up apart from the status,
                    // name and records cases.
                    connection.writeWithResponse("interval", connection.session.encodeMillis(action.interval),
                            new StorageTask(connection, action, 0), true);
                    break;
                case 2:
                    connection.beginSettingChange();
                    // The status write is a two-byte payload, a zero followed by the chosen code.
                    // It is preceded by beginSettingChange, as is mode 9.
                    connection.writeWithResponse("status", new byte[] {0, (byte) code},
                            new StorageTask(connection, action, 1), true);
                    break;
                case 3: {
                    String name = action.name;
                    // Only 1 to 20 ASCII letters, digits, hyphens or underscores pass, so UTF-8
                    // encoding yields one byte per character, at most 20 bytes.
                    if (name == null || !name.matches("[A-Za-z0-9_-]{1,20}"))
                        throw new IllegalArgumentException("Name: 1 bis 20 Buchstaben A-Z, Ziffern, Bindestriche oder Unterstriche.");
                    connection.writeWithResponse("name", name.getBytes(StandardCharsets.UTF_8),
                            new StorageTask(connection, action, 2), true);
                    break;
                }
                case 4: {
                    // Ortszeit als vorzeichenlose 32-Bit-Sekunden, Little Endian.
                    long seconds = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC);
                    // The value must fit an unsigned 32-bit field. The (int) cast then keeps
                    // exactly those low 32 bits; for example, 258 is written as bytes 2, 1, 0, 0.
                    if (seconds < 0L || seconds > 4294967295L)
                        throw new IllegalArgumentException("Ger\u00e4tezeit au\u00dferhalb des Protokollbereichs.");
                    connection.writeWithResponse("time",
                            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) seconds).array(),
                            new DeviceTask(connection, 11), true);
                    break;
                }
                case 9:
                    connection.beginSettingChange();
                    connection.writeWithResponse("live", new byte[] {85, -86}, new DeviceTask(connection, 12), true);
                    break;
                default:
                    // Every mode without its own case, including the storage start, stop and clear
                    // modes, first makes sure the records channel is ready.
                    connection.ensureRecordsReady(new StorageTask(connection, action, 3));
                    break;
            }
        } catch (IllegalArgumentException ex) {
            // Errors thrown after the operation started, such as the name check, go to the
            // session's error handler rather than to the callback.
            connection.handleError(ex.getMessage());
        }
    }

    private void addButton(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14 * prefs.getFontScale());
        button.setMinHeight(dp(48));
        button.setTextColor(prefs.getAccentColor());
        button.setBackgroundTintList(ColorStateList.valueOf(prefs.getSurfaceColor()));
        MeasurementUtils.styleButton(button, prefs);
        // Clicks run through runGuarded, so a bad number or an argument error becomes a status
        // message instead of an uncaught exception.
        button.setOnClickListener(v -> runGuarded(action));
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The enabled state is fixed when the button is built; refreshStatus changes it later
        // without a rebuild.
        button.setEnabled(!busy);
    }

    private Spinner addSpinner(ArrayList<String> entries, int selected) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new SpinnerAdapter(this, activity, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Math.max turns a -1 from a failed indexOf into the first entry.
        spinner.setSelection(Math.max(0, selected));
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        return spinner;
    }

    void confirmAction(String title, String message, SettingsRecord action) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(Strings.translate("Abbrechen"), null)
                .setPositiveButton(Strings.translate("Bewusst ausf\u00fchren"), (d, w) -> runAction(action))
                .show();
    }

    private TextView addText(String text, int sp, boolean heading) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp * prefs.getFontScale());
        // Headings use the monochrome color, and body text uses the highlight color.
        view.setTextColor(heading ? prefs.getMonochromeColor() : prefs.getHighlightColor());
        view.setPadding(0, dp(heading ? 12 : 5), 0, dp(5));
        if (heading || prefs.isBold()) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        addView(view);
        return view;
    }

    private EditText addTextInput(String value, boolean numbers) {
        EditText input = new EditText(activity);
        input.setText(value);
        input.setSingleLine();
        input.setTextColor(prefs.getMonochromeColor());
        input.setTextSize(16 * prefs.getFontScale());
        input.setInputType(numbers ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        // Recording the creation text here is what lets rebuildUi tell edited fields from
        // untouched ones.
        originalTexts.put(input, value);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * The text is trimmed before parsing. Empty or non-digit text throws NumberFormatException,
     * which runGuarded turns into an integer prompt.
     */
    private long number(EditText input) { return Long.parseLong(input.getText().toString().trim()); }

    private static boolean isBlank(String text) {
        // Steps by whole code points so surrogate pairs are tested as single characters. An empty
        // string counts as blank.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        return true;
    }

    // Aktualisiert Status und Sperrzustand, ohne die Ansicht neu aufzubauen.
    private void refreshStatus() {
        // Focus and caret are saved before the inputs are disabled, since a disabled input may
        // lose focus and the next rebuild needs them.
        View focus = findFocus();
        if (focus instanceof EditText && focus.getTag() instanceof String) {
            focusedTag = (String) focus.getTag();
            savedSelection = ((EditText) focus).getSelectionStart();
        }
        if (statusView != null) {
            statusView.setText(statusMessage);
            statusView.setTextColor(prefs.getHighlightColor());
        }
        updateBusyRow();
        // Turns controls on or off in place so a busy state does not rebuild the layout and
        // discard edits.
        setEnabledRecursive(this, !busy);
    }

    private void updateBusyRow() {
        if (busyLabel == null || progressBar == null) return;
        // The busy row shows text only when showStatus is set, and shows the progress bar only
        // when the panel is also busy.
        busyLabel.setText(showStatus ? Strings.translateMessage(statusMessage) : "");
        busyLabel.setTextColor(busy ? prefs.getHighlightColor() : statusIsInfo
                ? prefs.getBorderColor() : prefs.getWarningColor());
        busyLabel.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(showStatus && busy ? View.VISIBLE : View.GONE);
    }

    private static void setEnabledRecursive(View view, boolean enabled) {
        // Only buttons, text inputs and spinners are toggled. Recursion reaches controls inside
        // nested view groups.
        if (view instanceof Button || view instanceof EditText || view instanceof Spinner) view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setEnabledRecursive(group.getChildAt(i), enabled);
        }
    }

    void runGuarded(Runnable action) {
        try { action.run(); } catch (IllegalArgumentException ex) {
            // NumberFormatException extends IllegalArgumentException, so it is checked first. For
            // example, an empty interval field gives the integer prompt instead of its raw
            // message.
            statusMessage = ex instanceof NumberFormatException
                    ? Strings.translate("Bitte eine ganze Zahl eingeben.") : Strings.translateMessage(ex.getMessage());
            statusIsInfo = false;
            // The rebuild keeps edited fields, so the invalid entry stays visible next to the
            // warning.
            rebuildUi();
        }
    }

    private boolean checkAllowed(int mode) {
        // An empty reason means the mode may be written. Otherwise the reason is shown and the
        // caller skips that control.
        String reason = settings.getWriteBlockReason(mode);
        if (reason.isEmpty()) return true;
        addText(Strings.translateMessage(reason), 13, false);
        return false;
    }

    /**
     * Rounds dp to pixels; at density 2.625, dp(18) is 47.25 and becomes 47.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
