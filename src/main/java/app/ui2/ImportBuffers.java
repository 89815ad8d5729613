/*
 * Mutable holder for the points, markers, count and time and value bounds gathered during an
 * import.
 */
package app.ui2;

import org.json.JSONArray;

public final class ImportBuffers {
	public final JSONArray points=new JSONArray(),markers=new JSONArray();
	public int count;
	public long firstTime, lastTime, minimum, maximum;
}
