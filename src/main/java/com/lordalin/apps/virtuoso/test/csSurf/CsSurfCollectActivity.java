/*
 * Runs the live collection screen of a surface scan, showing intensity, elapsed time, scan quality
 * and a yes/no graph taken from shared ServiceHelper state. On each resume it checks the service,
 * registers its own CsSurfMessageHandler at level 4, and then either shows a search dialog while
 * the SpectrumCalibrator worker is alive or puts the service into status 7 and starts polling. The
 * Stop button calls stopMeasure, which moves the service to status 9 and starts the calibrator
 * worker. The expert screen, opened for a result, can ask for a jump to CsSurfCompletedActivity
 * through startCompletedActivity. The progress dialog field is shared by updateRecalcProgress and
 * onPause.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.comm.CrashHandler;
import app.comm.DemoSource;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

public class CsSurfCollectActivity extends CustomWindow implements View.OnClickListener {
	TextView intensityText, timeText, percentText;
	ProgressBar progressBar;
	ProgressDialog progressDialog;
	YesNoGraph graph; 

	/**
	 * onActivityResult matches on this request code to recognise the answer from
	 * CsSurfExpertActivity.
	 */
	public static final int EXPERT_REQUEST_CODE = 0; 
	
	/**
	 * One handler per activity instance, handed to the service in onResume so that service
	 * messages reach this screen.
	 */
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
	
	
	// value == -1: поиск, иначе ход пересчёта; done != 0 закрывает диалог
	public final void updateRecalcProgress(byte value, byte done) {
		boolean isSearch = value == -1;
		byte progress;
		// The dialog is built once and reused across calls. Any nonzero done dismisses it and
		// clears the field, so the next call builds a fresh one.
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
			// Values above 10 are capped at the bar's maximum of 10: a value of 14 shows a full
			// bar, and a value of 3 shows 3 of 10.
			progress = value > 10 ? (byte) 10 : value; 
			recalcBar.setMax(10); 
			recalcBar.setProgress(progress); 
			searchBar.setVisibility(View.GONE); 
			recalcBar.setVisibility(View.VISIBLE); 			
		}
		// The bars are updated before this check, so a call with nonzero done closes the dialog
		// whatever its value.
		if(done != 0) { 
			progressDialog.dismiss(); 
			progressDialog = null; 
		}
	}
	
	public @Override final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The crash handler is installed for every thread in the process, each time onCreate runs.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_surf_collect); 

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar); 
		
		ActionBar appBar = getSupportActionBar(); 
		appBar.setDisplayHomeAsUpEnabled(true); 
		
		appBar.setTitle(R.string.pleaseWait); 
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery); 
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(R.drawable.antenna_none);
		
		batteryView.setTag(R.drawable.bat_charged);
		// On error the screen closes before any shared calibrator or scan state is read.
		String err = ServiceHelper.checkServiceState(true);
		if (err != "") {	// при ошибке выходим
			finish();
			return;
		}
		
		showSteps((byte) 4, (byte) 5); 
				
		Button b;
		b = (Button) findViewById(R.id.buttonExpertMode);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.buttonStopMeasure);
		b.setOnClickListener(this);
				
		intensityText = (TextView) findViewById(R.id.intensity);
		timeText = (TextView) findViewById(R.id.mesTime);
		progressBar = (ProgressBar) findViewById(R.id.rightProgress);
		percentText = (TextView) findViewById(R.id.rightPercent); 
		
		graph = (YesNoGraph) findViewById(R.id.ynGraph);		
		// The graph is bound to the shared scanState data, so it shows points gathered before this
		// screen was opened.
		graph.setData(ServiceHelper.scanState.getYesNoData()); 
		
		SpectrumCalibrator cnt = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		// When the calibrator is completed the quality bar is hidden. Otherwise its secondary mark
		// sits at 50, the same score at which CsSurfCompletedActivity enables its surface button.
		if(cnt.completed) {
			progressBar.setVisibility(View.GONE); 
		} else {
			progressBar.setSecondaryProgress(50); 
		}
	}
	
	public @Override final void onResume() {
		super.onResume();

		String err = ServiceHelper.checkServiceState(true);	
		if(err != "") {	// при ошибке выходим
			finish();
			return;
		}
		
		// Demo mode reuses the DemoSource kept in ServiceHelper.doseMonitor. It creates and starts
		// one if none exists and restarts it if it has stopped. stopMeasure relies on this object
		// existing.
		if(ServiceHelper.demoMode == true) {
			DemoSource source; 
			source = ServiceHelper.doseMonitor; 
			if(source == null) {
				source = new DemoSource(getResources(), 2); 			
				ServiceHelper.doseMonitor = source; 
				source.start();
			} else {
				if(source.running == false) { 
					source.start();
				}
			}
		}
		
		// CsSurfCompletedActivity sets level -1 when the test is left, so a resumed collection
		// screen closes instead of restarting collection.
		if(ServiceHelper.service.getLevel() == -1) {
			finish();
			return;
		}
		
		
		ServiceHelper.service.setLevel((byte) 4); 		
		ServiceHelper.service.setHandler(measureListener); 
		
		SpectrumCalibrator cnt = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		// A live worker means a recalculation is running, so only the search dialog is shown. The
		// status check stops a resume that is already in status 7 from calling setSpectrumStart
		// again.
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
		// Zero elapsed seconds means nothing has been collected yet, so every field shows a dash
		// instead of zero values.
		if(t == 0) {
			intensityText.setText(R.string.dash);
			timeText.setText(R.string.dash);
			progressBar.setProgress(0);				
			percentText.setText(R.string.dash); 
		} else {
			intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + getString(R.string.cps));
			timeText.setText(Integer.toString(t) + " " + getString(R.string.sec));
			progressBar.setProgress(cnt.scanQuality); 
			percentText.setText(
					ServiceHelper.formatPercent(this, 
							cnt.completed, cnt.scanQuality)); 
		}		
	}		
	
	/**
	 * stopstate travels as "canContinue", which decides whether the completed screen enables its
	 * resume button. The collect screen then finishes so it does not stay behind the completed
	 * screen.
	 */
	static void startCompletedActivity(CsSurfCollectActivity ctx, boolean stopstate) {
		Intent intent = new Intent();
		intent.setClass(ctx, CsSurfCompletedActivity.class);
		intent.putExtra("canContinue", stopstate); 
		ctx.startActivity(intent); 
		
		ctx.finish(); 		
	}
	
	/**
	 * In demo mode this relies on onResume having created ServiceHelper.doseMonitor. The
	 * controller change is committed before the calibrator is stopped with the given mode.
	 */
	final void stopMeasure(byte mode) {
		// если это демо-режим, останавливаем демогенератор
		if(ServiceHelper.demoMode == true) {
			ServiceHelper.doseMonitor.stop();
		}
		
		// The status and phase are set and polling restarts before the worker starts with the
		// given mode. The Stop button passes mode 3.
		ServiceHelper.service.setStatus((byte) 9); 
		ServiceHelper.service.setPhase((byte) 1); 
		ServiceHelper.service.startPolling(); 
		((SpectrumCalibrator) ServiceHelper.calcGroupC.state).startWorker(mode); 		
	}

	public @Override final void onPause() {
		super.onPause(); 
		
		// The dialog is dropped when the screen is paused. onResume builds it again if the worker
		// is still alive.
		if(progressDialog != null) { 
			progressDialog.dismiss(); 
			progressDialog = null; 
		}
	}

	
	/**
	 * Back is swallowed, so this screen is left only through Stop or through a stop request from
	 * the expert screen.
	 */
	public @Override final void onBackPressed() {
		// do nothing
	}
	
	public @Override void onClick(View view) {
		switch(view.getId()) {
		case R.id.buttonExpertMode:
			Intent intent = new Intent(); 
			intent.setClass(this, CsSurfExpertActivity.class);
			startActivityForResult(intent, EXPERT_REQUEST_CODE);
			break;
		case R.id.buttonStopMeasure:
			stopMeasure((byte) 3);
			break;
		}
	}

	protected @Override final void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode) {
		case EXPERT_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The completed screen opens only when the expert screen returns OK with "stop"
				// set. A missing "canContinue" counts as true.
				if(data.getBooleanExtra("stop", false) == true) {
					startCompletedActivity(this, data.getBooleanExtra("canContinue", true)); 
				}
			}break;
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
