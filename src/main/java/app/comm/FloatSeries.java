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
     * edge.
     */
    public void refresh() {
        if (points.isEmpty())
            return;
        min = points.get(0).x;
        max = points.get(0).y;
        for (Coordinate c : points) {
            if (c.x < min) min = c.x;
            if (c.y > max) max = c.y;
        }
    }

    void clear() {
        values.clear();
        points.clear();
        span = 0;
        max = min = -1;
    }
}
