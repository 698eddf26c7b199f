/*
 * Shows a trend chart inside a table layout: it inflates the graph layout, wires its labels and
 * buttons, and places the axis labels around a TrendView for one of two data series.
 * ServiceHelper.scanState.active picks the series everywhere: the int series when it is true, the
 * float series otherwise. Each series keeps its own display mode (gMode) and zoom direction
 * (gZoomDir), so flipping that flag also flips which mode and zoom state are shown. Label
 * placement reads measured sizes, so refresh() and onMeasure() redo it after layout. The label
 * methods read the active series, so it must be set before the view is measured or refreshed.
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.R;

import app.comm.FloatSeries;
import app.comm.IntSeries;
import app.comm.Range;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;
import app.comm.TuningController;

/**
 * Mode 0 shows the value blocks (labelsLayer), mode 1 the zoom controls (zoomLayer) and mode 2 the
 * threshold cursor controls (cursorLayer); clicks and touches change the active series and then
 * redraw.
 */
public class TrendGraph extends TableLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * Series drawn and labelled while ServiceHelper.scanState.active is false; handed to the trend
     * view through setYSeries.
     */
    private FloatSeries floatTrend;
    TextView bq1MinusLabel;
    LinearLayout labelsLayer;
    TextView bq1PlusLabel;
    TextView yScaleLabel;
    AutoRepeatImageView zoomDownButton;
    TextView bq2PlusLabel;
    TextView xUnitsLabel;
    ImageButton zoomButton;
    /**
     * Child that draws the series; it also receives this class's touch listener for moving the
     * threshold.
     */
    private TrendView trendView;
    TextView bq1ValLabel;
    TextView bq2MinusLabel;
    TextView xScaleLabel;
    TextView xMaxLabel;
    TextView thrValLabel;
    /**
     * Series drawn and labelled while ServiceHelper.scanState.active is true; handed to the trend
     * view through setZSeries.
     */
    private IntSeries intTrend;
    /**
     * zoomLayer, cursorLayer and labelsLayer are the three overlays, and updateViewMode shows
     * exactly one of them per mode.
     */
    RelativeLayout zoomLayer;
    TextView xMinLabel;
    TextView yMaxLabel;
    TextView yZeroLabel;
    TextView yUnitsLabel;
    AutoRepeatImageView thrUpButton;
    RelativeLayout cursorLayer;
    TextView bq2ValLabel;
    AutoRepeatImageView thrDownButton;
    ImageButton cursorButton;
    TextView yThrLabel;
    AutoRepeatImageView zoomRightButton;
    AutoRepeatImageView zoomLeftButton;
    TextView yMinLabel;
    AutoRepeatImageView zoomUpButton;

    /**
     * Inflates with attachToRoot set to true, so the layout's views become direct children of this
     * table and can be found with findViewById right away.
     */
    public TrendGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default; clearing this flag lets the group draw like an
        // ordinary view.
        setWillNotDraw(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.graph_trend, this, true);

        // In the layout editor only the inflated layout is shown; the lookups, listeners and
        // ServiceHelper access below are skipped.
        if(isInEditMode())
            return;

        trendView = (TrendView) findViewById(R.id.trendView);
        trendView.setOnTouchListener(this);

        xMinLabel = (TextView) findViewById(R.id.xMin);
        xMaxLabel = (TextView) findViewById(R.id.xMax);
        xUnitsLabel = (TextView) findViewById(R.id.xUnits);
        xScaleLabel = (TextView) findViewById(R.id.xScale);

        yMinLabel = (TextView) findViewById(R.id.yMin);
        yMaxLabel = (TextView) findViewById(R.id.yMax);
        yUnitsLabel = (TextView) findViewById(R.id.yUnits);
        yScaleLabel = (TextView) findViewById(R.id.yScale);
        yZeroLabel = (TextView) findViewById(R.id.yZero);
        yThrLabel = (TextView) findViewById(R.id.yThr);

        bq1ValLabel = (TextView) findViewById(R.id.bq1Val);
        bq1PlusLabel = (TextView) findViewById(R.id.bq1Plus);
        bq1MinusLabel = (TextView) findViewById(R.id.bq1Minus);

        bq2ValLabel = (TextView) findViewById(R.id.bq2Val);
        bq2PlusLabel = (TextView) findViewById(R.id.bq2Plus);
        bq2MinusLabel = (TextView) findViewById(R.id.bq2Minus);

        zoomLeftButton = (AutoRepeatImageView) findViewById(R.id.zoomLeft);
        zoomLeftButton.setOnClickListener(this);
        zoomRightButton = (AutoRepeatImageView) findViewById(R.id.zoomRight);
        zoomRightButton.setOnClickListener(this);
        zoomUpButton = (AutoRepeatImageView) findViewById(R.id.zoomUp);
        zoomUpButton.setOnClickListener(this);
        zoomDownButton = (AutoRepeatImageView) findViewById(R.id.zoomDown);
        zoomDownButton.setOnClickListener(this);

        thrUpButton = (AutoRepeatImageView) findViewById(R.id.thrUp);
        thrUpButton.setOnClickListener(this);
        thrDownButton = (AutoRepeatImageView) findViewById(R.id.thrDown);
        thrDownButton.setOnClickListener(this);

        thrValLabel = (TextView) findViewById(R.id.thrVal);

        zoomLayer = (RelativeLayout) findViewById(R.id.zoomLayer);
        cursorLayer = (RelativeLayout) findViewById(R.id.cursorLayer);
        labelsLayer = (LinearLayout) findViewById(R.id.labelsLayer);

        zoomButton = (ImageButton) findViewById(R.id.zoomButton);
        zoomButton.setOnClickListener(this);
        cursorButton = (ImageButton) findViewById(R.id.cursorButton);
        cursorButton.setOnClickListener(this);

        // Reads the custom TrendGraph XML attributes for the unit captions; the TypedArray must be
        // recycled, hence the finally block.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TrendGraph, 0, 0);
        try {
            CharSequence xUnits = a.getText(R.styleable.TrendGraph_xUnits);
            // A missing x or y unit attribute becomes an empty caption rather than leaving the
            // layout's placeholder text.
            if(xUnits == null)
                xUnits = "";
            xUnitsLabel.setText(xUnits);

            CharSequence yUnits  = a.getText(R.styleable.TrendGraph_yUnits);
            if(yUnits == null)
                yUnits = "";
            yUnitsLabel.setText(yUnits);

            CharSequence bq1Units = a.getText(R.styleable.TrendGraph_bq1Units);
            // Unlike the axis units, the value-block units are only replaced when given, so the
            // layout's own text stays otherwise.
            if(bq1Units != null)
                ((TextView) findViewById(R.id.bq1Units)).setText(bq1Units);

            CharSequence bq2Units = a.getText(R.styleable.TrendGraph_bq2Units);
            if(bq2Units != null)
                ((TextView) findViewById(R.id.bq2Units)).setText(bq2Units);

            // output modes 1 and 2 show a single value block only
            byte outputMode = ServiceHelper.service.testKind;
            if(outputMode == 2 || outputMode == 1)
                ((LinearLayout) findViewById(R.id.bq2Block)).setVisibility(View.GONE);
        }
        finally {
            a.recycle();
        }
    }

    /**
     * Labels the x axis from 0 to the series span and centres the scale label over the xStep
     * position. Example: span 100, xStep 25, parent width 400 px, label width 40 px gives mul 0.25
     * and a left margin of 0.25*400 - 20 = 80 px.
     */
    final void updateXLabelsFloat() {
        xMinLabel.setText(Short.toString((short) 0));
        xMaxLabel.setText(Short.toString(floatTrend.span));

        xScaleLabel.setText(Integer.toString(floatTrend.xStep));

        // Uses measured widths, so the result is only meaningful after a measure pass; hence the
        // calls from onMeasure and refresh.
        int trendWidth =  ((RelativeLayout) xScaleLabel.getParent()).getMeasuredWidth();
        float mul = (float) floatTrend.xStep / floatTrend.span;
        int labelWidth = xScaleLabel.getMeasuredWidth();
        int margin = (int) (mul * trendWidth - labelWidth / 2.0f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) xScaleLabel.getLayoutParams();
        params.leftMargin = margin;
        xScaleLabel.setLayoutParams(params);
    }

    /**
     * Same placement as updateXLabelsFloat, reading span and xStep from the int series.
     */
    final void updateXLabelsInt() {
        xMinLabel.setText(Short.toString((short) 0));
        xMaxLabel.setText(Short.toString(intTrend.span));

        xScaleLabel.setText(Integer.toString(intTrend.xStep));

        int trendWidth =  ((RelativeLayout) xScaleLabel.getParent()).getMeasuredWidth();
        float mul = (float) intTrend.xStep / intTrend.span;
        int labelWidth = xScaleLabel.getMeasuredWidth();
        int margin = (int) (mul * trendWidth - labelWidth / 2.0f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) xScaleLabel.getLayoutParams();
        params.leftMargin = margin;
        xScaleLabel.setLayoutParams(params);
    }

    /**
     * Places the zero, current, threshold, min and max labels on the y axis as bottom margins. A
     * value v maps to (v - min) / range * height minus half a label height, so the label's centre
     * sits at v's height. Example: min -10, max 90, height 200 px, label 20 px: zero gets
     * 10/100*200 - 10 = 10 px and a threshold of 40 gets 50/100*200 - 10 = 90 px.
     */
    final void updateYLabelsFloat() {
        int labelHeight = yZeroLabel.getMeasuredHeight();
        float halfLabelHeight = (float) labelHeight / 2;
        int trendHeight = ((RelativeLayout) yZeroLabel.getParent()).getMeasuredHeight();
        float range = floatTrend.max - floatTrend.min;

        int zeroMargin = (int) ((0.0f - floatTrend.min) / range * trendHeight - halfLabelHeight) + 0;
        // The zero label is only clamped at the bottom; the threshold is clamped at both ends
        // below.
        if(zeroMargin < 0)
            zeroMargin = 0;

        int currentMargin = (int) ((floatTrend.last() - floatTrend.min) / range * trendHeight - halfLabelHeight) + 0;

        int thrMargin = (int) ((floatTrend.getThr() - floatTrend.min) / range * trendHeight - halfLabelHeight) + 0;
        // Bottom margin that puts a label flush with the top edge; the max label always goes here.
        int maxMargin = trendHeight - labelHeight;
        if(thrMargin < 0) {
            thrMargin = 0;
        }
        else if(thrMargin > maxMargin) {
            thrMargin = maxMargin;
        }

        // move the zero and threshold labels apart when they would overlap
        boolean zeroOverlapsThr = (Math.abs(thrMargin - zeroMargin) < halfLabelHeight);
        // Both labels are moved to a quarter label height either side of their midpoint. Example
        // with 20 px labels: thr 95, zero 90 gives midpoint 92, thr 97 and zero 87. Raising the
        // midpoint to at least a quarter height keeps the zero margin from going negative.
        if(zeroOverlapsThr) {
            zeroMargin = (thrMargin + zeroMargin) / 2;
            if(zeroMargin < halfLabelHeight / 2)
                zeroMargin = (int) (halfLabelHeight / 2);
            thrMargin = zeroMargin + (int) (halfLabelHeight / 2);
            zeroMargin = zeroMargin - (int) (halfLabelHeight / 2);
        }

        // When the current value equals the threshold, the current label is blanked because the
        // threshold label already shows the same number.
        boolean scaleEqualsCur = (floatTrend.last() == floatTrend.getThr());
        if(scaleEqualsCur) {
            yScaleLabel.setText("");
        }
        else {
            // Overlapping current and threshold labels are split around their midpoint. The
            // threshold goes above only when its margin is not below the current one and its value
            // is larger; otherwise it goes below.
            boolean scaleOverlapsThr = (Math.abs(thrMargin - currentMargin) < halfLabelHeight);
            if(scaleOverlapsThr) {
                int newThrMargin = (thrMargin + currentMargin) / 2;
                if(thrMargin >= currentMargin && floatTrend.getThr() > floatTrend.last()) {
                    thrMargin = newThrMargin + (int) (halfLabelHeight / 2);
                    currentMargin = newThrMargin - (int) (halfLabelHeight / 2);
                }
                else {
                    thrMargin = newThrMargin - (int) (halfLabelHeight / 2);
                    currentMargin = newThrMargin + (int) (halfLabelHeight / 2);
                }
            }

            // yScaleLabel carries the latest series value, printed with four decimals at the
            // current value's height.
            yScaleLabel.setText(String.format("%1.4f ", floatTrend.last()));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yScaleLabel.getLayoutParams();
            params.bottomMargin = currentMargin;
            yScaleLabel.setLayoutParams(params);
        }

        // The min label is blanked when the zero label sits within half a label height of the
        // bottom edge, where the two would collide; only its text changes here.
        if(0 + zeroMargin < halfLabelHeight) {
            yMinLabel.setText("");
        }
        else {
            yMinLabel.setText(String.format("%1.4f ", floatTrend.min));
        }

        boolean maxPrintable = true;
        boolean thrPrintable = true;
        // A hidden threshold blanks its label and leaves the max label free to print; a visible
        // one hides the max label when it comes within half a label height of the top.
        if(floatTrend.isThrHidden()) {
            thrPrintable = false;
            yThrLabel.setText("");
        }
        else {
            if((maxMargin - thrMargin) < halfLabelHeight) {
                maxPrintable = false;
                yMaxLabel.setText("");
            }
        }

        if(maxPrintable) {
            yMaxLabel.setText(String.format("%1.4f ", floatTrend.max));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yMaxLabel.getLayoutParams();
            params.bottomMargin = maxMargin;
            yMaxLabel.setLayoutParams(params);
        }

        if(thrPrintable) {
            yThrLabel.setText(String.format("%1.4f ", floatTrend.getThr()));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yThrLabel.getLayoutParams();
            params.bottomMargin = thrMargin;
            yThrLabel.setLayoutParams(params);
        }

        // The cursor layer's readout always shows the threshold, even when the axis threshold
        // label is hidden.
        thrValLabel.setText(String.format("%1.4f ", floatTrend.getThr()));

        // The zero label goes last because the overlap step above may have moved zeroMargin.
        yZeroLabel.setText("0");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yZeroLabel.getLayoutParams();
        params.bottomMargin = zeroMargin;
        yZeroLabel.setLayoutParams(params);
    }

    /**
     * Same layout rules as updateYLabelsFloat for the int series, with integer text. The range is
     * cast to float so each integer offset divided by it yields a fractional position rather than
     * truncating to 0 or 1.
     */
    final void updateYLabelsInt() {
        int labelHeight = yZeroLabel.getMeasuredHeight();
        float halfLabelHeight = (float) labelHeight / 2;
        int trendHeight = ((RelativeLayout) yZeroLabel.getParent()).getMeasuredHeight();
        float range = (float) (intTrend.max - intTrend.min);

        int zeroMargin = (int) ((0 - intTrend.min) / range * trendHeight - halfLabelHeight) + 0;
        if(zeroMargin < 0)
            zeroMargin = 0;

        int currentMargin = (int) ((intTrend.last() - intTrend.min) / range * trendHeight - halfLabelHeight) + 0;

        int thrMargin = (int) ((intTrend.getThr() - intTrend.min) / range * trendHeight - halfLabelHeight) + 0;
        int maxMargin = trendHeight - labelHeight;
        if(thrMargin < 0) {
            thrMargin = 0;
        }
        else if(thrMargin > maxMargin) {
            thrMargin = maxMargin;
        }

        // move the zero and threshold labels apart when they would overlap
        boolean zeroOverlapsThr = (Math.abs(thrMargin - zeroMargin) < halfLabelHeight);
        if(zeroOverlapsThr) {
            zeroMargin = (thrMargin + zeroMargin) / 2;
            if(zeroMargin < halfLabelHeight / 2)
                zeroMargin = (int) (halfLabelHeight / 2);
            thrMargin = zeroMargin + (int) (halfLabelHeight / 2);
            zeroMargin = zeroMargin - (int) (halfLabelHeight / 2);
        }

        boolean scaleEqualsCur = (intTrend.last() == intTrend.getThr());
        if(scaleEqualsCur) {
            yScaleLabel.setText("");
        }
        else {
            boolean scaleOverlapsThr = (Math.abs(thrMargin - currentMargin) < halfLabelHeight);
            if(scaleOverlapsThr) {
                int newThrMargin = (thrMargin + currentMargin) / 2;
                if(thrMargin >= currentMargin && intTrend.getThr() > intTrend.last()) {
                    thrMargin = newThrMargin + (int) (halfLabelHeight / 2);
                    currentMargin = newThrMargin - (int) (halfLabelHeight / 2);
                }
                else {
                    thrMargin = newThrMargin - (int) (halfLabelHeight / 2);
                    currentMargin = newThrMargin + (int) (halfLabelHeight / 2);
                }
            }

            yScaleLabel.setText(Integer.toString(intTrend.last()));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yScaleLabel.getLayoutParams();
            params.bottomMargin = currentMargin;
            yScaleLabel.setLayoutParams(params);
        }

        if(0 + zeroMargin < halfLabelHeight) {
            yMinLabel.setText("");
        }
        else {
            yMinLabel.setText(Integer.toString(intTrend.min));
        }

        boolean maxPrintable = true;
        boolean thrPrintable = true;
        if(intTrend.isThrHidden()) {
            thrPrintable = false;
            yThrLabel.setText("");
        }
        else {
            if((maxMargin - thrMargin) < halfLabelHeight) {
                maxPrintable = false;
                yMaxLabel.setText("");
            }
        }

        if(maxPrintable) {
            yMaxLabel.setText(Integer.toString(intTrend.max));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yMaxLabel.getLayoutParams();
            params.bottomMargin = maxMargin;
            yMaxLabel.setLayoutParams(params);
        }

        if(thrPrintable) {
            yThrLabel.setText(Integer.toString(intTrend.getThr()));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yThrLabel.getLayoutParams();
            params.bottomMargin = thrMargin;
            yThrLabel.setLayoutParams(params);
        }

        thrValLabel.setText(Integer.toString(intTrend.getThr()));

        yZeroLabel.setText("0");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yZeroLabel.getLayoutParams();
        params.bottomMargin = zeroMargin;
        yZeroLabel.setLayoutParams(params);
    }

    /**
     * Reads the mode from whichever series is active, so each series remembers its own mode.
     */
    final byte getMode() {
        byte mode;
        if(ServiceHelper.scanState.active)
            mode = intTrend.gMode;
        else
            mode = floatTrend.gMode;
        return mode;
    }

    /**
     * Hides the trend view as well as this group, so show() has to make both visible again.
     */
    public final void hide() {
        this.setVisibility(GONE);
        trendView.setVisibility(GONE);
    }

    /**
     * The left and right zoom buttons always stay disabled and show the zoom_x image. Only one of
     * up and down is enabled: up when the active series' zoom direction is 0, down for any other
     * value.
     */
    final void updateZoomButtons() {
        zoomRightButton.setEnabled(false);
        zoomRightButton.setImageResource(R.drawable.zoom_x);
        zoomLeftButton.setEnabled(false);
        zoomLeftButton.setImageResource(R.drawable.zoom_x);

        byte zoomDir = ServiceHelper.scanState.active?intTrend.gZoomDir:floatTrend.gZoomDir;
        if (zoomDir == 0) {
            zoomUpButton.setEnabled(true);
            zoomUpButton.setImageResource(R.drawable.up);
            zoomDownButton.setEnabled(false);
            zoomDownButton.setImageResource(R.drawable.zoom_x);
        }
        else {
            zoomUpButton.setEnabled(false);
            zoomUpButton.setImageResource(R.drawable.zoom_x);
            zoomDownButton.setEnabled(true);
            zoomDownButton.setImageResource(R.drawable.down);
        }
    }

    /**
     * A value of -1 means there is no result, and the labels keep their previous text. The minus
     * deviation is clipped so val - minus never goes below zero: val 3, diff 5 shows "3", "+5",
     * "-3".
     */
    public final void setBq1Values(int val, int diff) {
        if (val == -1)
            return;

        int minusDiff = diff;
        if (val - diff < 0)
            minusDiff = val;

        bq1ValLabel.setText(Integer.toString(val));
        bq1PlusLabel.setText("+" + Integer.toString(diff));
        bq1MinusLabel.setText("-" + Integer.toString(minusDiff));
    }

    /**
     * Same rules as setBq1Values for the second value block.
     */
    public final void setBq2Values(int val, int diff) {
        if (val == -1)
            return;

        int minusDiff = diff;
        if (val - diff < 0)
            minusDiff = val;

        bq2ValLabel.setText(Integer.toString(val));
        bq2PlusLabel.setText("+" + Integer.toString(diff));
        bq2MinusLabel.setText("-" + Integer.toString(minusDiff));
    }

    final void updateBqValues() {
        // The test kind picks which calculation group feeds the blocks. Kinds 1 and 2 fill only
        // the first block, which matches the constructor hiding the second block for them. Any
        // other kind leaves both blocks unchanged.
        switch (ServiceHelper.service.testKind) {
            case 1: {
                SpectrumCalibrator sc = (SpectrumCalibrator) ServiceHelper.calcGroupC.state;
                setBq1Values(sc.surfaceResult.start, sc.surfaceResult.count);
                break;
            }
            case 0:
            case 3: {
                SpectrumCalibrator sc = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
                setBq1Values(sc.cs137Result.b, sc.cs137Result.d);

                SpectrumCalibrator sc2 = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
                setBq2Values(sc2.cs137Result.a, sc2.cs137Result.c);
                break;
            }

            case 4:
            case 5: {
                TuningController tc = (TuningController) ServiceHelper.calcGroupD.state;
                setBq1Values(tc.output.mean, tc.output.deviation);

                TuningController tc2 = (TuningController) ServiceHelper.calcGroupD.state;
                setBq2Values(tc2.output.total, tc2.output.spread);
                break;
            }

            case 2: {
                // Kind 2 repeats the setBq1Values rules inline with float values and four-decimal
                // text, including the -1 check and the clipping of the minus part.
                Range r = ServiceHelper.calcGroupA.test.derResult;
                float val = r.lower;
                float diff = r.upper;

                if (val == -1)
                    return;

                float minusDiff = diff;
                if (val - diff < 0)
                    minusDiff = val;

                bq1ValLabel.setText(String.format("%1.4f ", val));
                bq1PlusLabel.setText("+" + String.format("%1.4f ", diff));
                bq1MinusLabel.setText("-" + String.format("%1.4f ", minusDiff));
                break;
            }
        }
    }

    /**
     * Changes only the images, never the enabled state. Down shows zoom_x once the threshold is at
     * or below 0, and up shows zoom_x at or above the series max.
     */
    final void updateThrButtonsFloat() {
        float thrVal = floatTrend.getThr();

        if (thrVal <= 0)
            thrDownButton.setImageResource(R.drawable.zoom_x);
        else
            thrDownButton.setImageResource(R.drawable.down);

        if (thrVal >= floatTrend.max)
            thrUpButton.setImageResource(R.drawable.zoom_x);
        else
            thrUpButton.setImageResource(R.drawable.up);
    }

    final void updateThrButtonsInt() {
        // The int threshold is compared after a cast to short.
        short thrVal = (short) intTrend.getThr();

        if (thrVal <= 0)
            thrDownButton.setImageResource(R.drawable.zoom_x);
        else
            thrDownButton.setImageResource(R.drawable.down);

        if (thrVal >= intTrend.max)
            thrUpButton.setImageResource(R.drawable.zoom_x);
        else
            thrUpButton.setImageResource(R.drawable.up);
    }

    /**
     * Stores the series and passes it to the trend view; the label methods read the stored field
     * directly.
     */
    public final void setFloatTrend(FloatSeries data) {
        floatTrend = data;
        trendView.setYSeries(floatTrend);
    }

    public final void setIntTrend(IntSeries data) {
        intTrend = data;
        trendView.setZSeries(intTrend);
    }

    /**
     * Refreshes first so label positions are current, then shows the overlay for the active mode.
     * The selected state of the zoom and cursor buttons marks which mode is on. Any mode other
     * than 0, 1 or 2 gets only the refresh.
     */
    public final void updateViewMode() {
        this.refresh();

        switch (getMode()) {
            case 0:
                labelsLayer.setVisibility(VISIBLE);
                zoomLayer.setVisibility(GONE);
                cursorLayer.setVisibility(GONE);
                zoomButton.setSelected(false);
                cursorButton.setSelected(false);
                this.updateBqValues();
                break;
            case 1:
                labelsLayer.setVisibility(GONE);
                zoomLayer.setVisibility(VISIBLE);
                cursorLayer.setVisibility(GONE);
                zoomButton.setSelected(true);
                cursorButton.setSelected(false);
                updateZoomButtons();
                break;
            case 2:
                labelsLayer.setVisibility(GONE);
                zoomLayer.setVisibility(GONE);
                cursorLayer.setVisibility(VISIBLE);
                zoomButton.setSelected(false);
                cursorButton.setSelected(true);
                // Entering cursor mode redraws the chart and syncs the threshold arrows for the
                // active series.
                if(ServiceHelper.scanState.active) {
                    refreshInt();
                    updateThrButtonsInt();
                }
                else {
                    refreshFloat();
                    updateThrButtonsFloat();
                }
                break;
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            // Zoom up and zoom down only set the active series' direction (1 for up, 0 for down)
            // and refresh it; the graph's own refresh then re-lays out the labels for the new
            // scale.
            case R.id.zoomUp: {
                if (ServiceHelper.scanState.active) {
                    // The direction must be set before refresh is called; updateZoomButtons
                    // then swaps which zoom button is enabled.
                    intTrend.gZoomDir = 1;
                    intTrend.refresh();
                } else {
                    floatTrend.gZoomDir = 1;
                    floatTrend.refresh();
                }
                this.refresh();
                updateZoomButtons();
                break;
            }
            case R.id.zoomDown: {
                if (ServiceHelper.scanState.active) {
                    intTrend.gZoomDir = 0;
                    intTrend.refresh();
                } else {
                    floatTrend.gZoomDir = 0;
                    floatTrend.refresh();
                }
                this.refresh();
                updateZoomButtons();
                break;
            }
            case R.id.cursorButton: {
                // Toggles cursor mode against mode 0; from zoom mode (1) a press goes straight to
                // mode 2, not back to 0.
                byte mode = getMode();
                if(mode == 2)
                    mode = 0;
                else
                    mode = 2;
                setMode(mode);
                updateViewMode();
                break;
            }
            case R.id.zoomButton: {
                // Toggles zoom mode against mode 0; from cursor mode (2) a press goes to mode 1.
                byte mode = getMode();
                if(mode == 1)
                    mode = 0;
                else
                    mode = 1;
                setMode(mode);
                updateViewMode();
                break;
            }
            case R.id.thrDown: {
                if (ServiceHelper.scanState.active) {
                    // Each press, or each auto-repeat tick, lowers the threshold by 1 on the int
                    // series or by 0.0001 on the float series. Reaching 0 or below stops the
                    // repeat and shows zoom_x on the down button; otherwise the up button gets its
                    // arrow back, because there is room above again.
                    int val = intTrend.getThr() - 1;
                    if (val <= 0) {
                        thrDownButton.stopRepeating();
                        thrDownButton.setImageResource(R.drawable.zoom_x);
                    } else {
                        thrUpButton.setImageResource(R.drawable.up);
                    }
                    intTrend.setThr(val);
                    refreshInt();
                } else {
                    float val = floatTrend.getThr() - 0.0001f;
                    if (val <= 0) {
                        thrDownButton.stopRepeating();
                        thrDownButton.setImageResource(R.drawable.zoom_x);
                    } else {
                        thrUpButton.setImageResource(R.drawable.up);
                    }
                    floatTrend.setThr(val);
                    refreshFloat();
                }
                break;
            }
            case R.id.thrUp: {
                if (ServiceHelper.scanState.active) {
                    // Mirror of thrDown: the threshold rises by one step and the repeat stops once
                    // it reaches the series max.
                    int val = intTrend.getThr() + 1;
                    if (val >= intTrend.max) {
                        thrUpButton.stopRepeating();
                        thrUpButton.setImageResource(R.drawable.zoom_x);
                    } else {
                        thrDownButton.setImageResource(R.drawable.down);
                    }
                    intTrend.setThr(val);
                    refreshInt();
                } else {
                    float val = floatTrend.getThr() + 0.0001f;
                    if (val >= floatTrend.max) {
                        thrUpButton.stopRepeating();
                        thrUpButton.setImageResource(R.drawable.zoom_x);
                    } else {
                        thrDownButton.setImageResource(R.drawable.down);
                    }
                    floatTrend.setThr(val);
                    refreshFloat();
                }
                break;
            }
        }
    }

    /**
     * Used after threshold changes: redraws the chart and re-lays out only the y labels, leaving
     * the x labels as they are.
     */
    final void refreshFloat() {
        trendView.redraw();
        updateYLabelsFloat();
    }

    final void refreshInt() {
        trendView.redraw();
        updateYLabelsInt();
    }

    /**
     * Writes the mode into the active series only, so the other series keeps its own mode.
     */
    final void setMode(byte mode) {
        if(ServiceHelper.scanState.active)
            intTrend.gMode = mode;
        else
            floatTrend.gMode = mode;
    }

    /**
     * Refreshes after becoming visible so the labels match the current series.
     */
    public final void show() {
        this.setVisibility(VISIBLE);
        trendView.setVisibility(VISIBLE);
        this.refresh();
    }

    /**
     * Stops every auto-repeat button, including the left and right ones that updateZoomButtons
     * keeps disabled.
     */
    public final void stopAutoRepeat() {
        zoomRightButton.stopRepeating();
        zoomLeftButton.stopRepeating();
        zoomUpButton.stopRepeating();
        zoomDownButton.stopRepeating();

        thrUpButton.stopRepeating();
        thrDownButton.stopRepeating();
    }

    /**
     * The trend view's layout is updated before the labels are placed from measured sizes; in the
     * layout editor nothing runs because the series and ServiceHelper state are not set up.
     */
    public final void refresh() {
        if (this.isInEditMode())
            return;

        trendView.updateLayout();

        if (ServiceHelper.scanState.active) {
            updateXLabelsInt();
            updateYLabelsInt();
        } else {
            updateXLabelsFloat();
            updateYLabelsFloat();
        }
    }

    /**
     * Mode 0 reloads the value blocks and mode 2 re-syncs the threshold arrow images; mode 1 needs
     * nothing here.
     */
    public final void updateButtons() {
        switch (getMode()) {
            case 0:
                updateBqValues();
                break;
            case 2:
                if (ServiceHelper.scanState.active)
                    updateThrButtonsInt();
                else
                    updateThrButtonsFloat();
                break;
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full spec sizes whatever the spec mode, so the graph always fills the space it
        // is offered.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(width, height);

        // setMeasuredDimension has to run before this early return, because onMeasure must always
        // record a size.
        if (this.isInEditMode())
            return;

        // Each child is measured at exactly the graph's full size, which gives the nested label
        // containers the measured sizes that the label placement below reads.
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);

            final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    width, MeasureSpec.EXACTLY);
            final int childhHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    height, MeasureSpec.EXACTLY);
            measureChild(child, childWidthMeasureSpec, childhHeightMeasureSpec);
        }

        if (ServiceHelper.scanState.active) {
            updateXLabelsInt();
            updateYLabelsInt();
        } else {
            updateXLabelsFloat();
            updateYLabelsFloat();
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // in cursor mode, touching or dragging on the trend sets the threshold
        if(v.getId() == R.id.trendView && ServiceHelper.scanState.mode == 2 && getMode() == 2) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    if(!ServiceHelper.scanState.active) {
                        floatTrend.setThr(floatTrend.calcThrVal(v.getHeight(), event.getY()));
                        this.refreshFloat();
                        this.updateThrButtonsFloat();
                    }
                    else {
                        intTrend.setThr(intTrend.calcThrVal(v.getHeight(), event.getY()));
                        this.refreshInt();
                        this.updateThrButtonsInt();
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    if(!ServiceHelper.scanState.active) {
                        floatTrend.setThr(floatTrend.calcThrVal(v.getHeight(), event.getY()));
                        this.refreshFloat();
                        this.updateThrButtonsFloat();
                    }
                    else {
                        intTrend.setThr(intTrend.calcThrVal(v.getHeight(), event.getY()));
                        this.refreshInt();
                        this.updateThrButtonsInt();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    break;
            }
            // Returning true consumes the press, so the following move events keep arriving;
            // lifting the finger is consumed without changes. Outside cursor mode it returns false
            // and the event is left for other handlers.
            return true;
        }
        return false;
    }
}
