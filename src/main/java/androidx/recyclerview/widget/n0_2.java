package androidx.recyclerview.widget;

/**
 * App holder of four ints (not a RecyclerView class, despite the package): the Cs-137 result,
 * a = Bq/L, c = its margin, b = Bq/kg, d = its margin.
 */
public final class n0_2 {

    public int a;
    public int b;
    public int c;
    public int d;

    public n0_2() {
    }

    public n0_2(int unused) {
    }
}
