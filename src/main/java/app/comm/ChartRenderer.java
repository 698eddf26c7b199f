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

    public void setCalibration(ShiftState direction, Scale scale) {
        this.direction = direction;
        this.scale = scale;
    }

    void clear() {
        synchronized (rawLevels) {
            java.util.Arrays.fill(rawLevels, (short) 0);
        }
        synchronized (sourceLevels) {
            java.util.Arrays.fill(sourceLevels, 0f);
        }
    }
}
