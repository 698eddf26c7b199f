/*
 * Shows a running measurement in expert form: count rate, dose, time and percent, plus either a
 * spectrum graph in one of two modes or a trend graph. AppState.DisplaySettings.viewMode chooses
 * the graph and is shared with the expert completed screen, so a choice made on one screen carries
 * over to the other. onResume claims screen state 1 and registers the ExpertScreenListener. It
 * then shows the recalculation dialog if a recalculation is running, and otherwise cancels the
 * current command and sends command 7 with parameter 3. showRecalcProgress and showDose update the
 * dialog and dose text, and restartMeasurement resets recording and restarts with a new work mode.
 */
package com.lordalin.apps.virtuoso;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.Constants;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

public class CsDERExpertActivity extends CustomWindow implements View.OnClickListener {

	TextView intensityText;
	TextView doseText;
	TextView timeText;
	TextView percentText;
	
	ProgressBar progressBar;
	
	SpectrumGraph spectrumGraph;
	TrendGraph trendGraph;
	private final byte defaultMode = 1;
	
	/**
	 * Created on first use by showRecalcProgress and set back to null whenever it is dismissed, so
	 * null always means no dialog is on screen.
	 */
	ProgressDialog recalcDialog;

	ImageButton spectrumInButton;
	ImageButton spectrumOutButton;
	ImageButton trendButton;
	
	private final ExpertScreenListener deviceListener;
	
	public CsDERExpertActivity()
	{
		deviceListener = new ExpertScreenListener(this);		
	}
	
	static void restartMeasurement(byte new_mode) 
	{
		// The recorder is reset only while recording is active, so restarting does not carry old
		// samples into the new run.
		if (AppState.isRecording) {      					
			AppState.Recorder.reset(); 
		}	
        AppState.Device.setCommand((byte)9);
        AppState.Device.setCommandParam((byte)1);
        AppState.Device.sendCommand();

        // The work mode is changed after command 9 has been sent. new_mode is passed straight to
        // setWorkMode without a range check.
        AppState.MeasurementState.MeasurementResult.setWorkMode(new_mode); 
	}
	
	private void updateViewMode() 
	{
    	// viewMode 2 shows the trend; every other value shows the spectrum, with the in button
    	// selected only for 0. For example, a stray value of 5 shows the spectrum with the out
    	// button selected.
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
	
	public final void showRecalcProgress(byte percent, byte finished)
	{
		// A percent of -1 means the spectrum is still being listened to, and the dialog shows the
		// indeterminate bar. Any other value is a recalculation step.
		boolean isListen = percent == -1; 
		if (recalcDialog == null) {
			recalcDialog = new ProgressDialog(this);
			recalcDialog.show();
			// setContentView comes after show so that the custom layout replaces the content the
			// dialog builds when it is first shown. setCancelable(false) keeps the user from
			// dismissing it while the work runs.
			recalcDialog.setContentView(R.layout.dialog_recalc);
			recalcDialog.setCancelable(false);
		}
		ProgressBar progressListen = 
				(ProgressBar)recalcDialog.findViewById(
					R.id.progressSearch);
		ProgressBar progressRecalc = 
				(ProgressBar)recalcDialog.findViewById(
					R.id.progressRecalc);
		// если идет прослушивание спектра
		if (isListen) {
			progressListen.setVisibility(ProgressBar.VISIBLE); 
			progressRecalc.setVisibility(ProgressBar.GONE);
		}
		else {
			// Steps are capped at 10 on a bar with a maximum of 10, so 14 shows as a full bar and
			// 4 shows as four tenths.
			percent = (byte)(percent > 10 ? 10 : percent);
			
			progressRecalc.setMax(10);
			progressRecalc.setProgress(percent);
			
			progressListen.setVisibility(ProgressBar.GONE);
			progressRecalc.setVisibility(ProgressBar.VISIBLE);
		}			
		// завершение перерасчета
		if (finished != 0) {			
			// Setting the field to null after dismiss lets the next call build a new dialog
			// instead of reusing a dismissed one.
			recalcDialog.dismiss();
			recalcDialog = null;
		}
	}
	/** отображает значение мощности дозы излучения
	  * в поле страницы текущего тестирования */
	final void showDose(float dose)
	{
		// Same formatting as the completed screens: values above Constants.approxThreshold get the
		// approx prefix, then four decimals and the unit.
		String ltg = dose > Constants.approxThreshold ? 
				getString(R.string.approx) : "";
		doseText.setText(ltg + String.format(
				"%1.4f ", dose) + getString(
						R.string.uSvHr));
	}
		
	@Override
	public final void showMeasurementInfo() {
		
		showMessage(getString(R.string.measInfo), AppState.Device.getMeasurementInfo(this));
	}

	@Override
	public final void showHelp() {
		
		showMessage(getString(R.string.titleHelp),
				getString(R.string.collectHint));
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonSpcIn:
			// Each mode button rewrites viewMode and redraws only when the mode actually changes,
			// so tapping the active button does nothing.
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
		setContentView(R.layout.cs_der_expert);
		
		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);		
		titleView = (TextView)findViewById(R.id.title);
        
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		String app_error = AppState.getError(true);
		if (app_error != "") { finish(); return; }
		
		intensityText = (TextView)findViewById(R.id.intensity);			
		doseText = (TextView)findViewById(R.id.derCs);
		timeText = (TextView)findViewById(R.id.mesTime);					
		
		progressBar = (ProgressBar)findViewById(R.id.rightProgress);
		percentText = (TextView)findViewById(R.id.rightPercent);
		
		progressBar.setSecondaryProgress(50);
		
		// When the measurement is already past 100 percent, the bar is hidden from the start.
		// onResume then shows only the text.
		if (AppState.MeasurementState.MeasurementResult.over100Percent)
			progressBar.setVisibility(View.GONE);	
		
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
		// Called last in onCreate because it needs both graphs and all three buttons to be found
		// first.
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
		
		// The graphs save their state, and the dialog is dismissed so it is not left attached to a
		// paused window. Because the field becomes null, onResume rebuilds the dialog if a
		// recalculation is still running.
		spectrumGraph.saveState();
		trendGraph.saveState();
		if (recalcDialog != null) {	
			recalcDialog.dismiss();
			recalcDialog = null;
		}
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		
		String app_error = AppState.getError(true);
		if (app_error != "") { finish(); return; }
		
		if (AppState.Device.getScreenState() == -1) {
			finish(); 
			return;
		}
		AppState.Device.setScreenState((byte)1);
		AppState.Device.setListener(deviceListener);        
		
		// While a recalculation is running, no command is sent. Otherwise the current command is
		// cancelled before command 7 is set, but only when 7 is not already active.
		if (AppState.MeasurementState.MeasurementResult.isRecalculating()) 
			showRecalcProgress((byte)-1, (byte)0);
		else {
			if (AppState.Device.getCommand() != 7) {
				AppState.Device.cancelCommand();
				AppState.Device.setCommand((byte)7);      						      					
				AppState.Device.setCommandParam((byte)3);
				AppState.Device.sendCommand();
			}
		}
		
		// Zero elapsed seconds means no data yet, so dashes and an empty bar are shown instead of
		// zeros.
		if (AppState.MeasurementState.MeasurementResult.seconds == 0) 
		{
			intensityText.setText(R.string.dashes); 
			doseText.setText(R.string.dashes);
			timeText.setText(R.string.dashes);
			progressBar.setProgress(0);
			percentText.setText(R.string.dashes);
		}
		else {
			intensityText.setText(Short.toString(
					AppState.Device.DeviceStatus.countRate) + " " +
					getString(R.string.cps));
			
			showDose(AppState.MeasurementState.MeasurementResult.DoseReading.value);
			
			timeText.setText(Integer.toString(
					AppState.MeasurementState.MeasurementResult.seconds) + 
					" " + getString(R.string.sec));
			progressBar.setProgress(
					AppState.MeasurementState.MeasurementResult.percent);
			if (AppState.MeasurementState.MeasurementResult.over100Percent)
				percentText.setText(
						getString(R.string.more100Percent));			
			else
				percentText.setText(Short.toString(
						AppState.MeasurementState.MeasurementResult.percent) + " " +
						getString(R.string.percent));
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
