/*
 * Runs the live collection screen for the csDER test. onResume starts or resumes collection on the
 * shared service, installs this screen's message handler and fills the readings from the shared
 * test state. The expert screen is opened for a result, and a returned "stop" extra hands off to
 * the completed screen, as does the static startCompleted helper. The stop button moves the
 * service to a new state and starts the test worker. showRecalcProgress drives one dialog kept in
 * progressDialog until a non-zero count or onPause closes it. All test and service state lives in
 * ServiceHelper statics shared with the sibling screens.
 */
package com.lordalin.apps.virtuoso.test.csDER;

import android.app.ProgressDialog;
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
import com.lordalin.apps.virtuoso.view.YesNoGraph;

import app.comm.CrashHandler;
import app.comm.DemoSource;
import app.comm.ServiceHelper;

public class CsDERCollectActivity extends CustomWindow implements View.OnClickListener
 {
    /**
     * Request code used when the expert screen is opened; onActivityResult only acts on results
     * carrying it.
     */
    public final static int REQUEST_CODE = 0; 
    
    /**
     * Null whenever no recalculation dialog is open; showRecalcProgress creates it on demand, and
     * both showRecalcProgress and onPause null it after dismissing.
     */
    ProgressDialog progressDialog;    
    YesNoGraph yesNoGraph;    
    TextView intensityText, derCsText, mesTimeText, rightPercentText;
    ProgressBar rightProgress;

    /**
     * Handler bound to this activity; onResume passes it to the service with setHandler each time
     * this screen comes back.
     */
    private final ActivityMessageHandler listener = new ActivityMessageHandler(this);

	@Override
	public final void showHelp() {
	    showOkDialog(getString(R.string.titleHelp), getString(R.string.collectHint));
	}
	
	@Override
	public final void showMeasInfo() {
		showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
	}

	public final void showRecalcProgress(final byte progress, final byte count) {
		// A progress of -1 selects the indeterminate search bar; any other value shows a
		// recalculation bar out of 10.
		boolean search = progress == -1;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// show() runs before setContentView so the custom layout replaces the content
			// ProgressDialog builds when first shown; the user cannot cancel it, so it closes only
			// through this method or onPause.
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_recalc);
			progressDialog.setCancelable(false);
		}
		final ProgressBar progressSearch = (ProgressBar) progressDialog.findViewById(R.id.progressSearch);
		final ProgressBar progressRecalc = (ProgressBar) progressDialog.findViewById(R.id.progressRecalc);
		if (search) {
			progressSearch.setVisibility(View.VISIBLE);
			progressRecalc.setVisibility(View.GONE);
		} else {
			// Values above 10 are capped, e.g. a progress of 14 shows as 10 of 10, while 7 shows
			// as 7 of 10.
			final byte p = progress > 10 ? (byte) 10 : progress; 
			progressRecalc.setMax(10);
			progressRecalc.setProgress(p);
			progressSearch.setVisibility(View.GONE);
			progressRecalc.setVisibility(View.VISIBLE);	
		}
		// A non-zero count closes and forgets the dialog, even one just created in this call, so
		// the next call builds a fresh one.
		if (count != 0) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * The demo time source is stopped first so no more simulated data arrives. The state and phase
	 * are set and polling restarts, and only then does the worker start with the given
	 * mode.
	 */
	final void stopMeasure(final byte mode) {
		if (ServiceHelper.demoMode)
			ServiceHelper.timeMonitor.stop();
		ServiceHelper.service.setStatus((byte) 9);
		ServiceHelper.service.setPhase((byte) 1);
		ServiceHelper.service.startPolling();		
		ServiceHelper.calcGroupA.test.startWorker(mode);
	}

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			// Results without a true "stop" extra leave this screen collecting; canContinue
			// defaults to true, so the completed screen allows resuming unless the result sent
			// false.
			if (intent.getBooleanExtra("stop", false)) {
				final boolean canContinue = intent.getBooleanExtra("canContinue", true);
				final Intent i = new Intent();
				i.setClass(this, CsDERCompletedActivity.class);
				i.putExtra("canContinue", canContinue);
				startActivity(i);
				// This screen closes once the completed screen is started;
				// CsDERCompletedActivity.restartCollect starts a new instance when collection
				// resumes.
				finish();
			}
		}
	}

	@Override
    public final void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Replaces the process-wide default handler for uncaught exceptions with one bound to this
		// activity.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_der_collect);
		
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);    
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.pleaseWait);
        antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView) findViewById(R.id.title);
        // The tags hold drawable resource ids as the indicators' starting values.
        antennaView.setTag(R.drawable.antenna_none);
        batteryView.setTag(R.drawable.bat_charged);
        // When the state check returns anything but the empty literal, the screen closes before
        // the buttons and text fields are looked up.
        if (ServiceHelper.checkServiceState(true) != "") {
    		finish();
    		return;
    	}
        final Button buttonExpertMode = (Button) findViewById(R.id.buttonExpertMode);
        buttonExpertMode.setOnClickListener(this);
        final Button buttonStopMeasure = (Button) findViewById(R.id.buttonStopMeasure);
        buttonStopMeasure.setOnClickListener(this);
        intensityText = (TextView) findViewById(R.id.intensity);
        derCsText = (TextView) findViewById(R.id.derCs);   
        mesTimeText = (TextView) findViewById(R.id.mesTime);
        rightProgress = (ProgressBar) findViewById(R.id.rightProgress);
        rightPercentText = (TextView) findViewById(R.id.rightPercent);
        yesNoGraph = (YesNoGraph) findViewById(R.id.ynGraph);
        yesNoGraph.setData(ServiceHelper.scanState.getYesNoData());
        // A completed test has no quality bar; otherwise the secondary progress marks 50, the same
        // scanQuality at which the completed screen enables buttonSpecAct.
        if (ServiceHelper.calcGroupA.test.completed) {
			rightProgress.setVisibility(View.GONE);
        } else {
        	rightProgress.setSecondaryProgress(50);
        }
        // In landscape the two spacer layouts are hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	((LinearLayout) findViewById(R.id.empty1)).setVisibility(View.GONE);
        	((LinearLayout) findViewById(R.id.empty2)).setVisibility(View.GONE);
        }
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Dismissing here keeps the dialog from outliving the paused window; onResume reopens the
		// search spinner if the worker is still alive.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (ServiceHelper.checkServiceState(true) != "") {
			finish();
			return;
		}
		// In demo mode a DemoSource is created and started on first use, or restarted if
		// stopMeasure or anything else left it stopped.
		if (ServiceHelper.demoMode) {
    		DemoSource ts = ServiceHelper.timeMonitor;
    		if (ts == null) {
    			ts = ServiceHelper.timeMonitor = new DemoSource(getResources(), 0);
    			ts.start();
    		} else {
    			if (!ts.running)
    				ts.start();
    		}
    	}
		// The completed screen sets level -1 on save-and-exit or after a successful save; every
		// csDER screen that resumes at that level finishes.
		if (ServiceHelper.service.getLevel() == -1) {
			finish();
			return;
		}
		// Level 1 and this screen's handler are set on every resume so service messages reach this
		// screen.
		ServiceHelper.service.setLevel((byte) 1);
		ServiceHelper.service.setHandler(listener);
		// While the worker is still running, collection is not restarted; the search spinner is
		// shown with a count of 0, so it stays open.
		if (ServiceHelper.calcGroupA.test.isWorkerAlive()) {
			showRecalcProgress((byte) -1, (byte) 0);
		} else {
			if (ServiceHelper.service.getStatus() != 7) {
				// Start collecting if the device is not collecting yet
				ServiceHelper.service.setSpectrumStart();
				ServiceHelper.service.setStatus((byte) 7);
				ServiceHelper.service.setPhase((byte) 3);
				ServiceHelper.service.startPolling();		
	    	}
		} 
		// Zero elapsed seconds means nothing has been collected yet, so each reading shows a dash
		// and the bar is reset.
		if (ServiceHelper.calcGroupA.test.elapsedSeconds == 0) {
			intensityText.setText(R.string.dash);
			derCsText.setText(R.string.dash);
			mesTimeText.setText(R.string.dash);
			rightProgress.setProgress(0);
			rightPercentText.setText(R.string.dash);
		} else {		
			intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + getString(R.string.cps));
			// The dose shown is the lower value of the test's derResult.
			final float dose = ServiceHelper.calcGroupA.test.derResult.lower;
			derCsText.setText(ServiceHelper.formatDose(dose, this));
			mesTimeText.setText(Integer.toString(ServiceHelper.calcGroupA.test.elapsedSeconds) + " " + getString(R.string.sec));
			rightProgress.setProgress(ServiceHelper.calcGroupA.test.scanQuality);
			rightPercentText.setText(ServiceHelper.formatPercent(this, ServiceHelper.calcGroupA.test.completed, ServiceHelper.calcGroupA.test.scanQuality));
		}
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
	public void onClick(final View view) {
		final int id = view.getId();
		switch (id) {
		case R.id.buttonExpertMode:
			final Intent intent = new Intent();
			intent.setClass(this, CsDERExpertActivity.class);
			// Started for a result so that a result carrying a "stop" extra is handled in
			// onActivityResult.
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.buttonStopMeasure:
			// Stop does not leave this screen itself; it only switches the service state and
			// starts the worker in mode 3.
			stopMeasure((byte) 3);
		}
	}
	
    /**
     * Static form of the hand-off in onActivityResult, for code that holds only the activity;
     * canContinue decides whether the completed screen allows resuming.
     */
    static void startCompleted(final CsDERCollectActivity activity, boolean canContinue) {
    	final Intent intent = new Intent();
    	intent.setClass(activity, CsDERCompletedActivity.class);
    	intent.putExtra("canContinue", canContinue);
    	activity.startActivity(intent);
    	activity.finish();
    }
    
}
