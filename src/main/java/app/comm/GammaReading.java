/*
 * Mutable holder that is overwritten in place, as DeviceController.refresh does, and read by
 * GammaValuesFragment.
 */
package app.comm;

/**
 * The last gamma reading: dose rate in µSv/h and count rate in cps. -1 means no reading.
 */
public final class GammaReading {

    public float doseRate = -1;
    public short intensity = -1;
}
