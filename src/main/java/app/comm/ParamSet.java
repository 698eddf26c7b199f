/*
 * Mutable parameter holder; DemoController makes it the model in mode 1.
 */
package app.comm;

public final class ParamSet {

    public byte index = -1;
    public short count = -1;
    public float threshold = -1;
    public float offset = 0;

    public ParamSet() {
    }
}
