/*
 * Draws a live trend chart on a SurfaceView, showing either a float series or an int series
 * depending on ServiceHelper.scanState.active. Both series come in through the setters and must be
 * set before the surface reports its size, because surfaceChanged calls updateLayout, which reads
 * the chosen series directly. updateLayout picks grid steps and pixel scales, then the matching
 * draw method locks the canvas, paints axes, grid, two colored polylines and a marker at the
 * latest value, and posts the frame. Scales are written and read inside synchronized(holder), the
 * lock shared by layout and drawing.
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

import app.comm.Band;
import app.comm.Coordinate;
import app.comm.FloatSeries;
import app.comm.IntSeries;
import app.comm.ServiceHelper;
import app.comm.ShortBox;

public class TrendView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Paint backgroundPaint;
    private Paint markerPaint;
    private Paint axisPaint;
    private Paint gridPaint;
    private Paint primaryPaint;
    private Paint secondaryPaint;
    private Rect clipRect;
    private Path primaryPath;
    private Path secondaryPath;

    private FloatSeries ySeries;
    private IntSeries zSeries;

    /**
     * Surface width and height minus one, zero until surfaceChanged runs; both the surface
     * callback and updateLayout skip drawing while either is zero.
     */
    int plotWidth;
    int plotHeight;

    /**
     * Pixels per five indices and per y unit, set by updateLayout under the holder lock and read
     * by the coordinate helpers while a frame is painted.
     */
    float xScale;
    float yScale;

    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // In the layout editor no holder, paints or clip rect are created, and updateLayout
        // returns at once there, so none of them are touched.
        if (!isInEditMode()) {
            this.holder = getHolder();
            this.holder.addCallback(this);
            backgroundPaint = new Paint();
            backgroundPaint.setColor(getResources().getColor(R.color.canvas_bg));
            markerPaint = new Paint();
            markerPaint.setColor(getResources().getColor(R.color.red));
            markerPaint.setStyle(Paint.Style.STROKE);
            markerPaint.setStrokeWidth(3);
            axisPaint = new Paint();
            axisPaint.setColor(getResources().getColor(R.color.canvas_scale));
            axisPaint.setStyle(Paint.Style.STROKE);
            axisPaint.setStrokeWidth(3);
            gridPaint = new Paint();
            gridPaint.setColor(getResources().getColor(R.color.canvas_scale));
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(1);
            primaryPaint = new Paint();
            primaryPaint.setColor(getResources().getColor(R.color.trend_range0));
            primaryPaint.setStyle(Paint.Style.STROKE);
            primaryPaint.setStrokeWidth(3);
            secondaryPaint = new Paint();
            secondaryPaint.setColor(getResources().getColor(R.color.trend_range0));
            secondaryPaint.setStyle(Paint.Style.STROKE);
            secondaryPaint.setStrokeWidth(3);
            clipRect = new Rect();
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Repaints with the last computed scales when the surface comes back, but only once
        // surfaceChanged has supplied a size.
        if (plotWidth != 0 && plotHeight != 0) redraw();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The last usable pixel is size minus one, so a 400x200 surface gives plotWidth 399 and
        // plotHeight 199.
        plotWidth = width - 1;
        plotHeight = height - 1;
        updateLayout();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Maps a sample index to a pixel column: (index + position) / 5 times xScale, shifted 3 px
     * right so samples clear the 3 px wide vertical axis drawn at x 1.5. Example: position 0,
     * xScale 20, index 50 gives 10 * 20 + 3 = 203.
     */
    final float indexToX(int index) {
        return (index + ySeries.position) / 5 * xScale + 3.0f;
    }

    /**
     * Same column mapping, using the int series' position.
     */
    final float indexToXZ(int index) {
        return (index + zSeries.position) / 5 * xScale + 3.0f;
    }

    /**
     * Puts min on row plotHeight - 1 and max on row 0; values above max are clamped to row 0,
     * values below min fall past the bottom. Example: plotHeight 200, min -0.1, max 0.3 gives
     * yScale 199 / 0.4 = 497.5, so 0 maps to 199 - 0.1 * 497.5 = 149.25.
     */
    final float valueToY(float value) {
        float y = plotHeight - 1 - ((value - ySeries.min) * yScale);
        return y < 0 ? 0 : y;
    }

    /**
     * Same row mapping for the int series.
     */
    final float valueToYZ(int value) {
        float y = plotHeight - 1 - ((value - zSeries.min) * yScale);
        return y < 0 ? 0 : y;
    }

    // Picks grid steps and scales for the active series, then redraws it.
    final void updateLayout() {
        if (isInEditMode()) return;
        if (ServiceHelper.scanState.active) {
            // Vertical grid spacing in indices, from the span.
            zSeries.xStep = gridStepFor(zSeries.span);
            int range = zSeries.max - zSeries.min;
            // Most ranges get four to eight horizontal grid steps; a range of 1000 is not under
            // 800 but is under 1600, so it gets 200, giving five steps.
            zSeries.yStep = range < 200 ? 25
                    : range < 400 ? 50
                    : range < 800 ? 100
                    : range < 1600 ? 200
                    : range < 2000 ? 250
                    : range < 4000 ? 500
                    : range < 8000 ? 1000
                    : range < 16000 ? 2000
                    : range < 20000 ? 2500
                    : range < 40000 ? 5000
                    : range < 80000 ? 10000
                    : range < 160000 ? 20000
                    : range < 200000 ? 25000
                    : range < 400000 ? 50000
                    : range < 800000 ? 100000
                    : range < 1600000 ? 200000
                    : range < 2000000 ? 250000
                    : range < 4000000 ? 500000
                    : 1000000;
            // Steps are stored even without a size; the scales need one, so this waits for
            // surfaceChanged.
            if (plotWidth == 0 || plotHeight == 0) return;
            clipRect.set(0, 0, plotWidth, plotHeight);
            // Spreads the shown span over plotWidth - 4 px, leaving 3 px on the left and 1 px on
            // the right. Example: plotWidth 403, span 100, position 0 gives 399 / 20 = 19.95 px
            // per five indices.
            float xScale = (plotWidth - 3.0f - 1.0f) / ((zSeries.span - zSeries.position) / 5);
            // The float cast keeps fractional pixels per unit: plotHeight 199 and a range of 1000
            // give 0.198.
            float yScale = ((float) (plotHeight - 1)) / (zSeries.max - zSeries.min);
            // The draw methods hold this same lock while painting, so a frame reads either both
            // new scales or both old ones.
            synchronized (holder) {
                this.xScale = xScale;
                this.yScale = yScale;
            }
            drawZChart();
        } else {
            ySeries.xStep = gridStepFor(ySeries.span);
            double range = ySeries.max - ySeries.min;
            // Same ladder for the float series: a range of 0.01 is under 0.016 but not 0.008, so
            // it gets 0.002, five steps.
            ySeries.yStep = range < 2e-05 ? 2.5e-06f
                    : range < 4e-05 ? 5e-06f
                    : range < 8e-05 ? 1e-05f
                    : range < 0.00016 ? 2e-05f
                    : range < 0.0002 ? 2.5e-05f
                    : range < 0.0004 ? 5e-05f
                    : range < 0.0008 ? 0.0001f
                    : range < 0.0016 ? 0.0002f
                    : range < 0.002 ? 0.00025f
                    : range < 0.004 ? 0.0005f
                    : range < 0.008 ? 0.001f
                    : range < 0.016 ? 0.002f
                    : range < 0.02 ? 0.0025f
                    : range < 0.04 ? 0.005f
                    : range < 0.08 ? 0.01f
                    : range < 0.16 ? 0.02f
                    : range < 0.2 ? 0.025f
                    : range < 0.4 ? 0.05f
                    : 0.1f;
            if (plotWidth == 0 || plotHeight == 0) return;
            clipRect.set(0, 0, plotWidth, plotHeight);
            float xScale = (plotWidth - 3.0f - 1.0f) / ((ySeries.span - ySeries.position) / 5);
            float yScale = (plotHeight - 1) / (ySeries.max - ySeries.min);
            synchronized (holder) {
                this.xScale = xScale;
                this.yScale = yScale;
            }
            drawYChart();
        }
    }

    final void redraw() {
        // Repaints with the stored steps and scales without recomputing them.
        if (ServiceHelper.scanState.active) drawZChart();
        else drawYChart();
    }

    /**
     * Fresh paths keep segments already drawn from being repainted in the new color; both paints
     * always get one color, 0 and 1 picking their own and every other value picking trend_range2.
     */
    final void applyRangeColors(byte range) {
        primaryPath = new Path();
        secondaryPath = new Path();
        final int primaryColor, secondaryColor;
        switch (range) {
            case 0:
                primaryColor = secondaryColor = getResources().getColor(R.color.trend_range0);
                break;
            case 1:
                primaryColor = secondaryColor = getResources().getColor(R.color.trend_range1);
                break;
            default:
                primaryColor = secondaryColor = getResources().getColor(R.color.trend_range2);
                break;
        }
        primaryPaint.setColor(primaryColor);
        secondaryPaint.setColor(secondaryColor);
    }

    /**
     * Paints one float-series frame; the method is synchronized on the view, and the body also
     * holds the holder lock that updateLayout uses.
     */
    private synchronized void drawYChart() {
        Canvas c = null;
        try {
            // lockCanvas returns null when the surface isn't available; the next call then throws,
            // the catch swallows it and nothing is posted.
            c = holder.lockCanvas(null);
            synchronized (holder) {
                // CLEAR mode wipes the previous frame to transparent whatever the color, then the
                // background fills the plot rectangle.
                c.drawColor(getResources().getColor(R.color.canvas_bg), PorterDuff.Mode.CLEAR);
                c.drawRect(clipRect, backgroundPaint);
                // Horizontal axis at value 0; the vertical axis at x 1.5 with a 3 px stroke covers
                // the left margin that indexToX leaves.
                c.drawLine(0, valueToY(0), plotWidth - 1, valueToY(0), axisPaint);
                c.drawLine(1.5f, 0, 1.5f, plotHeight - 1, axisPaint);
                // One vertical line every xStep indices after position: span 100, position 0,
                // xStep 20 draws five lines, at indices 20 to 100.
                for (int x = 1, xMax = (ySeries.span - ySeries.position) / ySeries.xStep; x <= xMax; x++) {
                    float lx = indexToX(ySeries.position + x * ySeries.xStep);
                    c.drawLine(lx, plotHeight - 1, lx, 0, gridPaint);
                }
                // Horizontal lines at positive multiples of yStep up to max, then negative
                // multiples down to min; the cast truncates each count.
                for (int y = 1, yMax = (int) (ySeries.max / ySeries.yStep); y <= yMax; y++) {
                    float ly = valueToY(y * ySeries.yStep);
                    c.drawLine(0, ly, plotWidth - 1, ly, gridPaint);
                }
                for (int y = 1, yMax = (int) Math.abs(ySeries.min / ySeries.yStep); y <= yMax; y++) {
                    float ly = valueToY(-y * ySeries.yStep);
                    c.drawLine(0, ly, plotWidth - 1, ly, gridPaint);
                }
                Coordinate point;
                // An empty points or values list leaves nothing to plot, and only axes, grid and
                // marker are drawn.
                if (ySeries.points.size() == 0) point = null;
                else point = ySeries.points.get(0);
                ShortBox value;
                if (ySeries.values.size() == 0) value = null;
                else value = ySeries.values.get(0);
                if (point != null && value != null) {
                    // Each sample gives one column from values and two rows: point.x on the
                    // primary path, point.y on the secondary one.
                    float  x = indexToX(value.value);
                    float y1 = valueToY(point.x);
                    y1 = y1 < 0 ? valueToY(0) : y1;
                    float y2 = valueToY(point.y);
                    y2 = y2 < 0 ? valueToY(0) : y2;
                    byte range = point.kind;
                    applyRangeColors(range);
                    primaryPath.moveTo(x, y1);
                    secondaryPath.moveTo(x, y2);
                    for (int i = 1; i < ySeries.points.size(); ++i) {
                        // If either lookup throws ArrayIndexOutOfBoundsException the walk stops
                        // and the segment built so far is still drawn below.
                        try {
                            point = ySeries.points.get(i);
                            value = ySeries.values.get(i);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            break;
                        }
                        x = indexToX(value.value);
                        y1 = valueToY(point.x);
                        y1 = y1 < 0 ? valueToY(0) : y1;
                        y2 = valueToY(point.y);
                        y2 = y2 < 0 ? valueToY(0) : y2;
                        primaryPath.lineTo(x, y1);
                        secondaryPath.lineTo(x, y2);
                        // A range change closes the current segment and starts a new colored one
                        if (range != point.kind) {
                            c.drawPath(primaryPath, primaryPaint);
                            c.drawPath(secondaryPath, secondaryPaint);
                            range = point.kind;
                            applyRangeColors(range);
                            // The new segment starts at the point that closed the last one, so the
                            // line stays continuous across the color change.
                            primaryPath.moveTo(x, y1);
                            secondaryPath.moveTo(x, y2);
                        }
                    }
                    // Draws the segment still open when the walk ends.
                    c.drawPath(primaryPath, primaryPaint);
                    c.drawPath(secondaryPath, secondaryPaint);
                }
                // Red marker across the plot at the latest value, from the first sample column to
                // the right edge.
                if (!ySeries.isEmpty()) {
                    float y = valueToY(ySeries.last());
                    c.drawLine(indexToX(0), y, plotWidth - 1, y, markerPaint);
                }
            }
        } catch (Exception e) {
            // Any failure while painting is swallowed; the finally block still posts whatever was
            // drawn if a canvas was locked.
            e.getMessage();
        } finally {
            if (c != null) {
                try {
                    holder.unlockCanvasAndPost(c);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Int-series counterpart of drawYChart; it plots each band's upper and lower bounds and colors
     * by band.range.
     */
    private synchronized void drawZChart() {
        Canvas c = null;
        try {
            c = holder.lockCanvas(null);
            synchronized (holder) {
                c.drawColor(getResources().getColor(R.color.canvas_bg), PorterDuff.Mode.CLEAR);
                c.drawRect(clipRect, backgroundPaint);
                c.drawLine(0, valueToYZ(0), plotWidth - 1, valueToYZ(0), axisPaint);
                c.drawLine(1.5f, 0, 1.5f, plotHeight - 1, axisPaint);
                for (int x = 1, xMax = (zSeries.span - zSeries.position) / zSeries.xStep; x <= xMax; x++) {
                    float lx = indexToXZ(zSeries.position + x * zSeries.xStep);
                    c.drawLine(lx, plotHeight - 1, lx, 0, gridPaint);
                }
                // Integer division: max 730 with yStep 100 gives 7 lines, at 100 to 700.
                for (int y = 1, yMax = zSeries.max / zSeries.yStep; y <= yMax; y++) {
                    float ly = valueToYZ(y * zSeries.yStep);
                    c.drawLine(0, ly, plotWidth - 1, ly, gridPaint);
                }
                // min -250 with yStep 100 gives -2, so two lines, at -100 and -200.
                for (int y = 1, yMax = Math.abs(zSeries.min / zSeries.yStep); y <= yMax; y++) {
                    float ly = valueToYZ(-y * zSeries.yStep);
                    c.drawLine(0, ly, plotWidth - 1, ly, gridPaint);
                }
                Band band;
                if (zSeries.bands.size() == 0) band = null;
                else band = zSeries.bands.get(0);
                ShortBox value;
                if (zSeries.values.size() == 0) value = null;
                else value = zSeries.values.get(0);
                if (band != null && value != null) {
                    float x = indexToXZ(value.value);
                    // Upper bound goes on the primary path, lower bound on the secondary.
                    float y1 = valueToYZ(band.upper);
                    y1 = y1 < 0 ? valueToYZ(0) : y1;
                    float y2 = valueToYZ(band.lower);
                    y2 = y2 < 0 ? valueToYZ(0) : y2;
                    byte range = band.range;
                    applyRangeColors(range);
                    primaryPath.moveTo(x, y1);
                    secondaryPath.moveTo(x, y2);
                    for (int i = 1; i < zSeries.bands.size(); ++i) {
                        try {
                            band = zSeries.bands.get(i);
                            value = zSeries.values.get(i);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            break;
                        }
                        x = indexToXZ(value.value);
                        y1 = valueToYZ(band.upper);
                        y1 = y1 < 0 ? valueToYZ(0) : y1;
                        y2 = valueToYZ(band.lower);
                        y2 = y2 < 0 ? valueToYZ(0) : y2;
                        primaryPath.lineTo(x, y1);
                        secondaryPath.lineTo(x, y2);
                        // A range change closes the current segment and starts a new colored one
                        if (range != band.range) {
                            c.drawPath(primaryPath, primaryPaint);
                            c.drawPath(secondaryPath, secondaryPaint);
                            range = band.range;
                            applyRangeColors(range);
                            primaryPath.moveTo(x, y1);
                            secondaryPath.moveTo(x, y2);
                        }
                    }
                    c.drawPath(primaryPath, primaryPaint);
                    c.drawPath(secondaryPath, secondaryPaint);
                }
                if (!zSeries.isEmpty()) {
                    float y = valueToYZ(zSeries.last());
                    c.drawLine(indexToXZ(0), y, plotWidth - 1, y, markerPaint);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (c != null) {
                try {
                    holder.unlockCanvasAndPost(c);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Stored by reference; changes made to the series later show at the next updateLayout or
     * redraw.
     */
    public final void setYSeries(FloatSeries ySeries) {
        this.ySeries = ySeries;
    }

    public final void setZSeries(IntSeries zSeries) {
        this.zSeries = zSeries;
    }

    /**
     * Picks vertical grid spacing so most spans get four to eight lines: 100 is under 160 and gets
     * 20; spans from 20000 up get 5000.
     */
    static int gridStepFor(short step) {
        if (step + 0 < 40) return 5;
        if (step + 0 < 80) return 10;
        if (step + 0 < 160) return 20;
        if (step + 0 < 200) return 25;
        if (step + 0 < 400) return 50;
        if (step + 0 < 800) return 100;
        if (step + 0 < 1600) return 200;
        if (step + 0 < 2000) return 250;
        if (step + 0 < 4000) return 500;
        if (step + 0 < 8000) return 1000;
        if (step + 0 < 16000) return 2000;
        if (step + 0 < 20000) return 2500;
        else return 5000;
    }
}
