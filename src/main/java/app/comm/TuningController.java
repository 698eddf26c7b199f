/*
 * Fits three spectral templates to a 1024-bin histogram and turns the fitted amounts into a
 * running estimate with uncertainty. Each step copies shadowBuffer into historyBuffer, rescales
 * and shifts it, then searches a gain for the first template to lower the residual power. It then
 * accumulates per-axis amounts into a running average, raises level, and publishes into
 * ServiceHelper.scanState and the logs. computeError, tuneGain and isImproving share errorPower,
 * lastError and control.gain, so their call order matters.
 */
package app.comm;

import java.util.ArrayList;
import java.util.Date;

public final class TuningController extends ControllerBase {
    static final float STEP_FINE = 0.1f;
    Calibration avgVector;
    /**
     * Templates for the three axes; left null by the constructor, they must be 1024-entry arrays
     * before computeError runs.
     */
    short[] coefA;
    short[] coefB;
    short[] coefC;
    Calibration currentVector;
    public short level;
    public boolean settled;
    public long startTime;
    public short period;
    Calibration sumVector;
    int tickCount;
    float errorPower;
    float[] errorBuffer;
    float lastError;
    /**
     * historyBuffer is the rescaled, shifted copy that is fitted; errorBuffer holds the residual
     * left after the templates are subtracted.
     */
    short[] historyBuffer;
    public Result output;
    short[] shadowBuffer;
    Calibration totalVector;
    private AnalysisThread worker;
    short[] zoneA;
    short[] zoneB;
    short[] zoneC;
    short[] zoneD;
    short[] zoneE;
    short[] zoneF;
    short[] zoneG;

    /**
     * Spreads each bin's count evenly inside the bin, scales the positions and re-bins them from
     * 150 up. Example: present[200]=3 at scale 1.1 gives points 200.25, 200.5 and 200.75, which
     * scale to 220.275, 220.55 and 220.825, so result[220] gains 3. Positions below 150 are
     * dropped, and the first position at or past 1024 ends the whole pass.
     */
    static void shiftHistogram(short[] present, short[] result, float scale) {
        int offset = 150;
        for (int i = 150; i < 1024; i = (short) (i + 1)) {
            result[i] = 0;
        }
        for (int x = 150; x < 1024; x = (short) (x + 1)) {
            short presentX = present[x];
            double spacing = (float) (1.0d / (presentX + 1));
            double newX = offset;
            for (short i2 = 1; i2 <= presentX; i2 = (short) (i2 + 1)) {
                newX += spacing;
                short offsetX = (short) (newX * 1.0d * scale);
                if (offsetX >= 1024) {
                    return;
                }
                if (offsetX >= 150) {
                    result[offsetX] = (short) (result[offsetX] + 1);
                }
            }
            offset = (short) (offset + 1);
        }
    }

    /**
     * Scales template fft by the ratio of freq's sum to fft's sum over [low[0], low[1]) and by
     * gain, then subtracts it into freqOut. It returns the scaled template's sum over high.
     * Example: sums 500 and 250 with gain 0.8 multiply each template bin by 1.6. freqOut may be
     * freq itself, because each bin is read before it is written.
     */
    static float applyFilter(float[] freq, short[] fft, float[] freqOut, short[] low, short[] high, float gain) {
        float freqSum = 0.0f;
        float fftSum = 0.0f;
        for (short i = low[0]; i < low[1]; i = (short) (i + 1)) {
            freqSum += freq[i];
        }
        double freqMean = freqSum;
        for (short i2 = low[0]; i2 < low[1]; i2 = (short) (i2 + 1)) {
            fftSum += fft[i2];
        }
        float freqEstimate = 0.0f;
        float[] buffer = new float[1024];
        double freqMean2 = freqMean / fftSum;
        for (int i3 = 0; i3 < 1024; i3++) {
            buffer[i3] = (float) ((((float) (fft[i3] * 1.0d)) * freqMean2) * gain);
        }
        for (short i4 = high[0]; i4 < high[1]; i4 = (short) (i4 + 1)) {
            freqEstimate += buffer[i4];
        }
        for (int i5 = 0; i5 < 1024; i5++) {
            freqOut[i5] = ((float) (freq[i5] * 1.0d)) - ((float) (buffer[i5] * 1.0d));
        }
        return freqEstimate;
    }

    /**
     * Tries gain 1.0 and then about 0.5 to 1.4 in 0.1 steps, keeping each gain that beats
     * lastError. errorPower is left at the last gain tried, not the best, so callers must
     * recompute it.
     */
    final boolean tuneGain() {
        computeError(1.0f);
        boolean changed = false;
        if (isImproving()) {
            this.lastError = this.errorPower;
            this.control.gain = 1.0f;
            changed = true;
        }
        for (float gain = 0.5f; gain < 1.5f; gain += STEP_FINE) {
            computeError(gain);
            if (isImproving()) {
                this.lastError = this.errorPower;
                this.control.gain = gain;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Example: sums of 30 then 50 over periods of 10 give 80 over 20 ticks, so currentVector holds
     * 4 per tick.
     */
    final void updateAverage() {
        this.totalVector.gainX += this.sumVector.gainX;
        this.totalVector.gainY += this.sumVector.gainY;
        this.totalVector.gainZ += this.sumVector.gainZ;
        this.tickCount += this.period;
        this.currentVector.gainX = this.totalVector.gainX / this.tickCount;
        this.currentVector.gainY = this.totalVector.gainY / this.tickCount;
        this.currentVector.gainZ = this.totalVector.gainZ / this.tickCount;
    }

    /**
     * When the per-tick Z amount is at most 0.2, the witness is period/10. Otherwise it is half
     * the summed Z, capped at period·100/15. Example: period 500 with a low average gives 50,
     * lifting a prior level of 40. This method only raises level, and a rise stops at 100.
     */
    final short computeLimit() {
        short witness;
        if (this.avgVector.gainZ * 1000.0f <= 200.0f) {
            witness = (short) ((this.period * 100.0f) / 1000.0f);
        } else {
            witness = (short) ((this.sumVector.gainZ * 100.0f) / 200.0f);
            if ((short) ((witness * 15) / this.period) > 100) {
                witness = (short) ((this.period * 100.0f) / 15.0f);
            }
        }
        if (witness > this.level) {
            return witness <= 100 ? witness : (short) 100;
        }
        return this.level;
    }

    final void publishSample() {
        Calibration filter = ((Tuning) ServiceHelper.calcGroupD.model).filter;
        // Each axis is clamped at 0 before the weighted sum 1.31·Z + 0.085·X + Y.
        float processedKappa = this.currentVector.gainX * filter.gainX;
        if (processedKappa < 0.0f) {
            processedKappa = 0.0f;
        }
        float processedGamma = this.currentVector.gainY * filter.gainY;
        if (processedGamma < 0.0f) {
            processedGamma = 0.0f;
        }
        float processedTheta = this.currentVector.gainZ * filter.gainZ;
        if (processedTheta < 0.0f) {
            processedTheta = 0.0f;
        }
        float value = (float) (processedTheta * 1.31d + (processedKappa * 0.085d + processedGamma));
        this.output.total = Math.round(value);
        if (this.output.total == -1) {
            this.output.vector = new Calibration();
            ServiceHelper.scanState.intSeries.min = -1;
            ServiceHelper.scanState.intSeries.max = -1;
        } else {
            ShortBox counter = new ShortBox(this.period);
            ServiceHelper.scanState.intSeries.values.add(counter);
            ServiceHelper.scanState.buffers.samples.add(counter);
            // variation reduces to 2·value/√errorPower, or 0 when errorPower is 0; percentage is
            // then 100·√errorPower/3 before clamping. Example: errorPower 4 and value 10 give
            // variation 10 and percentage 66.
            float variation = this.errorPower == 0.0f ? 0.0f : (float) ((2.0f * value) * Math.sqrt(this.errorPower) / this.errorPower);
            int percentage = (int) ((100.0d * value) / (1.5f * variation));
            if (percentage < 0) {
                percentage = 0;
            } else if (percentage > 100) {
                percentage = 100;
            }
            ArrayList buckets = ServiceHelper.scanState.buffers.buckets;
            buckets.add(new IntBox(percentage));
            writeLog(this.period, ((IntBox) buckets.get(buckets.size() - 1)).value, variation);
            // Example: variation 10 and value 10 give √104 ≈ 10.2, stored as 10. Mean and
            // deviation divide value and spread by the tuning scale.
            float spread = (float) Math.sqrt(Math.pow(variation, 2.0d) + Math.pow(value * 0.2f, 2.0d));
            this.output.spread = (int) spread;
            float meanValue = value / ((Tuning) ServiceHelper.calcGroupD.model).scale;
            this.output.mean = Math.round(meanValue);
            float deviation = spread / ((Tuning) ServiceHelper.calcGroupD.model).scale;
            this.output.deviation = (int) deviation;
            float scale = ((Tuning) ServiceHelper.calcGroupD.model).scale;
            Calibration vector = new Calibration();
            vector.gainX = processedKappa / scale;
            vector.gainY = processedGamma / scale;
            vector.gainZ = processedTheta / scale;
            this.output.vector = vector;
            int lower = Math.round(meanValue - deviation);
            int upper = Math.round(meanValue + deviation);
            int mean = this.output.mean;
            // The band kind is 2 once level reaches 50, otherwise 1.
            byte kind = (byte) ((this.level >= 50 ? 1 : 0) != 0 ? 2 : 1);
            Band band = new Band(lower, upper, kind);
            ServiceHelper.scanState.intSeries.bands.add(band);
            // Chart ceiling: period scaled up by 5%, rounded up to the next multiple of ten
            short values = (short) (((short) (this.period / 0.95d / 10.0d) + 1) * 10);
            // Example: period 100 gives 105.26/10, which is 10; plus 1 is 11, times 10 is 110.
            // Span, threshold, max and min only widen.
            if (values > ServiceHelper.scanState.intSeries.span) {
                ServiceHelper.scanState.intSeries.span = values;
            }
            if (values > ServiceHelper.scanState.buffers.threshold) {
                ServiceHelper.scanState.buffers.threshold = values;
            }
            if (upper > ServiceHelper.scanState.intSeries.max) {
                ServiceHelper.scanState.intSeries.max = upper;
            }
            if (lower < ServiceHelper.scanState.intSeries.min) {
                ServiceHelper.scanState.intSeries.min = lower;
            }
        }
        // This runs on both branches. The trend row lists period, total, total ± spread,
        // errorPower, then the sum, current and output vectors, then tickCount.
        ServiceHelper.scanState.intSeries.refresh();
        StringBuilder periodStr = new StringBuilder().append(Short.toString(this.period)).append("\t").append(Float.toString(this.output.total));
        int totalValue = this.output.total;
        int spreadValue = this.output.spread;
        StringBuilder line = periodStr.append("\t").append(Float.toString(totalValue - spreadValue)).append("\t").append(Float.toString(totalValue + spreadValue)).append("\t").append(Double.toString(this.errorPower));
        Calibration sum = this.sumVector;
        StringBuilder line2 = line.append("\t").append(Float.toString(sum.gainX)).append("\t").append(Float.toString(this.sumVector.gainY)).append("\t").append(Float.toString(this.sumVector.gainZ));
        Calibration current = this.currentVector;
        StringBuilder line3 = line2.append("\t").append(Float.toString(current.gainX)).append("\t").append(Float.toString(this.currentVector.gainY)).append("\t").append(Float.toString(this.currentVector.gainZ));
        Calibration resultVector = this.output.vector;
        String strLow = line3.append("\t").append(Float.toString(resultVector.gainX)).append("\t").append(Float.toString(resultVector.gainY)).append("\t").append(Float.toString(resultVector.gainZ)).append("\t").append(Integer.toString(this.tickCount)).append("\n").toString();
        appendLog(strLow);
    }

    public final void reset() {
        // Only drops the reference; isRunning then reports false, though the thread is not
        // signalled here.
        this.worker = null;
    }

    /**
     * The order matters. History is refreshed before shifting, and the fit sets sumVector before
     * it is divided by period and accumulated. level must be updated before publishSample reads it
     * for the band kind.
     */
    final void step() {
        System.arraycopy(this.shadowBuffer, 0, this.historyBuffer, 0, this.historyBuffer.length);
        shiftBuffers();
        this.avgVector.gainX = this.sumVector.gainX / this.period;
        this.avgVector.gainY = this.sumVector.gainY / this.period;
        this.avgVector.gainZ = this.sumVector.gainZ / this.period;
        updateAverage();
        this.level = computeLimit();
        // Publishes the unshifted shadowBuffer, not the shifted history.
        synchronized (ServiceHelper.scanState.spectrum.rawLevels) {
            System.arraycopy(this.shadowBuffer, 0, ServiceHelper.scanState.spectrum.rawLevels, 0, ServiceHelper.scanState.spectrum.rawLevels.length);
        }
        publishSample();
    }

    public final boolean isRunning() {
        return this.worker != null && this.worker.isAlive();
    }

    final void shiftBuffers() {
        // Re-binning overwrites bins 150 and up of the copy made in step; bins below 150 keep that
        // copy.
        if (this.scale.factor != 1.0f) {
            shiftHistogram(this.shadowBuffer, this.historyBuffer, this.scale.factor);
        }
        if (this.direction.phase == (byte) 1) {
            // Phase 1 moves content down by step bins, walking upward so each source is read
            // before it is overwritten. Example with step 5: bin 150 takes bin 155, and bins
            // 1019..1023 become 0.
            for (int i = 150; i < 1024; i++) {
                if (this.direction.step + i < 1024) {
                    this.historyBuffer[i] = this.historyBuffer[this.direction.step + i];
                } else {
                    this.historyBuffer[i] = 0;
                }
            }
        }
        if (this.direction.phase == (byte) 2) {
            // Phase 2 moves content up, walking downward for the same reason; the lowest step bins
            // from 150 are zeroed.
            for (int i2 = 1023; i2 >= 150; i2--) {
                if (i2 >= 150 + this.direction.step) {
                    this.historyBuffer[i2] = this.historyBuffer[i2 - this.direction.step];
                } else {
                    this.historyBuffer[i2] = 0;
                }
            }
        }
        // Sets a baseline at gain 1 so tuneGain accepts only lower error. The call afterwards
        // recomputes at the chosen gain, so errorPower and sumVector match control.gain.
        computeError(1.0f);
        this.lastError = this.errorPower;
        this.control.gain = 1.0f;
        tuneGain();
        computeError(this.control.gain);
    }

    final boolean isImproving() {
        // Example: lastError 5.0 and errorPower 4.9995 differ by only 0.0005, so this is false.
        return Math.abs(this.lastError - this.errorPower) > 0.001f && this.errorPower < this.lastError;
    }

    public final boolean isSettled() {
        return this.level >= 100;
    }

    final void logState() {
        String str;
        str = "minimum: direction: " + Short.toString(this.direction.phase) + ", step: " + Short.toString(this.direction.step) + ", scale: " + Float.toString(this.scale.factor) + ", balancing ratio: " + Float.toString(this.control.gain) + ", control zone: " + Float.toString(this.lastError) + "\n";
        appendLog("\n" + str + "\n");
    }

    public final void startWorker(byte stopReason) {
        // Replaces any earlier reference without stopping the earlier worker.
        this.worker = new AnalysisThread(this, stopReason, (byte) 1);
        this.worker.start();
    }

    /**
     * Subtracts the three templates in turn from one buffer, so each later fit sees the residual
     * of the earlier ones; only the coefB fit uses gain. errorPower is the residual's sum of
     * squares over zoneG.
     */
    final void computeError(float gain) {
        for (short i2 = 0; i2 < 1024; i2 = (short) (i2 + 1)) {
            this.errorBuffer[i2] = this.historyBuffer[i2];
        }
        this.sumVector.gainZ = applyFilter(this.errorBuffer, this.coefB, this.errorBuffer, this.zoneF, this.zoneE, gain);
        this.sumVector.gainY = applyFilter(this.errorBuffer, this.coefC, this.errorBuffer, this.zoneD, this.zoneC, 1.0f);
        this.sumVector.gainX = applyFilter(this.errorBuffer, this.coefA, this.errorBuffer, this.zoneB, this.zoneA, 1.0f);
        float power = 0.0f;
        for (int i3 = this.zoneG[0]; i3 < this.zoneG[1]; i3++) {
            power += this.errorBuffer[i3] * this.errorBuffer[i3];
        }
        this.errorPower = power;
    }

    public TuningController() {
        // Zones are half-open bin ranges. Each template is scaled over one zone and summed over
        // another, and zoneG, 379..964, covers every fit window.
        this.zoneA = new short[]{474, 554};
        this.zoneB = new short[]{379, 554};
        this.zoneC = new short[]{719, 874};
        this.zoneD = new short[]{554, 874};
        this.zoneE = new short[]{874, 964};
        this.zoneF = new short[]{874, 964};
        this.zoneG = new short[]{379, 964};
        this.coefA = null;
        this.coefB = null;
        this.coefC = null;
        this.shadowBuffer = new short[1024];
        this.historyBuffer = new short[1024];
        this.errorBuffer = new float[1024];
        this.errorPower = 0.0f;
        this.lastError = 0.0f;
        this.tickCount = 0;
        this.startTime = 0;
        this.period = (short) 0;
        this.level = (short) 0;
        this.settled = false;
        this.avgVector = new Calibration();
        this.sumVector = new Calibration();
        this.currentVector = new Calibration();
        this.totalVector = new Calibration();
        this.worker = null;
        this.output = new Result();
        this.startTime = new Date().getTime();
    }
}
