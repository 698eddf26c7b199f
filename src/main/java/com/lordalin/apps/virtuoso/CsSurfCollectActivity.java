/*
 * Runs the live collection screen of a surface measurement. onResume checks the static AppState,
 * starts the recorder if needed, registers measureListener with AppState.Device, and then either
 * opens a search dialog or switches the device into collection (mode 7, command set 3). After that
 * it fills the intensity, time and percent views from the shared measure settings. Stopping goes
 * through resetCollector, and a stop result from the expert screen hands over to
 * CsSurfCompletedActivity through openCompletedScreen.
 */
package com.lordalin.apps.virtuoso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.callbacks.ActionCallbacks;
import com.lordalin.apps.virtuoso.callbacks.DensityInputListener;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

public class CsSurfCollectActivity
		extends CustomWindow
		implements
		View.OnClickListener,
		ActionCallbacks,
		DensityInputListener {

	private final byte stopCode = 4;
	TextView intensityText, timeView, percentText;
	ProgressBar rightProgress;
	YesNoGraph graph;
	ProgressDialog progressDialog;
	// listener
	private final CollectCallback measureListener = new CollectCallback(this);

	/**
	 * Being static, this needs no activity instance. The recorder is stopped only when recording
	 * is enabled. The device is then put in mode 9, and command set 1 is reloaded and sent. Last,
	 * the given stop reason is stored in the measure settings: the stop button passes 3.
	 */
	static void resetCollector(byte stopCode)
	{
		// clear recorder
		if (AppState.recorderEnabled)
			AppState.Recorder2.stop();
		// clear device
		AppState.Device.setMode((byte) 9);
		// The commands are reloaded after the mode change and sent afterwards, the same sequence
		// onResume uses when it enters mode 7.
		AppState.Device.reloadCommands((byte) 1);
		AppState.Device.sendCommands();
		// clear settings
		AppState.Settings.Measure.setStopReason(stopCode);
	}

	/**
	 * CsSurfCompletedActivity reads canContinue to enable or disable its resume button. Finishing
	 * here removes the collection screen from the back stack.
	 */
	private void openCompletedScreen(boolean canResume)
	{
		Intent iChecks = new Intent();
		iChecks.setClass(this, CsSurfCompletedActivity.class);
		iChecks.putExtra("canContinue", canResume);
		startActivity(iChecks);
		finish();
	}

	/**
	 * A progress of -1 selects the search bar. Any other value is shown on a recalculation bar
	 * whose maximum is 10. A nonzero flagSearch dismisses the dialog after it is updated.
	 */
	public final void showProgress(byte progress, byte flagSearch)
	{
		final boolean isSearch = progress == -1;
		// The dialog is built once and reused until it is dismissed. It is shown before its
		// content is replaced with dialog_recalc, and the user can't cancel it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_recalc);
			progressDialog.setCancelable(false);
		}
		// select view
		ProgressBar
				pSearch = (ProgressBar) progressDialog
				.findViewById(R.id.progressSearch),
				pRecalc = (ProgressBar) progressDialog
						.findViewById(R.id.progressRecalc);
		// selection
		if (isSearch) {
			pSearch.setVisibility(View.VISIBLE);
			pRecalc.setVisibility(View.GONE);
		} else {
			// Values above 10 are clamped, so a progress of 14 shows as 10 of 10.
			byte p = (progress > 10) ? (byte) 10 : progress;
			pRecalc.setMax(10);
			pRecalc.setProgress(p);
			pSearch.setVisibility(View.GONE);
			pRecalc.setVisibility(View.VISIBLE);
		}
		// hide if need
		if (flagSearch != 0) {
			progressDialog.dismiss();
			// Dropping the reference makes the next call build a fresh dialog instead of reusing a
			// dismissed one.
			progressDialog = null;
		}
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
		// If the save fails, the noExtStorageWrite message appears and the screen stays open. If
		// it succeeds, the activity finishes.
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
		// This delegates without changing device state, so it behaves exactly like saveFile. The
		// completed screen, by contrast, sets the device state to -1.
		saveFile(newDescript);
	}

	@Override
	public final void showHelp()
	{
		showInfo(getString(R.string.titleHelp), getString(R.string.collectHint));
	}

	@Override
	public final void closeActivity()
	{
		finish();
	}

	@Override
	public final void stopAndClose()
	{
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
		// Because this opens the same prompt, the exit variant also passes false as its last
		// argument.
		askSaveReport();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		// my activity result
			case 0:
				if (resultCode == RESULT_OK) {
					// Only request code 0, from the expert screen, is handled. A RESULT_OK with
					// stop=true opens the completed screen, and canContinue defaults to true when
					// the extra is absent.
					boolean stop = data.getBooleanExtra("stop", false);
					if (stop) {
						// open completed window
						openCompletedScreen(data.getBooleanExtra("canContinue",
								true));
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation instead of leaving. The second argument tells whether the
		// current percent counts as completed.
		askStop(getString(R.string.stopTestAsk), Flags.isCompleted(AppState.Settings.Measure.percent),
				false);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.buttonExpertMode: {
				Intent iChecks = new Intent();
				iChecks.setClass(this, CsSurfExpertActivity.class);
				// Request code 0 links this launch to the case handled in onActivityResult.
				startActivityForResult(iChecks, 0);
				break;
			}
			case R.id.buttonStopMeasure:
				// This uses stop reason 3. The handler itself neither finishes the activity nor
				// opens another screen.
				resetCollector((byte) 3);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs on every create and replaces the process-wide default handler with one bound to
		// this activity.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		setContentView(R.layout.cs_surf_collect);
		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		a(bar);
		ActionBar ab = e();
		ab.a(true);
		ab.a(R.string.pleaseWait);

		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(R.drawable.antenna_none);
		batteryView.setTag(R.drawable.bat_charged);

		// check state
		String sErr = AppState.checkState(true);
		if (sErr != "") {
			finish();
		}
		else {
			initStatusBar((byte) 4, (byte) 5);

			Button b;
			// bottom buttons listener
			b = (Button) findViewById(R.id.buttonExpertMode);
			b.setOnClickListener(this);
			b = (Button) findViewById(R.id.buttonStopMeasure);
			b.setOnClickListener(this);

			// links to controls
			intensityText = (TextView) findViewById(R.id.intensity);
			timeView = (TextView) findViewById(R.id.mesTime);
			rightProgress = (ProgressBar) findViewById(R.id.rightProgress);
			percentText = (TextView) findViewById(R.id.rightPercent);
			graph = (YesNoGraph) findViewById(R.id.ynGraph);

			// The secondary progress is fixed at 50, while the primary progress follows the
			// percent set in onResume.
			graph.setData(AppState.DisplaySettings.getGraphData());
			// init elements
			rightProgress.setSecondaryProgress(50);
			// percent invisible
			if (AppState.Settings.Measure.unlimited)
				rightProgress.setVisibility(View.GONE);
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
		// The dialog is dismissed and nulled here, so a showProgress call after resuming, such as
		// the search case in onResume, builds a new one.
		super.onPause();
		// remove progress
		if (progressDialog != null) {
			// stop
			progressDialog.dismiss();
			progressDialog = null;
		}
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
			// recorder
			if (AppState.recorderEnabled) {
				// A missing recorder is created and started. An existing recorder that has not
				// started is only started, so a running one is left alone.
				if (AppState.Recorder2 == null) {
					AppState.createRecorder(getResources());
					AppState.Recorder2.start();
				}
				else if (!AppState.Recorder2.started)
					AppState.Recorder2.start();
			}

			// State -1 means the device has already stopped, for example after the completed
			// screen saved and exited, so this screen closes.
			if (AppState.Device.getState() == -1) {
				// device already stopped
				finish();
			}
			else {
				// set dev manager to collect state
				AppState.Device.setState((byte) 4);
				// set device listener
				AppState.Device.setListener(measureListener);

				// progress dialog
				if (AppState.Settings.Measure.needsSearch())
					showProgress((byte) -1, (byte) 0);
				else if (AppState.Device.getMode() != 7) {
					// The measurement is reset only when the device is not yet in mode 7, so
					// resuming during collection keeps the data already gathered.
					AppState.Device.resetMeasure();
					// set "collect measure" flag on
					AppState.Device.setMode((byte) 7);
					// reload device commands
					AppState.Device.reloadCommands((byte) 3);
					// send commands
					AppState.Device.sendCommands();
				}

				// A time of 0 means nothing has been collected yet, so every readout shows dashes
				// instead of zeros.
				if (AppState.Settings.Measure.timeSec == 0) {
					// set dashes
					intensityText.setText(R.string.dashes);
					timeView.setText(R.string.dashes);
					rightProgress.setProgress(0);
					percentText.setText(R.string.dashes);
				}
				else {
					// init text
					intensityText.setText(Short
							.toString(AppState.Device.DeviceStatus.countRate)
							+ " "
							+ getString(R.string.cps));
					timeView.setText(Integer
							.toString(AppState.Settings.Measure.timeSec)
							+ " " + getString(R.string.sec));
					rightProgress.setProgress(AppState.Settings.Measure.percent);
					// In unlimited mode the numeric percent is replaced by the more100Percent
					// text, for example after the completed screen resumes a measurement that had
					// already finished.
					if (AppState.Settings.Measure.unlimited)
						percentText.setText(getString(R.string.more100Percent));
					else
						percentText.setText(Short
								.toString(AppState.Settings.Measure.percent)
								+ " "
								+ getString(R.string.percent));
				}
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
