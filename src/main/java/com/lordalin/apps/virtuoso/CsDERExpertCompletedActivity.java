/*
 * Expert view of a finished or stopped measurement, opened from the completed screen without
 * finishing it, so back returns there. onCreate fills dose, time and percent once and shows the
 * spectrum or trend graph chosen by the shared AppState.DisplaySettings.viewMode, the same switch
 * the live expert screen uses. onResume closes the screen on an app error or when the screen state
 * is -1. Otherwise it claims screen state 1, registers the ExpertCompletedScreenListener and sends
 * command 3 with parameter 1 unless that command is already current.
 */
package com.lordalin.apps.virtuoso;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.Constants;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

public class CsDERExpertCompletedActivity extends CustomWindow implements View.OnClickListener {
    
	SpectrumGraph spectrumGraph;
	TrendGraph trendGraph;
	
	ImageButton spectrumInButton;
	ImageButton spectrumOutButton;
	ImageButton trendButton;
	
	private final byte defaultMode = 1;
	
	/**
	 * Built once in the constructor and registered with AppState.Device on each onResume, so
	 * device events reach this screen while it is in front.
	 */
	private final ExpertCompletedScreenListener deviceListener;
	
	public CsDERExpertCompletedActivity()
	{
		deviceListener = new ExpertCompletedScreenListener(this);		
	}
	
    private void updateViewMode() 
    {
    	// Mode 2 shows the trend graph and any other value shows the spectrum, with the in button
    	// selected only for mode 0. Hidden graphs are not refreshed until they are shown again.
    	if (AppState.DisplaySettings.viewMode == 2) {
    		spectrumInButton.setSelected(false);
    		spectrumOutButton.setSelected(false);
    		trendButton.setSelected(true);
    		
    		spectrumGraph.hide();
            trendGraph.show();
            trendGraph.refresh();
    	}
    	else {
    		boolean insel = 
    				AppState.DisplaySettings.viewMode == 0;
    		spectrumInButton.setSelected(insel);
    		spectrumOutButton.setSelected(!insel);
    		trendButton.setSelected(false);
    		
    		trendGraph.hide();
            spectrumGraph.show();
            spectrumGraph.refresh();
    	}	
	}
	@Override
	public final void showMeasurementInfo() {
		showMessage(getString(R.string.measInfo), AppState.Device.getMeasurementInfo(this));
	}

	@Override
	public final void showHelp() 
	{
		// The help text depends on whether Flags.isCompleted accepts the current percent, matching
		// the completed or stopped state shown on the parent screen.
		String helpInfo = Flags.isCompleted(
				AppState.MeasurementState.MeasurementResult.percent) ? 
					getString(R.string.collectCompletedHint) :
					getString(R.string.collectStoppedHint);
		showMessage(getString(R.string.titleHelp), helpInfo);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonSpcIn:
			// The shared viewMode is written only when it changes, so the live expert screen opens
			// with the same graph next time.
			if (AppState.DisplaySettings.viewMode != 0) {
				AppState.DisplaySettings.viewMode = 0;		
				updateViewMode();
			}
			break;
		case R.id.buttonSpcOut:
			if (AppState.DisplaySettings.viewMode != 1) {
				AppState.DisplaySettings.viewMode = 1;	
				updateViewMode();
			}
			break;
		case R.id.buttonTrend:
			if (AppState.DisplaySettings.viewMode != 2) {
				AppState.DisplaySettings.viewMode = 2;	
				updateViewMode();
			}
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(
        		new CrashHandler(this));
		setContentView(R.layout.cs_der_expert_completed);
		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);		
		titleView = (TextView)findViewById(R.id.title);       
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		// A non-empty app error closes the screen before any view is filled or any listener is
		// attached.
		String app_error = AppState.getError(true);
		if (app_error != "") { finish(); return; }
		
		TextView timeValueView = 
				(TextView)findViewById(R.id.mesTime);					
		
		ProgressBar rightProgress = 
				(ProgressBar)findViewById(R.id.rightProgress);
		TextView rightProgressText = 
				(TextView)findViewById(R.id.rightPercent);
		
		float cs = AppState.MeasurementState.MeasurementResult.DoseReading.value;
		// Values above Constants.approxThreshold get the approx prefix, and the value always shows
		// four decimals, e.g. 0.5 becomes "0.5000 " followed by the unit.
		String ltg = cs > Constants.approxThreshold ? 
				getString(R.string.approx) : "";				
		
		((TextView)findViewById(R.id.derCs)).setText(
				ltg + String.format("%1.4f ", cs) + 
				getString(R.string.uSvHr));
		timeValueView.setText(Integer.toString(
				AppState.MeasurementState.MeasurementResult.seconds) + " " +
				getString(R.string.sec));
		
		rightProgress.setSecondaryProgress(50);
		rightProgress.setProgress(
				AppState.MeasurementState.MeasurementResult.percent);
		
		// Past 100 percent the bar is removed and a fixed text replaces the number. Otherwise the
		// percent is printed with the percent string.
		if (AppState.MeasurementState.MeasurementResult.over100Percent) {
			rightProgress.setVisibility(View.GONE);
			rightProgressText.setText(
					getString(R.string.more100Percent));
		}
		else
			rightProgressText.setText(
					Short.toString(AppState.MeasurementState.MeasurementResult.percent) + " " +
					getString(R.string.percent));
		
		LinearLayout intensityBlock = 
				(LinearLayout)findViewById(R.id.intensityBlock);
		// The count-rate block is hidden because the intensity is not shown for a finished
		// measurement.
		intensityBlock.setVisibility(View.GONE);	
		
		spectrumGraph = (SpectrumGraph)findViewById(
				R.id.spcGraph);
		spectrumGraph.setData(AppState.DisplaySettings.getSpectrumData());
		trendGraph = (TrendGraph)findViewById(
				R.id.trendGraph);
		trendGraph.setData(AppState.DisplaySettings.getTrendData());
		
		((ImageButton)findViewById(R.id.buttonBack)).
			setOnClickListener(this);
		spectrumInButton = (ImageButton)findViewById(
				R.id.buttonSpcIn);
		spectrumInButton.setOnClickListener(this);
		spectrumOutButton = (ImageButton)findViewById(
				R.id.buttonSpcOut);
		spectrumOutButton.setOnClickListener(this);
		
		trendButton = (ImageButton)findViewById(
				R.id.buttonTrend);
		trendButton.setOnClickListener(this);
		// Runs after all graphs and buttons are found, because it touches every one of them.
		updateViewMode();	
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	@Override
	public void onPause() 
	{
		super.onPause();
		// Unlike the live expert screen, there is no recalculation dialog here to dismiss, so
		// pausing only saves the two graphs' state.
		spectrumGraph.saveState();
		trendGraph.saveState();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		String app_error = AppState.getError(true);
		if (app_error != "") { finish(); return; }
		
		// Screen state -1 is set by discarding or saving with discard on the completed screen, so
		// this view closes too and does not show a discarded measurement.
		if (AppState.Device.getScreenState() == -1) {
			finish(); 
			return;
		}
		
		AppState.Device.setScreenState((byte)1);
		AppState.Device.setListener(deviceListener);
		// send command 3 only if it is not the current one
		if (AppState.Device.getCommand() != 3) {
        	AppState.Device.setCommand((byte)3);
			AppState.Device.setCommandParam((byte)1);
			AppState.Device.sendCommand();
		}       
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	@Override
	public void onStop() 
	{
		super.onStop();
	}	
}
