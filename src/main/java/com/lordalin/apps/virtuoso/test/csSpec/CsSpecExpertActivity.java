/*
 * Live spectrum-collection screen. onResume checks the service and takes level 5, or 4 when
 * testKind is not 0, then installs the message handler. If the calibrator's worker is alive it
 * shows recalculation progress; otherwise it starts spectrum polling (status 7, phase 3) unless
 * status is already 7. The readouts are refilled from SpectrumCalibrator state on each resume. The
 * view choice lives in ServiceHelper.scanState.mode, which the completed screen also reads;
 * onClick writes it and updateButtons brings buttons and graphs in line. A non-cancelable
 * recalculation dialog is built on demand and torn down when it finishes or on pause.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import app.comm.SpectrumCalibrator;

public class CsSpecExpertActivity extends CustomWindow implements OnClickListener
{
	public static final int INITIAL_STATE = 0;
	/**
	 * Null whenever no recalculation dialog is on screen; every dismissal resets it to null so the
	 * next updateRecalcProgress call builds a fresh one.
	 */
	ProgressDialog                                progressDialog;
	TextView                                      timeText;
	TextView                                      intensityText;
	ProgressBar                                   progressBar;
	TextView                                      percentText;

	SpectrumGraph                                 spectrumGraph;
	TrendGraph                                    trendGraph;
	ImageButton                                   spcInButton;
	ImageButton                                   spcOutButton;
	ImageButton                                   trendButton;
	/**
	 * Given to the service in onResume so that service messages reach this screen while it is in
	 * front.
	 */
	private final CsSpecMessageHandler            measureObserver = new CsSpecMessageHandler(this);


	@Override
	public void showHelp() { super.showMessage(getString(R.string.titleHelp), getString(R.string.collectHint)); }
	@Override
	public void showMeasInfo() { super.showMessage(getString(R.string.measInfo), ServiceHelper.service.describeTest(this)); }

	/**
	 * Keeps exactly one button selected and one graph visible. Any mode other than 2 and 0 is
	 * drawn as the outer spectrum, since vIn is then false.
	 */
	void updateButtons()
	{
		// view modes: 0 inner spectrum, 1 outer spectrum, 2 trend
		if(ServiceHelper.scanState.mode == 2)
		{
			spcInButton.setSelected(false);
			spcOutButton.setSelected(false);
			trendButton.setSelected(true);
			spectrumGraph.hide();
			trendGraph.updateViewMode();
			trendGraph.show();
		}
		else
		{
			boolean vIn = ServiceHelper.scanState.mode == 0 ? true : false;
			spcInButton.setSelected(vIn);
			spcOutButton.setSelected(!vIn);
			trendButton.setSelected(false);
			trendGraph.hide();
			spectrumGraph.updateMode();
			spectrumGraph.show();
		}
	}

	/**
	 * A factor of -1 shows only the indeterminate search bar. Any other factor is capped at 10 on
	 * a 0–10 bar, so 6 shows 6/10 and 14 shows 10/10. A non-zero finished closes the dialog in the
	 * same call.
	 */
	public void updateRecalcProgress(byte factor, byte finished)
	{
		// -1 means the coefficient is still being searched for
		boolean search = factor == -1 ? true : false;

		// Both progress bars looked up below come from the dialog_recalc layout installed here, so
		// they exist only after this block has run once.
		if(progressDialog == null) { progressDialog = new ProgressDialog(this); progressDialog.show(); progressDialog.setContentView(R.layout.dialog_recalc); progressDialog.setCancelable(false); }
		ProgressBar searchProgress = (ProgressBar)progressDialog.findViewById(R.id.progressSearch);
		ProgressBar recalcProgress = (ProgressBar)progressDialog.findViewById(R.id.progressRecalc);

		if(search) { searchProgress.setVisibility(View.VISIBLE); recalcProgress.setVisibility(View.GONE); }
		else
		{
			byte progress = factor > 10 ? 10 : factor;
			recalcProgress.setMax(10); recalcProgress.setProgress(progress);
			searchProgress.setVisibility(View.GONE); recalcProgress.setVisibility(View.VISIBLE);
		}
		// Checked last so the final values are written before the dialog closes; resetting to null
		// lets a later search start a new dialog.
		if(finished != 0) { progressDialog.dismiss(); progressDialog = null; }
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_spec_expert);

		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);
		titleView   = (TextView) findViewById(R.id.title);

		antennaView.setTag(R.drawable.antenna_none);
		batteryView.setTag(R.drawable.bat_charged);
		// If checkServiceState(true) returns anything but "", the screen closes before any view or
		// service state below is touched.
		if (ServiceHelper.checkServiceState(true) != "") { finish(); return; }
		// testKind 0 shows step 5 of 6, any other kind step 4 of 5; onResume sets the service
		// level to the same step number.
		showSteps(ServiceHelper.service.testKind == 0 ? (byte)5 : (byte)4, ServiceHelper.service.testKind == 0 ? (byte)6 : (byte)5);

		timeText = (TextView)findViewById(R.id.mesTime);
		intensityText = (TextView)findViewById(R.id.intensity);
		progressBar = (ProgressBar)findViewById(R.id.rightProgress);
		percentText = (TextView)findViewById(R.id.rightPercent);
		// Once the calibrator is complete the bar is hidden; otherwise a secondary value of 50 is
		// drawn behind the quality that onResume sets.
		if(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).completed) progressBar.setVisibility(View.GONE);
		else progressBar.setSecondaryProgress(50);

		// Both graphs are bound to the shared scanState data before updateButtons, which calls
		// their mode and show methods.
		spectrumGraph = (SpectrumGraph)findViewById(R.id.spcGraph); spectrumGraph.setModel(ServiceHelper.scanState.spectrum);
		trendGraph = (TrendGraph)findViewById(R.id.trendGraph); trendGraph.setIntTrend(ServiceHelper.scanState.intSeries);
		spcInButton = (ImageButton)findViewById(R.id.buttonSpcIn); spcInButton.setOnClickListener(this);
		spcOutButton = (ImageButton)findViewById(R.id.buttonSpcOut); spcOutButton.setOnClickListener(this);
		trendButton = (ImageButton)findViewById(R.id.buttonTrend); trendButton.setOnClickListener(this);
		ImageButton backButton = (ImageButton)findViewById(R.id.buttonBack); backButton.setOnClickListener(this);
		// Must run after all three buttons and both graphs are assigned, since it dereferences
		// each of them.
		updateButtons();
	}
	@Override
	public void onStart() { super.onStart(); }
	@Override
	public void onStop() { super.onStop(); }
	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the graphs' repeating work while hidden. Closing the dialog keeps it from
		// outliving the window; nulling it lets onResume rebuild it if the worker is still
		// running.
		spectrumGraph.stopRepeats();
		trendGraph.stopAutoRepeat();
		if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
	}
	@Override
	public void onResume()
	{
		super.onResume();

		if(ServiceHelper.checkServiceState(true) != "") { finish(); return; }
		// A level of -1 also closes the screen, before this screen claims its own level.
		if(ServiceHelper.service.getLevel() == -1) { finish(); return; }
		ServiceHelper.service.setLevel(ServiceHelper.service.testKind == 0 ? (byte)5 : (byte)4);
		ServiceHelper.service.setHandler(measureObserver);

		// While the calibrator's worker runs, only the search dialog is shown. Otherwise polling
		// starts, but only if status is not already 7, so returning here does not restart an
		// ongoing collection.
		if(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).isWorkerAlive()) updateRecalcProgress((byte)-1, (byte)0);
		else if(ServiceHelper.service.getStatus() != 7)
		{
			ServiceHelper.service.setSpectrumStart();
			ServiceHelper.service.setStatus((byte)7);
			ServiceHelper.service.setPhase((byte)3);
			ServiceHelper.service.startPolling();
		}

		// With zero elapsed seconds every readout shows a dash. Otherwise intensity 120 reads "120
		// " plus the cps string, and 45 seconds reads "45 " plus the sec string.
		if(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).elapsedSeconds == 0)
		{
			intensityText.setText(R.string.dash);
			timeText.setText(R.string.dash);
			progressBar.setProgress(0);
			percentText.setText(R.string.dash);
		}
		else
		{
			intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + getString(R.string.cps));
			timeText.setText(Integer.toString(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).elapsedSeconds) + " " + getString(R.string.sec));
			progressBar.setProgress(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).scanQuality);
			// The percent text depends on both the completed flag and scanQuality, the same value
			// the bar shows.
			percentText.setText(ServiceHelper.formatPercent(this, ((SpectrumCalibrator)ServiceHelper.calcGroupB.state).completed, ((SpectrumCalibrator)ServiceHelper.calcGroupB.state).scanQuality));
		}
	}
	@Override
	public void onDestroy() { super.onDestroy(); }

	public void onClick(View v)
	{
		switch(v.getId())
		{
		// Each view button changes the mode and refreshes only when it differs from the current
		// one; back just closes the screen.
		case R.id.buttonSpcIn: if(ServiceHelper.scanState.mode != 0) { ServiceHelper.scanState.mode = 0; updateButtons(); } break;
		case R.id.buttonSpcOut: if(ServiceHelper.scanState.mode != 1) { ServiceHelper.scanState.mode = 1; updateButtons(); } break;
		case R.id.buttonTrend: if(ServiceHelper.scanState.mode != 2) { ServiceHelper.scanState.mode = 2; updateButtons(); } break;
		case R.id.buttonBack: finish(); break;
		}
	}
}
