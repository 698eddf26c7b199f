/*
 * Same scheme as FloatSeries, but for int bands. refresh recomputes min and max from the bands
 * and, when zoomed, narrows them around last. Integer division is used, and the zoom window is
 * held at least 1 wide on each side. clear resets the range to -1, and the range stays there until
 * refresh runs again with data.
 */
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
     * edge; TrendGraph's zoom calls it too.
     */
    public void refresh() {
        if (bands.isEmpty())
            return;
        // Seeded from the first band. For example, bands 10..20 and 14..30 give min 10 and max 30.
        min = bands.get(0).lower;
        max = bands.get(0).upper;
        for (Band b : bands) {
            if (b.lower < min) min = b.lower;
            if (b.upper > max) max = b.upper;
        }
        if (gZoomDir == 1) {
            // Zoomed in: half the range, centred on the latest value.
            int quarter = Math.max(1, (max - min) / 4), cur = last();
            // With those bands, quarter is 20/4 = 5 and last() is 22, giving 17..27. A range of
            // only 2 still yields a quarter of 1.
            min = cur - quarter;
            max = cur + quarter;
        }
    }

    void clear() {
        values.clear();
        bands.clear();
        span = 0;
        max = min = -1;
    }

    // What the trend views show: x from position to span with grid step xStep, y grid step yStep,
    // the tool (0 values, 1 zoom, 2 threshold cursor), the zoom (1 zoomed in on the latest value)
    // and the threshold.
    public int position;
    public int xStep, yStep;
    public byte gMode, gZoomDir;
    int thr;

    public int getThr() {
        return thr;
    }

    public void setThr(int value) {
        thr = value;
    }

    public boolean isThrHidden() {
        // While the series is empty, both bounds are -1, so any threshold other than -1 is hidden.
        return thr < min || thr > max;
    }

    public boolean isEmpty() {
        return bands.isEmpty();
    }

    /**
     * The latest value, the middle of the last range; 0 while empty.
     */
    public int last() {
        if (bands.isEmpty())
            return 0;
        Band b = bands.get(bands.size() - 1);
        // Integer division rounds toward zero, so a band 3..6 gives 4.
        return (b.lower + b.upper) / 2;
    }

    /**
     * The value at y on a trend view of the given height, as TrendView maps values to y.
     */
    public int calcThrVal(int viewHeight, float y) {
        // The float product is rounded. For example, height 102, range 0..10 and y 25 give 7.5,
        // which rounds to 8.
        return Math.round(min + (viewHeight - 2 - y) * (max - min) / (viewHeight - 2));
    }
}
