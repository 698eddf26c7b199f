/*
 * Mutable short wrapper; applyFrame shares one instance between two lists.
 */
package app.comm;

public final class ShortBox {

    public short value;

    public ShortBox(short value) {
        this.value = value;
    }
}
