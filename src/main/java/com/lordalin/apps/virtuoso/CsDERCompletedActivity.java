/*
 * Shows the result of a finished or stopped dose-rate measurement and lets the user save it,
 * discard it, resume it or open its expert view. onCreate fills dose, elapsed time and percent
 * once from the shared AppState measurement result. onResume reads the device screen state first:
 * -1, the value that discardMeasurement and saveReportAndDiscard set, closes the screen, and 0
 * goes back to collection. Otherwise it claims state 1, registers the CompletedScreenListener and
 * sends command 3 with parameter 1 if that is not already the current command. The ActionCallbacks
 * methods finish only when their report or discard step succeeds.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.callbacks.ActionCallbacks;
import com.lordalin.apps.virtuoso.callbacks.DensityInputListener;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.Constants;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

public class CsDERCompletedActivity extends CustomWindow 
	implements View.OnClickListener, ActionCallbacks, DensityInputListener
{
	private final byte defaultMode = 1;

	/**
	 * Created once with the activity and registered with AppState.Device again on every onResume,
	 * so the device reports to this screen while it is in front.
	 */
	private final CompletedScreenListener deviceListener;
	
	public CsDERCompletedActivity()
	{
		deviceListener = new CompletedScreenListener(this);	
	}
	
	private void goToCollect() {
		
		// Latches over100Percent once Flags.isCompleted accepts the percent. This method only ever
		// sets it to true, so the collect screen and the progress text keep treating the
		// measurement as past 100 percent.
		if (!AppState.MeasurementState.MeasurementResult.over100Percent) {  			
			if (Flags.isCompleted(AppState.MeasurementState.MeasurementResult.percent))
				AppState.MeasurementState.MeasurementResult.over100Percent = true; 
		}			
		
		Intent intent = new Intent();
		intent.setClass(this, CsDERCollectActivity.class);
		startActivity(intent);
		// Finishing here keeps the completed screen from staying under the collect screen on the
		// back stack.
		finish();
	}
	
	@Override
	public final void showMeasurementInfo() {
		
		showMessage(getString(R.string.measInfo), AppState.Device.getMeasurementInfo(this));
	}
	@Override
	public final void saveReport(String filename) 
	{
		// The screen closes only when the report was written. On failure it stays open with a
		// storage-write toast, so the user can try again.
		if (AppState.Device.saveReport(this, filename))
			finish();
		else 
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite,
					Toast.LENGTH_LONG).show();
	}
	@Override
	public final void saveReportAndDiscard(String filename) 
	{
		if (AppState.Device.saveReport(this, filename)) {
			// Screen state -1 is set before finishing so that any screen whose onResume checks for
			// -1, such as the expert screens, also closes instead of showing the discarded
			// measurement.
			AppState.Device.setScreenState((byte)-1);
			finish();
		}
		else 
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite,
					Toast.LENGTH_LONG).show();
	}
	@Override
	public final void showHelp() {
		
		String helpInfo = Flags.isCompleted(
				AppState.MeasurementState.MeasurementResult.percent) ? 
					getString(R.string.collectCompletedHint) :
					getString(R.string.collectStoppedHint);
		showMessage(getString(R.string.titleHelp), helpInfo);
	}
	@Override
	public final void closeScreen() {
		finish();
	}
	@Override
	public final void discardMeasurement() {
		
        AppState.Device.setScreenState((byte)-1);
        finish();
	}
	@Override
	public final void showSaveReportDialog() {
		
		// This dialog and the one in showSaveReportWithExit differ only in the final boolean,
		// false here and true there. Both pass type 0 and an empty initial text.
		showInputDialog(getString(R.string.saveMeasReport), 
			   getString(R.string.enterMeasDescript),
			   (byte)0,
			   "",
			   false);
	}
	@Override
	public final void showSaveReportWithExit() {
		
		showInputDialog(getString(R.string.saveMeasReport), 
			   getString(R.string.enterMeasDescript),
			   (byte)0,
			   "",
			   true);
	}
	@Override
	public void onBackPressed() {
		// Back does not close the screen directly; it goes through the stop dialog with the
		// completion state and false, while the exit button passes true.
		showStopDialog(getString(R.string.stopTestAsk), 
				Flags.isCompleted(AppState.MeasurementState.MeasurementResult.percent), false);
	}		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonExpertMode:
			// переходим в расширенный текущий
	        Intent intent = new Intent();
	        // The expert screen is started without finishing this one, so leaving it returns here.
	        intent.setClass(this, CsDERExpertCompletedActivity.class);
	        startActivity(intent);
			break;
		case R.id.buttonExitFT:
			showStopDialog(getString(R.string.stopTestAsk), 
					Flags.isCompleted(AppState.MeasurementState.MeasurementResult.percent), true);
			break;
		case R.id.buttonResumeSearch:
			goToCollect();
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Replaces the process-wide uncaught exception handler with one bound to this activity
        // each time the screen is created.
        Thread.setDefaultUncaughtExceptionHandler(
        		new CrashHandler(this));
		setContentView(R.layout.cs_der_completed);
		
		
		Toolbar toolbar = (Toolbar) findViewById(
				R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        
		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);		
		titleView = (TextView)findViewById(R.id.title);
        
		// The tags hold the drawable resource ids of the initial antenna and battery icons, set
		// before any early return so both views always carry a tag.
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		String app_error = AppState.getError(false);
		// A non-empty app error or a discarded measurement (-1) ends the screen before any click
		// listener is attached or any value is drawn.
		if (app_error != "") { finish(); return; }
		if (AppState.Device.getScreenState() == -1) { finish(); return; }
		
		((UpperCaseButton)findViewById(R.id.buttonExitFT)).
				setOnClickListener(this);
		((UpperCaseButton)findViewById(R.id.buttonExpertMode)).
			setOnClickListener(this);
		
		// отображаем статус завершения 
		// тестирования пользователю:
		if (!Flags.isCompleted(AppState.MeasurementState.MeasurementResult.percent)) {
			((TextView)findViewById(R.id.statusText)).
				setText(R.string.stopped);
			actionBar.a(R.string.stopped);
		}
		else {
			actionBar.a(R.string.completed);
		}

		View view = (UpperCaseButton)findViewById(R.id.buttonSpecAct);
		view.setOnClickListener(this);
		
		TextView timeValueView = 
				(TextView)findViewById(R.id.mesTime);					
		
		ProgressBar rightProgress = 
				(ProgressBar)findViewById(R.id.rightProgress);
		TextView rightProgressText = 
				(TextView)findViewById(R.id.rightPercent);
		
		YesNoGraph ynGraph = (YesNoGraph)
			findViewById(R.id.ynGraph);
		ynGraph.setData(
				AppState.DisplaySettings.getYesNoData());
		
		float cs = AppState.MeasurementState.MeasurementResult.DoseReading.value;
		// Values above Constants.approxThreshold get the approx prefix. The "%1.4f " format always
		// shows four decimals, e.g. 0.5 becomes "0.5000 " followed by the unit.
		String ltg = cs > Constants.approxThreshold ? 
				getString(R.string.approx) : "";				
		
		((TextView)findViewById(R.id.derCs)).setText(
				ltg + String.format("%1.4f ", cs) + 
				getString(R.string.uSvHr));
		timeValueView.setText(Integer.toString(
				AppState.MeasurementState.MeasurementResult.seconds) + " " +
				getString(R.string.sec));
		
		// The secondary progress marks the 50 mark on the bar, while the primary progress is the
		// measured percent.
		rightProgress.setSecondaryProgress(50);
		rightProgress.setProgress(
				AppState.MeasurementState.MeasurementResult.percent);
		
		// Past 100 percent the bar is hidden and a fixed text replaces the numeric percent.
		// Otherwise a percent of 73 shows as "73 " plus the percent string.
		if (AppState.MeasurementState.MeasurementResult.over100Percent) {
			rightProgress.setVisibility(View.GONE);
			rightProgressText.setText(
					getString(R.string.more100Percent));
		}
		else
			rightProgressText.setText(Short.toString(
					AppState.MeasurementState.MeasurementResult.percent) + " " +
					getString(R.string.percent));
		
		LinearLayout intensityBlock = 
				(LinearLayout)findViewById(R.id.intensityBlock);
		// The count-rate block of the shared layout is not used on this screen.
		intensityBlock.setVisibility(View.GONE);

		// In landscape the spacer layouts are removed so the content fits the shorter height.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((LinearLayout)findViewById(R.id.empty1)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.empty2)).setVisibility(View.GONE);	
		}
		
		UpperCaseButton RSButton = 
				(UpperCaseButton)findViewById(R.id.buttonResumeSearch);
		// A missing "canContinue" extra counts as true. Only an explicit false disables resume,
		// and then the button gets no listener at all.
		if (getIntent().getBooleanExtra("canContinue", true)) 

			RSButton.setOnClickListener(this);
		else
			RSButton.setEnabled(false);	
		
		// информация о необходимости калибровки
        if (AppState.MeasurementState.MeasurementResult.isCalibrationRequired())
        {
        	TextView recalcRequired = 
        			(TextView)findViewById(R.id.textCalibrRequired);
        	recalcRequired.setVisibility(View.VISIBLE);            
        }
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
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The checks run in a fixed order: error, then discarded (-1), then state 0. Only after
		// all three pass does the screen claim state 1 and take over the device listener.
		String app_error = AppState.getError(true);
		if (app_error != "") { finish(); return; }
		if (AppState.Device.getScreenState() == -1) { finish(); return; }
		if (AppState.Device.getScreenState() == 0) { goToCollect(); return; }
        
		AppState.Device.setScreenState((byte)1);
        AppState.Device.setListener(deviceListener);

        // send command 3 only if it is not the current one
        if (AppState.Device.getCommand() != 3) {
        	AppState.Device.setCommand((byte)3);
			AppState.Device.setCommandParam((byte)1);
			AppState.Device.sendCommand();
		}
        
        Button specActButton = (Button)findViewById(R.id.buttonSpecAct);
        // Evaluated on every resume because the percent in AppState can change while another
        // screen is in front.
        if (Flags.isActionAvailable(
        		AppState.MeasurementState.MeasurementResult.percent)) {
        	specActButton.setEnabled(true);
        }
        else
        	specActButton.setEnabled(false);
        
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
