/*
 * Shows the result of an expert cs-DER run after it has stopped. onCreate fills the dose, time and
 * quality from ServiceHelper.calcGroupA.test and binds the spectrum and trend graphs to
 * ServiceHelper.scanState. The three mode buttons write scanState.mode, and updateModeButtons
 * shows the matching graph. onResume checks the service again and registers the handler, which
 * routes link and battery messages to this screen, then starts polling unless the status is
 * already 3. onPause stops any repeating graph actions.
 */
package com.lordalin.apps.virtuoso.test.csDER;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

public class CsDERExpertCompletedActivity extends CustomWindow implements View.OnClickListener {
	public static final int REQUEST_ID = 0;

    /**
     * Built with the kind-3 constructor; the service only receives it in onResume.
     */
    private final ActivityMessageHandler handler = new ActivityMessageHandler(this);

	/**
	 * Set in onCreate and used by updateModeButtons, onPause and the handler.
	 */
	TrendGraph trendGraph;
	SpectrumGraph spectrumGraph;

	ImageButton spcInButton;
	ImageButton spcOutButton;
	ImageButton trendButton;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Installs the crash handler as the default for every thread in the process, not just this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
						
		setContentView(R.layout.cs_der_expert_completed);
		
		antennaView = (ImageView)findViewById(R.id.antenna); 
		batteryView = (ImageView)findViewById(R.id.battery); 		
		titleView = (TextView)findViewById(R.id.title);	
		
		// Integer tags are set before anything else because the handler unboxes them when toggling
		// icons.
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
        batteryView.setTag(R.drawable.bat_charged);
        // Any result other than the "" literal instance, compared by reference, closes the screen
        // before any graph or button is bound.
        if (ServiceHelper.checkServiceState(true) != "") {
			finish();
			return;
		}
        
		TextView mesTimeText = (TextView)findViewById(R.id.mesTime);	
		ProgressBar rightProgress = (ProgressBar)findViewById(R.id.rightProgress);
		TextView rightPercentText = (TextView)findViewById(R.id.rightPercent);			
        
        SpectrumCalibrator calibrator = ServiceHelper.calcGroupA.test;
	    // Zero elapsed seconds means no dose was computed yet, so a dash is shown.
	    if (calibrator.elapsedSeconds == 0)
	    	((TextView)findViewById(R.id.derCs)).setText(R.string.dash);
	    else
	    	((TextView)findViewById(R.id.derCs)).setText(ServiceHelper.formatDose(calibrator.derResult.lower, this));
	    
    	mesTimeText.setText(Integer.toString(ServiceHelper.calcGroupA.test.elapsedSeconds) + " " + getString(R.string.sec));

    	calibrator = ServiceHelper.calcGroupA.test;
    	// A completed run hides the quality bar; otherwise it shows scanQuality with a fixed
    	// secondary mark at 50.
    	if (calibrator.completed)
    		rightProgress.setVisibility(View.GONE);
    	else {
    		rightProgress.setProgress(calibrator.scanQuality);
    		rightProgress.setSecondaryProgress(50);
    	}
    	calibrator = ServiceHelper.calcGroupA.test;
    	// The percent text is set in both cases; formatPercent gets the completed flag too.
    	rightPercentText.setText(ServiceHelper.formatPercent(this, calibrator.completed, calibrator.scanQuality));	    
	    
		LinearLayout intensityBlock = (LinearLayout)findViewById(R.id.intensityBlock);
		// This screen shows no live count rate, so its block is hidden.
		intensityBlock.setVisibility(View.GONE);
		
		spectrumGraph = (SpectrumGraph)findViewById(R.id.spcGraph);				
	    // Both graphs read shared models in scanState, so they show the data gathered during the
	    // run.
	    spectrumGraph.setModel(ServiceHelper.scanState.getSpectrumModel());
	    
	    trendGraph = (TrendGraph)findViewById(R.id.trendGraph);	    
	    trendGraph.setFloatTrend(ServiceHelper.scanState.getFloatTrend());
	    		
		ImageButton backButton = (ImageButton)findViewById(R.id.buttonBack);
		backButton.setOnClickListener(this);
		
		spcInButton = (ImageButton)findViewById(R.id.buttonSpcIn);
		spcInButton.setOnClickListener(this);

		spcOutButton = (ImageButton)findViewById(R.id.buttonSpcOut);
		spcOutButton.setOnClickListener(this);
		
		trendButton = (ImageButton)findViewById(R.id.buttonTrend);
		trendButton.setOnClickListener(this);
				
		// Applies whatever mode scanState already holds, so the screen opens on the last chosen
		// view.
		updateModeButtons();
	}
	
	// mode 2 shows the trend; any other mode shows the spectrum, 0 marking the "in" button
	final void updateModeButtons() {		
		byte mode = ServiceHelper.scanState.mode;
		if (mode == 2) {
    		spcInButton.setSelected(false);
    		spcOutButton.setSelected(false);
    		trendButton.setSelected(true);
    		spectrumGraph.hide();
    		trendGraph.updateViewMode();
    		trendGraph.show();
		} else {
			// For example, mode 1 selects the "out" button, and so would any value other than 0
			// and 2.
			boolean spcIn = mode == 0;
    		spcInButton.setSelected(spcIn);
    		spcOutButton.setSelected(!spcIn);
    		trendButton.setSelected(false);
    		trendGraph.hide();
    		spectrumGraph.updateMode();
    		spectrumGraph.show();
		}
	}
	
	@Override
    public void onClick(View v)	{
    	// Pressing the button of the current mode returns early and skips the redraw; unknown ids
    	// are ignored.
    	switch (v.getId()) {    	
    	case R.id.buttonBack:
    		finish();
    		return;
    	case R.id.buttonSpcIn:
    		if (ServiceHelper.scanState.mode == 0)
    			return;
    		// scanState is shared, so the chosen mode also decides which graph the expert handler
    		// refreshes.
    		ServiceHelper.scanState.mode = 0;
    		break;
    	case R.id.buttonSpcOut:
    		if (ServiceHelper.scanState.mode == 1)
    			return;
    		ServiceHelper.scanState.mode = 1;
    		break;
    	case R.id.buttonTrend:
    		if (ServiceHelper.scanState.mode == 2)
    			return;
    		ServiceHelper.scanState.mode = 2;
    		break;
    	default:
    		return;
    	}
		updateModeButtons();    	
    }
	
	@Override
	public final void onStart() {
		super.onStart();
	}
	@Override
	public final void onResume() {
		super.onResume();
		
		if (ServiceHelper.checkServiceState(true) != "") {
			finish();
			return;
		}
		
		// The level is read before it is overwritten below.
		byte level = ServiceHelper.service.getLevel();
		
		// A level of -1 means there is no session to show results for, so the screen closes.
		if (level == -1) {
			finish();
			return;
		}
	    
		// Level 1 is set and the handler attached before polling starts, so the first replies
		// reach this screen.
		ServiceHelper.service.setLevel((byte) 1);	
		ServiceHelper.service.setHandler(handler);
		// Status 3, phase 1 and polling are applied only when the status is not already 3.
		// Returning from a pause therefore does not restart the measurement.
		if (ServiceHelper.service.getStatus() != 3) {
			ServiceHelper.service.setStatus((byte) 3);			
			ServiceHelper.service.setPhase((byte) 1);
	    	ServiceHelper.service.startPolling();
		}	    
	}
	@Override
    public final void onPause() {
        super.onPause();
        // Repeating graph actions are stopped so they do not run while the screen is hidden.
        spectrumGraph.stopRepeats();
	    trendGraph.stopAutoRepeat();
	}
	
	@Override
	public final void onStop() {
		super.onStop();
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public final void showMeasInfo() {
        // The measurement details come from the service's own description of the test.
        showMessage(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
    }
	@Override
    public final void showHelp() {
        // The hint depends on whether the calibrator finished or was stopped early.
        final String msg = getString(ServiceHelper.calcGroupA.test.isFinished() ? R.string.collectCompletedHint :
        	R.string.collectStoppedHint);
        showMessage(getString(R.string.titleHelp), msg);
    }
	
}
