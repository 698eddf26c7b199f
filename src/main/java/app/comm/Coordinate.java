/*
 * Mutable point holding x, y and a one-byte kind tag.
 */
package app.comm;

public final class Coordinate {

    public float x;
    public float y;
    public byte kind;

    public Coordinate(float x, float y, byte kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }
}
