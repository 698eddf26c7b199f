/*
 * Draws a 1024-channel spectrum on a SurfaceView. When ServiceHelper.scanState.mode is 0 it draws
 * a smoothed, log-scaled filled curve; otherwise it draws four coloured bands on a linear scale
 * with a horizontal grid. setData must run before surfaceChanged, since updateScales reads
 * spectrumData without a null check. surfaceChanged stores the size, and updateScales then derives
 * grid steps and scales, refreshes the local copies of the data, writes the new maxima back into
 * the ChartRenderer, and draws. Scale fields are published and read under the holder's monitor,
 * and drawing is also synchronized on the view.
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lordalin.apps.virtuoso.R;

import app.comm.ChartRenderer;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

public class SpectrumView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Paint bgPaint;
    private Paint axisPaint;
    private Paint gridPaint;
    private Paint cursorPaint;

    /**
     * Stroke widths set in the constructor are replaced by xScale on every drawSpectrum call.
     */
    private Paint inStrokePaint;
    private Paint outStrokePaint;
    private Paint out134StrokePaint;
    private Paint out137StrokePaint;

    private Paint inFillPaint;
    private Paint outFillPaint;
    private Paint out134FillPaint;
    private Paint out137FillPaint;

    /**
     * Whole-surface rectangle that is filled with the background colour; it is sized in
     * updateScales once width and height are known.
     */
    private Rect bounds;

    /**
     * Surface width in pixels from surfaceChanged; it stays 0 until the first change, and
     * updateScales stops before computing scales while it is 0.
     */
    int width;

    int height;

    private ChartRenderer spectrumData;

    /**
     * Pixels per channel along x; logScale is pixels per natural-log unit of smoothed level, and
     * yScale is pixels per count for bands.
     */
    float xScale;
    float logScale;
    float yScale;

    /**
     * Seven-point moving average of rawLevels, 1024 entries, used only by the log curve.
     */
    float[] smoothedLevels;

    /**
     * Unsmoothed copy of sourceLevels, 1024 entries, used only by the bands.
     */
    float[] levels;

    /**
     * Границы диапазонов для подсветки
     */
    short[] bandBounds;

    /**
     * Edit mode skips all setup, so no paints, holder callback or ServiceHelper access happen in a
     * layout preview.
     */
    public SpectrumView(Context context, AttributeSet attr) {
        super(context, attr);
        setWillNotDraw(false);

        if (!isInEditMode()) {
            this.holder = getHolder();
            this.holder.addCallback(this);

            this.bgPaint = new Paint();
            this.bgPaint.setColor(getResources().getColor(R.color.canvas_bg));

            this.axisPaint = new Paint();
            this.axisPaint.setColor(getResources().getColor(R.color.canvas_scale));
            this.axisPaint.setStyle(Paint.Style.STROKE);
            this.axisPaint.setStrokeWidth(3);

            this.gridPaint = new Paint();
            this.gridPaint.setColor(getResources().getColor(R.color.canvas_scale));
            this.gridPaint.setStyle(Paint.Style.STROKE);
            this.gridPaint.setStrokeWidth(1);

            this.cursorPaint = new Paint();
            this.cursorPaint.setColor(getResources().getColor(R.color.canvas_cursor));
            this.cursorPaint.setStyle(Paint.Style.STROKE);
            this.cursorPaint.setStrokeWidth(2);

            this.inStrokePaint = new Paint();
            this.inStrokePaint.setColor(getResources().getColor(R.color.spectrum_in_stroke));
            this.inStrokePaint.setStyle(Paint.Style.STROKE);
            this.inStrokePaint.setStrokeWidth(0.5f);

            this.outStrokePaint = new Paint();
            this.outStrokePaint.setColor(getResources().getColor(R.color.spectrum_out_stroke));
            this.outStrokePaint.setStyle(Paint.Style.STROKE);
            this.outStrokePaint.setStrokeWidth(0.5f);

            this.out134StrokePaint = new Paint();
            this.out134StrokePaint.setColor(getResources().getColor(R.color.spectrum_out_134_stroke));
            this.out134StrokePaint.setStyle(Paint.Style.STROKE);
            this.out134StrokePaint.setStrokeWidth(0.5f);

            this.out137StrokePaint = new Paint();
            this.out137StrokePaint.setColor(getResources().getColor(R.color.spectrum_out_137_stroke));
            this.out137StrokePaint.setStyle(Paint.Style.STROKE);
            this.out137StrokePaint.setStrokeWidth(0.5f);

            this.inFillPaint = new Paint();
            this.inFillPaint.setColor(getResources().getColor(R.color.spectrum_in_fill));
            this.inFillPaint.setStyle(Paint.Style.FILL);

            this.outFillPaint = new Paint();
            this.outFillPaint.setColor(getResources().getColor(R.color.spectrum_out_fill));
            this.outFillPaint.setStyle(Paint.Style.FILL);

            this.out134FillPaint = new Paint();
            this.out134FillPaint.setColor(getResources().getColor(R.color.spectrum_out_134_fill));
            this.out134FillPaint.setStyle(Paint.Style.FILL);

            this.out137FillPaint = new Paint();
            this.out137FillPaint.setColor(getResources().getColor(R.color.spectrum_out_137_fill));
            this.out137FillPaint.setStyle(Paint.Style.FILL);

            this.bounds = new Rect();
            // initial bands draw state
            SpectrumCalibrator calibrator;
            // testKind 0 and 3 both use calcGroupB.state, 1 uses calcGroupC.state and 2 uses
            // calcGroupA.test; any other value leaves bandBounds null.
            switch (ServiceHelper.service.testKind) {
                case 0:
                    calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
                    break;
                case 1:
                    calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupC.state;
                    break;
                case 2:
                    calibrator = ServiceHelper.calcGroupA.test;
                    break;
                case 3:
                    calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
                    break;
                default:
                    calibrator = null;
            }

            if (calibrator != null) {
                // Five bounds give four bands, band i spanning [bandBounds[i], bandBounds[i+1]).
                // Band 1 ends at the Cs-137 window start, band 2 is the Cs-134 window, and band 3
                // ends at channel 1024. The bounds are read only here, so later calibrator changes
                // are not shown.
                this.bandBounds = new short[5];
                this.bandBounds[0] = calibrator.analysisStartChannel;
                this.bandBounds[1] = calibrator.cs137PrimaryWindow[0];
                this.bandBounds[2] = calibrator.cs134PrimaryWindow[0];
                this.bandBounds[3] = calibrator.cs134PrimaryWindow[1];
                this.bandBounds[4] = 1024;  // последняя точка
            }
        }
    }

    /**
     * Centered 7-point moving average over exactly 1024 samples; both arrays need at least 1024
     * entries.
     */
    public static void smooth(float[] targetSignal, short[] sourceSignal) {
        // left
        int i;
        float summ;
        int counter;
        // Edge windows skip indices outside 0..1023 and average only the samples present. Example:
        // i = 0 averages samples 0..3.
        for (i = 0; i < 3; i++) {
            summ = 0;
            counter = 0;
            for (int j = i - 3; j < i + 4; j++) {
                if (j < 0) {
                    continue;
                }
                summ += sourceSignal[j];
                counter++;
            }
            targetSignal[i] = (float) summ / counter;
        }
        // center
        for (i = 3; i < 1021; i++) {
            summ = 0;
            for (int j = i - 3; j < i + 4; j++) {
                summ += sourceSignal[j];
            }
            targetSignal[i] = (float) summ / 7;
        }
        // right
        for (i = 1021; i < 1024; i++) {
            summ = 0;
            counter = 0;
            for (int j = i - 3; j < i + 4; j++) {
                if (j >= 1024) {
                    continue;
                }
                summ += sourceSignal[j];
                counter++;
            }
            targetSignal[i] = (float) summ / counter;
        }
    }

    /**
     * Holds the holder's monitor while drawing so updateScales cannot swap scales mid-frame. If
     * lockCanvas returns null, the first drawing call throws, the catch ends the frame, and
     * finally posts nothing.
     */
    private synchronized void drawSpectrum() {
        Canvas canvas = null;
        try {
            canvas = this.holder.lockCanvas(null);
            synchronized (this.holder) {
                // clear canvas
                canvas.drawColor(getResources().getColor(R.color.canvas_bg), PorterDuff.Mode.CLEAR);
                canvas.drawRect(this.bounds, this.bgPaint);

                // An outline as wide as one channel makes adjacent segments meet without gaps.
                this.inStrokePaint.setStrokeWidth(this.xScale);
                this.outStrokePaint.setStrokeWidth(this.xScale);
                this.out134StrokePaint.setStrokeWidth(this.xScale);
                this.out137StrokePaint.setStrokeWidth(this.xScale);

                // The 3-pixel axes are centred 1.5 pixels in so the whole stroke stays on the
                // surface; this matches the 3-pixel offsets in xFor and yFor.
                canvas.drawLine(0, this.height - 1 - 1.5f, this.width - 1, this.height - 1 - 1.5f, this.axisPaint);
                canvas.drawLine(1.5f, 0, 1.5f, this.height - 1, this.axisPaint);
                // draw x grid
                int steps = this.spectrumData.xMax / this.spectrumData.xStep;
                for (int i = 1; i <= steps; i++) {
                    float x = xFor((short) (i * this.spectrumData.xStep));
                    canvas.drawLine(x, this.height - 1, x, 0, this.gridPaint);
                }

                // Fills are drawn first and outlines afterwards, so every outline stays visible
                // over the neighbouring fills.
                if (ServiceHelper.scanState.mode != 0) {
                    // draw bands
                    drawBand(canvas, 0, outFillPaint);
                    drawBand(canvas, 1, out137FillPaint);
                    drawBand(canvas, 2, out134FillPaint);
                    drawBand(canvas, 3, outFillPaint);
                    drawBand(canvas, 0, outStrokePaint);
                    drawBand(canvas, 1, out137StrokePaint);
                    drawBand(canvas, 2, out134StrokePaint);
                    drawBand(canvas, 3, outStrokePaint);
                    // draw y grid
                    steps = this.spectrumData.secondYMax / this.spectrumData.gridStep;
                    for (int i = 1; i <= steps; i++) {
                        float y = yFor(i * this.spectrumData.gridStep);
                        canvas.drawLine(0, y, this.width - 1, y, this.gridPaint);
                    }
                } else {
                    // draw smoothed spectrum on log scale
                    Path figure = new Path();
                    // The path starts and ends on the baseline at height - 4 and is closed, so the
                    // fill covers the area under the curve.
                    figure.moveTo(xFor((short) 0), this.height - 1 - 3);
                    float x = 0;
                    // Capped at 1024 because smoothedLevels holds 1024 entries.
                    int pressentCount = this.spectrumData.xMax > 1024 ? 1024 : this.spectrumData.xMax;
                    for (short i = 0; i < pressentCount; i++) {
                        x = xFor(i);
                        float val = this.smoothedLevels[i];
                        if (val < 0) {
                            val = 0;
                        }
                        // Using ln(1 + val) keeps a zero level on the baseline. Example: height
                        // 404, logScale 50 and val 1.718 give ln 2.718 = 1 and y = 403 - 50 - 3 =
                        // 350; the result is clamped to [0, height - 4].
                        float y = (float) (this.height - 1 - logScale * Math.log((double) (1.0f + val)) - 3);
                        if (y < 0) {
                            y = 0;
                        } else {
                            if (y > this.height - 1 - 3) {
                                y = this.height - 1 - 3;
                            }
                        }
                        figure.lineTo(x, y);
                    }
                    figure.lineTo(x, this.height - 1 - 3);
                    figure.close();
                    canvas.drawPath(figure, this.inFillPaint);
                    canvas.drawPath(figure, this.inStrokePaint);
                }
                // draw cursor
                if (this.spectrumData.toolMode == 2) {
                    short low;
                    if (ServiceHelper.scanState.mode == 0) {
                        low = this.spectrumData.getFirstChannel();
                    } else {
                        low = this.spectrumData.getSecondChannel();
                    }
                    if (low <= this.spectrumData.xMax) {
                        float x = xFor(low);
                        canvas.drawLine(x, 0, x, this.height - 1, this.cursorPaint);
                    }
                }
            }
        } catch (Exception e) {
            // drawing errors are ignored, the canvas is released below
        } finally {
            if (canvas != null) {
                try {
                    this.holder.unlockCanvasAndPost(canvas);
                } catch (Exception innerE) {
                }
            }
        }
    }

    /**
     * Draws band i as a closed area under levels on the linear scale. A band starting beyond xMax
     * is skipped, and an end past xMax is cut to min(xMax, 1024); for example, with xMax 800, band
     * 3 ends at 800.
     */
    final void drawBand(Canvas canvas, int i, Paint paint) {
        int start = this.bandBounds[i];
        int end = this.bandBounds[i + 1];
        int count = this.spectrumData.xMax;
        if (start > count) {
            return;
        }
        if (end > count) {
            end = count > 1024 ? 1024 : count;
        }
        Path figure = new Path();
        figure.moveTo(xFor((short) start), this.height - 1 - 3);
        float x = 0;
        for (short j = (short) start; j < end; j++) {
            x = xFor(j);
            float y = yFor(this.levels[j]);
            figure.lineTo(x, y);
        }
        figure.lineTo(x, this.height - 1 - 3);
        figure.close();
        canvas.drawPath(figure, paint);
    }

    /**
     * Only redraws; the new data reaches smoothedLevels and levels only through updateScales or
     * setData. A first channel above xMax + 1 skips the redraw.
     */
    public final void refreshFirst() {
        if (this.spectrumData.getFirstChannel() > this.spectrumData.xMax + 1) {
            return;
        }
        drawSpectrum();
    }

    public final void refreshSecond() {
        if (this.spectrumData.getSecondChannel() > this.spectrumData.xMax + 1) {
            return;
        }
        drawSpectrum();
    }

    /**
     * Channel 0 sits at x = 3, just right of the axis. Example: width 516, xMax 1024 give xScale
     * 512/1023, so channel 1023 maps to 515, which is width - 1.
     */
    final float xFor(int x) {
        return x * this.xScale + 3;
    }

    /**
     * Linear mapping with negative values treated as 0; levels above the scale are flattened at
     * the top edge, and the baseline is height - 4.
     */
    final float yFor(float value) {
        if (value < 0) {
            value = 0;
        }
        float y = this.height - 1 - value * this.yScale - 3;
        if (y < 0) {
            y = 0;
        } else {
            if (y > this.height - 1 - 3) {
                y = this.height - 1 - 3;
            }
        }
        return y;
    }

    /**
     * Order: grid steps first (these are updated even at zero size), then the early return, then
     * scales from fresh copies of the data, then publication under the holder lock, then a draw.
     */
    final void updateScales() {
        if (isInEditMode()) {
            return;
        }
        // x settings for current data
        this.spectrumData.xStep = this.spectrumData.xMax < 600 ? 100
                : (this.spectrumData.xMax < 1000 ? 150 : 200);

        // y settings for current data
        if (this.spectrumData.secondYMax < 40) {
            // Steps widen as secondYMax grows; 150 gives 25. The value read is secondYMax as it
            // stands on entry, before this call may replace it below.
            this.spectrumData.gridStep = 5;
        } else if (this.spectrumData.secondYMax < 80) {
            this.spectrumData.gridStep = 10;
        } else if (this.spectrumData.secondYMax < 100) {
            this.spectrumData.gridStep = 20;
        } else if (this.spectrumData.secondYMax < 200) {
            this.spectrumData.gridStep = 25;
        } else if (this.spectrumData.secondYMax < 400) {
            this.spectrumData.gridStep = 50;
        } else if (this.spectrumData.secondYMax < 800) {
            this.spectrumData.gridStep = 100;
        } else if (this.spectrumData.secondYMax < 1000) {
            this.spectrumData.gridStep = 200;
        } else if (this.spectrumData.secondYMax < 2000) {
            this.spectrumData.gridStep = 250;
        } else if (this.spectrumData.secondYMax < 4000) {
            this.spectrumData.gridStep = 500;
        } else if (this.spectrumData.secondYMax < 8000) {
            this.spectrumData.gridStep = 1000;
        } else if (this.spectrumData.secondYMax < 10000) {
            this.spectrumData.gridStep = 2000;
        } else if (this.spectrumData.secondYMax < 20000) {
            this.spectrumData.gridStep = 2500;
        } else {
            this.spectrumData.gridStep = 5000;
        }

        // Without a size, no scales are computed and nothing is drawn.
        if (this.width == 0 || this.height == 0) {
            return;
        }
        this.bounds.set(0, 0, this.width, this.height);

        // Locals let all three scales be published together under the holder lock. xScale spreads
        // channels 0..xMax-1 over width minus 4 pixels (3 for the axis, 1 for the border).
        float xScale;
        float logScale;
        float yScale;
        // area width is width minus axis and border
        xScale = (this.width - 3.0f - 1 /* right border width */) / (this.spectrumData.xMax - 1);

        // source data smooth
        synchronized (this.spectrumData.rawLevels) {
            // Holds the rawLevels monitor so code synchronizing on that array cannot change it
            // mid-average.
            smooth(this.smoothedLevels, this.spectrumData.rawLevels);
        }

        // copy spectrum levels for bands calculation
        synchronized (this.spectrumData.sourceLevels) {
            System.arraycopy(this.spectrumData.sourceLevels, 0, this.levels, 0, 1024);
        }

        // The value is 18. It sets a floor for both maxima, so a flat zero spectrum still scales
        // to a maximum of 20 after the division by 0.9.
        final int margin = (int) (20 * 0.9);

        // area height is height minus axis and border (3+1)

        // spectrum Y max
        float yMax = margin;
        for (int i = 0; i < this.smoothedLevels.length; i++) {
            if (this.smoothedLevels[i] > yMax) {
                yMax = this.smoothedLevels[i];
            }
        }
        // The lock holds while firstYMax differs from the stored yMax. An unlocked call makes them
        // equal, so the lock only arises when yMax and firstYMax drift apart, and it keeps the log
        // scale fixed at firstYMax. Example unlocked: peak 900 gives yMax 1000, and with height
        // 404, logScale = 400 / ln 1000 ≈ 57.9.
        boolean lock = this.spectrumData.firstYMax != this.spectrumData.yMax;
        if (lock) {
            // put spectrum between prev min and max, now prevYMax is max scale value
            logScale = this.spectrumData.firstYMax == 0 ? 0 : (float) ((this.height - 3 - 1) / Math.log(this.spectrumData.firstYMax));
        } else {
            // determine more suitable to fit level max to 90% scale  max
            logScale = yMax == 0 ? 0 : (float) ((this.height - 3 - 1) / Math.log(yMax / 0.9));
        }
        this.spectrumData.yMax = (short) Math.round(yMax / 0.9);
        if (!lock) {
            this.spectrumData.firstYMax = this.spectrumData.yMax;
        }

        // bands Y max
        float maxLevel = 0;
        for (int i = 0; i < this.levels.length; i++) {
            if (this.levels[i] > maxLevel) {
                maxLevel = this.levels[i];
            }
        }
        if (maxLevel < margin) {
            maxLevel = margin;
        }
        // Same locking for bands, using prevMaxCount and secondYMax. Unlocked, the peak lands at
        // 90% of the height: maxLevel 90 and height 404 give yScale 400 / 100 = 4, and level 90
        // maps to y = 40, 360 of 400 pixels up.
        lock = this.spectrumData.prevMaxCount != this.spectrumData.secondYMax;
        if (lock) {
            // put bands between prev min and max, now maxCount is max scale value
            yScale = this.spectrumData.secondYMax == 0 ? 0 : (this.height - 3.0f - 1) / this.spectrumData.secondYMax;
        } else {
            // determine more suitable to fit level max to 90% scale  max
            yScale = maxLevel == 0 ? 0 : (float) ((this.height - 3 - 1) / (maxLevel / 0.9));
        }
        this.spectrumData.prevMaxCount = (short) Math.round(maxLevel / 0.9);
        if (!lock) {
            this.spectrumData.secondYMax = this.spectrumData.prevMaxCount;
        }

        // Uses the same monitor drawSpectrum holds, so a frame never mixes old and new scales.
        synchronized (this.holder) {
            this.xScale = xScale;
            this.logScale = logScale;
            this.yScale = yScale;
        }
        drawSpectrum();
    }

    /**
     * Allocates both 1024-entry buffers and fills them from the chart. It neither computes scales
     * nor draws; that waits for updateScales.
     */
    public final void setData(ChartRenderer chart) {
        this.spectrumData = chart;
        this.smoothedLevels = new float[1024];
        smooth(this.smoothedLevels, this.spectrumData.rawLevels);
        this.levels = new float[1024];
        System.arraycopy(this.spectrumData.sourceLevels, 0, this.levels, 0, 1024);
    }

    /**
     * Every size or format change recomputes the scales and redraws.
     */
    @Override
    final public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        updateScales();
    }

    /**
     * Draws only when a size is already known from an earlier surfaceChanged; on a first creation,
     * surfaceChanged does the drawing.
     */
    @Override
    final public void surfaceCreated(SurfaceHolder holder) {
        if (this.width != 0 && this.height != 0) {
            drawSpectrum();
        }
    }

    /**
     * Releases nothing and keeps width and height, so a later surfaceCreated redraws at the old
     * size before surfaceChanged runs.
     */
    @Override
    final public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
