/*
 * Turns a raw 1024-channel spectrum into cs134 and cs137 window counts, a scan quality and a
 * per-test result, and publishes them to shared scan state. loadSettings and loadKernels must run
 * first: they create the scale, shift and control objects and the six reference tables that the
 * analysis reads. Each processSpectrum call rescales and shifts the snapshot into workingSpectrum,
 * searches for the baseline variant that leaves the smallest squared residual, then strips the
 * baseline and the cs134 and cs137 kernels in turn. It then accumulates totals and feeds one of
 * three result updaters chosen by the service's test kind. saveAndRelease ends a scan by restoring
 * or persisting the shift and scale settings and dropping every buffer.
 */
package app.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.R;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Extends ControllerBase, which supplies scale, direction, control and the loadTable, isOutOfRange
 * and logging helpers used here.
 */
public final class SpectrumCalibrator extends ControllerBase {
    /**
     * Every spectrum array spans this many channels; all whole-spectrum loops and table copies use
     * it as the length.
     */
    private static final short ANALYSIS_FRAME_SIZE = 1024;
    /**
     * Channels below this are never touched by rescaling or shifting, so they keep the values
     * copied from the snapshot.
     */
    private static final short SPECTRUM_START_CHANNEL = 150;

    // window sums above this value mark the window as overloaded
    private static final int OVERLOAD_THRESHOLD = 500;

    /**
     * Its upper bound ends the tail range, starting 10 channels past cs137FullWindow, over which
     * the baseline is fitted.
     */
    short[] radRoiWindow = {554, 999};

    /**
     * Its upper bound ends the channel range over which radSlopeBaseline is fitted.
     */
    short[] cs134FullWindow = {269, 554};
    /**
     * Channels 474..553 give the raw sum radRoiResidual, and 10 channels past its end starts the
     * tail used to fit and offset the baseline.
     */
    short[] cs137FullWindow = {474, 554};

    /**
     * Half-open channel ranges [start, end); the constructor sets 259..309 for cs134 and 214..259
     * for cs137, adjacent so copyToShared can lay them end to end.
     */
    public short[] cs134PrimaryWindow;
    public short[] cs137PrimaryWindow;

    // first channel that is scored and shared from the residual spectrum
    public short analysisStartChannel;

    /**
     * Raw counts of workingSpectrum in the cs137 and cs134 primary windows, recomputed by
     * updateTotals; their square root drives each stdev.
     */
    int lowerWindowSum;
    int upperWindowSum;
    /**
     * calibrationSnapshot holds the incoming raw spectrum; workingSpectrum is its rescaled and
     * shifted copy that the fits run on.
     */
    public short[] calibrationSnapshot;
    public short[] workingSpectrum;

    /**
     * Float copy of fullSpectrumBaseline that applyBaselineOffset changes in place; resetBaseline
     * restores it before each fit.
     */
    float[] baselineSpectrum;

    /**
     * Reference tables filled by loadKernels, one per raw resource, each ANALYSIS_FRAME_SIZE long.
     */
    short[] fullSpectrumBaseline;
    short[] radSlopeBaseline;
    short[] cs134ResidualBaseline;
    short[] cs137ResidualBaseline;
    short[] softHotBaseline;
    short[] hardHotBaseline;

    /**
     * Start-of-scan copies of the shift and scale settings, which saveAndRelease writes back when
     * the scan's settings are rejected.
     */
    ShiftState workingSettings;
    Scale lastSettings;

    private AnalysisThread worker;

    /**
     * Scan time read by each processSpectrum call; it must be above zero there, because the rates
     * and the quality cap divide by it.
     */
    public short elapsedSeconds = 0;

    /**
     * Running totals across processSpectrum calls: totalChannels sums the elapsedSeconds of every
     * call, and totalActivity is totalCounts divided by it.
     */
    public double totalCounts;
    public float totalActivity;
    public int totalChannels;
    public double totalAbsCounts;
    public boolean completed;

    /**
     * Percent progress from computeQuality, kept between 0 and 100 and never lowered; isFinished
     * reports reaching 100.
     */
    public short scanQuality = (short) 0;

    /**
     * Residual left after all subtractions in subtractBackground; its squared sum from
     * analysisStartChannel becomes cs134ResidualTotal.
     */
    float[] cs134ResidualSpectrum;

    /**
     * Copies of the residual inside each primary window, taken before that window's own kernel is
     * removed, so the shared spectrum still shows each peak.
     */
    float[] cs134PrimaryResidualSpectrum;
    float[] cs137PrimaryResidualSpectrum;

    /**
     * Kernel amplitudes from the last subtractBackground: the residual sums over the cs134 and
     * cs137 primary windows.
     */
    float cs134WindowCounts, cs137WindowCounts;
    float radRoiResidual;
    /**
     * Window counts per second set by processSpectrum; their sum decides which branch
     * computeQuality takes.
     */
    float ratio137, ratio134;
    /**
     * Sum of squared residuals for the current baseline; targetResidual keeps the lowest score
     * seen during the baseline search.
     */
    float cs134ResidualTotal;
    float targetResidual;

    /**
     * Wall-clock milliseconds at construction.
     */
    public long scanStartTime = (new Date().getTime());

    /**
     * Result holders; only the one matching the test kind is non-null, and saveAndRelease clears
     * all three.
     */
    public IntQuad cs137Result;
    public Bounds surfaceResult;
    public Range derResult;

    /**
     * The primary-window residual buffers are sized to the window widths, 45 and 50 channels.
     * processSpectrum's switch uses the same test-kind mapping, so it only touches the holder
     * created here; any other test kind leaves all three null and no updater runs.
     */
    public SpectrumCalibrator() {
        cs137PrimaryWindow = new short[]{214, 259};
        cs134PrimaryWindow = new short[]{259, 309};
        analysisStartChannel = 199;
        calibrationSnapshot = new short[ANALYSIS_FRAME_SIZE];
        workingSpectrum = new short[ANALYSIS_FRAME_SIZE];
        cs134ResidualSpectrum = new float[ANALYSIS_FRAME_SIZE];
        cs137PrimaryResidualSpectrum = new float[cs137PrimaryWindow[1] - cs137PrimaryWindow[0]];
        cs134PrimaryResidualSpectrum = new float[cs134PrimaryWindow[1] - cs134PrimaryWindow[0]];

        // only the result holder of the current test kind is created
        byte testKind = ServiceHelper.service.testKind;
        if (testKind == 0 || testKind == 3)
            cs137Result = new IntQuad();
        else if (testKind == 1)
            surfaceResult = new Bounds();
        else if (testKind == 2)
            derResult = new Range();
    }

    /** Spreads the counts of each channel over the rescaled channel axis. */
    static void normalizeKernel(final short[] kernelBuffer, final short[] outputSpectrum, final double scaleFactor) {
        // Clears only channels 150 and up; lower channels of the output keep their earlier values.
        for (int channel = SPECTRUM_START_CHANNEL; channel < ANALYSIS_FRAME_SIZE; channel++)
            outputSpectrum[channel] = 0;

        // Each count of a channel becomes one point, spaced evenly inside (channel, channel+1),
        // then multiplied by scaleFactor and truncated to its new channel. Example: 3 counts in
        // channel 200 sit at 200.25, 200.5 and 200.75; with factor 1.025 they map to 205.26,
        // 205.51 and 205.77, so channel 205 gains 3.
        for (int baseChannel = SPECTRUM_START_CHANNEL; baseChannel < ANALYSIS_FRAME_SIZE; baseChannel++) {
            final short kernelValue = kernelBuffer[baseChannel];
            double baseChannelDouble = baseChannel;
            // A count of zero or below runs no inner loop, so that channel contributes nothing.
            final double step = 1.0 / (kernelValue + 1);
            for (short i = 1; i <= kernelValue; i++) {
                baseChannelDouble += step;
                final short newChannel = (short) (baseChannelDouble * scaleFactor);
                // With a positive factor the mapped positions only rise across both loops, so the
                // first point past the end means all later ones are too, and the method stops.
                if (newChannel >= ANALYSIS_FRAME_SIZE)
                    return;
                // Points that land below channel 150 are dropped.
                if (newChannel < SPECTRUM_START_CHANNEL)
                    continue;
                short temp = (short) (outputSpectrum[newChannel] + 1);
                outputSpectrum[newChannel] = temp;
            }
        }
    }

    /**
     * Replaces any earlier worker reference; isWorkerAlive and clearWorker refer only to the
     * newest thread.
     */
    public final void startWorker(byte testHint) {
        worker = new AnalysisThread(this, testHint, 0);
        worker.start();
    }

    /** Adds a correction spectrum to the baseline, scaled by the given adjustment. */
    final void applyBaselineOffset(final short[] correctionSpectrum, final double adjustmentValue) {
        // Both sums run over channels 564 to 1023, from 10 channels past cs137FullWindow to the
        // end.
        double sumChosenBaseline = 0;
        double sumCorrectionSpectrum = 0;
        for (int i = (short) (cs137FullWindow[1] + 10); i < ANALYSIS_FRAME_SIZE; i++) {
            sumChosenBaseline += baselineSpectrum[i];
            sumCorrectionSpectrum += correctionSpectrum[i];
        }
        // The factor makes the added correction over that tail equal (adjustmentValue - 1) times
        // the baseline's tail sum, so the tail sum is scaled by adjustmentValue. Example: baseline
        // tail 1000, correction tail 200 and adjustment 1.1 give factor 0.5 and a new tail sum of
        // 1100.
        final double correctionFactor = sumChosenBaseline * (adjustmentValue - 1) / sumCorrectionSpectrum;
        // The change reaches every channel and builds on earlier calls, so callers run
        // resetBaseline first.
        for (int i = 0; i < ANALYSIS_FRAME_SIZE; i++) {
            double temp = baselineSpectrum[i];
            temp = temp + correctionFactor * correctionSpectrum[i];
            baselineSpectrum[i] = (float) temp;
        }
    }

    final void copyToShared() {
        // Each copy holds the shared array's monitor, so readers that lock the same array see
        // either the old data or the whole new spectrum.
        synchronized (ServiceHelper.scanState.spectrum.rawLevels) {
            System.arraycopy(calibrationSnapshot, 0, ServiceHelper.scanState.spectrum.rawLevels, 0,
                    ServiceHelper.scanState.spectrum.rawLevels.length);
        }
        synchronized (ServiceHelper.scanState.spectrum.sourceLevels) {
            // sourceLevels is filled from analysisStartChannel up in four adjacent pieces: the
            // final residual below the cs137 window, the cs137 window captured before its kernel
            // was removed, the cs134 window captured before its kernel was removed, and the final
            // residual above. Channels below analysisStartChannel keep their old values.
            System.arraycopy(cs134ResidualSpectrum, analysisStartChannel, ServiceHelper.scanState.spectrum.sourceLevels, analysisStartChannel, cs137PrimaryWindow[0] - analysisStartChannel);
            System.arraycopy(cs137PrimaryResidualSpectrum, 0, ServiceHelper.scanState.spectrum.sourceLevels, cs137PrimaryWindow[0], cs137PrimaryWindow[1] - cs137PrimaryWindow[0]);
            System.arraycopy(cs134PrimaryResidualSpectrum, 0, ServiceHelper.scanState.spectrum.sourceLevels, cs134PrimaryWindow[0], cs134PrimaryWindow[1] - cs134PrimaryWindow[0]);
            System.arraycopy(cs134ResidualSpectrum, cs134PrimaryWindow[1], ServiceHelper.scanState.spectrum.sourceLevels, cs134PrimaryWindow[1], ANALYSIS_FRAME_SIZE - cs134PrimaryWindow[1]);
        }
    }

    /**
     * Ends a scan: decides whether to keep the scan's shift and scale, releases all buffers and
     * result holders, and saves the settings. Afterwards scale, direction and control are null, so
     * loadSettings must run again before any further analysis.
     */
    public final void saveAndRelease(Context context) {
        // Before loadSettings (kernels that failed to load) there are no settings to check or
        // restore, only the buffers to drop.
        if (scale != null && direction != null) {
            // A true isOutOfRange restores the start-of-scan settings without the overload check
            // below.
            boolean restore = isOutOfRange();
            if (!restore) {
                // k40Residual sums the final residual over channels 474..553, while radRoiResidual
                // holds the raw working spectrum over the same channels.
                float k40Residual = 0.0f;
                for (int i = cs137FullWindow[0]; i < cs137FullWindow[1]; i++)
                    k40Residual += cs134ResidualSpectrum[i];
                // Settings are also restored when a window is overloaded and the raw sum is at
                // most half the residual sum in magnitude. If k40Residual is zero the ratio is
                // infinite or NaN, the test fails and the settings are kept.
                restore = classifyOverload() != 0 && Math.abs(radRoiResidual * 1.0f / k40Residual) <= 0.5f;
            }
            // fall back to the settings loaded at the start of the scan
            if (restore) {
                direction.phase = workingSettings.phase;
                direction.step = workingSettings.step;
                scale.factor = lastSettings.factor;
            }
        }

        baselineSpectrum = null;
        fullSpectrumBaseline = null;
        radSlopeBaseline = null;
        cs134ResidualBaseline = null;
        cs137ResidualBaseline = null;
        softHotBaseline = null;
        hardHotBaseline = null;
        // Nulling under the array's monitor waits until any thread holding that monitor releases
        // it.
        if (workingSpectrum != null) {
            synchronized (workingSpectrum) {
                workingSpectrum = null;
            }
        }
        if (calibrationSnapshot != null) {
            synchronized (calibrationSnapshot) {
                calibrationSnapshot = null;
            }
        }
        cs134ResidualSpectrum = null;
        cs137PrimaryResidualSpectrum = null;
        cs134PrimaryResidualSpectrum = null;
        cs137Result = null;
        surfaceResult = null;
        derResult = null;
        // Settings are not persisted while ServiceHelper.demoMode is set, the same flag that makes
        // loadSettings read the bundled resource instead.
        if (direction != null && scale != null && !ServiceHelper.demoMode) {
            // commit writes synchronously; the keys match those read by loadSettings.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("shiftDirectionCs", direction.phase);
            editor.putInt("shiftStepCs", direction.step);
            editor.putFloat("scaleFactorCs", scale.factor);
            editor.commit();
        }
        scale = null;
        direction = null;
        control = null;
        lastSettings = null;
        workingSettings = null;
    }

    /**
     * Creates fresh settings objects, then fills direction and scale from a bundled demo resource
     * or from default preferences, keeping copies in workingSettings and lastSettings for a later
     * restore.
     */
    final void loadSettings(Context context) {
        scale = new Scale();
        direction = new ShiftState();
        control = new ControlState();
        lastSettings = new Scale();
        workingSettings = new ShiftState();

        if (ServiceHelper.demoMode) {
            InputStream rawIn = null;
            DataInputStream dataIn = null;
            // A failed read stops at that field; fields not yet read keep the values the new
            // objects were created with, and the streams are still closed.
            try {
                // Test kind 2 reads demo_der, every other kind demo_spc; the layout is a phase
                // byte, a step byte and a big-endian float.
                rawIn = context.getResources().openRawResource(
                        ServiceHelper.service.testKind == 2
                                ? R.raw.demo_der
                                : R.raw.demo_spc);
                dataIn = new DataInputStream(rawIn);
                direction.phase = workingSettings.phase = dataIn.readByte();
                direction.step = workingSettings.step = dataIn.readByte();
                scale.factor = lastSettings.factor = dataIn.readFloat();
            } catch (Exception e) {
                // read errors are ignored
            } finally {
                try { if (dataIn != null) dataIn.close(); } catch (Exception ignored) {}
                try { if (rawIn != null) rawIn.close(); } catch (Exception ignored) {}
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing preferences give phase 0, step 0 and scale 1.025; the stored ints are
            // narrowed to bytes.
            direction.phase = (byte) prefs.getInt("shiftDirectionCs", 0);
            direction.step = (byte) prefs.getInt("shiftStepCs", 0);
            scale.factor = prefs.getFloat("scaleFactorCs", 1.025f);
            workingSettings.phase = direction.phase;
            workingSettings.step = direction.step;
            lastSettings.factor = scale.factor;
        }
    }

    /**
     * Allocates the baseline buffers and fills each from its raw table through loadTable,
     * returning the largest loadTable result, with the first table's result counted as 0 when it
     * is not positive. baselineSpectrum is seeded from the first table right away.
     */
    public final byte loadKernels(Resources res) {

        baselineSpectrum = new float[ANALYSIS_FRAME_SIZE];

        fullSpectrumBaseline = new short[ANALYSIS_FRAME_SIZE];
        byte result = loadTable(fullSpectrumBaseline, res, R.raw.f1);

        copyToFloat(baselineSpectrum, fullSpectrumBaseline);
        if (result <= 0)
            result = 0;

        radSlopeBaseline = new short[ANALYSIS_FRAME_SIZE];
        byte loadResult = loadTable(radSlopeBaseline, res, R.raw.f2);
        if (loadResult > result)
            result = loadResult;

        cs134ResidualBaseline = new short[ANALYSIS_FRAME_SIZE];
        loadResult = loadTable(cs134ResidualBaseline, res, R.raw.f3);
        if (loadResult > result)
            result = loadResult;

        cs137ResidualBaseline = new short[ANALYSIS_FRAME_SIZE];
        loadResult = loadTable(cs137ResidualBaseline, res, R.raw.f4);
        if (loadResult > result)
            result = loadResult;

        softHotBaseline = new short[ANALYSIS_FRAME_SIZE];
        loadResult = loadTable(softHotBaseline, res, R.raw.f5);
        if (loadResult > result)
            result = loadResult;

        hardHotBaseline = new short[ANALYSIS_FRAME_SIZE];
        loadResult = loadTable(hardHotBaseline, res, R.raw.f6);
        if (loadResult > result)
            result = loadResult;

        return result;
    }

    /**
     * Searches baseline variants for the lowest squared residual: the plain baseline, then soft
     * and hard offsets at gains 1.1, 1.21 and so on up to about 2.59 over ten steps each. Every
     * improvement stores its mode and gain in control and lowers targetResidual. Returns true if
     * any variant beat the target held on entry.
     */
    final boolean calibrate() {
        resetBaseline();

        subtractBackground(false);

        boolean improved = false;
        if (needsMoreSteps()) {
            targetResidual = cs134ResidualTotal;
            control.mode = (byte) 0;
            control.gain = 0.0f;
            improved = true;
        }

        float sorbtion;
        int attempt;
        for (byte mode = 1; mode <= 2; mode++) {
            // sorbtion *= 1.1 multiplies in double and narrows back to float.
            for (sorbtion = 1.1f, attempt = 1; attempt <= 10; sorbtion *= 1.1, attempt++) {
                // Each attempt starts from the reset baseline, so offsets do not add up; the
                // baseline is left offset by the last attempt, which prepareSpectrum resets
                // afterwards.
                resetBaseline();
                if (mode == 1) applyBaselineOffset(softHotBaseline, sorbtion);
                if (mode == 2) applyBaselineOffset(hardHotBaseline, sorbtion);

                // Passing false keeps the primary-window copies from being overwritten during the
                // search.
                subtractBackground(false);

                if (needsMoreSteps()) {
                    targetResidual = cs134ResidualTotal;
                    control.mode = (byte) mode;
                    control.gain = sorbtion;
                    improved = true;
                }
            }
        }

        return improved;
    }

    /**
     * Called once per processSpectrum, so totals grow with each call. Example: window counts 40
     * from a 10 s call, then 90 from a 20 s call, give totalCounts 130, totalChannels 30 and
     * totalActivity about 4.33.
     */
    final void updateTotals() {
        totalCounts += cs134WindowCounts + cs137WindowCounts;
        totalActivity = (float) (totalCounts / (totalChannels += elapsedSeconds));
        // totalAbsCounts adds the magnitude of each call's counts, so negative fits still raise
        // it.
        totalAbsCounts += Math.abs(cs134WindowCounts + cs137WindowCounts);
        // Raw sums of the rescaled and shifted spectrum, not of the residual.
        lowerWindowSum = 0;
        for (int j = cs137PrimaryWindow[0]; j < cs137PrimaryWindow[1]; j++)
            lowerWindowSum += workingSpectrum[j];
        upperWindowSum = 0;
        for (int j = cs134PrimaryWindow[0]; j < cs134PrimaryWindow[1]; j++)
            upperWindowSum += workingSpectrum[j];
    }

    /**
     * When the combined rate is at most 0.8 counts per second, quality follows time alone,
     * reaching 100 at 1000 s. Otherwise it is the combined window counts divided by 8, capped at
     * the pace that reaches 100 at 15 s: at 3 s with 400 counts, 50 exceeds the cap and becomes
     * 20.
     */
    final short computeQuality() {
        short result;

        if ((int) ((ratio134 + ratio137) * 1000.0f) <= 800)
            result = (short) (elapsedSeconds * 100.0f / 1000.0f);
        else {
            result = (short) (((cs134WindowCounts + cs137WindowCounts) * 100.0f) / 800.0f);
            if ((short) (result * 15 / elapsedSeconds) > 100)
                result = (short) (elapsedSeconds * 100.0f / 15.0f);
        }

        // The result never drops below the previous scanQuality and never exceeds 100.
        short newQuality = (short) ((((short) result <= (short) scanQuality) ? scanQuality
                : (result <= (short) 100) ? result
                        : 100));
        return newQuality;
    }

    /**
     * Result for test kind 2: totalActivity divided by a hundred times the state's sensitivity,
     * floored at 0, with its score, error bar and axis limits appended to the shared series.
     */
    final void updateDer() {
        derResult.lower = totalActivity / (ServiceHelper.getState().sensitivity * 100.0f);

        if (derResult.lower < 0f)
            derResult.lower = 0f;
        if (derResult.lower == -1.0f) {
            ServiceHelper.scanState.floatSeries.min = ServiceHelper.scanState.floatSeries.max = -1.0f;
        } else {
            ShortBox xm = new ShortBox(elapsedSeconds);
            ServiceHelper.scanState.floatSeries.values.add(xm);
            ServiceHelper.scanState.buffers.samples.add(xm);

            float windowCounts = upperWindowSum + lowerWindowSum;
            // stdev is twice the square root of the raw primary-window counts (1 when empty) per
            // second, converted by the same sensitivity factor.
            float stdev = (float) (Math.sqrt(windowCounts == 0 ? 1 : windowCounts) * 2.0
                    / elapsedSeconds) / (ServiceHelper.getState().sensitivity * 100.0f);

            if (stdev < 0f)
                stdev = 0f;

            // yVal expresses the value as a percentage of 1.5 stdev and is clamped to 0..100
            // below.
            int yVal = (int) (derResult.lower * 100.0 / (1.5f * stdev));

            // low activities are capped by their band; each band covers a third of the scale
            if ((derResult.lower <= 0.006f)) {
                int band;
                float lowerActivity, upperActivity;
                if ((derResult.lower < 0.001f)) {
                    band = 0;
                    lowerActivity = 0f;
                    upperActivity = 0.001f;
                } else if ((derResult.lower < 0.002f)) {
                    band = 1;
                    lowerActivity = 0.001f;
                    upperActivity = 0.002f;
                } else {
                    band = 2;
                    lowerActivity = 0.002f;
                    upperActivity = 0.006f;
                }

                // The cap rises linearly within each band, a third of 100 per band. Example: 0.003
                // is a quarter of the way through band 2 (0.002 to 0.006), so the cap is 2.25 ×
                // 33.3 = 75.
                int maxLevel = (int) (((derResult.lower - lowerActivity) / (upperActivity - lowerActivity) + band)
                        * (100.0 / 3.0));
                if (yVal > maxLevel)
                    yVal = maxLevel;
            }

            if (yVal < 0) yVal = 0;
            else if (yVal > 100) yVal = 100;
            IntBox ym = new IntBox(yVal);
            ServiceHelper.scanState.buffers.buckets.add(ym);

            writeLog(elapsedSeconds, ((IntBox) ServiceHelper.scanState.buffers.buckets.get(ServiceHelper.scanState.buffers.buckets.size() - 1)).value, stdev);

            // The error bar combines stdev with 10 percent of the value in quadrature.
            float deltaPlus = (float) Math.sqrt(Math.pow(stdev, 2) + Math.pow(
                    0.1f * derResult.lower, 2));

            derResult.upper = deltaPlus;

            float yValMinus = derResult.lower - deltaPlus;
            float yValPlus = derResult.lower + deltaPlus;

            // Flag 2 once scanQuality reaches 50, otherwise 1.
            Coordinate xym = new Coordinate(
                    yValMinus,
                    yValPlus,
                    (scanQuality >= 50 ? (byte) 2 : (byte) 1)
            );

            ServiceHelper.scanState.floatSeries.points.add(xym);

            // Rounds elapsedSeconds / 0.95 to the next multiple of 10 above it: 50 s gives 52.6,
            // then 5, then 6, then 60. The span, threshold, max and min below only ever widen.
            short xMax = (short) ((short) (elapsedSeconds / 0.95 / 10) + 1);
            xMax *= 10;

            {
                if (xMax > ServiceHelper.scanState.floatSeries.span) {
                    ServiceHelper.scanState.floatSeries.span = xMax;
                }
                if (xMax > ServiceHelper.scanState.buffers.threshold)
                    ServiceHelper.scanState.buffers.threshold = xMax;
                if (yValPlus > ServiceHelper.scanState.floatSeries.max)
                    ServiceHelper.scanState.floatSeries.max = yValPlus;
                if (yValMinus < ServiceHelper.scanState.floatSeries.min)
                    ServiceHelper.scanState.floatSeries.min = yValMinus;
            }
        }
        // refresh runs whether or not a point was added.
        ServiceHelper.scanState.floatSeries.refresh();

        logLine(elapsedSeconds, derResult.lower, derResult.lower - derResult.upper, derResult.lower +
                        derResult.upper, ratio134, ratio137, totalCounts, totalChannels);
    }

    /**
     * Result for test kinds 0 and 3: activity is totalActivity times the model's activityCoeff,
     * floored at 0 and rounded into a; b and d hold the value and its error divided by the model's
     * scale, and the plotted band uses those scaled values.
     */
    final void updateCs137() {
        float activity = totalActivity * ((ActivityCalculator) ServiceHelper.calcGroupB.model).activityCoeff;
        if (activity < 0f)
            activity = 0f;
        cs137Result.a = Math.round(activity);

        if (cs137Result.a == -1) {
            ServiceHelper.scanState.intSeries.min = ServiceHelper.scanState.intSeries.max = -1;
        } else {
            short stopTime = elapsedSeconds;
            ShortBox xm = new ShortBox(stopTime);
            ServiceHelper.scanState.intSeries.values.add(xm);
            ServiceHelper.scanState.buffers.samples.add(xm);

            float windowCounts = upperWindowSum + lowerWindowSum;
            // Same square-root stdev as updateDer, converted by activityCoeff instead of
            // sensitivity.
            float stdev = (float) (Math.sqrt(windowCounts == 0 ? 1 : windowCounts) * 2.0
                    / elapsedSeconds) *
                    ((ActivityCalculator) ServiceHelper.calcGroupB.model).activityCoeff;

            int yVal = (int) (activity * 100.0 / (1.5f * stdev));
            if (yVal < 0) yVal = 0;
            else if (yVal > 100) yVal = 100;
            IntBox ym = new IntBox(yVal);
            ServiceHelper.scanState.buffers.buckets.add(ym);

            writeLog(stopTime, ((IntBox) ServiceHelper.scanState.buffers.buckets.get(ServiceHelper.scanState.buffers.buckets.size() - 1)).value, stdev);

            // Here the error bar adds 20 percent of the activity in quadrature.
            float deltaPlus = (float) Math.sqrt(Math.pow(stdev, 2) + Math.pow(
                    0.2f * activity, 2));

            // c keeps the unscaled error, truncated.
            cs137Result.c = (int) deltaPlus;

            float scaledActivity = activity / ((ActivityCalculator) ServiceHelper.calcGroupB.model).scale;
            cs137Result.b = Math.round(scaledActivity);
            float scaledDelta = deltaPlus / ((ActivityCalculator) ServiceHelper.calcGroupB.model).scale;
            cs137Result.d = (int) scaledDelta;
            int yValMinus = Math.round(scaledActivity - scaledDelta);
            int yValPlus = Math.round(scaledActivity + scaledDelta);

            // Flag 2 from quality 50, else 0 while the summed absolute counts are under 300, else
            // 1.
            Band xym = new Band(
                    yValMinus,
                    yValPlus,
                    (byte) (scanQuality >= 50 ? 2 : (totalAbsCounts < 300) ? 0 : 1)
            );

            ServiceHelper.scanState.intSeries.bands.add(xym);

            short xMax = (short) ((short) (elapsedSeconds / 0.95 / 10) + 1);
            xMax *= 10;

            {
                if (xMax > ServiceHelper.scanState.intSeries.span) {
                    ServiceHelper.scanState.intSeries.span = xMax;
                }
                if (xMax > ServiceHelper.scanState.buffers.threshold)
                    ServiceHelper.scanState.buffers.threshold = xMax;
                if (yValPlus > ServiceHelper.scanState.intSeries.max)
                    ServiceHelper.scanState.intSeries.max = yValPlus;
                if (yValMinus < ServiceHelper.scanState.intSeries.min)
                    ServiceHelper.scanState.intSeries.min = yValMinus;
            }
        }
        ServiceHelper.scanState.intSeries.refresh();

        // The log uses the unscaled a and c.
        logLine(elapsedSeconds, cs137Result.a, cs137Result.a - cs137Result.c, cs137Result.a +
                        cs137Result.c, ratio134, ratio137, totalCounts, totalChannels);
    }

    /**
     * Result for test kind 1: like updateCs137 but with the ParamSet model's offset as the factor
     * and no extra scaling; start holds the rounded activity and count the truncated error.
     */
    final void updateSurface() {
        float activity = totalActivity * ((ParamSet) ServiceHelper.calcGroupC.model).offset;
        if (activity < 0f)
            activity = 0f;
        surfaceResult.start = Math.round(activity);

        // Declared outside the branches so the log line can report them; they stay -1 on the
        // branch that adds no point.
        int yValMinus = -1, yValPlus;
        if (surfaceResult.start == -1) {
            ServiceHelper.scanState.intSeries.min = ServiceHelper.scanState.intSeries.max = -1;

            yValPlus = -1;
        } else {
            short stopTime = elapsedSeconds;
            ShortBox xm = new ShortBox(stopTime);
            ServiceHelper.scanState.intSeries.values.add(xm);
            ServiceHelper.scanState.buffers.samples.add(xm);

            float windowCounts = upperWindowSum + lowerWindowSum;
            float stdev = (float) (Math.sqrt(windowCounts == 0 ? 1 : windowCounts) * 2.0
                    / elapsedSeconds) *
                    ((ParamSet) ServiceHelper.calcGroupC.model).offset;

            int yVal = (int) (activity * 100.0 / (1.5f * stdev));
            if (yVal < 0) yVal = 0;
            else if (yVal > 100) yVal = 100;
            IntBox ym = new IntBox(yVal);
            ServiceHelper.scanState.buffers.buckets.add(ym);

            writeLog(stopTime, ((IntBox) ServiceHelper.scanState.buffers.buckets.get(ServiceHelper.scanState.buffers.buckets.size() - 1)).value, stdev);

            float deltaPlus = (float) Math.sqrt(Math.pow(stdev, 2) + Math.pow(
                    0.2f * activity, 2));

            surfaceResult.count = (int) deltaPlus;

            yValMinus = Math.round(activity - deltaPlus);
            yValPlus = Math.round(activity + deltaPlus);

            Band xym = new Band(
                    yValMinus,
                    yValPlus,
                    (byte) (scanQuality >= 50 ? 2 : (totalAbsCounts < 300) ? 0 : 1)
            );

            ServiceHelper.scanState.intSeries.bands.add(xym);

            short xMax = (short) ((short) (elapsedSeconds / 0.95 / 10) + 1);
            xMax *= 10;

            {
                if (xMax > ServiceHelper.scanState.intSeries.span) {
                    ServiceHelper.scanState.intSeries.span = xMax;
                }
                if (xMax > ServiceHelper.scanState.buffers.threshold)
                    ServiceHelper.scanState.buffers.threshold = xMax;
                if (yValPlus > ServiceHelper.scanState.intSeries.max)
                    ServiceHelper.scanState.intSeries.max = yValPlus;
                if (yValMinus < ServiceHelper.scanState.intSeries.min)
                    ServiceHelper.scanState.intSeries.min = yValMinus;
            }
        }
        ServiceHelper.scanState.intSeries.refresh();

        // Unlike the other updaters, this logs the unrounded activity and the band bounds.
        logLine(elapsedSeconds, activity, yValMinus, yValPlus, ratio134, ratio137,
                totalCounts, totalChannels);
    }

    /** Drops the reference to the worker thread. */
    public final void clearWorker() {
        worker = null;
    }

    /** Copies the first 1024 shorts into a float buffer. */
    public final void copyToFloat(final float[] result, final short[] fileData) {
        // Both arrays must hold at least 1024 entries; each short is widened exactly.
        for (short i = 0; i < ANALYSIS_FRAME_SIZE; i++)
            result[i] = fileData[i];
    }

    /**
     * Processes the current spectrum snapshot and updates the result of the current test kind.
     */
    final void processSpectrum() {

        // The snapshot is copied first because prepareSpectrum rescales from calibrationSnapshot
        // only when scale differs from 1, and otherwise shifts workingSpectrum in place.
        System.arraycopy(calibrationSnapshot, 0, workingSpectrum, 0, workingSpectrum.length);

        resetBaseline();

        // Runs the baseline search and captures the primary-window copies that copyToShared
        // publishes.
        prepareSpectrum(true, true);

        ratio137 = cs137WindowCounts / elapsedSeconds;
        ratio134 = cs134WindowCounts / elapsedSeconds;

        // Order matters: totals use the window counts just fitted, quality uses the rates and
        // totals, and the updaters read the fresh quality and window sums.
        updateTotals();

        scanQuality = computeQuality();

        copyToShared();

        // Test kinds outside 0 to 3 update nothing.
        switch (ServiceHelper.service.testKind) {
            case 0:
            case 3:
                updateCs137();
                break;
            case 2:
                updateDer();
                break;
            case 1:
                updateSurface();
                break;
        }
    }

    /**
     * Fits and removes, in order, the scaled baseline, the radSlope table, the cs134 kernel and
     * the cs137 kernel, each scaled so its sum over a fit range matches the residual there; the
     * last step scores the fit. Results land in radRoiResidual, cs134WindowCounts,
     * cs137WindowCounts and cs134ResidualTotal.
     */
    final void subtractBackground(boolean computeStats) {

        // The raw sum over channels 474..553, taken before any subtraction.
        radRoiResidual = 0f;
        for (int i = cs137FullWindow[0]; i < cs137FullWindow[1]; i++)
            radRoiResidual += workingSpectrum[i];

        float localSlopeConstant = 0f;
        float slopeDenominator = 0f;
        // The baseline is matched over channels 564..998: if the spectrum sums 5000 there and the
        // baseline 2500, every channel loses twice its baseline value.
        for (int i = (int) (cs137FullWindow[1] + 10); i < radRoiWindow[1]; i++) {
            localSlopeConstant += workingSpectrum[i];
            slopeDenominator += baselineSpectrum[i];
        }
        for (int i = 0; i < ANALYSIS_FRAME_SIZE; i++)
            cs134ResidualSpectrum[i] = workingSpectrum[i] - baselineSpectrum[i] * localSlopeConstant /
                                                                                             slopeDenominator;

        float activityProduct = 0f;
        float normalizationFactor = 0f;
        // radSlopeBaseline is matched to the remaining residual over channels 319..553, above the
        // cs134 window.
        for (int i = (int) (cs134PrimaryWindow[1] + 10); i < cs134FullWindow[1]; i++) {
            activityProduct += cs134ResidualSpectrum[i];
            normalizationFactor += radSlopeBaseline[i];
        }
        for (int i = 0; i < ANALYSIS_FRAME_SIZE; i++)
            cs134ResidualSpectrum[i] -= radSlopeBaseline[i] * activityProduct / normalizationFactor;

        if (computeStats) {
            System.arraycopy(cs134ResidualSpectrum, cs134PrimaryWindow[0], cs134PrimaryResidualSpectrum, 0,
                    cs134PrimaryWindow[1] - cs134PrimaryWindow[0]);
        }

        float cgActivityProduct = 0f;
        float cgNormalizationFactor = 0f;
        // The residual sum in the cs134 window becomes its kernel's amplitude; subtracting the
        // kernel scaled by that amplitude over its own window sum leaves the window's residual sum
        // at zero.
        for (int i = cs134PrimaryWindow[0]; i < cs134PrimaryWindow[1]; i++) {
            cgActivityProduct += cs134ResidualSpectrum[i];
            cgNormalizationFactor += cs134ResidualBaseline[i];
        }

        cs134WindowCounts = cgActivityProduct;

        // A kernel is removed only for a positive amplitude, so a negative window sum stays in the
        // residual.
        if (cs134WindowCounts > 0)
            for (int i = 0; i < ANALYSIS_FRAME_SIZE; i++)
                cs134ResidualSpectrum[i] -= cs134ResidualBaseline[i] * cs134WindowCounts / cgNormalizationFactor;

        // This copy comes after the cs134 kernel is removed but before the cs137 one.
        if (computeStats) {
            System.arraycopy(cs134ResidualSpectrum, cs137PrimaryWindow[0], cs137PrimaryResidualSpectrum, 0,
                    cs137PrimaryWindow[1] - cs137PrimaryWindow[0]);
        }

        // Same fit for cs137 over its window 214..258.
        float cs137ActivityProduct = 0f;
        float cs137NormalizationFactor = 0f;
        for (int i = cs137PrimaryWindow[0]; i < cs137PrimaryWindow[1]; i++) {
            cs137ActivityProduct += cs134ResidualSpectrum[i];
            cs137NormalizationFactor += cs137ResidualBaseline[i];
        }

        cs137WindowCounts = cs137ActivityProduct;

        if (cs137WindowCounts > 0)
            for (int i = 0; i < ANALYSIS_FRAME_SIZE; i++)
                cs134ResidualSpectrum[i] -= cs137ResidualBaseline[i] * cs137WindowCounts / cs137NormalizationFactor;

        // The fit score: lower means the chosen baseline explains more of the spectrum, as
        // compared in needsMoreSteps.
        float ratioToSqr = 0f;
        for (int i = analysisStartChannel; i < ANALYSIS_FRAME_SIZE; i++)
            ratioToSqr += cs134ResidualSpectrum[i] * cs134ResidualSpectrum[i];

        cs134ResidualTotal = ratioToSqr;
    }

    public final boolean isWorkerAlive() {
        return worker != null && worker.isAlive();
    }

    /** Transform the raw spectrum into the final analysed spectrum. */
    final void prepareSpectrum(final boolean radSlopeCalibration, final boolean updateAnalysis) {

        // Rescaling rewrites channels 150 and up from calibrationSnapshot; with factor exactly 1,
        // workingSpectrum keeps what the caller put there.
        if (scale.factor != 1.0f)
            normalizeKernel(calibrationSnapshot, workingSpectrum, scale.factor);

        // Phase 1 moves content down by step channels (with step 3, channel 200 takes old 203) and
        // zero-fills the top; the ascending loop reads each source before it is overwritten.
        if (direction.phase == 1) {
            for (int i = SPECTRUM_START_CHANNEL; i < ANALYSIS_FRAME_SIZE; i++)
                workingSpectrum[i] = i + direction.step < ANALYSIS_FRAME_SIZE
                        ? workingSpectrum[i + direction.step] : 0;
        }

        // Phase 2 moves content up by step, zero-filling from channel 150; the loop runs downward
        // for the same reason.
        if (direction.phase == 2) {
            for (int i = ANALYSIS_FRAME_SIZE - 1; i >= SPECTRUM_START_CHANNEL; i--)
                workingSpectrum[i] = i >= SPECTRUM_START_CHANNEL + direction.step
                        ? workingSpectrum[i - direction.step] : 0;
        }

        // The plain-baseline fit sets the target and resets control to mode 0, so calibrate keeps
        // that unless an offset baseline scores lower; resetBaseline then undoes calibrate's last
        // trial offset.
        if (radSlopeCalibration) {
            subtractBackground(false);
            targetResidual = cs134ResidualTotal;
            control.mode = 0;
            control.gain = 0.0f;
            calibrate();
            resetBaseline();
        }

        // With radSlopeCalibration false, control keeps the mode and gain chosen by the previous
        // search.
        if (control.mode == 1) applyBaselineOffset(softHotBaseline, control.gain);
        if (control.mode == 2) applyBaselineOffset(hardHotBaseline, control.gain);

        // The final fit uses the chosen baseline; updateAnalysis decides whether the
        // primary-window copies are refreshed.
        subtractBackground(updateAnalysis);
    }

    public final boolean isFinished() {
        return scanQuality >= 100;
    }

    /**
     * True only when cs134ResidualTotal is below targetResidual by more than 0.001, so ties and
     * tiny gains do not count.
     */
    final boolean needsMoreSteps() {
        return Math.abs(targetResidual - cs134ResidualTotal) > 0.001f &&
               cs134ResidualTotal < targetResidual;
    }

    /**
     * Logs the chosen shift, scale, gain and best residual through appendLog.
     */
    final void logState() {
        final StringBuilder str = new StringBuilder();

        str.append("minimum: direction: ").append(direction.phase).
                append(", step: ").append(direction.step).
                append(", scale: ").append(scale.factor).
                append(", balancing ratio: ").append(control.gain).
                append(", control zone: ").append(targetResidual).append("\n");
        appendLog("\n" + str + "\n");
    }

    /**
     * Must run before each fit that applies an offset, since applyBaselineOffset changes
     * baselineSpectrum in place.
     */
    final void resetBaseline() {
        copyToFloat(baselineSpectrum, fullSpectrumBaseline);
    }

    /**
     * Returns 1 when the caesium window sum exceeds the threshold, 2 when the
     * K-40 window sum does, and 0 otherwise.
     */
    final byte classifyOverload() {
        // The log line is written on every call, before the checks; when both sums exceed the
        // threshold, 1 is returned.
        final float upperSum = cs134WindowCounts + cs137WindowCounts;
        appendLog("\n" +
                " k40: " + Float.toString(radRoiResidual) +
                ", Cs134+Cs137: " + Float.toString(upperSum) +
                ", threshold: " + Integer.toString(OVERLOAD_THRESHOLD) + "\n\n");

        if (upperSum > OVERLOAD_THRESHOLD) return 1;
        if (radRoiResidual > OVERLOAD_THRESHOLD) return 2;
        return 0;
    }
}
