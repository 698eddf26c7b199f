/*
 * Four public int slots whose meaning depends on where they are used. Both constructors leave all
 * four at 0.
 */
package app.comm;

/**
 * Holder of four ints: the Cs-137 result (a = Bq/L, c = its margin, b = Bq/kg, d = its margin),
 * the thickness limits and the channel window of a frame.
 */
public final class IntQuad {

    public int a;
    public int b;
    public int c;
    public int d;

    public IntQuad() {
    }

    public IntQuad(int unused) {
    }
}
