package app.ui2;

import android.view.View;

/**
 * Tapping a matrix cell selects its units: selection[0] becomes the from-index and selection[1]
 * the to-index, then the highlight redraws the crosshair.
 */
public final class MatrixCellClickListener implements View.OnClickListener {
    public final int[] selection;
    public final int from;
    public final int to;
    public final MatrixUpdater highlight;

    public MatrixCellClickListener(int[] selection, int from, int to, MatrixUpdater highlight) {
        this.selection = selection;
        this.from = from;
        this.to = to;
        this.highlight = highlight;
    }

    @Override
    public final void onClick(View view) {
        selection[0] = from;
        selection[1] = to;
        highlight.run();
    }
}
