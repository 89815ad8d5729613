package app.ui2;

import java.io.File;

/**
 * A finished backup ZIP and the number of entries listed in its manifest.
 */
public final class BackupResult {
    public final File file;
    public final int count;

    public BackupResult(File file, int count) {
        this.file = file;
        this.count = count;
    }
}
