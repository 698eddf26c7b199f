/*
 * Holds the points of a float trend and derives the y range that the trend views draw. refresh
 * scans the points and, when zoomed, narrows the range to a window around last. The threshold
 * helpers compare against that range or map a position back into it. clear returns everything to
 * the empty state with the range at -1, and only refresh sets the range again once points exist.
 */
package app.comm;

import java.util.ArrayList;

/**
 * Float trend: x values (elapsed seconds), one point x..y (lower..upper) per value, the x
 * ceiling span and the y range min..max (-1 while empty).
 */
public final class FloatSeries {

    public ArrayList<ShortBox> values = new ArrayList<ShortBox>();
    public ArrayList<Coordinate> points = new ArrayList<Coordinate>();
    public short span;
    public float max = -1;
    public float min = -1;

    /**
     * Recomputes the y range from the points, so a range first reset to -1 takes the real lower
     * edge; TrendGraph's zoom calls it too.
     */
    public void refresh() {
        if (points.isEmpty())
            return;
        // Seeded from the first point, so a stale -1 never survives. For example, points (1,3) and
        // (2,6) give min 1 and max 6.
        min = points.get(0).x;
        max = points.get(0).y;
        for (Coordinate c : points) {
            if (c.x < min) min = c.x;
            if (c.y > max) max = c.y;
        }
        if (gZoomDir == 1) {
            // Zoomed in: half the range, centred on the latest value.
            float quarter = (max - min) / 4, cur = last();
            // With those points, quarter is 1.25 and last() is 4, so the range becomes 2.75..5.25.
            min = cur - quarter;
            max = cur + quarter;
        }
    }

    void clear() {
        values.clear();
        points.clear();
        span = 0;
        max = min = -1;
    }

    // What the trend views show: x from position to span with grid step xStep, y grid step yStep,
    // the tool (0 values, 1 zoom, 2 threshold cursor), the zoom (1 zoomed in on the latest value)
    // and the threshold.
    public int position;
    public int xStep;
    public float yStep;
    public byte gMode, gZoomDir;
    float thr;

    public float getThr() {
        return thr;
    }

    public void setThr(float value) {
        thr = value;
    }

    public boolean isThrHidden() {
        // While the series is empty, min and max are both -1, so any threshold other than -1
        // counts as hidden.
        return thr < min || thr > max;
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    /**
     * The latest value, the middle of the last range; 0 while empty.
     */
    public float last() {
        if (points.isEmpty())
            return 0;
        Coordinate c = points.get(points.size() - 1);
        return (c.x + c.y) / 2;
    }

    /**
     * The value at y on a trend view of the given height, as TrendView maps values to y.
     */
    public float calcThrVal(int viewHeight, float y) {
        // y = viewHeight-2 maps to min and y = 0 maps to max. For example, height 102, range 0..10
        // and y 50 give 5.
        return min + (viewHeight - 2 - y) * (max - min) / (viewHeight - 2);
    }
}
