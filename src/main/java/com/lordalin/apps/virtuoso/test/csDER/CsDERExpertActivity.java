/*
 * Shows the live collection in detail as a spectrum or trend graph, alongside the same readings as
 * the collect screen. The chosen view is kept in the shared ServiceHelper.scanState.mode, so
 * refreshViewMode restores it on every create and the choice outlives the screen. onResume mirrors
 * the collect screen: it exits on a failed state check or level -1, takes the service handler,
 * resumes collection or shows the recalculation spinner, and fills the readings. onPause stops the
 * graphs' repeats and closes any dialog.
 */
package com.lordalin.apps.virtuoso.test.csDER;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;

public class CsDERExpertActivity extends CustomWindow 
	implements View.OnClickListener {
	public final static int REQUEST_CODE = 0; 
	
	/**
	 * Same on-demand recalculation dialog as in the collect screen, null when none is open.
	 */
	ProgressDialog progressDialog;
	SpectrumGraph spectrumGraph;
    TrendGraph trendGraph;
	TextView intensityText, derCsText, mesTimeText, rightPercentText;
	ProgressBar rightProgress;
	ImageButton spcInButton, spcOutButton, trendButton;
	private final ActivityMessageHandler listener = new ActivityMessageHandler(this);

	@Override
	public final void showHelp() {
	    showOkDialog(getString(R.string.titleHelp), getString(R.string.collectHint));
	}
	
	@Override
	public final void showMeasInfo() {
		showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
	}

	final void refreshViewMode() {
		final byte mode = ServiceHelper.scanState.mode;
		// Mode 2 shows the trend graph with only the trend button selected.
		if (mode == 2) {
	    	spcInButton.setSelected(false);
	    	spcOutButton.setSelected(false);
	    	trendButton.setSelected(true);
	    	spectrumGraph.hide();
	    	trendGraph.show();
	    	trendGraph.updateViewMode();
		} else {
			// 0 shows the inner spectrum, any other value the outer one
			final boolean spcIn = mode == 0;
	    	spcInButton.setSelected(spcIn);
	    	spcOutButton.setSelected(!spcIn);
	    	trendButton.setSelected(false);
	    	trendGraph.hide();
	    	spectrumGraph.show();
	    	spectrumGraph.updateMode();
		}
	}
	
	public final void showRecalcProgress(final byte progress, final byte count) {
		// A progress of -1 shows the search bar; other values fill a bar of 10, and a non-zero
		// count closes the dialog.
		boolean search = progress == -1;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// show() comes before setContentView so the custom layout replaces the dialog's own
			// content.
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
			// Values above 10 are capped, e.g. 12 shows as 10 of 10.
			final byte p = progress > 10 ? (byte) 10 : progress; 
			progressRecalc.setMax(10);
			progressRecalc.setProgress(p);
			progressSearch.setVisibility(View.GONE);
			progressRecalc.setVisibility(View.VISIBLE);	
		}
		if (count != 0) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public final void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_der_expert);
		// No toolbar is set up here; navigation uses buttonBack.
		antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView) findViewById(R.id.title);
        antennaView.setTag(R.drawable.antenna_none);
        batteryView.setTag(R.drawable.bat_charged);
        // When the state check returns anything but the empty literal, the screen closes before
        // the graphs and buttons are bound.
        if (ServiceHelper.checkServiceState(true) != "") {
    		finish();
    		return;
    	}
	    intensityText = (TextView) findViewById(R.id.intensity);
        derCsText = (TextView) findViewById(R.id.derCs);   
        mesTimeText = (TextView) findViewById(R.id.mesTime);
        rightProgress = (ProgressBar) findViewById(R.id.rightProgress);
        rightPercentText = (TextView) findViewById(R.id.rightPercent);
        // Completed tests hide the quality bar; otherwise a secondary marker sits at 50.
        if (ServiceHelper.calcGroupA.test.completed) {
			rightProgress.setVisibility(View.GONE);
        } else {
        	rightProgress.setSecondaryProgress(50);
        }
	    spectrumGraph = (SpectrumGraph) findViewById(R.id.spcGraph);
	    // Both graphs get their data from scanState once here; refreshViewMode then decides which
	    // one is visible.
	    spectrumGraph.setModel(ServiceHelper.scanState.getSpectrumModel());
	    trendGraph = (TrendGraph) findViewById(R.id.trendGraph);
	    trendGraph.setFloatTrend(ServiceHelper.scanState.getFloatTrend());
	    ((ImageButton) findViewById(R.id.buttonBack)).setOnClickListener(this);
	    spcInButton = (ImageButton) findViewById(R.id.buttonSpcIn);
	    spcInButton.setOnClickListener(this);
	    spcOutButton = (ImageButton) findViewById(R.id.buttonSpcOut);
	    spcOutButton.setOnClickListener(this);
	    trendButton = (ImageButton) findViewById(R.id.buttonTrend);
	    trendButton.setOnClickListener(this);
	    // Applies the stored mode so the screen opens on the view last chosen.
	    refreshViewMode();
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Stops the graphs' repeating updates while paused; the dialog is dismissed so it does not
		// outlive the window.
		spectrumGraph.stopRepeats();
		trendGraph.stopAutoRepeat();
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
		// Level -1, set by the completed screen when the flow ends, closes this screen too.
		if (ServiceHelper.service.getLevel() == -1) {
			finish();
			return;
		}
		ServiceHelper.service.setLevel((byte) 1);
		ServiceHelper.service.setHandler(listener);
		// While the worker runs, the spinner is shown, with count 0 so it stays open, instead of
		// restarting collection.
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
		// Zero elapsed seconds shows dashes and an empty bar; otherwise the readings come from the
		// service model and the test, with the dose taken from derResult.lower.
		if (ServiceHelper.calcGroupA.test.elapsedSeconds == 0) {
			intensityText.setText(R.string.dash);
			derCsText.setText(R.string.dash);
			mesTimeText.setText(R.string.dash);
			rightProgress.setProgress(0);
			rightPercentText.setText(R.string.dash);
		} else {		
			intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + getString(R.string.cps));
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
		switch (view.getId()) {
		case R.id.buttonBack:
			// Back just closes this screen.
			finish();
			break;
		case R.id.buttonSpcIn:
			// Each button changes the mode only when it differs, e.g. pressing the trend button
			// while the mode is already 2 does nothing; otherwise the new mode is stored in
			// scanState and applied.
			if (ServiceHelper.scanState.mode != 0) {
				ServiceHelper.scanState.mode = 0;
				refreshViewMode();
			}
			break;
		case R.id.buttonSpcOut:
			if (ServiceHelper.scanState.mode != 1) {
				ServiceHelper.scanState.mode = 1;
				refreshViewMode();
			}
			break;
		case R.id.buttonTrend:
			if (ServiceHelper.scanState.mode != 2) {
				ServiceHelper.scanState.mode = 2;
				refreshViewMode();
			}
		}
	}
}
