/*
 * Mutable wrapper holding a single int value.
 */
package app.comm;

public final class IntBox {

    public int value;

    public IntBox(int value) {
        this.value = value;
    }
}
