/*
 * Mutable pair of float bounds, defaulting to lower −1 and upper 0.
 */
package app.comm;

public final class Range {

    public float lower = -1;
    public float upper = 0;
}
