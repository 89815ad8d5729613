package app.ui2;

/**
 * A chart label queued by drawGuide and placed after the curves. sortKey is the label kind: 0
 * MIN/MAX, 1 alarms, 2 zones.
 */
public final class LabelInfo {
    public final String text;
    public final int color;
    public final int sortKey;
    public final float y;

    public LabelInfo(String text, int color, int sortKey, float y) {
        this.text = text;
        this.color = color;
        this.sortKey = sortKey;
        this.y = y;
    }
}
