/*
 * Holds one 1024-channel spectrum as raw counts and residual levels, with the view settings and
 * the calibration that turns a channel into keV. Callers lock on each array while touching it, and
 * clear does the same for each array. The cursor setters clamp every channel into the array range.
 * channelToEnergy combines the stored ShiftState and Scale, so energies follow whatever
 * setCalibration last stored.
 */
package app.comm;

/**
 * Spectrum chart model: the raw channel counts, the residual (band) levels and the energy
 * calibration they were analysed with. Writers and readers lock on the arrays.
 */
public final class ChartRenderer {

    public short[] rawLevels = new short[1024];
    public float[] sourceLevels = new float[1024];
    ShiftState direction = new ShiftState();
    Scale scale = new Scale();

    /**
     * Keeps the given objects themselves, not copies, so later changes to them show up in
     * channelToEnergy.
     */
    public void setCalibration(ShiftState direction, Scale scale) {
        this.direction = direction;
        this.scale = scale;
    }

    void clear() {
        // Each array is filled under its own lock, and the two locks are never held together.
        synchronized (rawLevels) {
            java.util.Arrays.fill(rawLevels, (short) 0);
        }
        synchronized (sourceLevels) {
            java.util.Arrays.fill(sourceLevels, 0f);
        }
    }

    // What the spectrum views show: channels 0..xMax with grid step xStep, the Y scale maxima of
    // the log spectrum (first) and of the band view (second, grid step gridStep) with the
    // automatic values beside them, the zoom-out limits, the tool (0 none, 1 zoom, 2 cursor) and
    // the cursor channel of each view.
    public short xMax = 1024;
    public int xStep, gridStep;
    public short yMax, firstYMax, prevMaxCount, secondYMax;
    public short firstYMaxLimit = Short.MAX_VALUE, secondYMaxLimit = Short.MAX_VALUE;
    public byte toolMode;
    short firstChannel, secondChannel;

    public short getFirstChannel() {
        return firstChannel;
    }

    public short getSecondChannel() {
        return secondChannel;
    }

    public void setFirstChannel(short channel) {
        // Clamped to the 1024 channels: -5 becomes 0 and 2000 becomes 1023.
        firstChannel = (short) Math.max(0, Math.min(1023, channel));
    }

    public void setSecondChannel(short channel) {
        secondChannel = (short) Math.max(0, Math.min(1023, channel));
    }

    /**
     * keV of a raw channel: the scale factor and shift the analysis applies bring it onto the
     * corrected scale, where channel 233 is 662 keV; held between 0 and 3000.
     */
    public short channelToEnergy(short channel) {
        // Phase 1 subtracts step, phase 2 adds it, and any other phase adds nothing. For example,
        // channel 100 with factor 1, phase 1 and step 5 gives 95, and 95*662/233 rounds to 270
        // keV.
        float corrected = channel * scale.factor
                + (direction.phase == 1 ? -direction.step : direction.phase == 2 ? direction.step : 0);
        return (short) Math.max(0, Math.min(3000, Math.round(corrected * 662 / 233)));
    }
}
