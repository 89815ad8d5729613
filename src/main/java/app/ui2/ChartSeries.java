package app.ui2;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One report chart line: the points of one device in one unit, each with value and receivedAt.
 */
public final class ChartSeries {
    public final String id;
    public final String name;
    public final String unit;
    public final int color;
    public final ArrayList<JSONObject> points = new ArrayList<>();

    public ChartSeries(String id, String name, String unit, int color) {
        this.id = id;
        this.name = name;
        this.unit = unit;
        this.color = color;
    }
}
