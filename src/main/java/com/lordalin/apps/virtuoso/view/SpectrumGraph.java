/*
 * Spectrum chart panel that wraps a SpectrumView with axis labels, zoom and cursor controls and
 * drives them from a ChartRenderer model. Button clicks change model fields (x range, per-mode y
 * maximum, cursor channel, tool mode). A refresh then updates the view's scales and repositions
 * the labels. ServiceHelper.scanState.mode selects the first data set when 0 and the second
 * otherwise. toolMode 0, 1 and 2 show no tool, the zoom layer or the cursor layer. Outside edit
 * mode, setModel must run before the first measure, refresh or click, because onMeasure and every
 * handler read the model.
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.R;

import app.comm.ServiceHelper;
import app.comm.ChartRenderer;

public class SpectrumGraph extends TableLayout implements View.OnClickListener, View.OnTouchListener {

	//--------------------------------------------------------------------------------------------
	
	private SpectrumView spectrumView;
	
	/**
	 * Axis labels. Their measured widths and heights feed the manual placement in updateXLabels
	 * and updateYLabels.
	 */
	TextView xMinLabel, xMaxLabel, xUnitsLabel, xScaleLabel, xThresholdLabel;
	TextView yMinLabel, yMaxLabel, yUnitsLabel, yScaleLabel, yZeroLabel;

	/**
	 * Auto-repeat buttons that report to onClick. Each is stopped through stopRepeating when its
	 * limit is reached.
	 */
	AutoRepeatImageView zoomLeftButton, zoomRightButton;
	AutoRepeatImageView zoomUpButton, zoomDownButton;
	AutoRepeatImageView channelLeftButton, channelRightButton;

	RelativeLayout zoomLayer, cursorLayer;
	
	ImageButton zoomButton, cursorButton;
	
	TextView energyLabel;
	
	// Returns the next lower step below the value (25 up to 100, 250 up to 1000)
	public static short roundToStep(short value) {
		// Values above 1000 return 1000. Traced: 600 gives 2*250 = 500; 500 equals its step, so it
		// gives 250; 250 drops to 0 and becomes 100; 150 also floors to 0 and gives 100; 100 gives
		// 75; 10 gives 0.
		short result = 1000;
		if (value <= 1000) {
			if (value > 100) {
				// The quotient is at most 4 here, so the byte cast keeps it whole.
				short rounded = (short)(250 * (byte)(value / 250));
				if (rounded == value)
					rounded -= 250;
				result = rounded != 0 ? rounded : 100;
			} else {
				result = (short)(25 * (byte)(value / 25));
				if (result == value)
					result -= 25;
			}
		}
		return(result);
	}
	
	/**
	 * Relies on measured sizes, so it places labels correctly only after a measure pass. onMeasure
	 * calls it after measuring the children.
	 */
	final void updateXLabels() {
		int xScalePos;
		
        xMinLabel.setText("1");
        xMaxLabel.setText(Short.toString(model.xMax));
        
        xScaleLabel.setText(Integer.toString(model.xStep));
        RelativeLayout xScaleParent = (RelativeLayout)xScaleLabel.getParent();
        int parentWidth = xScaleParent.getMeasuredWidth();
        int xScalePosWidth = xScaleLabel.getMeasuredWidth();        
        // The scale label sits at xStep/xMax of the width, centred. For example, xMax 512, xStep
        // 128, width 800 and label width 40 give 0.25*800 - 20 = 180.
        float posRatio = model.xStep / (float)model.xMax;
        xScalePos = (int)(posRatio * parentWidth - xScalePosWidth / 2.0f);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)xScaleLabel.getLayoutParams();
		params.leftMargin = xScalePos;
    	xScaleLabel.setLayoutParams(params);

    	int thresholdPos;
    	
    	// The threshold label shows the cursor channel of the active data set.
    	short thresholdValue;
    	if (ServiceHelper.scanState.mode == 0) {
    		thresholdValue = model.getFirstChannel();
    	} else {
    		thresholdValue = model.getSecondChannel();
    	}
        xThresholdLabel.setText(Short.toString(thresholdValue));
		posRatio = thresholdValue / (float)model.xMax;
        thresholdPos = (int)(posRatio * parentWidth - xThresholdLabel.getMeasuredWidth() / 2.0f);
        int xMinLabelWidth = xMinLabel.getMeasuredWidth();
        int xMaxLabelWidth = xMaxLabel.getMeasuredWidth();
    	// The threshold label never covers the xMin label on the left. If it would overlap the
    	// scale label, it moves to that label's left side when the value is below xStep, or to its
    	// right side otherwise. If neither applies, it stops before the xMax label on the right.
    	if (thresholdPos < xMinLabelWidth) {
    		thresholdPos = xMinLabelWidth;
    	} else {
    		if ((thresholdPos > xScalePos - xThresholdLabel.getMeasuredWidth())
    			&& (thresholdPos < xScalePos + xScalePosWidth)) {
    			if (thresholdValue < model.xStep) {
        			thresholdPos = xScalePos - xThresholdLabel.getMeasuredWidth();		
    			} else {
        			thresholdPos = xScalePos + xScalePosWidth;		
    			}
    		} else {
        		if (thresholdPos > parentWidth - xMaxLabelWidth - xThresholdLabel.getMeasuredWidth()) 
        			thresholdPos = parentWidth - xMaxLabelWidth - xThresholdLabel.getMeasuredWidth();
    		}
    	}
    	params = (RelativeLayout.LayoutParams)xThresholdLabel.getLayoutParams();
    	params.leftMargin = thresholdPos;
    	xThresholdLabel.setLayoutParams(params);    	
	}
	
	/**
	 * yZero and yScale are left blank. yZero's height only offsets the top position.
	 */
	final void updateYLabels() {
		int yScalePos, parentHeight;
		
		yZeroLabel.setText("");
        parentHeight = ((RelativeLayout)yZeroLabel.getParent()).getMeasuredHeight() - 
        	yZeroLabel.getMeasuredHeight();
        
        yMinLabel.setText("0");
        
        short yMaxValue = ServiceHelper.scanState.mode == 
        		0 ? model.firstYMax : model.secondYMax;
        
        yMaxLabel.setText(Short.toString(yMaxValue));
    	// A bottom margin of the parent height minus yZero's height lifts the yMax label to the
    	// top of its parent.
    	yScalePos = parentHeight;
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)yMaxLabel.getLayoutParams();
    	params.bottomMargin = yScalePos;    	
    	yMaxLabel.setLayoutParams(params);
    	
    	yScaleLabel.setText("");
	}	
	
	public SpectrumGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip their own drawing by default, and this turns it back on.
		setWillNotDraw(false);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.graph_spectrum, this, true);

		// In the layout editor only the inflated layout is shown and every field stays null, which
		// is why refresh and onMeasure also check isInEditMode.
		if (isInEditMode())
			return;

		spectrumView = (SpectrumView)findViewById(R.id.spcView);
		spectrumView.setOnTouchListener(this);
		
        xMinLabel = (TextView)findViewById(R.id.xMin);
        xMaxLabel = (TextView)findViewById(R.id.xMax);
        xUnitsLabel = (TextView)findViewById(R.id.xUnits);
        xScaleLabel = (TextView)findViewById(R.id.xScale);
        xThresholdLabel = (TextView)findViewById(R.id.xThr);
        
        yMinLabel = (TextView)findViewById(R.id.yMin);
        yMaxLabel = (TextView)findViewById(R.id.yMax);
        yUnitsLabel = (TextView)findViewById(R.id.yUnits);
        yScaleLabel = (TextView)findViewById(R.id.yScale);
        yZeroLabel = (TextView)findViewById(R.id.yZero);
   
        // These buttons call performClick from their own touch handling, so each onClick case
        // below is a single step.
        zoomLeftButton = (AutoRepeatImageView)findViewById(R.id.zoomLeft);
        zoomLeftButton.setOnClickListener(this);
        zoomRightButton = (AutoRepeatImageView)findViewById(R.id.zoomRight);
        zoomRightButton.setOnClickListener(this);
        zoomUpButton = (AutoRepeatImageView)findViewById(R.id.zoomUp);
        zoomUpButton.setOnClickListener(this);
        zoomDownButton = (AutoRepeatImageView)findViewById(R.id.zoomDown);
        zoomDownButton.setOnClickListener(this);
        
        channelLeftButton = (AutoRepeatImageView)findViewById(R.id.channelLeft);
        channelLeftButton.setOnClickListener(this);
        channelRightButton = (AutoRepeatImageView)findViewById(R.id.channelRight);
        channelRightButton.setOnClickListener(this);
        
        zoomLayer = (RelativeLayout)findViewById(R.id.zoomLayer);
        cursorLayer = (RelativeLayout)findViewById(R.id.cursorLayer);
        
        zoomButton = (ImageButton)findViewById(R.id.zoomButton);
        zoomButton.setOnClickListener(this);
        cursorButton = (ImageButton)findViewById(R.id.cursorButton);
        cursorButton.setOnClickListener(this);
        
        energyLabel = (TextView)findViewById(R.id.energy);
        
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SpectrumGraph, 0, 0);
		try {
			CharSequence text;
			
			// Missing units texts show empty.
			text = a.getText(R.styleable.SpectrumGraph_xUnits);
			if (text == null) 
				text = "";
			xUnitsLabel.setText(text);
			
			text = a.getText(R.styleable.SpectrumGraph_yUnits);
			if (text == null) 
				text = "";
			yUnitsLabel.setText(text);
		} finally {
			a.recycle();
		}		
	}

	/**
	 * Set by setModel. It is null until then.
	 */
	private ChartRenderer model;
	
	public final void setModel(ChartRenderer model) {
		this.model = model;
		spectrumView.setData(this.model);
	}

	public final void show() {
        setVisibility(View.VISIBLE);        
        spectrumView.setVisibility(View.VISIBLE);        
        // Refreshes after becoming visible so that scales and labels match the current model.
        refresh();
	}

	public final void hide() {
        setVisibility(View.GONE);
        spectrumView.setVisibility(View.GONE);
	}
	
	public final void refresh() {
		if (isInEditMode())
			return;
		spectrumView.updateScales();
		updateXLabels();
		updateYLabels();
	}	
	
	@Override
	public final void onClick(View v) {
		// Only the cursor and zoom buttons break out of the switch to reach updateMode. Every
		// other case returns after updating just its own labels and buttons.
		switch (v.getId()) {
		case R.id.channelLeft:
		{
			short value;
			if (ServiceHelper.scanState.mode == 0) {
				value = model.getFirstChannel();
				// Steps the active cursor one channel left. At 0 or below, repeating stops and the
				// button shows the zoom_x image. Otherwise the right button gets its normal image
				// back.
				--value;
				model.setFirstChannel(value);
				updateFirstEnergy();
			} else {
				value = model.getSecondChannel();
				--value;
				model.setSecondChannel(value);
				updateSecondEnergy();
			}
			if (value <= 0) {
				channelLeftButton.stopRepeating();
				channelLeftButton.setImageResource(R.drawable.zoom_x);
			} else {
				channelRightButton.setImageResource(R.drawable.right);
			}			
		}			
		return;
		case R.id.channelRight:
		{
			short value;
			if (ServiceHelper.scanState.mode == 0) {
				value = model.getFirstChannel();
				++value;
				model.setFirstChannel(value);
				updateFirstEnergy();
			} else {
				value = model.getSecondChannel();
				++value;
				model.setSecondChannel(value);
				updateSecondEnergy();
			}
			// 1023 is the right-hand limit. Reaching it stops repeating, mirroring the left case.
			if (value >= 1023) {
				channelRightButton.stopRepeating();
				channelRightButton.setImageResource(R.drawable.zoom_x);
			} else {
				channelLeftButton.setImageResource(R.drawable.left);
			}
			return;
		}
		case R.id.cursorButton:
			// Pressing the active tool's button again returns to mode 0. Pressing the other tool's
			// button switches to that tool.
			if (model.toolMode == 2) {
				model.toolMode = 0;
			} else {
				model.toolMode = 2;
			}
			break;
		case R.id.zoomButton:
			if (model.toolMode == 1) {
				model.toolMode = 0;
			} else {
				model.toolMode = 1;
			}
			break;
		case R.id.zoomDown:
			if (ServiceHelper.scanState.mode == 0) {
				zoomDownButton.setEnabled(false);
				int step;
				short newValue;
				// Raises the y maximum to the next step. For example, 60 gives 25*(2+1) = 75, 75
				// gives 100, 100 gives 250*(0+1) = 250, 600 gives 750 and 900 gives 1000. From
				// 1000 it jumps to Short.MAX_VALUE. Any result above firstYMaxLimit is cut to that
				// limit, and reaching the limit stops repeating.
				if (model.firstYMax < 100) {
					step = 25 * ((byte)(model.firstYMax / 25) + 1);
					newValue = (short)(step & 0xffff);
				} else if (model.firstYMax < 1000) {
					step = (250 * ((byte)(model.firstYMax / 250) + 1));
					newValue = (short)(step & 0xffff);
				} else {
					newValue = Short.MAX_VALUE;
				}				
				model.firstYMax = newValue > model.firstYMaxLimit ?
						model.firstYMax = model.firstYMaxLimit : newValue;
				refresh();
				yMaxLabel.setText(Short.toString(model.firstYMax));
				zoomUpButton.setImageResource(R.drawable.up);
				zoomUpButton.setEnabled(true);
				zoomDownButton.setEnabled(true);
				if (model.firstYMax >= model.firstYMaxLimit) {
					zoomDownButton.stopRepeating();
					zoomDownButton.setImageResource(R.drawable.zoom_x);
				}
			} else {
				// Same stepping as above, for the second data set against its own limit.
				zoomDownButton.setEnabled(false);
				int step;
				short newValue;
				if (model.secondYMax < 100) {
					step = 25 * ((byte)(model.secondYMax / 25) + 1);
					newValue = (short)(step & 0xffff);
				} else if (model.secondYMax < 1000) {
					step = (250 * ((byte)(model.secondYMax / 250) + 1));
					newValue = (short)(step & 0xffff);
				} else {
					newValue = Short.MAX_VALUE;
				}				
				model.secondYMax = newValue > model.secondYMaxLimit ?
					model.secondYMax = model.secondYMaxLimit : newValue;
				refresh();
				yMaxLabel.setText(Short.toString(model.secondYMax));
				zoomUpButton.setImageResource(R.drawable.up);
				zoomUpButton.setEnabled(true);
				zoomDownButton.setEnabled(true);
				if (model.secondYMax >= model.secondYMaxLimit) {
					zoomDownButton.stopRepeating();
					zoomDownButton.setImageResource(R.drawable.zoom_x);
				}
			}
			return;
		case R.id.zoomLeft:
		{
			zoomLeftButton.setEnabled(false);
			// Widens the x range by 128 channels, up to 1024. The sum is taken as an int before
			// the cap, so 960 + 128 = 1088 becomes 1024.
			int newValue = model.xMax + 128;
			model.xMax = newValue > 1024 ? 1024 : (short)(newValue & 0xffff);
			refresh();
			xMaxLabel.setText(Short.toString(model.xMax));
			zoomRightButton.setImageResource(R.drawable.right);
			zoomRightButton.setEnabled(true);
			zoomLeftButton.setEnabled(true);
			if (model.xMax >= 1024) {
				zoomLeftButton.stopRepeating();
				zoomLeftButton.setImageResource(R.drawable.zoom_x);
			}
			return;
		}
		case R.id.zoomRight:
		{
			zoomRightButton.setEnabled(false);
			int newValue = model.xMax - 128;
			// Narrows the x range by 128, down to 384. For example, 512 gives 384, and 400 gives
			// 272, which is clamped to 384.
			model.xMax = newValue < 384 ? 384 : (short)(newValue & 0xffff);
			refresh();
			xMaxLabel.setText(Short.toString(model.xMax));
			zoomLeftButton.setImageResource(R.drawable.left);
			zoomLeftButton.setEnabled(true);
			zoomRightButton.setEnabled(true);
			if (model.xMax <= 384) {
				zoomRightButton.stopRepeating();
				zoomRightButton.setImageResource(R.drawable.zoom_x);
			}
			return;
		}
		case R.id.zoomUp:
			if (ServiceHelper.scanState.mode == 0) {
				zoomUpButton.setEnabled(false);
				// Lowers the y maximum with roundToStep, never below 20. For example, 100 gives
				// 75, and 25 gives 0, which becomes 20. At 20, repeating stops.
				short newValue = roundToStep(model.firstYMax);
				model.firstYMax = newValue < 20 ? 20 : newValue;
				refresh();
				yMaxLabel.setText(Short.toString(model.firstYMax));
				zoomDownButton.setImageResource(R.drawable.down);
				zoomDownButton.setEnabled(true);
				zoomUpButton.setEnabled(true);
				if (model.firstYMax <= 20) {
					zoomUpButton.stopRepeating();
					zoomUpButton.setImageResource(R.drawable.zoom_x);
				}
			} else {
				zoomUpButton.setEnabled(false);
				short newValue = roundToStep(model.secondYMax);
				model.secondYMax = newValue < 20 ? 20 : newValue;
				refresh();
				yMaxLabel.setText(Short.toString(model.secondYMax));
				zoomDownButton.setImageResource(R.drawable.down);
				zoomDownButton.setEnabled(true);
				zoomUpButton.setEnabled(true);
				if (model.secondYMax <= 20) {
					zoomUpButton.stopRepeating();
					zoomUpButton.setImageResource(R.drawable.zoom_x);
				}
			}
			return;
		default:
			return;
		}
		// Reached only by the cursor and zoom buttons.
		updateMode();
	}	
	
	public final void updateMode() {
		// Refreshes first, then shows the controls for the current toolMode. Any other value
		// leaves visibility unchanged.
		refresh();
		
		switch (model.toolMode) {
		case 0:
		{
	        xThresholdLabel.setVisibility(View.GONE);
	        zoomLayer.setVisibility(View.GONE);
	        cursorLayer.setVisibility(View.GONE);
	        zoomButton.setSelected(false);
	        cursorButton.setSelected(false); 			
		}
		break;
		case 1:
		{
	        xThresholdLabel.setVisibility(View.GONE);
	        zoomLayer.setVisibility(View.VISIBLE);
	        cursorLayer.setVisibility(View.GONE);
	        zoomButton.setSelected(true);
	        cursorButton.setSelected(false); 
	        
	        // Limit states are set here as well as in onClick, so entering zoom mode with xMax
	        // already at 384 or 1024 shows the zoom_x image.
	        if (model.xMax <= 384) {
	        	zoomRightButton.setEnabled(false);
	        	zoomRightButton.setImageResource(R.drawable.zoom_x);
	        	
	        } 
	        if (model.xMax >= 1024) {
	        	zoomLeftButton.setEnabled(false);
	        	zoomLeftButton.setImageResource(R.drawable.zoom_x);
	        	
	        }
	        
	        // Up is disabled at 20 or below and down at or above the data set's limit, matching
	        // the bounds onClick enforces.
	        boolean disableUpButton, disableDownButton;
	        if (ServiceHelper.scanState.mode == 0) {
	        	disableUpButton = model.firstYMax <= 20;
	        	disableDownButton = model.firstYMax >= model.firstYMaxLimit;
	        } else {
	        	disableUpButton = model.secondYMax <= 20;
	        	disableDownButton = model.secondYMax >= model.secondYMaxLimit;
	        }
	        
    		zoomUpButton.setEnabled(!disableUpButton);
    		zoomUpButton.setImageResource(disableUpButton ? R.drawable.zoom_x : R.drawable.up);
    		
    		zoomDownButton.setEnabled(!disableDownButton);
    		zoomDownButton.setImageResource(disableDownButton ? R.drawable.zoom_x : R.drawable.down);
	        
		}
		break;
		case 2:
		{
	        xThresholdLabel.setVisibility(View.VISIBLE);
	        zoomLayer.setVisibility(View.GONE);
	        cursorLayer.setVisibility(View.VISIBLE);
	        zoomButton.setSelected(false);
	        cursorButton.setSelected(true); 
	        // Entering cursor mode refreshes the energy label and the channel button images for
	        // the active data set.
	        if (ServiceHelper.scanState.mode == 0) {
	        	updateFirstEnergy();
	        	updateFirstChannelButtons();
	        } else {
	        	updateSecondEnergy();
	        	updateSecondChannelButtons();
	        }
		}
		break;
		}
	}

	/**
	 * Shows zoom_x on the left button at channel 0 or below and on the right button at 1023 or
	 * above. The buttons themselves stay enabled.
	 */
	final void updateFirstChannelButtons() {
		short channel = model.getFirstChannel();
		if (channel <= 0) {
			channelLeftButton.setImageResource(R.drawable.zoom_x);
		} else {
			channelLeftButton.setImageResource(R.drawable.left);
		}
		if (channel >= 1023) {
			channelRightButton.setImageResource(R.drawable.zoom_x);
		} else {
			channelRightButton.setImageResource(R.drawable.right);
		}
	}
	
	final void updateSecondChannelButtons() {
		short channel = model.getSecondChannel();
		if (channel <= 0) {
			channelLeftButton.setImageResource(R.drawable.zoom_x);
		} else {
			channelLeftButton.setImageResource(R.drawable.left);
		}
		if (channel >= 1023) {
			channelRightButton.setImageResource(R.drawable.zoom_x);
		} else {
			channelRightButton.setImageResource(R.drawable.right);
		}
	}
	
	/**
	 * Energy comes from the model's channelToEnergy, and refreshFirst is then called on the view.
	 */
	final void updateFirstEnergy() {
		short energyValue = model.channelToEnergy(model.getFirstChannel());
		energyLabel.setText(Short.toString(energyValue));
		spectrumView.refreshFirst();
	}
	
	final void updateSecondEnergy() {
		// Uses int arithmetic as channel*662/233, so the division truncates before Math.round. For
		// example, channel 100 gives 66200/233 = 284 and channel 1023 gives 2906. Results are then
		// clamped to 0..3000.
		short energyValue = model.getSecondChannel();		
		energyValue = (short)Math.round(energyValue * 662 / 233);
        if (energyValue < 0)
        	energyValue = 0;
        else if (energyValue > 3000)
        	energyValue = 3000;
        energyLabel.setText(Short.toString(energyValue));
        spectrumView.refreshSecond();
	}
	
	/**
	 * Acts only in zoom mode. It re-enables the up button when the active maximum is above 20 and
	 * never disables it. Scan mode 2 matches neither test.
	 */
	public final void updateZoomUpButton() {
		if (model.toolMode != 1)
			return;
		if ((ServiceHelper.scanState.mode == 0
				&& model.firstYMax > 20) || 
			(ServiceHelper.scanState.mode == 1 &&
					model.secondYMax > 20)) {			
			zoomUpButton.setImageResource(R.drawable.up);
			zoomUpButton.setEnabled(true);
		}
	}
	
	/**
	 * Removes pending repeats on all six auto-repeat buttons so that none keeps firing.
	 */
	public final void stopRepeats() {
		zoomRightButton.stopRepeating();
		zoomLeftButton.stopRepeating();
		zoomUpButton.stopRepeating();
		zoomDownButton.stopRepeating();
		channelLeftButton.stopRepeating();
		channelRightButton.stopRepeating();
	}
	
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the full size offered whatever the spec mode, so this view fills the space it is
        // given.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

		// Edit mode returns before the children are measured and before the model is read.
		if (isInEditMode())
			return;
        
        int childCount = getChildCount();
        View child;
        // Each child is measured at exactly this size. Labels are placed afterwards because
        // updateXLabels and updateYLabels read measured sizes.
        for (int i = 0; i < childCount; ++i) {
            child = getChildAt(i);
            measureChild(child,
            		MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            		MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            		);
        }
        
        updateXLabels();
        updateYLabels();
    }	
	
	//--------------------------------------------------------------------------------------------
	// Touch events
	//--------------------------------------------------------------------------------------------
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
        // Handles only touches on the spectrum view, in cursor mode, when scan mode is not 2.
        // Otherwise false lets the event go on.
        int id = v.getId();
        if (id != R.id.spcView)
        	return(false);
        if (ServiceHelper.scanState.mode == 2)
        	return(false);
        if (model.toolMode != 2)
        	return(false);
        int action = event.getAction();
        // Action 0 is down and 2 is move, so the cursor follows the finger.
        if (action == 0 || action == 2) {
	        // Maps x to a channel after a 3-pixel offset. For example, with xScale 0.8, x = 403
	        // gives 400/0.8 = 500.
	        short channel = (short)Math.round((event.getX() - 3.0F) / spectrumView.xScale);        
	        if (ServiceHelper.scanState.mode == 0) {
	        	model.setFirstChannel(channel);
	        	updateFirstEnergy();
	        	updateFirstChannelButtons();
	        } else {
	        	model.setSecondChannel(channel);
	        	updateSecondEnergy();
	        	updateSecondChannelButtons();
	        }			
        }
		// Returning true consumes every event of the gesture in cursor mode, including up.
		return(true);
	}
	
	
}
