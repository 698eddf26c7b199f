/*
 * Result screen after collection. It shows the elapsed time and quality once in onCreate, hides
 * the intensity block, and offers the same inner-spectrum, outer-spectrum and trend views as the
 * live screen, all driven by the shared scanState.mode. onResume takes level 5 or 4 like the live
 * screen, but keeps polling at status 3, phase 1 rather than the spectrum status. The help text
 * depends on whether the calibrator finished or was stopped.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

public class CsSpecExpertCompletedActivity extends CustomWindow implements OnClickListener
{
	public static final int INITIAL_STATE = 0;
	SpectrumGraph                                 spectrumGraph;
	TrendGraph                                    trendGraph;
	ImageButton                                   spcInButton;
	ImageButton                                   spcOutButton;
	ImageButton                                   trendButton;
	private final CsSpecMessageHandler            measureObserver = new CsSpecMessageHandler(this);


	/**
	 * Picks the completed hint when the calibrator reports isFinished, otherwise the stopped hint.
	 */
	@Override
	public void showHelp() { super.showMessage(getString(R.string.titleHelp), getString(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).isFinished() ? R.string.collectCompletedHint : R.string.collectStoppedHint)); }
	@Override
	public void showMeasInfo() { super.showMessage(getString(R.string.measInfo), ServiceHelper.service.describeTest(this)); }

	/**
	 * Same rule as the live screen: mode 2 shows the trend, 0 the inner spectrum, and any other
	 * value the outer spectrum.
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


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_spec_expert_completed);

		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);
		titleView   = (TextView) findViewById(R.id.title);

		antennaView.setTag(R.drawable.antenna_none);
		batteryView.setTag(R.drawable.bat_charged);
		// When checkServiceState(true) returns anything but "", the screen closes before the
		// readouts and graphs are set up.
		if (ServiceHelper.checkServiceState(true) != "") { finish(); return; }
		// Same step numbers as the live screen: 5 of 6 for testKind 0, else 4 of 5.
		showSteps(ServiceHelper.service.testKind == 0 ? (byte)5 : (byte)4, ServiceHelper.service.testKind == 0 ? (byte)6 : (byte)5);
		
		TextView timeText = (TextView)findViewById(R.id.mesTime);
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.rightProgress);
		TextView percentText = (TextView)findViewById(R.id.rightPercent);

		// Readouts are filled only here, not on resume, so they keep the values present at
		// creation; 90 elapsed seconds reads "90 " plus the sec string.
		timeText.setText(Integer.toString(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).elapsedSeconds) + " " + getString(R.string.sec));
		// A completed calibrator hides the bar. Otherwise the bar shows scanQuality with a
		// secondary value of 50 behind it.
		if(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).completed) progressBar.setVisibility(View.GONE);
		else
		{
			progressBar.setProgress(((SpectrumCalibrator)ServiceHelper.calcGroupB.state).scanQuality);
			progressBar.setSecondaryProgress(50);
		}
		// The percent text is built from the completed flag and quality, as on the live screen.
		percentText.setText(ServiceHelper.formatPercent(this, ((SpectrumCalibrator)ServiceHelper.calcGroupB.state).completed, ((SpectrumCalibrator)ServiceHelper.calcGroupB.state).scanQuality));

		((LinearLayout)findViewById(R.id.intensityBlock)).setVisibility(View.GONE);

		// The graphs reuse the same scanState spectrum and intensity series the live screen drew,
		// so both screens show the same data.
		spectrumGraph = (SpectrumGraph)findViewById(R.id.spcGraph); spectrumGraph.setModel(ServiceHelper.scanState.spectrum);
		trendGraph = (TrendGraph)findViewById(R.id.trendGraph); trendGraph.setIntTrend(ServiceHelper.scanState.intSeries);
		spcInButton = (ImageButton)findViewById(R.id.buttonSpcIn); spcInButton.setOnClickListener(this);
		spcOutButton = (ImageButton)findViewById(R.id.buttonSpcOut); spcOutButton.setOnClickListener(this);
		trendButton = (ImageButton)findViewById(R.id.buttonTrend); trendButton.setOnClickListener(this);
		ImageButton backButton = (ImageButton)findViewById(R.id.buttonBack); backButton.setOnClickListener(this);
		// Runs last because it uses every button and graph assigned above.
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
		// Only the graphs' repeating work is stopped; this screen holds no dialog.
		spectrumGraph.stopRepeats();
		trendGraph.stopAutoRepeat();
	}
	@Override
	public void onResume()
	{
		super.onResume();

		if(ServiceHelper.checkServiceState(true) != "") { finish(); return; }
		// A level of -1 closes the screen before it claims level 5 or 4.
		if(ServiceHelper.service.getLevel() == -1) { finish(); return; }
		ServiceHelper.service.setLevel(ServiceHelper.service.testKind == 0 ? (byte)5 : (byte)4);
		ServiceHelper.service.setHandler(measureObserver);

		// Switches to status 3 and phase 1 only when status differs, so a resume while already at
		// status 3 does not restart polling.
		if(ServiceHelper.service.getStatus() != 3)
		{
			ServiceHelper.service.setStatus((byte)3);
			ServiceHelper.service.setPhase((byte)1);
			ServiceHelper.service.startPolling();
		}
	}
	@Override
	public void onDestroy() { super.onDestroy(); }

	public void onClick(View v)
	{
		switch(v.getId())
		{
		// Each view button updates the mode only when it changes. The new mode stays in scanState
		// for whatever screen reads it next.
		case R.id.buttonSpcIn: if(ServiceHelper.scanState.mode != 0) { ServiceHelper.scanState.mode = 0; updateButtons(); } break;
		case R.id.buttonSpcOut: if(ServiceHelper.scanState.mode != 1) { ServiceHelper.scanState.mode = 1; updateButtons(); } break;
		case R.id.buttonTrend: if(ServiceHelper.scanState.mode != 2) { ServiceHelper.scanState.mode = 2; updateButtons(); } break;
		case R.id.buttonBack: finish(); break;
		}
	}
}
