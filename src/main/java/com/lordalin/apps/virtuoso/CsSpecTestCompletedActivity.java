/*
 * Shows the result of a finished or stopped test, either as activity values or as a not-detected
 * note. From here the user can resume the search, open normative values, or leave with or without
 * saving a report. The ActionCallbacks methods handle the exit choices, and an entered report name
 * returns through onTextEntered or onTextEnteredAndExit. The discard and save-and-exit paths set
 * the device step to -1 before finishing, resuming the search sets it to 0, and exitScreen leaves
 * it unchanged. While the screen is resumed, the report helper is the device listener.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.listener.ActionCallbacks;
import com.lordalin.apps.virtuoso.listener.TextInputListener;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;

public class CsSpecTestCompletedActivity extends CustomWindow implements View.OnClickListener, 
	ActionCallbacks, TextInputListener {

	private final byte completedCode = 6;
	private final byte resumeCode = 5;
	private final ReportHelper reportHelper;
	
	@Override
	public final void showMeasurementInfo() {
		showDialog(getString(R.string.measInfo), AppState.Device.getInfo(this));
	}
	
	/**
	 * After a successful save the screen just finishes and the device step is left as it is. A
	 * failed save keeps the screen open and shows a long toast.
	 */
	@Override
	public final void onTextEntered(String name) {
		if (!AppState.Device.saveReport(this, name)) {
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
		} else {
			finish();
		}
	}	
	
	@Override
	public final void onTextEnteredAndExit(String name) {
		if (!AppState.Device.saveReport(this, name)) {
			Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
		} else {
			// Setting step -1 before finishing is the only difference from onTextEntered.
			AppState.Device.setStep((byte) -1);
			finish();
		}		
	}
		
	@Override
	public final void showHelp() {
    	String hint;
    	// The hint depends on whether Flags.isCompleted accepts the stored testResult.
    	if (Flags.isCompleted(AppState.Measurement.ExpertSettings.testResult)) {
    		hint = getString(R.string.testCompletedHint);
    	} else {
    		hint = getString(R.string.testStoppedHint);
    	}
		showDialog(getString(R.string.titleHelp), hint);
	}
	
	@Override
	public final void exitScreen() {
		finish();
	}
	
	@Override
	public final void discardAndExit() {
		// Discarding sets step -1, as save-and-exit does, while exitScreen leaves the step
		// unchanged.
		AppState.Device.setStep((byte) -1);
		finish();
	}
	
	@Override
	public final void showSaveDialog() {
		// Differs from showSaveDialogWithCancel only in the final flag, which is false here, and
		// both start with an empty prefilled name.
		showDialog(getString(R.string.saveMeasReport), 
				getString(R.string.enterMeasDescript), (byte) 0, "", false);
	}
	
	@Override
	public final void showSaveDialogWithCancel() {
		showDialog(getString(R.string.saveMeasReport), 
				getString(R.string.enterMeasDescript), (byte) 0, "", true);
	}
	
	public CsSpecTestCompletedActivity() {
		super();
		reportHelper = new ReportHelper(this);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.buttonResumeSearch:
			// Step 0 is set before finishing, unlike the -1 set by the discard and save-and-exit
			// paths.
			AppState.Device.setStep((byte) 0);
			finish();
			break;
		
		case R.id.buttonExitFT:
			showDialog(getString(R.string.stopTestAsk), 
				Flags.isCompleted(AppState.Measurement.ExpertSettings.testResult), true);
			break;
			
		case R.id.buttonNormVals:				
			Intent openNormsIntent = new Intent();
			openNormsIntent.setClass(CsSpecTestCompletedActivity.this, NormativeValsActivity.class);
			startActivity(openNormsIntent);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_spec_test_completed);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        e().a(true);
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(R.drawable.antenna_none);
		batteryView.setTag(R.drawable.bat_charged);
		// Uses validate(true), where the earlier screens use validate(false).
		if (AppState.validate(true) != "") {
			finish();
		} else {
			byte starting, total;

			// Variant 0 marks this as step 6 of 6 and any other variant as 5 of 5, so it is the
			// last step in both cases.
			if (AppState.Device.variant == 0) {
				starting = 6;
				total = 6;
			} else {
				starting = 5;
				total = 5;
			}
			setSteps(starting, total);
		
			UpperCaseButton btnExit = (UpperCaseButton)findViewById(R.id.buttonExitFT);
			btnExit.setOnClickListener(this);
		
			UpperCaseButton btnViewNorms = (UpperCaseButton)findViewById(R.id.buttonNormVals);
			btnViewNorms.setOnClickListener(this);
			
			UpperCaseButton btnContinue = (UpperCaseButton)findViewById(R.id.buttonResumeSearch);
			// A missing canContinue extra counts as true; when it is false, the resume button is
			// disabled and gets no listener.
			boolean canContinue = getIntent().getBooleanExtra("canContinue", true);
			if (canContinue) {
				btnContinue.setOnClickListener(this);
			} else {
				btnContinue.setEnabled(false);
			}
		
			// A result that Flags.isCompleted does not accept gets the approximate-activity
			// subtitle in place of the layout's own text.
			if (!Flags.isCompleted(AppState.Measurement.ExpertSettings.testResult)) {
				TextView subTitle = (TextView)findViewById(R.id.completedSubtitle);
				subTitle.setText(getString(R.string.specActivityApprox));
			}
		
			// A bqPerKg of 25 or less hides both value blocks and shows the not-detected note. So
			// 25 shows the note, while 26 is displayed along with its bqPerL value.
			if (AppState.Measurement.ExpertSettings.activity.bqPerKg <= 25) {
				((LinearLayout) findViewById(R.id.bqKgBlock)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.bqLBlock)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.notDetectedBlock)).setVisibility(View.VISIBLE);
			} else {
				int valLitre, valKilo;
			
				valLitre = AppState.Measurement.ExpertSettings.activity.bqPerL;
				valKilo = AppState.Measurement.ExpertSettings.activity.bqPerKg;
				((TextView)findViewById(R.id.bqLVal)).setText("" + Integer.toString(valLitre));
				((TextView)findViewById(R.id.bqKgVal)).setText("" + Integer.toString(valKilo));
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
		if (AppState.validate(true) != "") {
			finish();
		} else if (AppState.Device.getState() == -1) {
			finish();
		} else {
            byte listeningFor;
            // listeningFor uses the same numbers as the step shown by setSteps: 6 for variant 0
            // and 5 otherwise.
            if (AppState.Device.variant == 0) {
                listeningFor = completedCode;
            } else {
                listeningFor = resumeCode;
            }
			AppState.Device.setStep(listeningFor);
			AppState.Device.setListener(reportHelper);
			
			// The device is restarted with phase 3 and target 1 unless its step reads 3 after the
			// listener is set.
			if (AppState.Device.getStep() != 3) {
				AppState.Device.setPhase((byte) 3);
				AppState.Device.setTarget((byte) 1);
				AppState.Device.start();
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
