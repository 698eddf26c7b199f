/*
 * Plain holder of one int trend band, whose bounds IntSeries reads to find its y range and latest
 * value.
 */
package app.comm;

/**
 * One int trend point: the range lower..upper and its colour range (0, 1 or 2).
 */
public final class Band {

    public int lower;
    public int upper;
    public byte range;

    public Band(int lower, int upper, byte range) {
        this.lower = lower;
        this.upper = upper;
        this.range = range;
    }
}
