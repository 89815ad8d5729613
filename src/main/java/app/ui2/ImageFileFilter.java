/*
 * Filters files in one of two ways, chosen by the mode given at construction.
 */
package app.ui2;

import java.io.File;
import java.io.FileFilter;

public final class ImageFileFilter implements FileFilter {
    public final int mode;

    public ImageFileFilter(int mode) {
        this.mode = mode;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        switch (this.mode) {
            case 0:
                // Mode 0 accepts names made of 36 lowercase hex digits or hyphens plus ".jpg", as
                // a UUID string would be, that also pass isRegularSmallFile. Any other mode
                // accepts directories.
                return file.getName().matches("[0-9a-f-]{36}\\.jpg") && MeasurementUtils.isRegularSmallFile(file);
            default:
                return file.isDirectory();
        }
    }
}
