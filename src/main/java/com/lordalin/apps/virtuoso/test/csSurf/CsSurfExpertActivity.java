/*
 * Shows expert charts during collection: a spectrum graph with two views and an intensity trend
 * graph. Buttons write ServiceHelper.scanState.mode (0, 1 or 2) and then call updateModeButtons,
 * which syncs the button selection and chooses the visible graph. onResume repeats the collection
 * start logic of CsSurfCollectActivity with its own handler and fills intensity, time and quality
 * from the shared calibrator. Because the mode lives in shared scanState, the chosen chart
 * survives leaving and reopening the screen. onPause stops the graphs' repeats and dismisses the
 * progress dialog.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import app.comm.ChartState;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

public class CsSurfExpertActivity extends CustomWindow implements View.OnClickListener {

	public static final int DEFAULT_REQUEST_CODE = 0; 
	
	TextView intensityText, timeText, percentText; 
	ProgressBar progressBar; 
	ProgressDialog progressDialog;
	SpectrumGraph spectrumGraph; 
	TrendGraph trendGraph; 
	ImageButton spcInButton, spcOutButton, trendButton; 
	
	private final CsSurfMessageHandler measureListener = new CsSurfMessageHandler(this); 
	
	
	// интерфейс CustomWindow

	@Override
	public final void showMeasInfo() {
		String s = ServiceHelper.service.describeTest(this); 
		showOkDialog(getString(R.string.measInfo), s); 
	}

	@Override
	public final void showHelp() {
		showOkDialog(getString(R.string.titleHelp), getString(R.string.collectHint)); 		
	}
	
	
	// режимы: 0 - спектр (in), 1 - спектр (out), 2 - тренд
	final void updateModeButtons() {
		// Any mode other than 2 shows the spectrum, and the in-button is selected only for 0. Mode
		// 1, for example, selects the out-button and hides the trend.
		byte mode = ServiceHelper.scanState.mode; 
		
		if(mode == 2) {
			spcInButton.setSelected(false); 
			spcOutButton.setSelected(false); 
			trendButton.setSelected(true); 
			spectrumGraph.hide(); 
			// The graph refreshes its view mode before it becomes visible, so it never shows the
			// previous mode's layout.
			trendGraph.updateViewMode(); 
			trendGraph.show(); 			
		} else {
			boolean state = (mode == 0);
			spcInButton.setSelected(state);
			spcOutButton.setSelected(!state);
			trendButton.setSelected(false); 
			trendGraph.hide();
			spectrumGraph.updateMode(); 
			spectrumGraph.show();		
		}
	}
	
	// value == -1: поиск, иначе ход пересчёта; done != 0 закрывает диалог
	public final void updateRecalcProgress(byte value, byte done) {
		// The dialog is built once and reused. Any nonzero done dismisses it and clears the
		// field so the next call rebuilds it.
		boolean isSearch = value == -1;
		byte progress;
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this); 
			progressDialog.show(); 	
			progressDialog.setContentView(R.layout.dialog_recalc); 
			progressDialog.setCancelable(false); 
		}
		ProgressBar searchBar = (ProgressBar) progressDialog.findViewById(R.id.progressSearch);
		ProgressBar recalcBar = (ProgressBar) progressDialog.findViewById(R.id.progressRecalc);
		if(isSearch) {
			searchBar.setVisibility(View.VISIBLE); 			
			recalcBar.setVisibility(View.GONE); 
		} else {
			// Values above 10 are capped at the bar's maximum: 12 shows a full bar.
			progress = value > 10 ? (byte) 10 : value; 
			recalcBar.setMax(10); 
			recalcBar.setProgress(progress); 
			searchBar.setVisibility(View.GONE); 
			recalcBar.setVisibility(View.VISIBLE); 
		}
		// The bars are set before this check, so a call with nonzero done closes the dialog
		// whatever its value.
		if(done != 0) { 
			progressDialog.dismiss(); 
			progressDialog = null; 
		}
	}
	
	public @Override final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_surf_expert); 

		 
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery); 
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(R.drawable.antenna_none);
		
		batteryView.setTag(R.drawable.bat_charged);
		String err = ServiceHelper.checkServiceState(true);
		// On error the screen closes before graphs or buttons are wired.
		if (err != "") {	// при ошибке выходим
			finish();
			return;
		}
		
		showSteps((byte) 4, (byte) 5); 
		
		timeText = (TextView) findViewById(R.id.mesTime);
		intensityText = (TextView) findViewById(R.id.intensity);
		progressBar = (ProgressBar) findViewById(R.id.rightProgress);
		percentText = (TextView) findViewById(R.id.rightPercent); 
		
		SpectrumCalibrator cnt = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		// A completed calibrator hides the quality bar. Otherwise the secondary mark sits at 50,
		// the quality at which the completed screen enables its surface button.
		if(cnt.completed) {
			progressBar.setVisibility(View.GONE); 
		} else {
			progressBar.setSecondaryProgress(50); 
		}
				
		spectrumGraph = (SpectrumGraph) findViewById(R.id.spcGraph);
		spectrumGraph.setModel(ServiceHelper.scanState.getSpectrumModel()); 
		
		trendGraph = (TrendGraph) findViewById(R.id.trendGraph);
		trendGraph.setIntTrend(ServiceHelper.scanState.getIntTrend()); 

		spcInButton = (ImageButton) findViewById(R.id.buttonSpcIn); 
		spcInButton.setOnClickListener(this); 
		spcOutButton = (ImageButton) findViewById(R.id.buttonSpcOut); 
		spcOutButton.setOnClickListener(this); 
		trendButton = (ImageButton) findViewById(R.id.buttonTrend); 
		trendButton.setOnClickListener(this); 		
		
		ImageButton b = (ImageButton) findViewById(R.id.buttonBack);
		b.setOnClickListener(this);

		// Applies the mode stored in shared state, so the screen reopens on the last chart chosen.
		updateModeButtons(); 
	}
	
	public @Override final void onResume() {
		super.onResume();

		String err = ServiceHelper.checkServiceState(true);	
		if(err != "") {	// при ошибке выходим
			finish();
			return;
		}
		
		if(ServiceHelper.service.getLevel() == -1) {
			finish();
			return;
		}
		
		ServiceHelper.service.setLevel((byte) 4); 		
		ServiceHelper.service.setHandler(measureListener); 
		
		SpectrumCalibrator cnt = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		// A live worker means only the search dialog is shown. Otherwise status 7 is entered only
		// when the service is not already in it, so setSpectrumStart is not repeated.
		if(cnt.isWorkerAlive()) { 
			updateRecalcProgress((byte) -1, (byte) 0); 
		} else {
			int mode = ServiceHelper.service.getStatus(); 
			if(mode != 7) {
				ServiceHelper.service.setSpectrumStart(); 
				ServiceHelper.service.setStatus((byte) 7);
				ServiceHelper.service.setPhase((byte) 3);
				ServiceHelper.service.startPolling();
			}
		}
		
		cnt = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		int t = cnt.elapsedSeconds; 
		// Zero elapsed seconds shows dashes instead of zero readings.
		if(t == 0) {
			intensityText.setText(R.string.dash);
			timeText.setText(R.string.dash);
			progressBar.setProgress(0);				
			percentText.setText(R.string.dash); 
		} else {
			intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " 
					+ getString(R.string.cps));
			timeText.setText(Integer.toString(t) + " " + getString(R.string.sec));
			progressBar.setProgress(cnt.scanQuality); 
			percentText.setText(
					ServiceHelper.formatPercent(this, 
							cnt.completed, cnt.scanQuality)); 
		}				
	}		
	
	public @Override final void onPause() {
		super.onPause(); 
		
		// The graphs' repeating updates stop while the screen is not visible. The dialog is also
		// dismissed, and onResume rebuilds it if the worker is still alive.
		spectrumGraph.stopRepeats(); 
		trendGraph.stopAutoRepeat(); 

		if(progressDialog != null) { 
			progressDialog.dismiss(); 
			progressDialog = null; 
		}
	}

	
	public @Override void onClick(View view) {
		ChartState state = ServiceHelper.scanState; 
		boolean r = false;
		switch(view.getId()) {
		case R.id.buttonSpcIn:
			// r is set only when the mode actually changes, so pressing the button for the chart
			// already shown does nothing.
			if(state.mode != 0) {
				state.mode = 0;
				r = true; 
			}break; 
			
		case R.id.buttonSpcOut:
			if(state.mode != 1) {
				state.mode = 1;
				r = true; 
			}break; 
	
		case R.id.buttonTrend:
			if(state.mode != 2) {
				state.mode = 2; 
				r = true; 
			}break; 
			
		case R.id.buttonBack:
			// Finishing without setting a result sends RESULT_CANCELED back to the collection
			// screen, which then stays open.
			finish(); 
			break; 
		}
		if(r) {
			updateModeButtons(); 
		}
	}	

	public @Override final void onDestroy() {
		super.onDestroy();
	}
	
	public @Override final void onStart() {
		super.onStart(); 
	}
	
	public @Override final void onStop() {
		super.onStop(); 
	}
}
