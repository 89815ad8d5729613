/*
 * Keeps device passes in a versioned JSON archive written through AtomicFile, and copies PDF
 * certificates into a per-device folder under the app's files directory. Each method that changes
 * the archive holds the static lock, reads the whole list with readArchive, checks entries through
 * normalizeDevice and the duplicate checks, and writes the whole list back with writeArchive.
 * writeArchive then reads the file again to confirm it. loadDevices and findDevice read under the
 * same lock and never write. lastError is cleared after a successful call, and loadDevices sets it
 * to a message when the archive cannot be read.
 */
package app.ui2;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStore {
  /**
   * Static, so every DeviceStore instance shares one monitor. updateDeviceWith takes it again
   * through updateDevice and findDevice, which works because Java monitors are reentrant.
   */
  public static final Object lock = new Object();
  /**
   * 2 MiB, enforced both when reading the archive and before writing it.
   */
  private static final long MAX_ARCHIVE_BYTES = 2097152L;
  /**
   * 25 MiB, checked while a certificate is streamed, so a larger file is refused before it is
   * fully copied.
   */
  private static final long MAX_CERTIFICATE_BYTES = 25L * 1048576L;
  public final Context context;
  public final AtomicFile devicesFile;
  public final File certificatesDir;
  /**
   * Volatile, so a thread reading the message outside the lock sees the latest write.
   */
  public volatile String lastError = "";

  /**
   * Rejects config when an entry with a different name in the same demo or real group has the same
   * pointId. The entry with the same name is skipped, so an update does not clash with its own
   * stored version. The break is reached only if the Failures call returns.
   */
  public static void checkDuplicateAddress(
      final RuleConfig config, final ArrayList<RuleConfig> all) {
    for (final RuleConfig existing : all) {
      if (!existing.name.equals(config.name)
          && existing.demo == config.demo
          && existing.pointId.equals(config.pointId)) {
        Failures.throwIllegalArgument(
            "Diese Bluetooth-Adresse ist bereits einem anderen Gerätepass zugeordnet.");
        break;
      }
    }
  }

  /**
   * Keeps the application context, and both storage paths below are resolved from its files
   * directory.
   */
  public DeviceStore(final ContextWrapper wrapper) {
    context = wrapper.getApplicationContext();
    if (context == null) {
      Failures.throwIllegalArgument("Der App-Kontext fehlt.");
      // If that call returns, throwing null raises a NullPointerException, so construction never
      // continues without a context.
      throw null;
    }
    // AtomicFile may leave a ".bak" sibling of this file, and readArchive checks for it before
    // treating a missing archive as empty.
    devicesFile = new AtomicFile(new File(context.getFilesDir(), "devices-v1.json"));
    certificatesDir = new File(context.getFilesDir(), "certificates");
  }

  /**
   * Control characters become spaces, then the result is trimmed and cut to maxLength characters.
   * For example, "  A\tB\n" becomes "  A B " and then "A B". Null gives the empty string.
   */
  public static String sanitizeText(int maxLength, final String text) {
    if (text == null) {
      return "";
    }
    final String s = text.replaceAll("[\\p{Cntrl}]", " ").trim();
    return s.length() <= maxLength ? s : s.substring(0, maxLength);
  }

  /**
   * Linear scan by the id held in name, returning the first match or -1.
   */
  public static int indexOfDevice(final ArrayList<RuleConfig> all, final String name) {
    for (int i = 0; i < all.size(); ++i) {
      if (all.get(i).name.equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Opens the file with PdfRenderer and accepts it only if it has at least one page. PdfRenderer
   * throws SecurityException for password-protected documents, and both kinds of runtime failure
   * are turned into IOException, so callers handle one exception type. The IOException for zero
   * pages is not caught by these handlers.
   */
  public static void validatePdfFile(final File file) throws IOException {
    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
      try (PdfRenderer renderer = new PdfRenderer(fd)) {
        if (renderer.getPageCount() >= 1) {
          return;
        }
      }
      throw new IOException("Die PDF enthält keine lesbare Seite.");
    } catch (final SecurityException error) {
      throw new IOException(
          "Passwortgeschützte PDFs werden in dieser Vorabfassung nicht unterstützt.", error);
    } catch (final IllegalArgumentException | IllegalStateException error) {
      throw new IOException("Die PDF konnte nicht als gültiges Dokument gelesen werden.", error);
    }
  }

  /**
   * Asks the content resolver for DISPLAY_NAME. A failed query or an empty cursor leaves the name
   * empty, and try-with-resources skips closing a null cursor.
   */
  public final String queryDisplayName(final Uri source) {
    String name = "";
    try (Cursor cursor =
        this.context
            .getContentResolver()
            .query(source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        name = cursor.getString(0);
      }
    } catch (final RuntimeException ignored) {
      // Ohne lesbaren Anzeigenamen wird der Standardname verwendet.
    }
    // Both separators are treated alike and only the last segment is kept. For example,
    // "dir\sub\a.pdf" becomes "a.pdf". An empty result falls back to the default name.
    name = (name != null ? name : "").replace('\\', '/');
    final int slash = name.lastIndexOf('/');
    if (slash >= 0) {
      name = name.substring(slash + 1);
    }
    name = sanitizeText(120, name);
    return name.isEmpty() ? "Prüfzeugnis.pdf" : name;
  }

  /**
   * Streams the source into target in 16 KiB chunks. It counts bytes against the 25 MiB cap and
   * collects the first five bytes to check for "%PDF-". target may hold partial data when this
   * throws, and attachCertificate removes it.
   */
  public final void copyPdfFrom(final Uri source, final File target) throws IOException {
    try (InputStream input = this.context.getContentResolver().openInputStream(source)) {
      // The return is reached only if the Failures call returns.
      if (input == null) {
        Failures.throwIoException("Die Dateiauswahl hat keinen lesbaren Inhalt geliefert.");
        return;
      }
      try (FileOutputStream output = new FileOutputStream(target)) {
        final byte[] buffer = new byte[16 * 1024];
        final byte[] header = new byte[5];
        long total = 0L;
        int headerFilled = 0;
        while (true) {
          int read = input.read(buffer);
          // A zero-length read does not mean the end of the stream. A single-byte read then either
          // finds end of stream or yields one byte, so the loop keeps making progress.
          if (read == 0) {
            final int single = input.read();
            if (single == -1) {
              break;
            }
            buffer[0] = (byte) single;
            read = 1;
          } else if (read == -1) {
            break;
          }
          total += read;
          // The limit is exact: 26,214,400 bytes pass, and one more byte throws before anything
          // from that chunk is written.
          if (total > MAX_CERTIFICATE_BYTES) {
            throw new IOException(
                "Das Prüfzeugnis ist größer als die erlaubten 25 MiB.");
          }
          // Fills the header from the start of each chunk until five bytes are gathered. For
          // example, reads of 3 and then 4 bytes copy 3 and then 2.
          final int copy = Math.min(read, header.length - headerFilled);
          if (copy > 0) {
            System.arraycopy(buffer, 0, header, headerFilled, copy);
            headerFilled += copy;
          }
          // Checked before the chunk that completes the header is written, so that chunk of a
          // non-PDF never reaches target.
          if (headerFilled == header.length
              && !(header[0] == '%'
                  && header[1] == 'P'
                  && header[2] == 'D'
                  && header[3] == 'F'
                  && header[4] == '-')) {
            throw new IOException("Die ausgewählte Datei ist keine PDF.");
          }
          output.write(buffer, 0, read);
        }
        // Fewer than five bytes in total means the source was empty or truncated.
        if (headerFilled < header.length) {
          throw new IOException("Die ausgewählte PDF ist leer oder unvollständig.");
        }
        // Forces the bytes to storage before attachCertificate renames the file into place.
        output.getFD().sync();
      }
    }
  }

  /**
   * Reads the whole archive into memory and refuses it once the next chunk would push it past 2
   * MiB.
   */
  public final ArrayList<RuleConfig> readArchive() throws IOException {
    final byte[] payload;
    try (InputStream input = devicesFile.openRead()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      while (true) {
        int read = input.read(chunk);
        if (read == -1) {
          break;
        }
        if (output.size() + read > MAX_ARCHIVE_BYTES) {
          throw new IOException("Die Gerätearchiv-Datei ist unerwartet groß.");
        }
        output.write(chunk, 0, read);
      }
      payload = output.toByteArray();
    } catch (final FileNotFoundException missing) {
      // An empty list is returned only when neither the base file nor its ".bak" exists. If a file
      // exists but cannot be opened, the error is rethrown, so it is never read as empty and later
      // overwritten.
      if (devicesFile.getBaseFile().exists()
          || new File(devicesFile.getBaseFile().getPath() + ".bak").exists()) {
        throw missing;
      }
      return new ArrayList<>();
    }
    // Parses version 1 only, with at most 1000 entries, each passed through normalizeDevice. JSON
    // and argument errors are turned into IOException.
    try {
      final JSONObject root = new JSONObject(new String(payload, StandardCharsets.UTF_8));
      if (root.getInt("version") != 1) {
        throw new IOException("Unbekannte Gerätearchiv-Version.");
      }
      final JSONArray values = root.getJSONArray("devices");
      if (values.length() > 1000) {
        throw new IOException("Zu viele gespeicherte Geräte.");
      }
      ArrayList<RuleConfig> all = new ArrayList<>();
      HashSet ids = new HashSet<>();
      final HashSet addressKeys = new HashSet<>();
      final HashSet confirmedMacs = new HashSet<>();
      for (int i = 0; i < values.length(); ++i) {
        final JSONObject value = values.getJSONObject(i);
        // JSON keys differ from field names (id→name, name→unit, model→sensorId, address→pointId,
        // and so on), and writeArchive must use the same mapping. Keys
        // read with getX are required: a missing one fails the whole archive.
        RuleConfig device = new RuleConfig();
        device.name = value.getString("id");
        device.unit = value.optString("name", "");
        device.sensorId = value.optString("model", "");
        // A stored name equal to the model id "MD-S261" is replaced by the display name from
        // MeasurementUtils.
        if (device.sensorId.equals("MD-S261") && device.unit.equals(device.sensorId)) {
          device.unit = MeasurementUtils.getModelDisplayName(device.sensorId);
        }
        device.pointId = value.getString("address");
        device.printedAddress = value.optString("printedAddress", "");
        device.serial = value.optString("serial", "");
        device.dialLabel = value.optString("dialLabel", "");
        device.photoPath = value.optString("photoPath", "");
        device.certificateName = value.optString("certificateName", "");
        device.certificatePath = value.optString("certificatePath", "");
        device.demo = value.getBoolean("demo");
        device.addressConfirmed = value.getBoolean("addressConfirmed");
        device.analog = value.getBoolean("analog");
        // org.json reports a missing key as null here. writeArchive omits the key for a null
        // color, so it reads back as null.
        device.channelColor = value.isNull("channelColor") ? null : value.getInt("channelColor");
        device.lower = value.getDouble("rangeMin");
        device.upper = value.getDouble("rangeMax");
        device.rangeUnit = value.optString("rangeUnit", "");
        // writeArchive leaves out both range keys when the unit is empty, and they read back as ""
        // and 0.
        device.rangeDecimals = value.optInt("rangeDecimals", 0);
        device.yellowFrom = value.getDouble("yellowFrom");
        device.redFrom = value.getDouble("redFrom");
        device.lastSeenAt = value.getLong("lastSeenAt");
        device = normalizeDevice(device);
        // The "demo:pointId" key lets the same pointId appear once among demo devices and once
        // among real ones. Repeated ids fail the whole archive.
        if (!ids.add(device.name) || !addressKeys.add(device.demo + ":" + device.pointId)) {
          throw new IOException("Mehrdeutige Einträge im Gerätearchiv.");
        }
        // Among real devices, a printedAddress may be confirmed only once.
        if (!device.demo
            && device.addressConfirmed
            && !confirmedMacs.add(device.printedAddress)) {
          throw new IOException("Doppelt bestätigte MAC-Adresse im Gerätearchiv.");
        }
        all.add(device);
      }
      return all;
    } catch (final JSONException | IllegalArgumentException error) {
      throw new IOException("Das Gerätearchiv enthält ungültige Daten.", error);
    }
  }

  /**
   * Serializes with the same key mapping readArchive expects. org.json's put throws JSONException
   * for NaN or infinite doubles, and that ends up here as an IOException.
   */
  public final void writeArchive(final ArrayList<RuleConfig> configs) throws IOException {
    byte[] bytes;
    try {
      JSONArray values = new JSONArray();
      for (RuleConfig config : configs) {
        JSONObject value = new JSONObject();
        value.put("id", config.name);
        value.put("name", config.unit);
        value.put("model", config.sensorId);
        value.put("address", config.pointId);
        value.put("printedAddress", config.printedAddress);
        value.put("serial", config.serial);
        value.put("dialLabel", config.dialLabel);
        value.put("photoPath", config.photoPath);
        value.put("certificateName", config.certificateName);
        value.put("certificatePath", config.certificatePath);
        value.put("demo", config.demo);
        value.put("addressConfirmed", config.addressConfirmed);
        value.put("analog", config.analog);
        if (config.channelColor != null) {
          // The same top-byte mask that normalizeDevice applies.
          value.put("channelColor", config.channelColor | 0xff000000);
        }
        value.put("rangeMin", config.lower);
        value.put("rangeMax", config.upper);
        if (!config.rangeUnit.isEmpty()) {
          value.put("rangeUnit", config.rangeUnit);
          value.put("rangeDecimals", config.rangeDecimals);
        }
        value.put("yellowFrom", config.yellowFrom);
        value.put("redFrom", config.redFrom);
        value.put("lastSeenAt", config.lastSeenAt);
        values.put(value);
      }
      JSONObject root = new JSONObject();
      root.put("version", 1);
      root.put("devices", values);
      bytes = root.toString().getBytes(StandardCharsets.UTF_8);
    } catch (JSONException error) {
      throw new IOException("Der Gerätepass konnte nicht gespeichert werden.", error);
    }
    if (bytes.length > MAX_ARCHIVE_BYTES) {
      // The return is reached only if the Failures call returns.
      Failures.throwIoException("Das Gerätearchiv ist zu groß.");
      return;
    }
    FileOutputStream output = null;
    try {
      output = devicesFile.startWrite();
      output.write(bytes);
      devicesFile.finishWrite(output);
      // finishWrite has committed and closed the stream, so the catch below must not call
      // failWrite on it.
      output = null;
      // Reads the committed file back and compares it byte for byte. A mismatch throws after the
      // file has already been replaced.
      if (!Arrays.equals(bytes, devicesFile.readFully())) {
        throw new IOException("Die gespeicherten Gerätedaten konnten nicht bestätigt werden.");
      }
    } catch (IOException error) {
      // output is null if startWrite itself failed or the write was already committed, and then
      // there is no write to abort.
      if (output != null) {
        devicesFile.failWrite(output);
      }
      throw error;
    }
  }

  /**
   * On a read failure this returns an empty list and records the reason. The writing methods call
   * readArchive themselves, so they fail on the same error instead of saving this empty list.
   */
  public final ArrayList<RuleConfig> loadDevices() {
    synchronized (DeviceStore.lock) {
      try {
        final ArrayList<RuleConfig> list = this.readArchive();
        this.lastError = "";
        return list;
      }
      catch (final IOException ex) {
        this.lastError = "Das Gerätearchiv konnte nicht gelesen werden. Es wird nicht überschrieben. " + ex.getMessage();
        return new ArrayList<>();
      }
    }
  }
  
  /**
   * Reads the whole archive on each call. It returns null both for an unknown id and for an
   * unreadable archive.
   */
  public final RuleConfig findDevice(final String id) {
    for (final RuleConfig device : this.loadDevices()) {
      if (device.name.equals(id)) {
        return device;
      }
    }
    return null;
  }

  /**
   * Copies a PDF from a content URI into the device's folder and stores its path and display name;
   * other URIs are refused. Only certificateName and certificatePath change. They are applied to the stored entry, not
   * to the other fields of the given device, and are copied back to it after the archive is saved.
   */
  public final void attachCertificate(final RuleConfig device, final Uri source) throws IOException {
    // Only content URIs are accepted. Everything else falls through to the rejection at the end.
    if (source != null && "content".equals(source.getScheme())) {
      synchronized (DeviceStore.lock) {
        final ArrayList<RuleConfig> all = this.readArchive();
        // Validates the caller's copy so that id, group and duplicate checks run against current
        // data, even though only the stored entry's copy is changed.
        final RuleConfig normalized = this.normalizeDevice(device);
        final int index = indexOfDevice(all, normalized.name);
        if (index < 0) {
          throw new IllegalArgumentException("Dieser Gerätepass ist nicht mehr vorhanden.");
        }
        if (all.get(index).demo != normalized.demo) {
          throw new IllegalArgumentException("Demo-Geräte und echte Geräte bleiben getrennt.");
        }
        MeasurementUtils.checkDuplicateMac(normalized, all);
        checkDuplicateAddress(normalized, all);
        final RuleConfig updated = all.get(index).copy();
        final File directory = new File(this.certificatesDir, updated.name);
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IOException("Der lokale Zeugnisordner konnte nicht angelegt werden.");
        }
        // Random names keep earlier certificates apart. The ".part" suffix means an unfinished
        // copy never carries the ".pdf" ending that normalizeDevice requires.
        final File partial = new File(directory, UUID.randomUUID() + ".part");
        final File target = new File(directory, UUID.randomUUID() + ".pdf");
        boolean committed = false;
        boolean referenced = false;
        try {
          final String displayName = this.queryDisplayName(source);
          this.copyPdfFrom(source, partial);
          validatePdfFile(partial);
          // The file only receives its final name after copying and page validation have
          // succeeded.
          if (!partial.renameTo(target)) {
            throw new IOException("Das Prüfzeugnis konnte nicht dauerhaft gespeichert werden.");
          }
          updated.certificateName = displayName;
          updated.certificatePath = target.getCanonicalPath();
          all.set(index, updated);
          // Sobald die Liste auf die PDF verweist, bleibt sie auch bei einem Schreibfehler erhalten.
          referenced = true;
          this.writeArchive(all);
          // The caller's object is updated only after the archive write has been confirmed.
          device.certificateName = updated.certificateName;
          device.certificatePath = updated.certificatePath;
          committed = true;
          this.lastError = "";
        }
        catch (final SecurityException error) {
          throw new IOException("Die ausgewählte PDF konnte nicht gelesen werden.", error);
        }
        finally {
          // The partial file is removed on every path. target is deleted only if no list ever
          // pointed to it.
          if (partial.exists()) {
            partial.delete();
          }
          if (!committed && !referenced && target.exists()) {
            target.delete();
          }
        }
      }
      return;
    }
    Failures.throwIllegalArgument("Bitte eine PDF über die Dateiauswahl auswählen.");
  }
  
  /**
   * SneakyThrows lets the IOExceptions from readArchive and writeArchive escape without a throws
   * clause.
   */
  @SneakyThrows
  public final RuleConfig registerDevice(final String rawAddress, final String name, final String model, final boolean demo) {
    synchronized (DeviceStore.lock) {
      // Matches on the normalized address within the demo or real group.
      final String address = MeasurementUtils.normalizeDeviceId(rawAddress, demo);
      final ArrayList<RuleConfig> all = this.readArchive();
      RuleConfig device = MeasurementUtils.findDeviceByAddress(all, address, demo);
      File delete = null;
      if (device == null) {
        // Same 1000-entry ceiling that readArchive enforces.
        if (all.size() >= 1000) {
          throw new IOException("Das lokale Gerätearchiv enthält bereits 1000 Geräte.");
        }
        device = new RuleConfig();
        device.name = UUID.randomUUID().toString();
        device.demo = demo;
        device.pointId = address;
        device.unit = sanitizeText(120, name);
        device.sensorId = sanitizeText(80, model);
        all.add(device);
      }
      else {
        // For a real device whose stored pointId differs, the file returned by storeDevicePhoto is
        // deleted only after the archive write succeeds.
        if (!demo && !device.pointId.equals(address)) {
          delete = MeasurementUtils.storeDevicePhoto(this.context, device, address);
        }
        device.pointId = address;
        // For a known device, name and model are filled only when empty, so values already stored
        // are kept.
        if (device.unit.isEmpty()) {
          device.unit = sanitizeText(120, name);
        }
        if (device.sensorId.isEmpty()) {
          device.sensorId = sanitizeText(80, model);
        }
      }
      device.lastSeenAt = System.currentTimeMillis();
      this.writeArchive(all);
      if (delete != null) {
        delete.delete();
      }
      this.lastError = "";
      // Returns a copy detached from the list that was written.
      return device.copy();
    }
  }
  
  /**
   * Replaces the stored entry with the normalized copy. The duplicate checks run while the old
   * entry is still in the list, and checkDuplicateAddress skips it by name.
   */
  public final void updateDevice(final RuleConfig device) throws IOException {
    synchronized (DeviceStore.lock) {
      final ArrayList<RuleConfig> all = this.readArchive();
      final RuleConfig normalized = this.normalizeDevice(device);
      final int index = indexOfDevice(all, normalized.name);
      if (index < 0) {
        throw new IllegalArgumentException("Dieser Gerätepass ist nicht mehr vorhanden.");
      }
      if (all.get(index).demo != normalized.demo) {
        throw new IllegalArgumentException("Demo-Geräte und echte Geräte bleiben getrennt.");
      }
      MeasurementUtils.checkDuplicateMac(normalized, all);
      checkDuplicateAddress(normalized, all);
      all.set(index, normalized);
      this.writeArchive(all);
      this.lastError = "";
    }
  }
  
  /**
   * The consumer edits a copy, for example new AnalogFlagSetter(true). updateDevice then re-reads
   * and validates the archive. The result is the stored normalized form, or null if the re-read in
   * findDevice fails.
   */
  public final RuleConfig updateDeviceWith(final String id, final Consumer consumer) throws IOException {
    synchronized (DeviceStore.lock) {
      final ArrayList<RuleConfig> all = this.readArchive();
      final int index = indexOfDevice(all, id);
      if (index < 0) {
        throw new IOException("Der Gerätepass ist nicht mehr vorhanden.");
      }
      RuleConfig device = all.get(index).copy();
      consumer.accept(device);
      // The id is the lookup key, so changing it is refused.
      if (!id.equals(device.name)) {
        throw new IOException("Die Gerätekennung darf nicht geändert werden.");
      }
      this.updateDevice(device);
      return this.findDevice(id);
    }
  }
  
  /**
   * Returns a validated, normalized copy and never modifies the argument. Each rejection goes
   * through Failures.throwIllegalArgument, and the trailing null is reached only if that call returns.
   */
  public final RuleConfig normalizeDevice(final RuleConfig device) throws IOException {
    final RuleConfig copy = device.copy();
    copy.name = MeasurementUtils.validateUuid(copy.name);
    copy.pointId = MeasurementUtils.normalizeDeviceId(copy.pointId, copy.demo);
    copy.unit = sanitizeText(120, copy.unit);
    copy.sensorId = sanitizeText(80, copy.sensorId);
    copy.serial = sanitizeText(160, copy.serial);
    copy.dialLabel = sanitizeText(40, copy.dialLabel);
    copy.photoPath = MeasurementUtils.validatePhotoPath(this.context, copy, copy.photoPath);
    copy.printedAddress = sanitizeText(30, copy.printedAddress);
    if (!copy.printedAddress.isEmpty()) {
      copy.printedAddress = MeasurementUtils.normalizeMac(copy.printedAddress);
    }
    // Checks run in order, and only the first failing one is reported.
    if (copy.demo && copy.addressConfirmed) {
      Failures.throwIllegalArgument("Virtuelle Geräte besitzen keinen bestätigten Geräteaufdruck.");
    }
    else if (copy.addressConfirmed && copy.printedAddress.isEmpty()) {
      Failures.throwIllegalArgument("Bitte zuerst die MAC-Adresse vom Geräteaufdruck eintragen.");
    }
    else if (!Double.isFinite(copy.lower) || !Double.isFinite(copy.upper) || copy.upper <= copy.lower || !Double.isFinite(copy.yellowFrom) || !Double.isFinite(copy.redFrom)) {
      Failures.throwIllegalArgument("Messbereich und Farbgrenzen müssen gültige Zahlen enthalten.");
    }
    else {
      // An unknown unit or a decimal count outside 0..5 is reset to "" and 0 rather than rejected.
      if (!PressureUnits.isKnownUnit(copy.rangeUnit) || copy.rangeDecimals < 0 || copy.rangeDecimals > 5) {
        copy.rangeUnit = "";
        copy.rangeDecimals = 0;
      }
      if (copy.lastSeenAt < 0L) {
        Failures.throwIllegalArgument("Die Gerätezeit ist ungültig.");
      }
      else {
        if (copy.channelColor != null) {
          // Sets the top eight bits, the same as the 0xff000000 mask in writeArchive.
          copy.channelColor |= -16777216;
        }
        copy.certificateName = sanitizeText(120, copy.certificateName);
        // A null path counts as empty, and an empty path also clears the name.
        if (copy.certificatePath == null) {
          copy.certificatePath = "";
        }
        if (copy.certificatePath.isEmpty()) {
          copy.certificateName = "";
          return copy;
        }
        // Canonical paths resolve ".." and symbolic links. The appended separator stops a
        // neighbouring folder from passing the prefix check: for device folder
        // /files/certificates/abc, the path /files/certificates/abcd/x.pdf fails.
        final File deviceDir = new File(this.certificatesDir, copy.name).getCanonicalFile();
        final File certificateFile = new File(copy.certificatePath).getCanonicalFile();
        if (certificateFile.getPath().startsWith(deviceDir.getPath() + File.separator) && certificateFile.getName().endsWith(".pdf")) {
          copy.certificatePath = certificateFile.getAbsolutePath();
          return copy;
        }
        Failures.throwIllegalArgument("Das Prüfzeugnis liegt nicht im privaten Geräteordner.");
      }
    }
    return null;
  }
}
