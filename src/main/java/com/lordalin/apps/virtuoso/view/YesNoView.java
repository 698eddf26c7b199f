/*
 * Draws a single polyline chart from a SampleBuffers object. setData stores the buffers and
 * invalidates, and clear drops them. onDraw then paints the background, the midline and the line
 * from whatever the lists hold at draw time. The view keeps a reference to the buffers, so pairs
 * appended later appear on the next redraw.
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lordalin.apps.virtuoso.R;

import app.comm.IntBox;
import app.comm.SampleBuffers;
import app.comm.ShortBox;

/**
 * The yes/no chart of YesNoGraph: each bucket (percent 0..100) is plotted against the elapsed
 * seconds of the sample with the same index, on an x axis from 0 to the buffers' threshold. The
 * 50 % line divides yes from no.
 */
public class YesNoView extends View {

    /**
     * Null until setData is called and again after clear; while it is null, onDraw paints only the
     * empty frame.
     */
    private SampleBuffers data;
    private final Paint backgroundPaint = new Paint();
    private final Paint scalePaint = new Paint();
    private final Paint linePaint = new Paint();

    public YesNoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(getResources().getColor(R.color.canvas_bg));
        scalePaint.setColor(getResources().getColor(R.color.canvas_scale));
        scalePaint.setStrokeWidth(1);
        linePaint.setColor(getResources().getColor(R.color.trend_range0));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
    }

    public final void setData(SampleBuffers data) {
        this.data = data;
        invalidate();
    }

    public final void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // One less than the view size, so the last pixel column and row still fall inside the
        // canvas.
        int width = getWidth() - 1;
        int height = getHeight() - 1;
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        canvas.drawLine(0, height / 2f, width, height / 2f, scalePaint);
        // If the buffers or either list is missing, only the background and the 50 % line are
        // drawn.
        if (data == null || data.samples == null || data.buckets == null)
            return;
        // The producer appends to both lists from its own thread, so only the pairs present now
        // are drawn.
        int count = Math.min(data.samples.size(), data.buckets.size());
        float lastX = 0, lastY = 0;
        for (int i = 0; i < count; i++) {
            // Maps seconds to width: with width 100 and threshold 20, a sample of 5 lands at x =
            // 25.
            float x = width * ((ShortBox) data.samples.get(i)).value / (float) data.threshold;
            // Inverts the percent because canvas y grows downward: with height 100, a bucket of 80
            // gives y = 20, and a bucket of 50 falls on the midline.
            float y = height - height * ((IntBox) data.buckets.get(i)).value / 100f;
            // The first pair has no predecessor, so it is drawn as a point; each later pair adds
            // one segment, so count pairs give count - 1 segments.
            if (i > 0)
                canvas.drawLine(lastX, lastY, x, y, linePaint);
            else
                canvas.drawPoint(x, y, linePaint);
            lastX = x;
            lastY = y;
        }
    }

}
