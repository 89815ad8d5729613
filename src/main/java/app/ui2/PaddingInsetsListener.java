/*
 * Pads a view by the combined system bar and display cutout insets so its content stays clear of
 * them, and returns the insets unchanged. Every variant applies the same padding; they differ only
 * in reading a constant from a different activity class. Values other than 0 to 3 use the last
 * branch. Each insets pass replaces the view's previous padding rather than adding to it.
 */
package app.ui2;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import de.lanlerel.messen.CertificateQrActivity;
import de.lanlerel.messen.DeviceProfileActivity;
import de.lanlerel.messen.MainActivity;
import de.lanlerel.messen.PDFViewerActivity;
import de.lanlerel.messen.QrScannerActivity;

public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {
  public final int variant;

  public PaddingInsetsListener(int variant) {
    this.variant = variant;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    switch (variant) {
      case 0: {
        int code = CertificateQrActivity.resultCanceled;
        // The union takes the larger inset per side; e.g. a 24px status bar and a 48px navigation
        // bar give top 24 and bottom 48.
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        break;
      }
      case 2: {
        int[] palette = MainActivity.colorPalette;
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        break;
      }
      case 1: {
        int code = DeviceProfileActivity.DEFAULT_VALUE;
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        break;
      }
      case 3: {
        int code = PDFViewerActivity.UNSET;
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        break;
      }
      default: {
        int code = QrScannerActivity.resultCanceled;
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      }
    }

    // The insets are returned as received rather than consumed, so child views are dispatched them
    // as well.
    return insets;
  }
}
