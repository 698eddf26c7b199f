/*
 * Shows the end state of a surface measurement, stopped or completed, and lets the user resume,
 * save, exit or open detail screens. onCreate fills time, percent and the graph once from the
 * static AppState settings, labels the screen stopped or completed through Flags.isCompleted, and
 * enables resuming only when the canContinue extra allows it. onResume checks the device state
 * again: -1 closes the screen, 0 restarts collection, and any other value registers
 * refreshListener and switches the device to mode 3. The save-and-exit and stop paths set the
 * device state to -1, which this screen and CsSurfCollectActivity both treat as a reason to finish
 * when they resume.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.callbacks.ActionCallbacks;
import com.lordalin.apps.virtuoso.callbacks.DensityInputListener;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

public class CsSurfCompletedActivity
		extends CustomWindow
		implements
		View.OnClickListener,
		ActionCallbacks,
		DensityInputListener {

	private final byte resumeCode = 4;
	// listener
	private final CompletedCallback refreshListener = new CompletedCallback(
			this);

	/**
	 * A finished, limited measurement is switched to unlimited before collection restarts. This
	 * makes the collect screen hide its progress bar and show the more100Percent text. This screen
	 * is then replaced by a new collect screen.
	 */
	private void resumeSearch()
	{
		// fix percent completed - now to unlimited
		if (!AppState.Settings.Measure.unlimited
				&& Flags.isCompleted(AppState.Settings.Measure.percent))
			AppState.Settings.Measure.unlimited = true;
		// open activity and start measure
		Intent iChecks = new Intent();
		iChecks.setClass(this, CsSurfCollectActivity.class);
		startActivity(iChecks);
		finish();
	}

	@Override
	public final void showMeasInfo()
	{
		String s = AppState.Device.getMeasInfo(this);
		showInfo(getString(R.string.measInfo), s);
	}

	@Override
	public final void saveFile(String newDescript)
	{
		boolean b = AppState.Device.saveReport(this, newDescript);
		if (!b)
			Toast.makeText(getApplicationContext(),
					R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
		else
			finish();
	}

	@Override
	public final void saveFileAndExit(String newDescript)
	{
		// Unlike saveFile, a successful save also sets the device state to -1. A failed save
		// leaves both the screen and the state unchanged.
		boolean b = AppState.Device.saveReport(this, newDescript);
		if (!b)
			Toast.makeText(getApplicationContext(),
					R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
		else {
			// add "return to list"
			AppState.Device
					.setState((byte) -1);
			finish();
		}
	}

	@Override
	public final void showHelp()
	{
		// The help text depends on whether the current percent counts as completed.
		String s = (Flags.isCompleted(AppState.Settings.Measure.percent)) ? getString(R.string.collectCompletedHint) :
				getString(R.string.collectStoppedHint);
		showInfo(getString(R.string.titleHelp), s);
	}

	@Override
	public final void closeActivity()
	{
		finish();
	}

	@Override
	public final void stopAndClose()
	{
		// add "return to list"
		AppState.Device.setState((byte) -1);
		finish();
	}

	@Override
	public final void askSaveReport()
	{
		askInput(getString(R.string.saveMeasReport),
				getString(R.string.enterMeasDescript), (byte) 0, "",
				false);
	}

	@Override
	public final void askSaveReportAndExit()
	{
		// Shows the same prompt as askSaveReport, but passes true as the last argument.
		askInput(getString(R.string.saveMeasReport),
				getString(R.string.enterMeasDescript), (byte) 0, "",
				true);
	}

	@Override
	public void onBackPressed()
	{
		askStop(getString(R.string.stopTestAsk), Flags.isCompleted(AppState.Settings.Measure.percent),
				false);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.buttonResumeSearch: {
				resumeSearch();
				break;
			}
			case R.id.buttonExitST:
				// The exit button opens the same confirmation as back, but passes true as the last
				// argument.
				askStop(getString(R.string.stopTestAsk), Flags.isCompleted(AppState.Settings.Measure.percent), true);
				break;
			case R.id.buttonSurfaceAct: {
				Intent iChecks = new Intent();
				iChecks.setClass(this,
						CsSurfTestCompletedActivity.class);
				// Forwards this screen's canContinue flag, with the same default of true.
				iChecks.putExtra("canContinue", getIntent()
						.getBooleanExtra("canContinue", true));
				startActivity(iChecks);
				break;
			}
			case R.id.buttonExpertMode: {
				Intent iChecks = new Intent();
				iChecks.setClass(this, CsSurfExpertCompletedActivity.class);
				startActivity(iChecks);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		// check state
		String sErr = AppState.checkState(true);
		if (sErr != "") {
			finish();
		}
		else {
			// Finishing before setContentView leaves the layout and views untouched.
			if (AppState.Device.getState() == -1) {
				// device already stopped
				finish();
			}
			else {
				setContentView(R.layout.cs_surf_completed);
				Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
				a(bar);
				ActionBar ab = e();
				ab.a(true);

				antennaView = (ImageView) findViewById(R.id.antenna);
				batteryView = (ImageView) findViewById(R.id.battery);
				titleView = (TextView) findViewById(R.id.title);
				antennaView.setTag(R.drawable.antenna_none);
				batteryView.setTag(R.drawable.bat_charged);

				initStatusBar((byte) 4, (byte) 5);

				// bottom buttons listener
				Button b = (Button) findViewById(R.id.buttonExitST);
				b.setOnClickListener(this);
				b = (Button) findViewById(R.id.buttonExpertMode);
				b.setOnClickListener(this);

				// set status
				if (!Flags.isCompleted(AppState.Settings.Measure.percent)) {
					TextView tv = (TextView) findViewById(R.id.statusText);
					tv.setText(R.string.stopped);
					ab.a(R.string.stopped);
				}
				else
					ab.a(R.string.completed);

				// infobox buttons labels
				b = (Button) findViewById(R.id.buttonSurfaceAct);
				b.setOnClickListener(this);

				// hide some labels
				LinearLayout ll = (LinearLayout) findViewById(R.id.intensityBlock);
				// The live intensity block is hidden, so only time, percent and the graph are
				// filled.
				ll.setVisibility(View.GONE);

				// info texts
				TextView tv;
				tv = (TextView) findViewById(R.id.mesTime);
				ProgressBar pb = (ProgressBar) findViewById(R.id.rightProgress);
				TextView tvPercent = (TextView) findViewById(R.id.rightPercent);

				// fill
				tv.setText(Integer.toString(AppState.Settings.Measure.timeSec)
						+ " " + getString(R.string.sec));
				pb.setSecondaryProgress(50);
				pb.setProgress(AppState.Settings.Measure.percent);
				// As on the collect screen, unlimited mode hides the bar and shows the
				// more100Percent text instead of a number.
				if (AppState.Settings.Measure.unlimited) {
					// unlimited - hide progress
					pb.setVisibility(View.GONE);
					tvPercent.setText(getString(R.string.more100Percent));
				} else
					tvPercent.setText(Short.toString(AppState.Settings.Measure.percent)
							+ " " + getString(R.string.percent));

				// +create graph
				YesNoGraph graph;
				graph = (YesNoGraph) findViewById(R.id.ynGraph);
				graph.setData(AppState.DisplaySettings.getGraphData());

				// show/hide "continue" button
				b = (Button) findViewById(R.id.buttonResumeSearch);
				// If canContinue is false, the resume button is disabled and gets no listener. A
				// missing extra counts as true.
				boolean canResume = getIntent().getBooleanExtra("canContinue",
						true);
				if (canResume)
					b.setOnClickListener(this);
				else
					b.setEnabled(false);
				if (AppState.Settings.Measure.isCalibrationRequired())
					((TextView) findViewById(R.id.textCalibrRequired))
							.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// check state
		String sErr = AppState.checkState(true);
		if (sErr != "") {
			finish();
		}
		else {
			// collected ?
			if (AppState.Device.getState() == -1) {
				// device already stopped
				finish();
			}
			else if (AppState.Device.getState() == 0) {
				// resume search
				resumeSearch();
			}
			else {
				// set dev manager to collect state
				AppState.Device.setState((byte) 4);
				// set device listener
				AppState.Device.setListener(refreshListener);

				// The mode switch and command sends happen only when the device is not already in
				// mode 3. Returning from the detail screens therefore sends nothing again.
				if (AppState.Device.getMode() != 3) {
					// set "complete" flag on
					AppState.Device.setMode((byte) 3);
					// reload device commands
					AppState.Device.reloadCommands((byte) 1);
					// send commands
					AppState.Device.sendCommands();
				}

				// set surface act enabled
				Button b = (Button) findViewById(R.id.buttonSurfaceAct);
				// This is rechecked on every resume, so the surface act button follows the current
				// percent through Flags.isSurfaceActAllowed.
				if (Flags.isSurfaceActAllowed(AppState.Settings.Measure.percent))
					b.setEnabled(true);
				else
					b.setEnabled(false);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
