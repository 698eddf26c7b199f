/*
 * Shows a running measurement. Each resume registers its message handler, starts spectrum polling
 * unless the status is already 8, and fills the intensity, time and progress fields from the
 * TuningController kept in ServiceHelper.calcGroupD. The stop button sets status 9 and phase 1,
 * then starts the controller's worker. The expert button opens NORMExpertActivity; if that screen
 * returns a stop request, startCompletedActivity replaces this screen with the completion screen.
 * updateProgress manages a non-cancelable dialog that shows either a search indicator or
 * recalculation steps.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.comm.CrashHandler;
import app.comm.DemoSource;
import app.comm.ServiceHelper;
import app.comm.TuningController;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

public class NORMCollectActivity extends CustomWindow implements View.OnClickListener {

	public final static int FLAG_NONE = 0;

	/**
	 * Built in the constructor and handed to the service on every resume.
	 */
	private final ActivityMessageHandler handler;

	TextView intensityText;
	TextView timeText;
	/**
	 * Created lazily by updateProgress and set back to null on pause or once settled, so the next
	 * call builds a fresh one.
	 */
	ProgressDialog progressDialog;
	ProgressBar rightProgressBar;
	TextView percentText;

	/**
	 * Finishing after the start keeps this screen off the back stack under the completion screen.
	 * canContinue is passed through as an extra.
	 */
	static void startCompletedActivity(final NORMCollectActivity collect, final boolean canContinue) {
		final Intent i = new Intent();
		i.setClass(collect, NORMCompletedActivity.class);
		i.putExtra("canContinue", canContinue);
		collect.startActivity(i);
		collect.finish();
	}

	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 0) {
			// Вернулись из окна экспертного режима
			if (resultCode == RESULT_OK) {
				// Пользователь потребовал прекратить измерение?
				final boolean needStop = data.getBooleanExtra("stop", false);
				if (needStop) {
					// Defaults to true when the expert screen did not set it.
					final boolean canContinue = data.getBooleanExtra("canContinue", true);
					startCompletedActivity(this, canContinue);
				}
			}
		}
	}

	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.norm_collect);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.pleaseWait);
		// Test kind 5 gets the lab icon behind the progress circle.
		if (ServiceHelper.service.testKind == 5) {
			((ProgressBar) findViewById(R.id.progressCircle)).setBackgroundResource(R.drawable.ic_lab);
		}
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		if (ServiceHelper.checkServiceState(true) != "") {
			finish();
			return;
		}
		// Step numbers depend on the test kind: kind 4 shows steps 5 and 6, any other kind shows
		// steps 4 and 5.
		showSteps(
			ServiceHelper.service.testKind == 4 ? (byte) 5 : (byte) 4,
			ServiceHelper.service.testKind == 4 ? (byte) 6 : (byte) 5
		);
		((Button) findViewById(R.id.buttonExpertMode)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonStopMeasure)).setOnClickListener(this);
		intensityText = (TextView) findViewById(R.id.intensity);
		timeText = (TextView) findViewById(R.id.mesTime);
		rightProgressBar = (ProgressBar) findViewById(R.id.rightProgress);
		percentText = (TextView) findViewById(R.id.rightPercent);
		// A settled controller hides the right-hand bar; otherwise the bar shows a secondary mark
		// at 50.
		if (((TuningController) ServiceHelper.calcGroupD.state).settled) {
			rightProgressBar.setVisibility(View.GONE);
		} else {
			rightProgressBar.setSecondaryProgress(50);
		}
	}

	public final void onStart() {
		super.onStart();
	}

	public final void onResume() {
		super.onResume();
		if (ServiceHelper.checkServiceState(true) != "") {
			finish();
			return;
		}
		// In demo mode, the alarm monitor is created on first use or restarted if it is no
		// longer running.
		if (ServiceHelper.demoMode) {
			// A demo source is created on first use and restarted if it has stopped. This lets
			// stopMeasurement call stop on it in demo mode.
			if (ServiceHelper.alarmMonitor == null) {
				ServiceHelper.alarmMonitor = new DemoSource(getResources(), 1);
				ServiceHelper.alarmMonitor.start();
			} else if (!ServiceHelper.alarmMonitor.running) {
				ServiceHelper.alarmMonitor.start();
			}
		}
		// A level of -1 closes the screen before the level below is overwritten.
		if (ServiceHelper.service.getLevel() == -1) {
			finish();
			return;
		}
		// Uses the same kind rule as the step numbers: 5 for test kind 4, otherwise 4.
		ServiceHelper.service.setLevel(ServiceHelper.service.testKind == 4 ? (byte) 5 : (byte) 4);
		ServiceHelper.service.setHandler(handler);
		if (((TuningController) ServiceHelper.calcGroupD.state).isRunning()) {
			// A running controller puts the dialog in search mode; settled 0 keeps it open.
			updateProgress((byte) -1, (byte) 0);
		} else {
			// Guarding on status 8 means a resume with the status already at 8, such as a return
			// from the expert screen, does not call setSpectrumStart again.
			if (ServiceHelper.service.getStatus() != 8) {
				ServiceHelper.service.setSpectrumStart();
				ServiceHelper.service.setStatus((byte) 8);
				ServiceHelper.service.setPhase((byte) 3);
				ServiceHelper.service.startPolling();
			}
		}
		// A period of 0 means there is nothing to show yet, so every field shows a dash.
		if (((TuningController) ServiceHelper.calcGroupD.state).period == 0) {
			intensityText.setText(R.string.dash);
			timeText.setText(R.string.dash);
			rightProgressBar.setProgress(0);
			percentText.setText(R.string.dash);
		} else {
			// For example, intensity 120 becomes "120 " followed by the cps string.
			intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + getString(R.string.cps));
			timeText.setText(Integer.toString(((TuningController) ServiceHelper.calcGroupD.state).period) + " " + getString(R.string.sec));
			rightProgressBar.setProgress(((TuningController) ServiceHelper.calcGroupD.state).level);
			percentText.setText(ServiceHelper.formatPercent(this, ((TuningController) ServiceHelper.calcGroupD.state).settled, ((TuningController) ServiceHelper.calcGroupD.state).level));
		}
	}

	public final void onPause() {
		super.onPause();
		// Dismissed so the dialog does not outlive the paused window; the next updateProgress call
		// recreates it.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Left empty, so the back key does nothing during a measurement.
	 */
	public final void onBackPressed() {
	}

	@Override
	public final void showHelp() {
		showInfo(getString(R.string.titleHelp), getString(R.string.collectHint));
	}

	@Override
	public final void showMeasInfo() {
		showInfo(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
	}

	public final void onStop() {
		super.onStop();
	}

	public final void onDestroy() {
		super.onDestroy();
	}

	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.buttonExpertMode:
				final Intent i = new Intent();
				i.setClass(this, NORMExpertActivity.class);
				// Request code 0 is the one onActivityResult checks for the expert screen's reply.
				startActivityForResult(i, 0);
				break;
			case R.id.buttonStopMeasure:
				stopMeasurement((byte) 3);
				break;
		}
	}

	public NORMCollectActivity() {
		super();
		handler = new ActivityMessageHandler(this);
	}

	/**
	 * Demo mode expects alarmMonitor to exist, and onResume creates it before the stop button can
	 * be used. The mode byte is passed to the controller's worker unchanged; the stop button
	 * passes 3.
	 */
	final void stopMeasurement(final byte mode) {
		if (ServiceHelper.demoMode) {
			ServiceHelper.alarmMonitor.stop();
		}
		ServiceHelper.service.setStatus((byte) 9);
		ServiceHelper.service.setPhase((byte) 1);
		ServiceHelper.service.startPolling();
		final TuningController controller = (TuningController) ServiceHelper.calcGroupD.state;
		controller.startWorker(mode);
	}

	// level == -1 shows the search indicator, otherwise recalculation progress out of 10; non-zero settled closes the dialog
	public final void updateProgress(final byte level, final byte settled) {
		final boolean found = level == -1;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			// The layout is applied once, when the dialog is created. The bars below are looked up
			// again on every call.
			progressDialog.setContentView(R.layout.dialog_recalc);
			progressDialog.setCancelable(false);
		}
		final ProgressBar progressSearch = (ProgressBar) progressDialog.findViewById(R.id.progressSearch);
		final ProgressBar progressRecalc = (ProgressBar) progressDialog.findViewById(R.id.progressRecalc);
		if (found) {
			progressSearch.setVisibility(View.VISIBLE);
			progressRecalc.setVisibility(View.GONE);
		} else {
			// Values above 10 are capped. For example, level 14 shows 10 of 10, and level 7 shows
			// 7 of 10.
			final byte active = level > 10 ? (byte) 10 : level;
			progressRecalc.setMax(10);
			progressRecalc.setProgress(active);
			progressSearch.setVisibility(View.GONE);
			progressRecalc.setVisibility(View.VISIBLE);
		}
		// Dropping the reference after dismissing lets the next call create a new dialog instead
		// of reusing a dismissed one.
		if (settled != 0) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
