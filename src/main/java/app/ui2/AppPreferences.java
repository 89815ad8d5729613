/*
 * Wraps the app's private "preferences" SharedPreferences file, turning stored values into clamped
 * display settings and theme colors. Every color reads isDarkMode, which follows the stored
 * themeMode and, for "system", the device night mode. The monochrome and high-contrast switches
 * can replace colors with the single monochrome color. Setters write asynchronously with apply,
 * except that language goes to Strings.applyLanguage and is not stored here. Static helpers check
 * ringtone URIs, clamp values, and import a brand logo: they read the picked image with a size
 * cap, decode it downsampled, save it as PNG in app storage and record its path with a synchronous
 * commit.
 */
package app.ui2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import de.lanlerel.messen.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class AppPreferences {
    public final Context context;
    public final SharedPreferences prefs;

    /**
     * Both constructors keep the application context, not the passed wrapper or activity, and open
     * the same private "preferences" file.
     */
    public AppPreferences(ContextWrapper wrapper) {
        context = wrapper.getApplicationContext();
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public AppPreferences(LocaleBaseActivity activity) {
        context = activity.getApplicationContext();
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public float getFontScale() {
        // The stored scale is clamped to 0.7..1.6 with default 1, so a stored 2.0 reads as 1.6 and
        // 0.5 reads as 0.7.
        return Math.max(0.7f, Math.min(1.6f, prefs.getFloat("fontScale", 1f)));
    }

    public boolean isBold() {
        return prefs.getBoolean("bold", false);
    }

    public boolean isReduceMotion() {
        return prefs.getBoolean("reduceMotion", false);
    }

    public int getNavigationHeight() {
        // Clamped to 32..80 with default 52, so a stored 100 reads as 80 and 10 reads as 32.
        return Math.max(32, Math.min(80, prefs.getInt("navigationHeight", 52)));
    }

    public boolean isHighContrast() {
        return prefs.getBoolean("highContrast", false);
    }

    public boolean isDarkMode() {
        // "dark" always gives true, and "system" checks the night bit of the current
        // configuration's uiMode. Any other stored value gives false.
        return prefs.getString("themeMode", "system").equals("dark")
                || (prefs.getString("themeMode", "system").equals("system")
                        && (context.getResources().getConfiguration().uiMode
                                        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                                == android.content.res.Configuration.UI_MODE_NIGHT_YES);
    }

    public boolean isMonochrome() {
        return prefs.getBoolean("monochrome", false);
    }

    public int getMonochromeColor() {
        // Picks one of two fixed colors by theme. It is the shared replacement color for
        // monochrome mode in the accent group and for high-contrast mode in text and highlight.
        return isDarkMode() ? 0xFFF5F8FD : 0xFF142F49;
    }

    public int getAccentColor() {
        // Accent, header, border and warning colors all follow one pattern: monochrome wins,
        // otherwise a fixed dark or light theme color. High contrast does not affect them.
        return isMonochrome() ? getMonochromeColor() : isDarkMode() ? 0xFF9BCAFF : 0xFF1456A0;
    }

    public int getHeaderColor() {
        return isMonochrome() ? getMonochromeColor() : isDarkMode() ? 0xFFFFA9BC : 0xFFA91E43;
    }

    public int getBorderColor() {
        return isMonochrome() ? getMonochromeColor() : isDarkMode() ? 0xFF87E6BA : 0xFF076846;
    }

    public int getWarningColor() {
        return isMonochrome() ? getMonochromeColor() : isDarkMode() ? 0xFFFFD17E : 0xFF855200;
    }

    public int getTextColor() {
        // Text and highlight colors react to high contrast but not to monochrome, the reverse of
        // the accent group.
        if (isHighContrast()) {
            return getMonochromeColor();
        }
        return isDarkMode() ? 0xFFCCD7E3 : 0xFF52627A;
    }

    public int getSurfaceColor() {
        // Surface and on-accent colors depend only on the theme and ignore both monochrome and
        // high contrast.
        return isDarkMode() ? 0xFF0D1520 : 0xFFF1F5FA;
    }

    public int getHighlightColor() {
        if (isHighContrast()) {
            return getMonochromeColor();
        }
        return isDarkMode() ? 0xFFC2CFDF : 0xFF52677D;
    }

    public int getOnAccentColor() {
        return isDarkMode() ? 0xFF192536 : 0xFFFFFFFF;
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setSetting(String key, String value) {
        // The language key is never written by this method. It goes to Strings.applyLanguage and
        // the method returns before the generic put.
        if (key.equals("language")) {
            Strings.applyLanguage(context, value);
            return;
        }
        prefs.edit().putString(key, value).apply();
    }

    public String getAlarmSoundUri() {
        // The empty default fails isValidContentUri, so an unset or invalid stored value falls
        // back to the system default notification sound URI.
        String value = prefs.getString("alarmSoundUri", "");
        if (isValidContentUri(value)) {
            return value;
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    }

    public void setRecordButtonPosition(float x, float y) {
        // Both coordinates are clamped and written in one edit, so they are stored together.
        prefs.edit()
                .putFloat("recordButtonX", clampUnit(x))
                .putFloat("recordButtonY", clampUnit(y))
                .apply();
    }

    public static float clampUnit(float value) {
        // A non-finite input maps to 1 instead of being clamped: 1.3 gives 1, -0.2 gives 0, and
        // NaN or infinity gives 1.
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 1f;
    }

    // Accepts only non-blank content:// or android.resource:// URIs with an authority
    // and without query, fragment or user info.
    public static boolean isValidContentUri(String value) {
        if (value == null) {
            return false;
        }
        // Scans code points with Character.isWhitespace, so a string made only of whitespace,
        // including non-ASCII spaces, counts as blank.
        boolean blank = true;
        for (int index = 0; index < value.length(); ) {
            int cp = value.codePointAt(index);
            if (!Character.isWhitespace(cp)) {
                blank = false;
                break;
            }
            index += Character.charCount(cp);
        }
        // Values longer than 2048 chars are rejected before parsing.
        if (blank || value.length() > 2048) {
            return false;
        }
        try {
            Uri uri = Uri.parse(value);
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    && !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
                return false;
            }
            String authority = uri.getAuthority();
            if (authority == null) {
                return false;
            }
            boolean authorityBlank = true;
            // The authority must exist and also contain at least one non-whitespace code point.
            for (int index = 0; index < authority.length(); ) {
                int cp = authority.codePointAt(index);
                if (!Character.isWhitespace(cp)) {
                    authorityBlank = false;
                    break;
                }
                index += Character.charCount(cp);
            }
            return !authorityBlank
                    && uri.getQuery() == null
                    && uri.getFragment() == null
                    && uri.getUserInfo() == null;
        } catch (RuntimeException ignored) {
            // Any runtime exception from parsing or from the URI getters is treated as an invalid
            // value.
            return false;
        }
    }

    public static int archiveDecimals(SharedPreferences prefs) {
        // Clamped to -1..8, and -1 is also the default when nothing is stored.
        return Math.max(-1, Math.min(8, prefs.getInt("archivePressureDecimals", -1)));
    }

    public static void saveBrandLogo(MainActivity activity, Uri uri)
            throws IOException {
            if (uri == null) {
                Failures.throwIoException("Kein Bild ausgewählt.");
                return;
            }
            byte[] encoded;
            // Reads the stream in 8 KiB chunks and keeps a running total, stopping with an
            // IOException once it passes 8 MiB (8,388,608 bytes). This means an oversized file is
            // never buffered whole.
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    // openInputStream can return null for some providers, so that case is reported
                    // as unreadable.
                    if (input == null) {
                        throw new IOException("Bild kann nicht gelesen werden.");
                    }
                    byte[] chunk = new byte[8192];
                    int total = 0;
                    for (int read; (read = input.read(chunk)) != -1; ) {
                        total += read;
                        if (total > 8 * 1024 * 1024) {
                            throw new IOException("Das Logo darf höchstens 8 MB groß sein.");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    encoded = buffer.toByteArray();
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels. A width or
            // height of 0 or less means the bytes could not be decoded as an image.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(
                    encoded, 0, encoded.length, bounds);
            if (bounds.outWidth <= 0
                    || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
                Failures.throwIoException(
                        "Bitte ein gültiges PNG-, JPEG- oder WebP-Bild wählen.");
                return;
            }
            // Downsample by powers of two until the longer side is at most 1600 px.
            int sample = 1;
            BitmapFactory.Options decode = new BitmapFactory.Options();
            // Integer division: for a longer side of 5000, the values 5000/1 and 5000/2 = 2500
            // exceed 1600, but 5000/4 = 1250 does not, so sample becomes 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) {
                sample *= 2;
            }
            decode.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    encoded, 0, encoded.length, decode);
            if (bitmap == null) {
                Failures.throwIoException("Das Bildformat konnte nicht gelesen werden.");
                return;
            }
            File dir = new File(activity.getFilesDir(), "branding");
            // The bitmap is recycled before reporting a folder failure, because the later finally
            // block is not reached on this path.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                bitmap.recycle();
                Failures.throwIoException("Logoordner kann nicht erstellt werden.");
                return;
            }
            // A random UUID gives each import a new file name rather than overwriting an existing
            // logo file.
            File logo = new File(dir, "logo-" + UUID.randomUUID() + ".png");
            try (FileOutputStream output = new FileOutputStream(logo)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("Logo kann nicht gespeichert werden.");
                }
                // sync forces the PNG to storage before its path is recorded. The finally block
                // recycles the bitmap whether compressing succeeded or threw.
                output.getFD().sync();
            } finally {
                bitmap.recycle();
            }
            // commit runs synchronously and returns whether the write succeeded, so a failed save
            // can be reported. The canonical path goes into the same "preferences" file the
            // instance getters read.
            if (activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putString("brandLogoPath", logo.getCanonicalPath())
                    .commit()) {
                logo.getCanonicalPath();
                return;
            }
            Failures.throwIoException("Logoeinstellung konnte nicht gespeichert werden.");
        }
}
