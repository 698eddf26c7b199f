/*
 * Bundles the four data holders of one running test and clears them as a group. clearSpectrum
 * empties the spectrum and both trends, clearBuffers empties the yes/no buffers, and release does
 * both. The methods here only empty the holders and never replace them, so references from the
 * getters are the ones that get cleared.
 */
package app.comm;

/**
 * Chart data of the running test: the spectrum, the int trend (cs_spec, cs_surf, norm) or the
 * float trend (DER), and the yes/no buffers. mode: 0 spectrum in, 1 spectrum out, 2 trend.
 */
public final class ChartState {

    public final boolean active;
    public byte mode;
    public ChartRenderer spectrum = new ChartRenderer();
    public IntSeries intSeries = new IntSeries();
    public FloatSeries floatSeries = new FloatSeries();
    public SampleBuffers buffers = new SampleBuffers();

    public ChartState(boolean intTrend) {
        // The flag is stored as active, and nothing else in this class reads it.
        active = intTrend;
    }

    public SampleBuffers getYesNoData() {
        return buffers;
    }

    public ChartRenderer getSpectrumModel() {
        return spectrum;
    }

    public IntSeries getIntTrend() {
        return intSeries;
    }

    public FloatSeries getFloatTrend() {
        return floatSeries;
    }

    /**
     * Clears the spectrum and the trend before the data is replayed.
     */
    public void clearSpectrum() {
        spectrum.clear();
        intSeries.clear();
        floatSeries.clear();
    }

    public void clearBuffers() {
        buffers.buckets.clear();
        buffers.samples.clear();
        buffers.threshold = 50;
    }

    public void release() {
        clearSpectrum();
        clearBuffers();
    }
}
