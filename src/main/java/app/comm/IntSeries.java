package app.comm;

import java.util.ArrayList;

/**
 * Int trend: x values (elapsed seconds), one band lower..upper per value, the x ceiling span and
 * the y range min..max (-1 while empty).
 */
public final class IntSeries {

    public ArrayList<ShortBox> values = new ArrayList<ShortBox>();
    public ArrayList<Band> bands = new ArrayList<Band>();
    public short span;
    public int max = -1;
    public int min = -1;

    /**
     * Recomputes the y range from the bands, so a range first reset to -1 takes the real lower
     * edge.
     */
    public void refresh() {
        if (bands.isEmpty())
            return;
        min = bands.get(0).lower;
        max = bands.get(0).upper;
        for (Band b : bands) {
            if (b.lower < min) min = b.lower;
            if (b.upper > max) max = b.upper;
        }
    }

    void clear() {
        values.clear();
        bands.clear();
        span = 0;
        max = min = -1;
    }
}
