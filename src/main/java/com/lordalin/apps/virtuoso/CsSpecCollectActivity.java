/*
 * Drives a running spectrum collection. On resume it checks AppState, attaches to or starts the
 * device measurement, registers CollectStateListener, and fills the intensity, time and percent
 * views from AppState.measurement.expertSettings. showProgress manages a modal ProgressDialog that
 * either spins while searching or shows a 0 to 10 bar; it is dismissed when finish is nonzero or
 * the activity pauses. The stop button calls the static stopMeasurement, and an expert-screen
 * result carrying stop=true opens CsSpecCompletedActivity and finishes this one. Saving goes from
 * askSaveReport through the input dialog to onSaveConfirmed and saveReport.
 */
package com.lordalin.apps.virtuoso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.callbacks.ActionCallbacks;
import com.lordalin.apps.virtuoso.callbacks.DensityInputListener;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

public class CsSpecCollectActivity extends CustomWindow  implements ActionCallbacks, DensityInputListener, View.OnClickListener {
	/**
	 * These views are assigned in onCreate only when AppState reports no error, and onResume
	 * writes to them on each resume.
	 */
	TextView intensityView, timeView, percentView;
	ProgressBar progressBar;
	YesNoGraph graph;
	/**
	 * Non-null only while a progress dialog is open; showProgress creates it lazily, and both
	 * showProgress and onPause null it after dismissing it.
	 */
	ProgressDialog progressDialog;
	
	private final CollectStateListener stateListener;
	
    /**
     * The device step for device type 0; secondStep covers every other type, as chosen in
     * onResume.
     */
    private final byte firstStep = 5;
    private final byte secondStep = 4; 
    
    public CsSpecCollectActivity() {
    	stateListener = new CollectStateListener(this);
    }
    
    /**
     * Static, so it needs no instance. It stops the recorder only when recording is enabled, sends
     * command 9 with parameter 1 to the device, then stores the stop reason. It does not finish
     * the activity.
     */
    static void stopMeasurement(byte stopReason) {
		if (AppState.recorderEnabled) {
			AppState.recorder.stop();
		}
		AppState.device.setCommand((byte) 9);
		AppState.device.setParameter((byte) 1);
		AppState.device.sendCommand();
		AppState.measurement.expertSettings.setStopReason(stopReason);
    }
	
	/**
	 * CsSpecCompletedActivity reads canContinue to enable or disable its resume button; finishing
	 * here takes this collection screen off the back stack.
	 */
	private void openCompletedScreen(boolean canContinue) {
		final Intent intent = new Intent();
		intent.setClass(this, CsSpecCompletedActivity.class);
		intent.putExtra("canContinue", canContinue);
		startActivity(intent);
		finish();
	}

	/**
	 * idle == -1 selects the indeterminate search bar. Any other value is shown on a bar with
	 * maximum 10 and clamped, so 25 shows as 10 and 7 as 7. A nonzero finish dismisses the dialog
	 * after the update and clears the field, so the next call builds a new dialog.
	 */
	public final void showProgress(byte idle, byte finish) {
		final boolean isIdle = (idle == -1);
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// The custom layout is applied after show() and replaces the dialog's content; the two
			// findViewById calls below depend on this layout.
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_recalc);
			progressDialog.setCancelable(false);
		}
		final ProgressBar b1 = (ProgressBar) progressDialog.findViewById(R.id.progressSearch);
		final ProgressBar b2 = (ProgressBar) progressDialog.findViewById(R.id.progressRecalc);
		
		if (isIdle) {
			b1.setVisibility(View.VISIBLE); b2.setVisibility(View.GONE);
		}
		else {
			byte idleTmp = (idle > 10) ? (byte)10 : idle;
			b2.setMax(10); b2.setProgress(idleTmp);
			b1.setVisibility(View.GONE); b2.setVisibility(View.VISIBLE);
		}
		if (finish != 0) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	@Override
	public final void showMeasInfo() {
		showMessage(getString(R.string.measInfo), AppState.device.getMeasInfo(this));
	}
	
	@Override
	public final void saveReport(String fileName) {
		// On failure the toast is shown and the activity stays open; only a successful save
		// finishes it.
		if (AppState.device.saveReport(this, fileName) == false) {
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
		} else {
			finish();
		}		
	}
	
	@Override
	public final void onSaveConfirmed(String fileName) {
		saveReport(fileName);
	}
	
	@Override
	public final void showHelpTitle() {
		showMessage(getString(R.string.titleHelp), getString(R.string.collectHint));
	}
	
	@Override
	public final void navigateBack() {
		finish();
	}

	@Override
	public final void onDiscard() {
		finish();
	}
	
	@Override
	public final void askSaveReport() {
		// Uses input type 0, an empty default text and false as the last argument, whereas
		// CsSpecCompletedActivity.onSaveRequested passes true.
		showInputDialog(getString(R.string.saveMeasReport), getString(R.string.enterMeasDescript), (byte) 0, "", false);		
	}
	
	@Override
	public final void onSaveRequested() {
		askSaveReport();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0, from the expert button, is handled. A RESULT_OK with stop=true
		// moves to the completed screen and forwards canContinue, which defaults to true. A
		// cancelled result or stop=false leaves collection running.
		switch(requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				final boolean stopTest = data.getBooleanExtra("stop", false);
				if (stopTest) {
					openCompletedScreen(data.getBooleanExtra("canContinue", true));
				}
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does not leave directly; it opens the stop dialog and passes whether the current
		// percent counts as completed.
		showStopDialog(getString(R.string.stopTestAsk), Flags.isCompleted(AppState.measurement.expertSettings.percent), false);		
	}

	@Override
	public void onClick(View view) {
	    switch (view.getId()) {
	    	case R.id.buttonExpertMode:
	    		final Intent intent = new Intent();
	    		intent.setClass(this, CsSpecExpertActivity.class);
	    		startActivityForResult(intent, 0);
	    		break;
	        case R.id.buttonStopMeasure:
	        	// Reason 3 is the value recorded for the stop button.
	        	stopMeasurement((byte) 3);
	            break;
	    }
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	    setContentView(R.layout.cs_spec_collect);
        a((Toolbar) findViewById(R.id.toolbar));

	    
		final ActionBar ab = e();
		ab.a(true);
		ab.a(R.string.pleaseWait);
		final ProgressBar circle = (ProgressBar) findViewById(R.id.progressCircle);
		circle.setBackgroundResource(R.drawable.ic_soil);
		
		// Device type 3 always gets the lab icon. Other types choose by sampleType 0, 1 or 2, and
		// any other sample type keeps the soil icon set just above.
		if (AppState.device.deviceType == 3) {
			circle.setBackgroundResource(R.drawable.ic_lab);
		} else {
			if (AppState.device.sampleType == 0) circle.setBackgroundResource(R.drawable.ic_food);
			if (AppState.device.sampleType == 1) circle.setBackgroundResource(R.drawable.ic_soil);
			if (AppState.device.sampleType == 2) circle.setBackgroundResource(R.drawable.ic_wood);
		}
		
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		
	    if (AppState.getErrorMessage(true) != "") {
	    	finish();
	    } else {
	    	final byte startStep;
	    	final byte endStep;
	    	// Device type 0 spans steps 5 to 6, and every other type spans 4 to 5; onResume sets
	    	// the device to the matching start value.
	    	if (AppState.device.deviceType == 0) {
	    		startStep = 5;
	    		endStep = 6;
	    	} else {
	    		startStep = 4;
	    		endStep = 5;
	    	}
	    	setSteps(startStep, endStep);
	    	
			final Button buttonExpertMode = (Button) findViewById(R.id.buttonExpertMode);
			buttonExpertMode.setOnClickListener(this);		
			final Button buttonStopMeasure = (Button) findViewById(R.id.buttonStopMeasure);	
			buttonStopMeasure.setOnClickListener(this);	
			
			intensityView = (TextView) findViewById(R.id.intensity);
			timeView = (TextView) findViewById(R.id.mesTime);
			progressBar = (ProgressBar) findViewById(R.id.rightProgress); 
			percentView = (TextView) findViewById(R.id.rightPercent);
			graph = (YesNoGraph) findViewById(R.id.ynGraph);
			graph.setData(AppState.displaySettings.getGraphData());
			progressBar.setSecondaryProgress(50);
			
			// Past 100 percent the bar is hidden, and onResume shows the more-than-100 text
			// instead of a number.
			if (AppState.measurement.expertSettings.overHundred) {
				progressBar.setVisibility(View.GONE);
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
		// Dismissing on pause keeps the dialog from outliving the visible activity; if a search is
		// still running, onResume opens a new one.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	    if (AppState.getErrorMessage(true) != "") {
	    	finish();
	    } else {
	    	// The recorder is created and started on the first resume, and restarted if it exists
	    	// but is not started; when recording is disabled nothing happens.
	    	if (AppState.recorderEnabled) {
		    	if (AppState.recorder == null) {
		    	    AppState.initRecorder(getResources());
		    	    AppState.recorder.start();
		    	}	 else if (AppState.recorder.started == false) {
		    		AppState.recorder.start();
		    	}
	    	}
	    	
	    	final byte deviceStatus = AppState.device.getState(); 
	    	// A state of -1 closes the screen before any step, listener or command is set.
	    	if (deviceStatus == -1) {
	    		finish();
	    	} else {
		    	final byte step = (AppState.device.deviceType == 0) ? firstStep : secondStep;
		    	AppState.device.setStep(step);
		    	AppState.device.setListener(stateListener);
		    	
		    	// While searching, only the indeterminate dialog is shown and no command is sent.
		    	if (AppState.measurement.expertSettings.isSearching()) {
		    		showProgress((byte) -1, (byte) 0);
		    	} else {
		    		// start the measurement unless it is already running
		    		if (AppState.device.getCommand() != 7) {
		    			// prepareMeasurement runs before command 7 with parameter 3 is set and
		    			// sent.
		    			AppState.device.prepareMeasurement();
		    			AppState.device.setCommand((byte) 7);
		    			AppState.device.setParameter((byte) 3);
		    			AppState.device.sendCommand();
		    		}
		    	}	
		    	
		    	// Zero elapsed seconds turns every readout into dashes and the bar to 0. Otherwise
		    	// each value is written as number, space and unit string, so an intensity of 120
		    	// becomes 120 followed by the cps string.
		    	if (AppState.measurement.expertSettings.seconds == 0) {
					intensityView.setText(R.string.dashes);
					timeView.setText(R.string.dashes);
					progressBar.setProgress(0);
					percentView.setText(R.string.dashes);
				} else {
					intensityView.setText(new StringBuilder(String.valueOf(Short.toString(AppState.device.status.intensity))).append(" ").append(getString(R.string.cps)).toString());
					timeView.setText(new StringBuilder(String.valueOf(Integer.toString(AppState.measurement.expertSettings.seconds))).append(" ").append(getString(R.string.sec)).toString());
					progressBar.setProgress(AppState.measurement.expertSettings.percent);
					// With overHundred set, the more-than-100 text replaces the numeric percent.
					if (AppState.measurement.expertSettings.overHundred) {
						percentView.setText(getString(R.string.more100Percent));
					} else {
						percentView.setText(new StringBuilder(String.valueOf(Short.toString(AppState.measurement.expertSettings.percent))).append(" ").append(getString(R.string.percent)).toString());
					}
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
