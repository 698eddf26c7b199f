/*
 * Shows the outcome of a stopped or finished csDER collection and routes the user onward: back to
 * collecting, to the expert completed view, to the save screen or out. On resume it registers its
 * handler, moves the service to status 3 if needed and enables buttonSpecAct only from a
 * scanQuality of 50. Exit and Back open a text dialog whose choices return through the
 * ExitDialogListener callbacks here. Setting the shared level to -1, on save-and-exit or after a
 * successful save with request code 1, makes the other csDER screens finish when they next resume.
 */
package com.lordalin.apps.virtuoso.test.csDER;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;

import dialogs.ExitDialogListener;

public class CsDERCompletedActivity extends CustomWindow 
	implements View.OnClickListener, ExitDialogListener {
	public final static int REQUEST_CODE = 0; 
	
	private final ActivityMessageHandler listener = new ActivityMessageHandler(this);
	
	@Override
	public final void showHelp() {
		String helpMes;
	    // The hint depends on whether the test reports itself finished or was stopped early.
	    if (ServiceHelper.calcGroupA.test.isFinished()) {
	    	helpMes = getString(R.string.collectCompletedHint);
	    } else {
	    	helpMes = getString(R.string.collectStoppedHint);
	    }
	    showOkDialog(getString(R.string.titleHelp), helpMes);
	}
	
	@Override
	public final void showMeasInfo() {
		showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
	}

	final void restartCollect() {
		// A test that finished but is not yet flagged completed gets flagged, so the new collect
		// screen hides its quality bar; a stopped test keeps its flag.
		if (!ServiceHelper.calcGroupA.test.completed && 
				ServiceHelper.calcGroupA.test.isFinished()) {
			ServiceHelper.calcGroupA.test.completed = true;
		}
		// A fresh collect screen is started and this one closed; its onResume restarts collection
		// when the status is not 7.
		final Intent intent = new Intent();
		intent.setClass(this, CsDERCollectActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public final void onSaveAndFinish() {
		// Request code 1 marks a save that, once confirmed with RESULT_OK, also sets level -1 so
		// the whole csDER flow closes.
		launchSaveResult(1);
	}

	@Override
	public final void onSaveAndExit() {
		// Leaves without the save screen; level -1 makes the other csDER screens finish on their
		// next resume.
		ServiceHelper.service.setLevel((byte) -1);
		finish();
	}
	
	/**
	 * Packs the service's parameters, results and a label built from the scan start time into the
	 * save screen's intent; the request code alone tells onActivityResult whether to end the flow.
	 */
	final void launchSaveResult(final int requestCode) {
		final Intent i = new Intent();
		i.setClass(this, SaveTestResultActivity.class);
    	i.putExtra("testParams", ServiceHelper.service.buildParams());
    	i.putParcelableArrayListExtra("testResults", ServiceHelper.service.buildResults());
    	i.putExtra("name", ServiceHelper.service.formatLabel(this, ServiceHelper.calcGroupA.test.scanStartTime));
    	startActivityForResult(i, requestCode);
	}
	
	@Override
	public final void onDiscard() {
		// The save screen still opens here, with request code 0, so a confirmed result closes only
		// this screen and leaves the level as it is.
		launchSaveResult(0);
	}

	/**
	 * Exit after Back: leaves this screen without saving; the test stays as it is.
	 */
	@Override
	public final void onDiscardAndExit() {
		finish();
	}
	
	@Override
	public final void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_der_completed);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);    
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView) findViewById(R.id.title);
        antennaView.setTag(R.drawable.antenna_none);
        batteryView.setTag(R.drawable.bat_charged);
        // When the state check returns anything but the empty literal, or the level is -1, the
        // screen closes before any button is wired; this check passes false, unlike onResume.
        if (ServiceHelper.checkServiceState(false) != "") {
    		finish();
    		return;
    	}
        if (ServiceHelper.service.getLevel() == -1) {
			finish();
	        return;
		}
		final UpperCaseButton buttonExitFT = (UpperCaseButton) findViewById(R.id.buttonExitFT);
		buttonExitFT.setOnClickListener(this);
		final UpperCaseButton buttonExpertMode = (UpperCaseButton) findViewById(R.id.buttonExpertMode);
		buttonExpertMode.setOnClickListener(this);
		// A test that is not finished counts as stopped, and both the status text and the title
		// say so.
		if (!ServiceHelper.calcGroupA.test.isFinished()) {
			((TextView) findViewById(R.id.statusText)).setText(R.string.stopped);
			actionBar.setTitle(R.string.stopped);
		} else {
			actionBar.setTitle(R.string.completed);
		}
		final UpperCaseButton buttonSpecAct = (UpperCaseButton) findViewById(R.id.buttonSpecAct);
		buttonSpecAct.setOnClickListener(this);
		final TextView mesTime = (TextView) findViewById(R.id.mesTime);
		final ProgressBar rightProgress = (ProgressBar) findViewById(R.id.rightProgress);
		final TextView rightPercent = (TextView) findViewById(R.id.rightPercent);
		final YesNoGraph yesNoGraph = (YesNoGraph) findViewById(R.id.ynGraph);
		yesNoGraph.setData(ServiceHelper.scanState.getYesNoData());
        // With no elapsed time the dose shows a dash; the time line below is written either way,
        // e.g. "0" plus the seconds label.
        if (ServiceHelper.calcGroupA.test.elapsedSeconds == 0) {
			((TextView) findViewById(R.id.derCs)).setText(R.string.dash);
		} else {		
			final float dose = ServiceHelper.calcGroupA.test.derResult.lower;
			((TextView) findViewById(R.id.derCs)).setText(ServiceHelper.formatDose(dose, this));
		}
		mesTime.setText(Integer.toString(ServiceHelper.calcGroupA.test.elapsedSeconds) + " " + getString(R.string.sec));
		// Completed tests hide the quality bar; otherwise it shows scanQuality against a secondary
		// marker at 50, the threshold onResume uses for buttonSpecAct.
		if (ServiceHelper.calcGroupA.test.completed) {
			rightProgress.setVisibility(View.GONE);
        } else {
        	rightProgress.setProgress(ServiceHelper.calcGroupA.test.scanQuality);
        	rightProgress.setSecondaryProgress(50);
        }
        rightPercent.setText(ServiceHelper.formatPercent(this, 
        		ServiceHelper.calcGroupA.test.completed, ServiceHelper.calcGroupA.test.scanQuality));
        ((LinearLayout) findViewById(R.id.intensityBlock)).setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	((LinearLayout) findViewById(R.id.empty1)).setVisibility(View.GONE);
        	((LinearLayout) findViewById(R.id.empty2)).setVisibility(View.GONE);
        }
        final UpperCaseButton buttonResumeSearch = (UpperCaseButton) findViewById(R.id.buttonResumeSearch);
		// canContinue defaults to true; only an explicit false in the starting intent disables
		// resuming.
		final boolean allowResume = getIntent().getBooleanExtra("canContinue", true);
		if (allowResume) {
			buttonResumeSearch.setOnClickListener(this);
		} else
			buttonResumeSearch.setEnabled(false);
		// Out-of-range tests show the calibration notice; otherwise it stays as the layout defines
		// it.
		if (ServiceHelper.calcGroupA.test.isOutOfRange()) {
			((TextView) findViewById(R.id.textCalibrRequired)).setVisibility(View.VISIBLE);
		}		
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The same exits as onCreate, here with the check's flag true.
		if (ServiceHelper.checkServiceState(true) != "") {
			finish();
			return;
		}
		if (ServiceHelper.service.getLevel() == -1) {
			finish();
			return;
		}
		// Level 0 sends the user straight back to collecting through restartCollect.
		if (ServiceHelper.service.getLevel() == 0) {
			restartCollect();
			return;
		}
		// Each resume claims level 1 and the service handler before touching the status.
		ServiceHelper.service.setLevel((byte) 1);
		ServiceHelper.service.setHandler(listener);
    	if (ServiceHelper.service.getStatus() != 3) {
			// Put the device into the completed state
    		ServiceHelper.service.setStatus((byte) 3);
    		ServiceHelper.service.setPhase((byte) 1);
    		ServiceHelper.service.startPolling();		
    	}
    	final Button buttonSpecAct = (Button) findViewById(R.id.buttonSpecAct);
    	// Set on every resume: e.g. a scanQuality of 49 leaves buttonSpecAct disabled, while 50
    	// enables it.
    	buttonSpecAct.setEnabled(ServiceHelper.calcGroupA.test.scanQuality >= 50);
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
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// super is not called; only request codes 0 and 1 with RESULT_OK close this screen, and
		// code 1 sets level -1 first.
		if (requestCode == 0) {
			if (resultCode != RESULT_OK)
				return;
		} else if (requestCode == 1) {
			if (resultCode != RESULT_OK)
				return;
			ServiceHelper.service.setLevel((byte) -1);
		} else {
			return;
		}
		finish();
	}

	@Override
	public final void onBackPressed() {
		// Back does not leave directly; it asks the same question as the exit button with the last
		// flag false, and the answer arrives through the listener callbacks.
		showTextDialog(getString(R.string.stopTestAsk), ServiceHelper.calcGroupA.test.isFinished(), false);
	}

	@Override
	public void onClick(final View view) {
		final int id = view.getId();
		switch (id) {
		case R.id.buttonExitFT:
	    	showTextDialog(getString(R.string.stopTestAsk), ServiceHelper.calcGroupA.test.isFinished(), true);
			break;
		case R.id.buttonExpertMode:
			final Intent intent = new Intent();
			// The expert completed view is started normally, not for a result, so nothing comes
			// back from it here.
			intent.setClass(this, CsDERExpertCompletedActivity.class);
			startActivity(intent);
			break;
		case R.id.buttonResumeSearch:
			restartCollect();
		}
	}

	/**
	 * Cancelling the dialog leaves the screen and the test as they were.
	 */
	@Override
	public final void onCancel() {
	}
}
