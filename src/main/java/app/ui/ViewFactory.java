/*
 * Bundles several unrelated jobs in one class: decoding Data Matrix module grids and packed bit
 * fields, collecting decoded bytes under a switchable charset, relaying Bluetooth meter callbacks
 * into SessionHub, mapping German Bluetooth status texts to a title and a hint, and building
 * themed Android views. The constructor that runs decides what first, second and third hold. Each
 * method casts those fields to the types its own job needs, so a method only works on an instance
 * built for that job. Some jobs need calls in order: setEncoding and appendChar before toString,
 * and the Data Matrix constructor before readCodeword.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.CharacterSetECI;

import app.ui2.AppPreferences;
import app.ui2.BleDeviceManager;
import app.ui2.ChannelStatus;
import app.ui2.CheckedListener;
import app.ui2.ConnectionState;
import app.ui2.DefaultMeta;
import app.ui2.DeviceImportSession;
import app.ui2.Failures;
import app.ui2.MeasurementUpdate;
import app.ui2.MeasurementUtils;
import app.ui2.MeterBleSession;
import app.ui2.PrefSpinnerListener;
import app.ui2.RunnableClickListener;
import app.ui2.RuleConfig;
import app.ui2.SpinnerAdapter;
import app.ui2.SpinnerListener;
import app.ui2.StateCopyConsumer;
import app.ui2.Strings;

import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.MeasurementService;
import de.lanlerel.messen.SessionHub;

import state.DecodeState;
import com.google.zxing.datamatrix.decoder.Version;
import fields.BlockState;
import fields.CharPair;
import fields.DecodeOutcome;
import fields.DecodedText;
import fields.TextDecoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The mode field is not checked by most methods. The casts on first, second and third decide
 * whether a call fits the instance.
 */
public final class ViewFactory {
  /**
   * Only toString reads this, and only to tell the text-buffer role (0) from the others. The
   * constructors set 0 for the charset buffer, 1 for the Data Matrix grid, 2 for the bit-field
   * decoder, 3 for a Bluetooth session callback and 5 for the hub and channel pair. The
   * four-argument constructor takes the mode from its caller.
   */
  public final int mode;
  /**
   * Holds the Version for mode 1, the DecodeState for mode 2, the BleDeviceManager for mode 3, the
   * current Charset for mode 0, the SessionHub for mode 5, and the raw message for status texts.
   */
  public Object third;
  /**
   * Holds the region-stripped data matrix for mode 1, a scratch builder for mode 2, the device
   * address for mode 3, the pending byte buffer for mode 0, the MainActivity for the view helpers,
   * the title for status texts, and the DeviceImportSession that finishArchive reads.
   */
  public Object first;
  /**
   * Holds the read-marker matrix for mode 1, the BitArray for mode 2, the one-slot session box for
   * mode 3, the flushed result for mode 0 (null until the first flush), the AppPreferences for the
   * view helpers, the hint for status texts, and the RuleConfig for mode 5.
   */
  public Object second;

  /**
   * Accepts only an even height from 8 to 144 and an even width, then copies every data region
   * into one grid without the surrounding finder and alignment lines. Any other size ends in
   * FormatException.
   */
  public ViewFactory(BitMatrix matrix) throws FormatException {
    this.mode = 1;
    int matrixHeight = matrix.getHeight();
    if (matrixHeight < 8 || matrixHeight > 144 || (matrixHeight & 1) != 0) {
      throw FormatException.getFormatInstance();
    }
    int matrixWidth = matrix.getWidth();
    if ((matrixWidth & 1) != 0) {
      throw FormatException.getFormatInstance();
    }
    // The array holds a single candidate, so the loop below runs once. The size check repeats the
    // lookup's match, and if it fails the loop falls through to the FormatException at the end.
    Version[] versions = {Version.getVersionForDimensions(matrixHeight, matrixWidth)};
    for (int index = 0; index < versions.length; index++) {
      Version version = versions[index];
      int height = version.getSymbolSizeRows();
      if (height == matrixHeight && version.getSymbolSizeColumns() == matrixWidth) {
        this.third = version;
        if (matrix.getHeight() != height) {
          Failures.throwIllegalArgument("Dimension of bitMatrix must match the version size");
          throw null;
        }
        int dataRegionSizeRows = version.getDataRegionSizeRows();
        int dataRegionSizeColumns = version.getDataRegionSizeColumns();
        // Integer division gives the number of regions per axis, because each region takes its
        // data size plus two frame modules.
        int nbDataRegionsRow = height / dataRegionSizeRows;
        int nbDataRegionsColumn = version.getSymbolSizeColumns() / dataRegionSizeColumns;
        // BitMatrix takes width first, then height, so the column count comes first here.
        BitMatrix sizedBitMatrix = new BitMatrix(nbDataRegionsColumn * dataRegionSizeColumns, nbDataRegionsRow * dataRegionSizeRows);

        // copy the data regions without their alignment patterns
        for (int dataRegionRow = 0; dataRegionRow < nbDataRegionsRow; ++dataRegionRow) {
          int dataRowOffset = dataRegionRow * dataRegionSizeRows;

          for (int dataRegionColumn = 0; dataRegionColumn < nbDataRegionsColumn; ++dataRegionColumn) {
            int dataColumnOffset = dataRegionColumn * dataRegionSizeColumns;

            for (int i = 0; i < dataRegionSizeRows; ++i) {
              // Region k's row i is read from k*(rows+2)+1+i, which skips one frame line on each
              // side. For a 10x10 symbol with one 8x8 region, symbol rows 1..8 land in rows 0..7.
              int readRowOffset = dataRegionRow * (dataRegionSizeRows + 2) + 1 + i;
              int writeRowOffset = dataRowOffset + i;

              for (int j = 0; j < dataRegionSizeColumns; ++j) {
                // Columns use the same skip as rows. matrix.get takes (column, row), which is why
                // the column offset is the first argument.
                int readColumnOffset = dataRegionColumn * (dataRegionSizeColumns + 2) + 1 + j;
                if (matrix.get(readColumnOffset, readRowOffset)) {
                  int writeColumnOffset = dataColumnOffset + j;
                  sizedBitMatrix.set(writeColumnOffset, writeRowOffset);
                }
              }
            }
          }
        }

        // Only set modules are copied, because a new BitMatrix starts with every module clear.
        this.first = sizedBitMatrix;
        // Starts empty and the same size as the data grid. getModuleBit marks each module here as
        // it is read, so the grid records which modules have already been used.
        this.second = new BitMatrix(sizedBitMatrix.getWidth(), sizedBitMatrix.getHeight());
        return;
      }
    }
    // Reached when the candidate's symbol size differs from the matrix size.
    throw FormatException.getFormatInstance();
  }

  /**
   * Decodes fields from a packed bit array. The scratch builder in first is cleared and reused by
   * each decodeSegment call.
   */
  public ViewFactory(BitArray bits) {
    this.mode = 2;
    DecodeState state = new DecodeState();
    state.byteOffset = 0;
    // Mode 1 is not 2 or 3, so decodeSegment begins in its numeric-block branch at bit 0.
    state.mode = 1;
    this.third = state;
    this.first = new StringBuilder();
    this.second = bits;
  }

  /**
   * Slot 0 of connectionBox holds the session this callback belongs to. isConnected compares it by
   * reference with the manager's current entry for the address.
   */
  public ViewFactory(BleDeviceManager manager, String address, MeterBleSession[] connectionBox) {
    this.mode = 3;
    this.first = address;
    this.second = connectionBox;
    this.third = manager;
  }

  /**
   * Starts in ISO-8859-1, where every buffered char is already its final code point. The capacity
   * only presizes the pending buffer.
   */
  public ViewFactory(int capacity) {
    this.mode = 0;
    this.third = StandardCharsets.ISO_8859_1;
    this.first = new StringBuilder(capacity);
  }

  public ViewFactory() {
    this.mode = 0;
    this.third = StandardCharsets.ISO_8859_1;
    this.first = new StringBuilder();
  }

  /**
   * The status-text factories use this form with mode 4, passing title, hint and raw message. The
   * view helpers expect first to be a MainActivity and second an AppPreferences.
   */
  public ViewFactory(Object first, Object second, Object third, int mode) {
    this.mode = mode;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  /**
   * first stays null here, so finishArchive on such an instance skips the archive step and only
   * updates the status.
   */
  public ViewFactory(SessionHub hub, RuleConfig channel) {
    this.mode = 5;
    this.second = channel;
    this.third = hub;
  }

  /**
   * Tests the message against keyword groups in a fixed order, and the first match wins. For
   * example, a text containing both "berechtigung" and "adresse" gets the permission hint. The raw
   * message is kept as the third field each time.
   */
  public static ViewFactory fromBluetoothMessage(String message, boolean transportConnected) {
    // The fallback text takes the place of a null message, so the matching below and the
    // raw-message field never see null.
    String safeMessage = message == null ? "Keine nähere Bluetooth-Meldung verfügbar." : message;
    // Lowercasing with Locale.ROOT makes the matching independent of the phone's language setting.
    // The original casing stays in safeMessage for display.
    String normalized = safeMessage.toLowerCase(Locale.ROOT);
    // Passes on the original text, not the lowercased one, because fromStatusText matches with
    // exact case.
    if (normalized.startsWith("status aktualisiert")) {
      return fromStatusText(safeMessage);
    } else if (normalized.contains("einstellung wird geändert")) {
      return new ViewFactory(
              "Einstellung wird geprüft",
              "Neuen Gerätestatus und Messwert abwarten.",
              safeMessage,
              4
      );
    } else if (normalized.contains("berechtigung") || normalized.contains("freigabe fehlt") || normalized.contains("securityexception")) {
      return new ViewFactory(
              "Bluetooth-Freigabe prüfen",
              "In den Android-App-Einstellungen den Zugriff auf Geräte in der Nähe erlauben und erneut versuchen.",
              safeMessage,
              4
      );
    } else if (normalized.contains("ausgeschaltet") || normalized.contains("nicht verfügbar")) {
      return new ViewFactory(
              "Bluetooth nicht verfügbar",
              "Bluetooth am Handy einschalten. Falls es bereits aktiv ist, die Verbindung später erneut versuchen.",
              safeMessage,
              4
      );
    } else if (normalized.contains("modellkennung")
            || normalized.contains("modell") && normalized.contains("freigegeben")
            || normalized.contains("protokoll")
            || normalized.contains("messdienst fehlt")) {
      return new ViewFactory(
              "Gerätemodell prüfen",
              "MAC-Adresse und Modell am Gerät mit dem gewählten Gerätepass vergleichen. Dieses Messformat ist möglicherweise noch nicht unterstützt.",
              safeMessage,
              4
      );
    } else if (normalized.contains("adresse")) {
      return new ViewFactory(
              "Geräteadresse prüfen",
              "Die vollständige MAC-Adresse am Gerät mit dem Gerätepass vergleichen.",
              safeMessage,
              4
      );
    } else if (normalized.contains("nicht bestätigt") && (normalized.contains("geräteaktion") || normalized.contains("änderung"))) {
      return new ViewFactory(
              "Änderung nicht bestätigt",
              "Am Gerät prüfen, ob die Einstellung übernommen wurde. Neu verbinden und zurücklesen; die Änderung wird nicht automatisch wiederholt.",
              safeMessage,
              4
      );
    } else if (normalized.contains("einheitenstatus")
            || normalized.contains("messbereich")
            || normalized.contains("format")
            || normalized.contains("dekod")
            || normalized.contains("paket")) {
      // Matching is by substring, so any word containing one of these fragments lands here. For
      // example, "informationen" contains "format".
      return new ViewFactory(
              "Messdaten nicht lesbar",
              "Modellzuordnung und Gerätefirmware prüfen. Ungültige Daten werden nicht als Messwert angezeigt.",
              safeMessage,
              4
      );
    } else {
      // When nothing matched, the result depends only on transportConnected. A live link gets the
      // "waiting" advice that mentions the measuring interval; a dropped link gets the "not
      // possible" advice.
      return transportConnected
              ? new ViewFactory(
              "Warte auf neue Werte",
              "Bluetooth ist noch verbunden. Das eingestellte Messintervall berücksichtigen. "
                      + "Bitte prüfen: Ist das Gerät eingeschaltet und Bluetooth am Gerät aktiv? "
                      + "Liegt es in Reichweite? Ist es noch mit einer anderen App oder einem anderen Handy verbunden? "
                      + "Dort gegebenenfalls trennen und hier erneut verbinden. "
                      + "Die genaue Ursache ist aus dieser Meldung nicht bestimmbar.",
              safeMessage,
              4
      )
              : new ViewFactory(
              "Verbindung nicht möglich",
              "Bitte prüfen: Ist das Gerät eingeschaltet und Bluetooth am Gerät aktiv? "
                      + "Liegt es in Reichweite? Ist es noch mit einer anderen App oder einem anderen Handy verbunden? "
                      + "Dort gegebenenfalls trennen und hier erneut verbinden. "
                      + "Die genaue Ursache ist aus dieser Meldung nicht bestimmbar.",
              safeMessage,
              4
      );
    }
  }

  /**
   * Matches with exact case and in order, and status must not be null. For example, "Status
   * aktualisiert: Live-Messwerte" reaches "Verbunden" before the Messdaten test at the end.
   */
  public static ViewFactory fromStatusText(String status) {
    // Only the prefix counts, so any text that starts with "Demo" is treated as simulated data.
    if (status.startsWith("Demo")) {
      return new ViewFactory("Demo", "Simulierte Werte, keine echte Bluetooth-Verbindung.", status, 4);
    } else if (status.equals("Getrennt")) {
      return new ViewFactory("Getrennt", "Zum Weiterarbeiten das Gerät erneut verbinden.", status, 4);
    } else if (status.contains("Live-Messwerte")) {
      return new ViewFactory("Verbunden", "Aktuelle Messwerte werden empfangen.", status, 4);
    } else if (status.contains("Dienste")) {
      return new ViewFactory(
              "Gerät wird geprüft",
              "Bluetooth ist verbunden. Die angebotenen Gerätedienste werden gelesen.",
              status,
              4
      );
    } else {
      // The exact text "Verbunden" is tested only after the substring checks, so it is reached
      // only when none of them matched. Anything left over means the connection is still being set
      // up.
      return status.contains("Messdaten") || status.contains("Status aktualisiert")
              ? new ViewFactory(
              "Warte auf Messwert",
              "Bluetooth ist verbunden. "
                      + "Der passende Status und ein neuer gültiger Messwert werden noch benötigt.",
              status,
              4
      )
              : status.equals("Verbunden")
              ? new ViewFactory(
              "Verbunden",
              "Der Empfang gültiger Messwerte wird gesondert geprüft.",
              status,
              4
      )
              : new ViewFactory("Verbinde…", "Gerät eingeschaltet und Bluetooth aktiv lassen.", status, 4);
    }
  }

  @Override
  public String toString() {
    // In mode 0 the pending bytes are flushed first, so bytes added after the last setEncoding
    // show up in the result. Every other mode falls back to Object.toString.
    switch(this.mode) {
      case 0:
        this.flushBuffer();
        // An empty string comes back when nothing was ever flushed.
        return this.second == null ? "" : ((StringBuilder)this.second).toString();
      default:
        return super.toString();
    }
  }

  /**
   * Returns a new object on each call, so callers such as addButton can change margins without
   * touching another view's params.
   */
  public static LinearLayout.LayoutParams matchWidthParams() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Reads count bits from position, most significant first. Bits 1,0,1 give 5. Callers check that
   * position+count fits within the array size before calling.
   */
  public static int readBits(int position, int count, BitArray source) {
    int value = 0;

    for (int i = 0; i < count; ++i) {
      if (source.get(position + i)) {
        // The first bit read lands in bit count-1 and the last in bit 0.
        value |= 1 << count - i - 1;
      }
    }

    return value;
  }

  /**
   * Picks the dark or light alert theme from the preferences in second. first must be the
   * MainActivity.
   */
  public AlertDialog.Builder createDialogBuilder() {
    int theme;
    if (((AppPreferences) this.second).isDarkMode()) {
      theme = android.R.style.Theme_Material_Dialog_Alert;
    } else {
      theme = android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    return new AlertDialog.Builder((MainActivity) first, theme);
  }

  public ContextThemeWrapper createThemedContext() {
    int theme;
    if (((AppPreferences) this.second).isDarkMode()) {
      theme = android.R.style.Theme_Material_NoActionBar;
    } else {
      theme = android.R.style.Theme_Material_Light_NoActionBar;
    }

    return new ContextThemeWrapper((MainActivity) first, theme);
  }

  /**
   * Converts density-independent units to whole pixels using rounding. At a density of 2.75, dp(8)
   * gives 22.
   */
  public int dp(float value) {
    return Math.round(value * ((MainActivity) first).getResources().getDisplayMetrics().density);
  }

  /**
   * Builds the switch from the preferences, sets its initial state, adds it, and only then
   * attaches the change listener for key.
   */
  public void addSwitch(LinearLayout parent, String label, String key, boolean checked) {
    Switch toggle = new Switch(this.createThemedContext());
    toggle.setText(label);
    toggle.setTextColor(((AppPreferences) this.second).getMonochromeColor());
    toggle.setTextSize(15.0F * ((AppPreferences) this.second).getFontScale());
    toggle.setPadding(0, this.dp(8.0F), 0, this.dp(8.0F));
    toggle.setMinHeight(this.dp(52.0F));
    toggle.setChecked(checked);
    parent.addView(toggle, matchWidthParams());
    toggle.setOnCheckedChangeListener(new CheckedListener(this, key, 2));
  }

  /**
   * entries supply the visible texts and keys the stored values, matched by index. The spinner
   * starts on the last key equal to selectedKey, or on index 0 if none matches.
   */
  public void addChoiceSpinner(LinearLayout parent, String label, String[] entries, String[] keys, String selectedKey, String preferenceKey) {
    addLabel(parent, label, 15, true);
    Spinner spinner = new Spinner(this.createThemedContext());
    spinner.setAdapter(new SpinnerAdapter(this, this.createThemedContext(), entries, 4));
    int selectedIndex = 0;

    // There is no break, so if keys repeat, the last matching index is used.
    for (int i = 0; i < keys.length; ++i) {
      if (keys[i].equals(selectedKey)) {
        selectedIndex = i;
      }
    }

    spinner.setSelection(selectedIndex);
    parent.addView(spinner, matchWidthParams());
    spinner.setContentDescription(label);
    spinner.setMinimumHeight(this.dp(48.0F));
    spinner.setOnItemSelectedListener(new SpinnerListener(this, keys, preferenceKey, selectedKey, 1));
  }

  /**
   * Index 0 stands for false and index 1 for true, so values needs at least two entries for a true
   * selection.
   */
  public void addToggleSpinner(LinearLayout parent, String label, String[] values, boolean selected, String preferenceKey) {
    this.addLabel(parent, label, 15, true);
    Spinner spinner = new Spinner(this.createThemedContext());
    spinner.setAdapter(new SpinnerAdapter(this, this.createThemedContext(), values, 4));
    // Sets the start position before the listener is attached.
    spinner.setSelection(selected ? 1 : 0);
    spinner.setMinimumHeight(this.dp(48.0F));
    spinner.setContentDescription(label);
    parent.addView(spinner, matchWidthParams());
    spinner.setOnItemSelectedListener(new PrefSpinnerListener(this, preferenceKey, selected));
  }

  public void addButton(LinearLayout parent, String label, Runnable action) {
    Button button = new Button((MainActivity) first);
    button.setAllCaps(false);
    button.setText(label);
    button.setTextSize(15.0F * ((AppPreferences) this.second).getFontScale());
    button.setTextColor(((AppPreferences) this.second).getAccentColor());
    button.setMinHeight(this.dp(48.0F));
    button.setBackgroundTintList(ColorStateList.valueOf(((AppPreferences) this.second).getSurfaceColor()));
    MeasurementUtils.styleButton(button, (AppPreferences) this.second);
    if (((AppPreferences) this.second).isBold()) {
      button.setTypeface(null, Typeface.BOLD);
    }

    // The top margin goes on the params object this button alone owns, which keeps buttons 5 dp
    // apart.
    LinearLayout.LayoutParams params = matchWidthParams();
    params.topMargin = dp(5.0F);
    parent.addView(button, params);
    button.setOnClickListener(new RunnableClickListener(10, action));
  }

  /**
   * Adds a rounded, bordered vertical card with a bold title to parent and returns it, so callers
   * add their rows into the card rather than into parent.
   */
  public LinearLayout addCard(LinearLayout parent, String title) {
    LinearLayout card = new LinearLayout((MainActivity) first);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(this.dp(18.0F), this.dp(16.0F), this.dp(18.0F), this.dp(16.0F));
    GradientDrawable background = new GradientDrawable();
    background.setColor(((AppPreferences) this.second).getOnAccentColor());
    background.setCornerRadius(this.dp(18.0F));
    // High contrast doubles the border width, from 1 dp to 2 dp.
    background.setStroke(this.dp(((AppPreferences) this.second).isHighContrast() ? 2.0F : 1.0F), ((AppPreferences) this.second).getTextColor());
    card.setBackground(background);
    LinearLayout.LayoutParams params = matchWidthParams();
    params.bottomMargin = this.dp(16.0F);
    parent.addView(card, params);
    this.addLabel(card, title, 20, true);

    return card;
  }

  /**
   * scale is the base text size, multiplied by the user's font scale. A headline is always bold
   * and uses the monochrome color; body text is bold only when the bold preference is on.
   */
  public void addLabel(LinearLayout parent, String text, int scale, boolean headline) {
    TextView label = new TextView((MainActivity) first);
    label.setText(text);
    // With scale 15 and a font scale of 1.2, the text size is 18.
    label.setTextSize(scale * ((AppPreferences) this.second).getFontScale());
    label.setTextColor(headline ? ((AppPreferences) this.second).getMonochromeColor() : ((AppPreferences) this.second).getHighlightColor());
    label.setTypeface(null, headline ? Typeface.BOLD : (((AppPreferences) this.second).isBold() ? Typeface.BOLD : Typeface.NORMAL));
    label.setPadding(0, this.dp(5.0F), 0, this.dp(9.0F));
    parent.addView(label, matchWidthParams());
  }

  /**
   * True only while the manager is still active and the address still maps to this callback's own
   * session. Once a newer session replaces it, its late callbacks are ignored.
   */
  public boolean isConnected() {
    BleDeviceManager manager = (BleDeviceManager) this.third;
    // == compares references, so an equal but different session object counts as not connected.
    return !manager.released && manager.connections.get((String) this.first) == ((MeterBleSession[]) this.second)[0];
  }

  /**
   * RSSI is ignored for demo channels. An invalid RSSI or a timestamp of 0 or less clears
   * both fields together (null and 0L), so they never disagree.
   */
  public void updateLimit(Integer rssi, long timestampMicros) {
    // Needs both the per-session check and the hub scanner's own connection state for the address.
    // Any other case leaves the status untouched and sends no notification.
    if (this.isConnected()) {
      SessionHub hub = ((BleDeviceManager) this.third).sessionHub;
      String address = (String) this.first;
      ChannelStatus status = hub.findDevice(address);
      if (status != null && !status.channel.demo) {
        BleDeviceManager scanner = hub.bluetoothScanner;
        if (scanner != null && scanner.isConnected(address)) {
          Integer safeRssi = MeasurementUtils.isValidRssi(rssi) && timestampMicros > 0L ? rssi : null;
          status.rssi = safeRssi;
          status.rssiTime = safeRssi == null ? 0L : timestampMicros;
          // The false argument is passed to notifyActivity after RSSI changes; applyRangeUpdate
          // passes true when the profile changed.
          hub.notifyActivity(false);
        }
      }
    }
  }

  /**
   * Checks the reported range, moves the channel's warning limits into a new range, saves the
   * profile when the range, unit, decimals or state changed, and then hands the value to the hub.
   */
  public void applyRangeUpdate(MeasurementUpdate update) {
    if (this.isConnected()) {
      SessionHub hub = ((BleDeviceManager) this.third).sessionHub;
      String sourceDeviceAddress = (String) this.first;
      ChannelStatus status = hub.findDevice(sourceDeviceAddress);
      if (status == null) {
        return;
      }

      double currentMeasurementValue = update.value;
      int primaryModeNumber = update.decimals;
      Double thresholdLevel = update.humidity;
      double upperLevelValue = update.upper;
      double lowerLevelValue = update.lower;
      // Requires finite numbers and upper strictly above lower. For example, lower = upper = 0
      // goes to the error branch, and nothing on the status changes.
      if (Double.isFinite(currentMeasurementValue) && Double.isFinite(lowerLevelValue) && Double.isFinite(upperLevelValue) && upperLevelValue > lowerLevelValue) {
        // Computed before status.humidity is overwritten below, so it compares the old humidity
        // with the new one.
        boolean connectionStateChanged = status.connectionState != ConnectionState.READY
                || (status.humidity == null) != (thresholdLevel == null);
        // Uses exact double comparison, so any difference at all counts as a change.
        boolean rangeChanged = status.channel.lower != lowerLevelValue || status.channel.upper != upperLevelValue;
        String primaryModeLabel = update.unit;
        // An empty unit forces the decimals to 0, so the decimals alone cannot cause a save while
        // no unit is set.
        int normalizedPrimaryModeNumber = primaryModeLabel.isEmpty() ? 0 : primaryModeNumber;
        boolean patternChanged = !primaryModeLabel.equals(status.channel.rangeUnit) || normalizedPrimaryModeNumber != status.channel.rangeDecimals;
        if (rangeChanged) {
          // keep the limits at the same relative position inside the new range
          RuleConfig profile = status.channel;
          double oldLowerLevel = profile.lower;
          double oldUpperLevel = profile.upper;
          double oldRange = oldUpperLevel - oldLowerLevel;
          // Turns each limit into a fraction of the old range. With an old range of 0..100,
          // yellowFrom 60 and redFrom 80 become 0.6 and 0.8, and a new range of 0..50 then gives
          // 30 and 40. A range of zero or less falls back to 2/3 and 5/6.
          double minLevel = oldRange > 0.0D ? (profile.yellowFrom - oldLowerLevel) / oldRange : 0.6666666666666666D;
          double maxLevel = oldRange > 0.0D ? (profile.redFrom - oldLowerLevel) / oldRange : 0.8333333333333334D;
          profile.lower = lowerLevelValue;
          profile.upper = upperLevelValue;
          double updatedRange = upperLevelValue - lowerLevelValue;
          profile.yellowFrom = lowerLevelValue + minLevel * updatedRange;
          profile.redFrom = lowerLevelValue + maxLevel * updatedRange;
        }

        // The profile is changed in memory before it is saved, so the new range and unit stay in
        // use even if saving fails.
        if (connectionStateChanged || rangeChanged || patternChanged) {
          RuleConfig profile = status.channel;
          profile.rangeUnit = primaryModeLabel;
          profile.rangeDecimals = normalizedPrimaryModeNumber;
          profile.lastSeenAt = update.timestamp;
          try {
            // Saves a copy under the profile's name. On success, status.channel is replaced by
            // whatever the repository returns.
            RuleConfig copy = profile.copy();
            status.channel = hub.deviceRepository.updateDeviceWith(copy.name, new StateCopyConsumer(copy, 1));
          } catch (IOException | IllegalArgumentException e) {
            // After a failed save, the error text goes into the hub notice and the measurement is
            // still delivered below.
            hub.noticeText = "Gerätepass konnte nicht aktualisiert werden: " + e.getMessage();
          }
        }

        // Stores the raw decimals, not the normalized ones, as the display mode.
        status.humidity = thresholdLevel;
        status.displayMode = primaryModeNumber;
        hub.onMeasurement(status, update.value, update.temperature, update.unit, update.timestamp);
        // The service notification is refreshed only when the ready or humidity state changed, not
        // for range or unit changes alone.
        if (connectionStateChanged) {
          MeasurementService service = hub.measurementService;
          if (service != null) {
            service.updateNotification();
          }
        }

        // true tells the hub that state or profile changed; false means only a new value arrived.
        hub.notifyActivity(connectionStateChanged || rangeChanged || patternChanged);
      } else {
        // This rejects the update: no field on the status or the profile is touched.
        hub.onMeasurementError(sourceDeviceAddress, "Ungültiger Messbereich. Bitte Gerät und Profil prüfen.");
      }
    }
  }

  /**
   * Passes the error to the hub under this session's address, but only while this session is still
   * current.
   */
  public void notifySession(String error) {
    if (this.isConnected()) {
      ((BleDeviceManager) this.third).sessionHub.onMeasurementError((String) this.first, error);
    }
  }

  /**
   * Only sets the counters and text; it sends no notification. For example, 12 and 40 give "12 /
   * 40 Einträge empfangen".
   */
  public void updateProgress(long received, long expected) {
    DefaultMeta telemetry = ((SessionHub) this.third).defaultMeta;
    telemetry.received = received;
    telemetry.total = expected;
    telemetry.message = received + " / " + expected + " Einträge empfangen";
  }

  /**
   * Flushes first, so bytes added before the switch are decoded with the previous charset. An ECI
   * value with no known charset throws FormatException and leaves the charset unchanged.
   */
  public void setEncoding(int encodingECI) throws FormatException {
    this.flushBuffer();
    CharacterSetECI charsetEci = CharacterSetECI.getCharacterSetECIByValue(encodingECI);
    if (charsetEci == null) {
      throw FormatException.getFormatInstance();
    } else {
      this.third = Charset.forName(charsetEci.name());
    }
  }

  /**
   * running and the status are set before finishing. An IOException replaces only the status text
   * and leaves archivedSession as it was. With no session only the status changes. notifyActivity is
   * always called.
   */
  public void finishArchive(String finalStatus, boolean collectionFinished) {
    SessionHub hub = (SessionHub) this.third;
    DefaultMeta meta = hub.defaultMeta;
    // These are written before finish runs, so the hub sees the collection as stopped even if
    // archiving throws.
    meta.running = false;
    meta.message = finalStatus;
    DeviceImportSession archivingSession = (DeviceImportSession) this.first;
    if (archivingSession != null) {
      try {
        // archivedSession is replaced only when finish returns normally.
        meta.archivedSession = archivingSession.finish(finalStatus, collectionFinished);
      } catch (IOException e) {
        meta.message = "Archivabschluss fehlgeschlagen. Beim nächsten Start wird das Journal wiederhergestellt: " + e.getMessage();
      }
    }

    hub.notifyActivity(false);
  }

  /**
   * Joins segments onto initialPart until a segment ends where it began. A digit left over at the
   * end of one segment is handed to the next as that segment's starting text.
   */
  public String decodeAll(StringBuilder initialPart, int outputOffset) throws FormatException, ChecksumException {
    String remaining = null;
    while (true) {
      DecodedText chunk = this.decodeSegment(outputOffset, remaining);
      // When normalize returns null, the segment adds nothing to the output.
      String normalizedText = TextDecoder.normalize(chunk.text);
      if (normalizedText != null) {
        initialPart.append(normalizedText);
      }

      // Only the carried digit crosses segments; the rest of the segment text is already in
      // initialPart.
      remaining = chunk.hasValue ? String.valueOf(chunk.value) : null;
      int nextOffset = chunk.nextIndex;
      // A segment that did not move the offset means the bits are used up or no longer decodable,
      // and the text so far is returned.
      if (outputOffset == nextOffset) {
        return initialPart.toString();
      }

      outputOffset = nextOffset;
    }
  }

  /**
   * Starts at outputOffset with input as the text prefix and runs the block decoders until a field
   * ends or a whole pass leaves the offset unchanged. The last block mode stays in DecodeState for
   * the next call.
   */
  public DecodedText decodeSegment(int outputOffset, String input) throws FormatException {
    BitArray bits = (BitArray) this.second;
    DecodeState decoder = (DecodeState) this.third;
    StringBuilder builder = (StringBuilder) this.first;
    // The builder is shared across calls, so it is cleared before the new prefix goes in.
    builder.setLength(0);
    if (input != null) {
      builder.append(input);
    }

    decoder.byteOffset = outputOffset;

    int lastByteOffset;
    DecodeOutcome outcome;
    boolean finished;
    // Each pass runs one block until it ends or switches mode. A mode switch moves the offset, so
    // the next pass decodes in the new mode.
    do {
      lastByteOffset = decoder.byteOffset;
      int blockMode = decoder.mode;
      // Mode 2 is the 5/6-bit block and mode 3 the 5/7/8-bit block. Every other value, including
      // the starting 1, uses the numeric branch at the end.
      if (blockMode == 2) {
        // 5/6-bit character block
        while (true) {
          int offset = decoder.byteOffset;
          int size = bits.getSize();
          boolean stillAlphanumeric = false;
          // A character is valid if its 5-bit value is 5..15 or its 6-bit value is 16..62.
          // Anything else is tested below as a mode latch.
          if (offset + 5 <= size) {
            int fiveBits = readBits(offset, 5, bits);
            if (fiveBits >= 5 && fiveBits < 16) {
              stillAlphanumeric = true;
            } else if (offset + 6 <= size) {
              int sixBits = readBits(offset, 6, bits);
              stillAlphanumeric = sixBits >= 16 && sixBits < 63;
            }
          }

          if (stillAlphanumeric) {
            int symbolPosition = readBits(offset, 5, bits);
            CharPair charPair;
            // The 5-bit value 15 gives the end marker '$', which ends the field and is never added
            // to the text.
            if (symbolPosition == 15) {
              charPair = new CharPair(offset + 5, '$');
            } else if (symbolPosition >= 5 && symbolPosition < 15) {
              // Values 5..14 plus 43 give the char codes 48..57. For example, 7 gives (char)50,
              // which is '2'.
              charPair = new CharPair(offset + 5, (char) (symbolPosition + 43));
            } else {
              int sixBits = readBits(offset, 6, bits);
              // 6-bit values 32..57 plus 33 give the char codes 65..90. For example, 40 gives
              // (char)73.
              if (sixBits >= 32 && sixBits < 58) {
                charPair = new CharPair(offset + 6, (char) (sixBits + 33));
              } else {
                int unicodePoint;
                switch (sixBits) {
                  case 58:
                    unicodePoint = 42;
                    break;
                  case 59:
                    unicodePoint = 44;
                    break;
                  case 60:
                    unicodePoint = 45;
                    break;
                  case 61:
                    unicodePoint = 46;
                    break;
                  case 62:
                    unicodePoint = 47;
                    break;
                  default:
                    throw new IllegalStateException("Decoding invalid alphanumeric value: " + sixBits);
                }
                charPair = new CharPair(offset + 6, (char) unicodePoint);
              }
            }

            // The offset moves to just past the character, whether it took 5 or 6 bits.
            int nextCharOffset = decoder.byteOffset = charPair.nextCharOffset;
            char ch = charPair.ch;
            if (ch == '$') {
              DecodedText decodedText = new DecodedText(nextCharOffset, builder.toString());
              outcome = new DecodeOutcome(decodedText, true);
              break;
            }

            builder.append(ch);
            continue;
          }

          // three zero bits switch to the numeric block
          int latchEnd = offset + 3;
          boolean toNumeric = false;
          if (latchEnd <= size) {
            toNumeric = true;
            for (int i = offset; i < latchEnd; ++i) {
              if (bits.get(i)) {
                toNumeric = false;
                break;
              }
            }
          }

          // The numeric latch takes priority over the 5-bit latch that canEndAt looks for. When
          // neither matches, the offset does not move, so the outer loop stops.
          if (toNumeric) {
            decoder.byteOffset += 3;
            decoder.mode = 1;
          } else if (this.canEndAt(decoder.byteOffset)) {
            // The 5-bit latch is clamped to the end of the data so the offset never passes
            // the bit count.
            if (decoder.byteOffset + 5 < size) {
              decoder.byteOffset += 5;
            } else {
              decoder.byteOffset = size;
            }
            // The 5-bit latch in this block leads to mode 3, and the one in mode 3 leads back to
            // 2.
            decoder.mode = 3;
          }

          // An unfinished outcome carries no decoded text, so the outer loop goes on in the new
          // mode, or stops if nothing moved.
          outcome = new DecodeOutcome();
          break;
        }
      } else if (blockMode == 3) {
        // 5/7/8-bit character block
        while (true) {
          int offset = decoder.byteOffset;
          int size = bits.getSize();
          boolean stillIso = false;
          // Tries widths 5, 7 and 8 in turn, and a wider one only when the narrower value is out
          // of range and enough bits remain.
          if (offset + 5 <= size) {
            int fiveBits = readBits(offset, 5, bits);
            if (fiveBits >= 5 && fiveBits < 16) {
              stillIso = true;
            } else if (offset + 7 <= size) {
              int sevenBits = readBits(offset, 7, bits);
              if (sevenBits >= 64 && sevenBits < 116) {
                stillIso = true;
              } else if (offset + 8 <= size) {
                int eightBits = readBits(offset, 8, bits);
                stillIso = eightBits >= 232 && eightBits < 253;
              }
            }
          }

          if (stillIso) {
            int symbolPosition = readBits(offset, 5, bits);
            CharPair charPair;
            if (symbolPosition == 15) {
              charPair = new CharPair(offset + 5, '$');
            } else if (symbolPosition >= 5 && symbolPosition < 15) {
              charPair = new CharPair(offset + 5, (char) (symbolPosition + 43));
            } else {
              // 7-bit values 64..89 become char codes 65..90, and 90..115 become 97..122. For
              // example, 70 gives (char)71.
              int sevenBits = readBits(offset, 7, bits);
              if (sevenBits >= 64 && sevenBits < 90) {
                charPair = new CharPair(offset + 7, (char) (sevenBits + 1));
              } else if (sevenBits >= 90 && sevenBits < 116) {
                charPair = new CharPair(offset + 7, (char) (sevenBits + 7));
              } else {
                int unicodePoint;
                switch (readBits(offset, 8, bits)) {
                  case 232:
                    unicodePoint = 33;
                    break;
                  case 233:
                    unicodePoint = 34;
                    break;
                  case 234:
                    unicodePoint = 37;
                    break;
                  case 235:
                    unicodePoint = 38;
                    break;
                  case 236:
                    unicodePoint = 39;
                    break;
                  case 237:
                    unicodePoint = 40;
                    break;
                  case 238:
                    unicodePoint = 41;
                    break;
                  case 239:
                    unicodePoint = 42;
                    break;
                  case 240:
                    unicodePoint = 43;
                    break;
                  case 241:
                    unicodePoint = 44;
                    break;
                  case 242:
                    unicodePoint = 45;
                    break;
                  case 243:
                    unicodePoint = 46;
                    break;
                  case 244:
                    unicodePoint = 47;
                    break;
                  case 245:
                    unicodePoint = 58;
                    break;
                  case 246:
                    unicodePoint = 59;
                    break;
                  case 247:
                    unicodePoint = 60;
                    break;
                  case 248:
                    unicodePoint = 61;
                    break;
                  case 249:
                    unicodePoint = 62;
                    break;
                  case 250:
                    unicodePoint = 63;
                    break;
                  case 251:
                    unicodePoint = 95;
                    break;
                  case 252:
                    unicodePoint = 32;
                    break;
                  default:
                    // An 8-bit value outside 232..252 cannot get this far, because the range check
                    // above already excluded it.
                    throw FormatException.getFormatInstance();
                }
                charPair = new CharPair(offset + 8, (char) unicodePoint);
              }
            }

            int nextCharOffset = decoder.byteOffset = charPair.nextCharOffset;
            char ch = charPair.ch;
            if (ch == '$') {
              DecodedText decodedText = new DecodedText(nextCharOffset, builder.toString());
              outcome = new DecodeOutcome(decodedText, true);
              break;
            }

            builder.append(ch);
            continue;
          }

          // three zero bits switch to the numeric block
          int latchEnd = offset + 3;
          boolean toNumeric = false;
          if (latchEnd <= bits.getSize()) {
            toNumeric = true;
            for (int i = offset; i < latchEnd; ++i) {
              if (bits.get(i)) {
                toNumeric = false;
                break;
              }
            }
          }

          if (toNumeric) {
            decoder.byteOffset += 3;
            decoder.mode = 1;
          } else if (this.canEndAt(decoder.byteOffset)) {
            if (decoder.byteOffset + 5 < bits.getSize()) {
              decoder.byteOffset += 5;
            } else {
              decoder.byteOffset = bits.getSize();
            }
            decoder.mode = 2;
          }

          // Same as the other block: the offset moves only if a latch matched.
          outcome = new DecodeOutcome();
          break;
        }
      } else {
        // numeric block: two digits per 7-bit value, 10 ends the field
        while (true) {
          int offset = decoder.byteOffset;
          int size = bits.getSize();
          boolean stillNumeric;
          // With seven or more bits left, the pair is numeric unless its first four bits are all
          // zero. With four to six bits left, a short 4-bit form is read.
          if (offset + 7 <= size) {
            stillNumeric = false;
            for (int i = offset; i < offset + 3; ++i) {
              if (bits.get(i)) {
                stillNumeric = true;
                break;
              }
            }
            if (!stillNumeric) {
              stillNumeric = bits.get(offset + 3);
            }
          } else {
            // Fewer than four bits cannot hold a numeric value, so they go to the latch check
            // below.
            stillNumeric = offset + 4 <= size;
          }

          if (stillNumeric) {
            int nextOffset = offset + 7;
            BlockState numeric;
            // With too few bits left for a 7-bit pair, the offset jumps to the end of the data.
            if (nextOffset > size) {
              int fourBits = readBits(offset, 4, bits);
              if (fourBits == 0) {
                // A short value of 0 means two end markers, so the field ends with no digit added.
                numeric = new BlockState(size, 10, 10);
              } else {
                // A short value of v gives the single digit v-1 followed by an end marker. For
                // example, 5 gives "4" and ends the field.
                numeric = new BlockState(size, fourBits - 1, 10);
              }
            } else {
              // Subtracting 8 leaves a number in 0..120 that encodes two digits, as quotient and
              // remainder by 11; the value 10 means end of field. For example, 45 gives 37, which
              // splits into 3 and 4 and appends "34".
              int sevenBits = readBits(offset, 7, bits) - 8;
              numeric = new BlockState(nextOffset, sevenBits / 11, sevenBits % 11);
            }

            int nextIndex = numeric.nextIndex;
            decoder.byteOffset = nextIndex;
            int secondDigit = numeric.secondDigit;
            int firstDigit = numeric.firstDigit;
            // A leading end marker ends the field. If the second digit is a real digit, it is
            // returned as the carried value instead of being added to the text.
            if (firstDigit == 10) {
              DecodedText decodedText;
              if (secondDigit == 10) {
                decodedText = new DecodedText(nextIndex, builder.toString());
              } else {
                decodedText = new DecodedText(nextIndex, secondDigit, builder.toString());
              }
              outcome = new DecodeOutcome(decodedText, true);
            } else {
              builder.append(firstDigit);
              // Only a pair of two real digits keeps the block going. A real digit followed by the
              // end marker closes the field after adding the digit.
              if (secondDigit != 10) {
                builder.append(secondDigit);
                continue;
              }

              DecodedText decodedText = new DecodedText(decoder.byteOffset, builder.toString());
              outcome = new DecodeOutcome(decodedText, true);
            }
          } else {
            // four zero bits (or the end of the data) switch to the 5/6-bit block
            if (offset + 1 <= size) {
              boolean allZero = true;
              for (int i = 0; i < 4 && i + offset < size; ++i) {
                if (bits.get(i + offset)) {
                  allZero = false;
                  break;
                }
              }
              // Fewer than four remaining bits count when they are all zero. The offset still
              // moves by 4, and that move ends the segment at the next pass.
              if (allZero) {
                decoder.mode = 2;
                decoder.byteOffset += 4;
              }
            }

            // Without a latch the offset stays the same, so the outer loop stops here.
            outcome = new DecodeOutcome();
          }
          break;
        }
      }

      finished = outcome.finished;
    } while (lastByteOffset != decoder.byteOffset && !finished);

    // A carried digit is passed on only from a finished field. Otherwise just the text and the
    // final offset are returned.
    DecodedText trailing = outcome.decoded;
    if (trailing != null && trailing.hasValue) {
      String text = builder.toString();
      int val = trailing.value;
      return new DecodedText(decoder.byteOffset, val, text);
    } else {
      String text = builder.toString();
      return new DecodedText(decoder.byteOffset, text);
    }
  }

  /**
   * Looks for the 5-bit pattern 00100 at outputOffset. Near the end, missing bits are treated as
   * matching, so two remaining zero bits already return true. An offset with no bits left returns
   * false.
   */
  public boolean canEndAt(int outputOffset) {
    BitArray bits = (BitArray) this.second;
    if (outputOffset + 1 > bits.getSize()) {
      return false;
    } else {
      // Bit 2 must be set and bits 0, 1, 3 and 4 must be clear, checked only as far as the data
      // reaches.
      for(int i = 0; i < 5 && i + outputOffset < bits.getSize(); ++i) {
        if (i == 2) {
          if (!bits.get(outputOffset + 2)) {
            return false;
          }
        } else if (bits.get(outputOffset + i)) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * The close button has no listener; tapping it just dismisses the dialog.
   */
  public void showDialog(String title, String message) {
    this.createDialogBuilder().setTitle(title).setMessage(message)
            .setPositiveButton(Strings.get("Schließen"), null).show();
  }

  public void appendChar(char c) {
    ((StringBuilder)this.first).append((char)(c & 255));
  }

  /**
   * Moves the pending bytes into the result, decoding them with the current charset. An empty
   * buffer changes nothing.
   */
  public void flushBuffer() {
    Charset current = (Charset)this.third;
    Charset iso88591 = StandardCharsets.ISO_8859_1;
    // In ISO-8859-1 each buffered char is already its own code point, so no conversion is needed.
    if (current.equals(iso88591)) {
      if (((StringBuilder)this.first).length() > 0) {
        if (this.second == null) {
          // The first flush takes over the pending builder itself as the result, and a new builder
          // takes its place.
          this.second = this.first;
          this.first = new StringBuilder();
        } else {
          ((StringBuilder)this.second).append(this.first);
          this.first = new StringBuilder();
        }
      }
    } else if (((StringBuilder)this.first).length() > 0) {
      // Because appendChar keeps chars below 256, encoding back to ISO-8859-1 recovers the exact
      // bytes. Those bytes are then decoded in the current charset; under UTF-8, bytes C3 A4
      // become one 'ä'.
      byte[] bytes = ((StringBuilder)this.first).toString().getBytes(iso88591);
      this.first = new StringBuilder();
      if (this.second == null) {
        this.second = new StringBuilder(new String(bytes, current));
      } else {
        ((StringBuilder)this.second).append(new String(bytes, current));
      }
    }

  }

  /**
   * Reads one module at row x and column y of the data grid after wrapping out-of-range positions,
   * and marks it in the second grid as read. readCodeword passes its column argument as x and
   * nbColumns as nbRows, so go by argument position, not name.
   */
  public boolean getModuleBit(int x, int y, int nbRows, int nbColumns) {
    // A negative row wraps to the bottom and shifts the column by 4 - ((nbRows+4) & 7). With 14
    // rows, x = -2 becomes 12 and y moves by 2.
    if (x < 0) {
      x += nbRows;
      y += 4 - (nbRows + 4 & 7);
    }

    // A negative column wraps in the same way and shifts the row by 4 - ((nbColumns+4) & 7). This
    // check runs after the row wrap, so it sees the already shifted column.
    if (y < 0) {
      y += nbColumns;
      x += 4 - (nbColumns + 4 & 7);
    }

    // Catches a row pushed to nbRows or beyond by the column wrap above. Columns get no such upper
    // check.
    if (x >= nbRows) {
      x -= nbRows;
    }

    ((BitMatrix)this.second).set(y, x);
    // Both grids take (column, row), so y comes first.
    return ((BitMatrix)this.first).get(y, x);
  }

  /**
   * Packs eight modules into one codeword, most significant first, in this order: (-2,-2),
   * (-2,-1), (-1,-2), (-1,-1), (-1,0), (0,-2), (0,-1), (0,0) relative to the given position. Only
   * the last module set gives 1, and only the first gives 128.
   */
  public int readCodeword(int column, int row, int nbColumns, int nbRows) {
    // Each read also marks its module in the second grid, so calling this once per codeword
    // records every module used.
    boolean bit = this.getModuleBit(column - 2, row - 2, nbColumns, nbRows);
    int currentByte = 0 | (bit ? 1 : 0);
    currentByte <<= 1;
    if (this.getModuleBit(column - 2, row - 1, nbColumns, nbRows)) {
      currentByte |= 1;
    }

    currentByte <<= 1;
    if (this.getModuleBit(column - 1, row - 2, nbColumns, nbRows)) {
      currentByte |= 1;
    }

    currentByte <<= 1;
    if (this.getModuleBit(column - 1, row - 1, nbColumns, nbRows)) {
      currentByte |= 1;
    }

    currentByte <<= 1;
    if (this.getModuleBit(column - 1, row, nbColumns, nbRows)) {
      currentByte |= 1;
    }

    currentByte <<= 1;
    if (this.getModuleBit(column, row - 2, nbColumns, nbRows)) {
      currentByte |= 1;
    }

    currentByte <<= 1;
    if (this.getModuleBit(column, row - 1, nbColumns, nbRows)) {
      currentByte |= 1;
    }

    currentByte <<= 1;
    if (this.getModuleBit(column, row, nbColumns, nbRows)) {
      currentByte |= 1;
    }

    // The value is in 0..255, since exactly eight bits were shifted in.
    return currentByte;
  }
}
