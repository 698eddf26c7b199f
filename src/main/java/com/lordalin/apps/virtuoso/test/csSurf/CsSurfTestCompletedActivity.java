/*
 * Final step of the surface flow: shows the surface result from the SpectrumCalibrator in
 * calcGroupC.state. From here the user can resume collection or leave through an exit dialog. The
 * dialog's ExitDialogListener callbacks either open SaveTestResultActivity with the service's
 * parameters, results and a label built from scanStartTime, or finish directly. A saved exit sets
 * service level -1, and each surface screen closes as it resumes because it checks for -1 in
 * onResume. Resuming collection instead sets level 0 and finishes this screen.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

import dialogs.ExitDialogListener;

public class CsSurfTestCompletedActivity extends CustomWindow
        implements View.OnClickListener, ExitDialogListener {

	public static final int DEFAULT_CODE = 0;
	private final CsSurfMessageHandler statusListener = new CsSurfMessageHandler(this);
	
	@Override
	public final void showHelp() {
		String hint = getString(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).isFinished() ? R.string.testCompletedHint : R.string.testStoppedHint);
		showOkDialog(getString(R.string.titleHelp), hint);
	}
	
	@Override
	public final void showMeasInfo() {
		showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
	}
	
	@Override
	public final void onSaveAndFinish() {
		// Request code 1 marks the save that ends the whole flow; onActivityResult turns a
		// successful return into level -1.
		startSaveActivity(1);
	}

	@Override
	public final void onSaveAndExit() {
	    // Level -1 makes the surface screens below close as each one resumes.
	    ServiceHelper.service.setLevel((byte) -1);
		finish();
	}
	
	/**
	 * Packs the service's params, its results and a label formatted from scanStartTime.
	 * requestCode tells onActivityResult whether a successful save ends the flow (1) or only this
	 * screen (0).
	 */
	final void startSaveActivity(int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, SaveTestResultActivity.class);
		intent.putExtra("testParams", ServiceHelper.service.buildParams());
		intent.putParcelableArrayListExtra("testResults", ServiceHelper.service.buildResults());
		intent.putExtra("name", ServiceHelper.service.formatLabel(this, ((SpectrumCalibrator)ServiceHelper.calcGroupC.state).scanStartTime));
		startActivityForResult(intent, requestCode);		
	}

	@Override
	public final void onDiscard() {
		// With request code 0, a successful return closes only this screen and leaves the level
		// unchanged.
		startSaveActivity(0);
	}

	/**
	 * Exit after Back: leaves this screen without saving; the test stays as it is.
	 */
	@Override
	public final void onDiscardAndExit() {
		finish();
	}

	/**
	 * Cancelling the dialog leaves the screen and service state as they are.
	 */
	@Override
	public final void onCancel() {
	}
	
	@Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, and any other request code, keeps this screen open.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    ServiceHelper.service.setLevel((byte) -1);
                    finish();
                }
                break;
                
            case 0:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_surf_test_completed);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(R.drawable.antenna_none);
	
		batteryView.setTag(R.drawable.bat_charged);
		String result = ServiceHelper.checkServiceState(true);
        if (result != "") {
	    	  finish();
	    	  return;
        }

        showSteps((byte) 5, (byte) 5);

        Button exitButton = (Button) findViewById(R.id.buttonExitST);
        exitButton.setOnClickListener(this);
        // Resume button is disabled when the test cannot be continued
        Button resumeButton = (Button) findViewById(R.id.buttonResumeSearch);
        Intent intent = getIntent();
        // The extra defaults to true, so the resume button stays active when the caller did not
        // pass it.
        boolean canContinue = intent.getBooleanExtra("canContinue", true);
        if (!canContinue) {
        	resumeButton.setEnabled(false);
        } else {
        	resumeButton.setOnClickListener(this);
        }
     
        // For an unfinished calibration, the caption is replaced with the surfActivityApprox text.
        if (!((SpectrumCalibrator) ServiceHelper.calcGroupC.state).isFinished()) {
        	TextView completedTextView = (TextView) findViewById(R.id.completedCaption);
        	completedTextView.setText(getString(R.string.surfActivityApprox));
        }
                
        TextView bgDensity = (TextView) findViewById(R.id.bqM2Val);
                
        // Shows surfaceResult.start as a whole number.
        bgDensity.setText(Integer.toString(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).surfaceResult.start));
                
	}

	@Override
	public final void onResume() {
		super.onResume();
		String warning = ServiceHelper.checkServiceState(true);
        if (warning != "") {
        	finish();
        	return;
        }

        // A level of -1 here means a saved exit is already under way, so this screen closes too.
        if (ServiceHelper.service.getLevel() == -1) {
		    finish(); return;    	
        }
	    
		ServiceHelper.service.setLevel((byte) 5);
        ServiceHelper.service.setHandler(statusListener);
        
        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling(); 
        }
	}
	
	@Override
	public final void onPause() {
		super.onPause();
	}
	
	@Override
	public final void onStart() {
		super.onStart();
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
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonExitST: {
				// Show dialog
				showTextDialog(getString(R.string.stopTestAsk), ((SpectrumCalibrator)ServiceHelper.calcGroupC.state).isFinished(), true);
				return;
			}

			case R.id.buttonResumeSearch: {
				// Level 0 makes CsSurfGroupActivity close when it resumes, while the height and
				// start screens let it pass.
				ServiceHelper.service.setLevel((byte) 0);
				finish();				
				return;
			}

			default: return;		
		}
	}
}
