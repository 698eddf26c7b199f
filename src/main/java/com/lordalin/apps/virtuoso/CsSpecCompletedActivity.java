/*
 * Shows the result of a stopped or completed collection and offers exit, expert view, spectrum
 * view and resuming. onCreate checks AppState, fills the readouts once, and enables the resume
 * button according to the canContinue extra. onResume either returns to collection when the device
 * state is 0, or registers CompletedStateListener, sends command 3 unless it is already current,
 * and enables the spectrum button by Flags.isSpectrumAvailable. A confirmed save or a discard sets
 * the device step to -1 before finishing, while resumeSearch marks overHundred for completed runs
 * and hands over to CsSpecCollectActivity.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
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
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

public class CsSpecCompletedActivity extends CustomWindow implements ActionCallbacks, DensityInputListener, View.OnClickListener {
	/**
	 * Registered with AppState.device on each resume that does not send the user back to
	 * collection.
	 */
	private final CompletedStateListener stateListener;
	
    /**
     * As in CsSpecCollectActivity, this is the step for device type 0, and secondStep is used for
     * all other types.
     */
    private final byte firstStep = 5;
    private final byte secondStep = 4; 
    
    public CsSpecCompletedActivity() {
    	stateListener = new CompletedStateListener(this);
    }
	
	/**
	 * Setting overHundred before the restart makes the collection screen hide its bar and show the
	 * more-than-100 text. A stopped run below completion resumes with the flag unchanged.
	 */
	private void resumeSearch() {
		// a completed measurement continues beyond 100 percent
		if (!AppState.measurement.expertSettings.overHundred
			&& Flags.isCompleted(AppState.measurement.expertSettings.percent)) {
			AppState.measurement.expertSettings.overHundred = true;
		}
		final Intent intent = new Intent();
		intent.setClass(this, CsSpecCollectActivity.class);
		startActivity(intent);
		// Finishing makes the collection screen replace this one instead of sitting on top of it.
		finish();
	}
	
	@Override
	public final void showMeasInfo() {
		showMessage(getString(R.string.measInfo), AppState.device.getMeasInfo(this));
	}
	
	@Override
	public final void saveReport(String fileName) {
		// Unlike onSaveConfirmed, a successful save here leaves the device step unchanged.
		if (AppState.device.saveReport(this, fileName) == false) {
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
		} else {
			finish();
		}		
	}	
	
	@Override
	public final void onSaveConfirmed(String fileName) {
		// A successful save sets the step to -1 before finishing, as onDiscard does; a failed save
		// only shows the toast, and the screen stays open.
		if (AppState.device.saveReport(this, fileName) == false) {
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
		} else {
			AppState.device.setStep((byte) -1);
			finish();
		}		
	}	
	
	@Override
	public final void showHelpTitle() {
		final String hint = (Flags.isCompleted(AppState.measurement.expertSettings.percent)) ? getString(R.string.collectCompletedHint) : getString(R.string.collectStoppedHint);
		showMessage(getString(R.string.titleHelp), hint);		
	}
	
	@Override
	public final void navigateBack() {
		finish();
	}
	
	@Override
	public final void onDiscard() {
		AppState.device.setStep((byte) -1);
		finish();		
	}
	
	@Override
	public final void askSaveReport() {
		showInputDialog(getString(R.string.saveMeasReport), getString(R.string.enterMeasDescript), (byte) 0, "", false);
	}
	
	@Override
	public final void onSaveRequested() {
		// This is the same dialog as askSaveReport except that the last argument is true.
		showInputDialog(getString(R.string.saveMeasReport), getString(R.string.enterMeasDescript), (byte) 0, "", true);	
	}
	
	@Override
	public void onBackPressed() {
		// Back and the exit button show the same stop dialog; only the last argument differs,
		// false here and true for the exit button.
		showStopDialog(getString(R.string.stopTestAsk), Flags.isCompleted(AppState.measurement.expertSettings.percent), false);
	}
	
	@Override
	public void onClick(View view) {
	    switch (view.getId()) {
	        case R.id.buttonExitFT:
	            showStopDialog(getString(R.string.stopTestAsk), Flags.isCompleted(AppState.measurement.expertSettings.percent), true);
	            break;
	        case R.id.buttonExpertMode:
	    		final Intent intent = new Intent();
	    		intent.setClass(this, CsSpecExpertCompletedActivity.class);
	    		startActivity(intent);
	            break;
	        case R.id.buttonResumeSearch:
	        	resumeSearch();
	            break;
	        case R.id.buttonSpecAct:
	        	final Intent intent5 = new Intent();
	    		intent5.setClass(this, CsSpecTestCompletedActivity.class);
	    		// Forwards the canContinue value this screen was opened with, which defaults to
	    		// true when absent.
	    		intent5.putExtra("canContinue", getIntent().getBooleanExtra("canContinue", true));
	    		startActivity(intent5);
	            break;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	    setContentView(R.layout.cs_spec_completed);
        a((Toolbar) findViewById(R.id.toolbar));

		final ActionBar ab2 = e();
		ab2.a(true);
		
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		
	    // An error message or a device state of -1 closes the screen before the buttons and
	    // readouts are set up.
	    if (AppState.getErrorMessage(true) != "") {
	    	finish();
	    } else if (AppState.device.getState() == -1) {
	    	finish();
	    } else {
	    	final byte startStep;
	    	final byte endStep;
	    	if (AppState.device.deviceType == 0) {
	    		startStep = 5;
	    		endStep = 6;
	    	} else {
	    		startStep = 4;
	    		endStep = 5;
	    	}
	    	setSteps(startStep, endStep);
	    	
			((UpperCaseButton) findViewById(R.id.buttonExitFT)).setOnClickListener(this);
			final UpperCaseButton expertModeButton = (UpperCaseButton) findViewById(R.id.buttonExpertMode);
			expertModeButton.setOnClickListener(this);
			// Below completion, both the status text and the title say stopped; otherwise only the
			// title changes, to completed.
			if (!Flags.isCompleted(AppState.measurement.expertSettings.percent)) {
				((TextView) findViewById(R.id.statusText)).setText(R.string.stopped);
				ab2.a(R.string.stopped);
			} else {
				ab2.a(R.string.completed);
			}

			((UpperCaseButton) findViewById(R.id.buttonSpecAct)).setOnClickListener(this);
			
			final TextView timeView = (TextView) findViewById(R.id.mesTime);
			final ProgressBar rightProgress = (ProgressBar) findViewById(R.id.rightProgress); 
			final TextView percent = (TextView) findViewById(R.id.rightPercent);
			
			// These readouts are filled once here, and onResume does not refresh them.
			timeView.setText(new StringBuilder(String.valueOf(Integer.toString(AppState.measurement.expertSettings.seconds))).append(" ").append(getString(R.string.sec)).toString());
			rightProgress.setSecondaryProgress(50);
			rightProgress.setProgress(AppState.measurement.expertSettings.percent);
			
			// Past 100 percent the bar is hidden, and the more-than-100 text replaces the number.
			if (AppState.measurement.expertSettings.overHundred) {
				rightProgress.setVisibility(View.GONE);
				percent.setText(getString(R.string.more100Percent));
			} else {
				percent.setText(new StringBuilder(String.valueOf(Short.toString(AppState.measurement.expertSettings.percent))).append(" ").append(getString(R.string.percent)).toString());
			}
			
			((LinearLayout) findViewById(R.id.intensityBlock)).setVisibility(View.GONE);
			
			((YesNoGraph) findViewById(R.id.ynGraph)).setData(AppState.displaySettings.getGraphData());

			final UpperCaseButton resumeButton = (UpperCaseButton) findViewById(R.id.buttonResumeSearch);
			// If the collection screen passed canContinue=false, the resume button is disabled and
			// gets no listener; a missing extra counts as true.
			if (getIntent().getBooleanExtra("canContinue", true) == true) {
				resumeButton.setOnClickListener(this);
			} else {
				resumeButton.setEnabled(false);
			}
			
			if (AppState.measurement.expertSettings.isCalibrationRequired()) {
				((TextView) findViewById(R.id.textCalibrRequired)).setVisibility(View.VISIBLE);
			}
	    }	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	    // getState is called once here to check for -1 and again below, where the result decides
	    // between returning to collection and staying on this screen.
	    if (AppState.getErrorMessage(true) != "") {
	    	finish();
	    } else if (AppState.device.getState() == -1) {
	    	finish();
	    } else {
	    	final byte deviceStatus = AppState.device.getState(); 
	    	// State 0 sends the user back to collection through resumeSearch, which also finishes
	    	// this screen, so no listener or command is set.
	    	if (deviceStatus == 0) {
	    		resumeSearch();
	    	} else {
		    	final byte step = (AppState.device.deviceType == 0) ? firstStep : secondStep;
		    	AppState.device.setStep(step);
		    	AppState.device.setListener(stateListener);
		    	
		    	// Command 3 with parameter 1 is sent only when it is not already the current
		    	// command, so repeated resumes do not send it again.
		    	if (AppState.device.getCommand() != 3) {
		    		AppState.device.setCommand((byte) 3);
		    		AppState.device.setParameter((byte) 1);
		    		AppState.device.sendCommand();
		    	}
		    	
		    	final Button spectrumButton = (Button) findViewById(R.id.buttonSpecAct);
		    	// The spectrum button follows the current percent on every resume, because it can
		    	// be disabled here and enabled on a later resume.
		    	if (Flags.isSpectrumAvailable(AppState.measurement.expertSettings.percent)) {
		    		spectrumButton.setEnabled(true);
		    	} else {
		    		spectrumButton.setEnabled(false);
		    	}
	    	}
	    }		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
