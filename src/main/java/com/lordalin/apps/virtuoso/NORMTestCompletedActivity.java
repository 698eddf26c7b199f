/*
 * Shows the outcome of a NORM test. It displays volumetric and mass activity plus the rounded
 * potassium, radium and thorium specific activities from AppState.normTest.result. The subtitle
 * switches to an approximate-result text when Status.normPipelineOK rejects the result status. The
 * exit button opens an exit dialog, and the ActionCallbacks methods either save a report with a
 * user comment through AppState.Device.saveReport, show the summary or leave. Resume-search sets
 * active screen 0 before finishing. onExit and a successful save-and-exit set -1 instead. Error
 * checks here pass true to getErrorMessage, unlike the earlier steps.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.callback.ActionCallbacks;
import com.lordalin.apps.virtuoso.callback.DensityInputListener;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Status;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;

public class NORMTestCompletedActivity extends CustomWindow implements View.OnClickListener, 
	ActionCallbacks, DensityInputListener {
	
	private final byte currentStep = 6;
	private final byte nextStep    = 5;
	private final TestCompletedListener resumeListener;
	
	public NORMTestCompletedActivity() {
		resumeListener = new TestCompletedListener(this);
	}
	
	@Override public final void onShowInfo() {
		showMessage(getString(R.string.measInfo), AppState.Device.getSummary(this));
	}
	
	/**
	 * A failed save shows a storage message and keeps the screen open; a successful save finishes
	 * without changing the active screen.
	 */
	@Override public final void onTextEntered(String comment) {
		if (!AppState.Device.saveReport(this, comment)) {
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, 
				Toast.LENGTH_LONG).show();
		} else {
			finish();
		}
	}
	
	/**
	 * Like onTextEntered, except that a successful save also sets active screen -1 before
	 * finishing; on failure nothing else changes.
	 */
	@Override public final void onTextEnteredExit(String comment) { 
		if (!AppState.Device.saveReport(this, comment)) {
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, 
				Toast.LENGTH_LONG).show();
			return;
		}
		AppState.Device.setActiveScreen((byte) -1);
		finish();
	}
	
	@Override public final void onSave() {
		final String title = getString(R.string.saveMeasReport);
		final String hint  = getString(R.string.enterMeasDescript);
		// Both save actions open the same dialog with empty initial text and differ only in the
		// final flag: false here and true in onSaveAndExit.
		showInputDialog(title, hint, (byte) 0, "", false);
	}
	
	@Override public final void onSaveAndExit() {
		final String title = getString(R.string.saveMeasReport);
		final String hint  = getString(R.string.enterMeasDescript);
		showInputDialog(title, hint, (byte) 0, "", true);
	}
	
	@Override public final void onClose() { finish(); }
	
	@Override public final void onExit() {
		AppState.Device.setActiveScreen((byte) -1);
		finish();
	}
	
	@Override public final void showHelp() {
		String info;
		// Chooses the help text with the same status check that decides the subtitle in onCreate.
		if (Status.normPipelineOK(AppState.normTest.result.status)) { 
			info = getString(R.string.testCompletedHint);
		} else {
			info = getString(R.string.testStoppedHint);
		}
		final String title = getString(R.string.titleHelp);
		showMessage(title, info);	
	}
	
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonExitFT:
				final String statusInfo = getString(R.string.stopTestAsk);
				// The dialog receives whether the pipeline status is OK, plus a fixed true.
				showExitDialog(statusInfo, 
					Status.normPipelineOK(AppState.normTest.result.status), (boolean) true);
				break;
			// As the last case it needs no break; any other view id does nothing.
			case R.id.buttonResumeSearch:
				AppState.Device.setActiveScreen((byte) 0);
				finish();
		}
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.norm_test_completed);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		e().a(true);
		
		antennaIcon = (ImageView) findViewById(R.id.antenna);
		batteryIcon = (ImageView) findViewById(R.id.battery);
		titleText   = (TextView)  findViewById(R.id.title);
		antennaIcon.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryIcon.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		if (AppState.getErrorMessage(true) != "") { finish(); return; }
		if (AppState.Device.measureMode == 4) {
			showStep(currentStep, (byte) 6);
		} else {
			showStep(nextStep, (byte) 5);
		}
		
		((UpperCaseButton)findViewById(R.id.buttonExitFT)).setOnClickListener(this);
		
		final Intent intent = getIntent();
		// Defaults to true, so the resume button stays enabled unless the launching intent passes
		// canContinue as false.
		final boolean canContinue = intent.getBooleanExtra("canContinue", true);
		final UpperCaseButton buttonResumeSearch = (UpperCaseButton)findViewById(R.id.buttonResumeSearch);
		if (canContinue) 
			buttonResumeSearch.setOnClickListener(this);
		else { 
			buttonResumeSearch.setEnabled(false); 
		}
		
		if (!Status.normPipelineOK(AppState.normTest.result.status)) {
			final TextView subtitle = (TextView) findViewById(R.id.completedSubtitle);
			subtitle.setText(getString(R.string.normActivityApprox));
		}
		
		final int bq_liter  = AppState.normTest.result.activity.bqPerLiter;
		final int bq_kg     = AppState.normTest.result.activity.bqPerKg;
		// The specific activities are floats rounded to the nearest int, so 12.5 shows as 13 and
		// 12.49 as 12. bqPerLiter and bqPerKg are shown as stored.
		final int bq_kg_k   = Math.round(AppState.normTest.result.activity.specific.potassium);
		final int bq_kg_ra  = Math.round(AppState.normTest.result.activity.specific.radium);
		final int bq_kg_th  = Math.round(AppState.normTest.result.activity.specific.thorium);
		((TextView) findViewById(R.id.bqLVal)).setText(Integer.toString(bq_liter));
		((TextView) findViewById(R.id.bqKgVal)).setText(Integer.toString(bq_kg));
		((TextView) findViewById(R.id.bqKgKVal)).setText(Integer.toString(bq_kg_k));
		((TextView) findViewById(R.id.bqKgRaVal)).setText(Integer.toString(bq_kg_ra));
		((TextView) findViewById(R.id.bqKgThVal)).setText(Integer.toString(bq_kg_th));
	}
	
	@Override public void onStart() {
		super.onStart();
	}
	
	@Override public void onResume() {
		super.onResume();
		if (AppState.getErrorMessage(true) != "") { finish(); return; }
		// Only connection state -1 finishes here; state 0 still registers the listener and may
		// send the sequence 3 request.
		if (AppState.Device.getConnectionState() == -1) {
			finish();
			return;
		}
		byte sign = currentStep;
		if (AppState.Device.measureMode != 4) {
			sign = nextStep;
		}
		AppState.Device.setActiveScreen(sign);
		AppState.Device.setListener(resumeListener);
		if (AppState.Device.getSequence() != 3) {
			AppState.Device.setSequence((byte) 3);
			AppState.Device.setRequest((byte) 1);
			AppState.Device.sendRequest();
		}
	}
	
	@Override public void onPause() {
		super.onPause();
	}
	  
	@Override public void onStop() {
		super.onStop();
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}
}
