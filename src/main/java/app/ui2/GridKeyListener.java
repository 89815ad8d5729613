/*
 * Moves a selection over a 21 by 21 grid with the D-pad. The caller shares the position array with
 * this listener; each press changes the row or the column, runs onMove and then smooth-scrolls
 * both scroll views to centre the new cell.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public final class GridKeyListener implements View.OnKeyListener {
    /**
     * Index 0 is the row and index 1 the column; the caller sees the updates because it holds the
     * same array.
     */
    public final int[] position;
    public final MatrixUpdater onMove;
    public final HorizontalScrollView horizontalScroll;
    public final int cellWidth;
    public final ScrollView verticalScroll;
    public final int cellHeight;

    public GridKeyListener(int[] position, String[] labels, MatrixUpdater onMove, HorizontalScrollView horizontalScroll, int cellWidth, ScrollView verticalScroll, int cellHeight) {
        this.position = position;
        this.onMove = onMove;
        this.horizontalScroll = horizontalScroll;
        this.cellWidth = cellWidth;
        this.verticalScroll = verticalScroll;
        this.cellHeight = cellHeight;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only key-down is handled, so one press moves one cell.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int[] position = this.position;
        switch (keyCode) {
            // Other keys return false and keep their default handling.
            case KeyEvent.KEYCODE_DPAD_UP:
                // Row and column are clamped to 0..20, so a press at an edge still runs onMove and
                // scrolls but leaves the position unchanged.
                position[0] = Math.max(0, position[0] - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                position[0] = Math.min(20, position[0] + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                position[1] = Math.max(0, position[1] - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                position[1] = Math.min(20, position[1] + 1);
                break;
            default:
                return false;
        }
        this.onMove.run();
        // Keep the selected cell centred in both scroll views
        this.horizontalScroll.smoothScrollTo(Math.max(0, (position[1] * this.cellWidth) - (this.horizontalScroll.getWidth() / 2) + (this.cellWidth / 2)), 0);
        this.verticalScroll.smoothScrollTo(0, Math.max(0, (position[0] * this.cellHeight) - (this.verticalScroll.getHeight() / 2) + (this.cellHeight / 2)));
        // Returning true consumes the arrow key, so the view's own default handling does not also
        // act on it.
        return true;
    }
}
