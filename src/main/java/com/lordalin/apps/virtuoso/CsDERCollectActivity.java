/*
 * Drives a live dose-rate measurement screen. onResume checks the session through
 * AppState.initSession, starts the recorder when recording is enabled, and registers
 * collectListener with AppState.Device. It then either shows a recalculation search dialog or
 * starts the device in mode 7 with command 3, and fills intensity, dose, time and percent from the
 * stored MeasurementResult. The stop button calls stopMeasurement, which switches the device to
 * mode 9 with command 1 and records the measure type. The expert screen can return a stop request
 * that opens CsDERCompletedActivity. Saving a report goes through an input dialog, then
 * AppState.Device.saveReport, and the screen finishes only when saving succeeds.
 */
package com.lordalin.apps.virtuoso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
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

import com.lordalin.apps.virtuoso.callback.ActionCallbacks;
import com.lordalin.apps.virtuoso.callback.DensityInputListener;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.core.Limits;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

public class CsDERCollectActivity
		extends CustomWindow
		implements View.OnClickListener, ActionCallbacks, DensityInputListener {

	/**
	 * Built around this activity and added to AppState.Device on every resume that gets past the
	 * status check.
	 */
	private final CollectListener collectListener = new CollectListener (this);

	final private byte mode = 1;

	/**
	 * The recalculation dialog, or null when none is shown. showRecalcProgress creates it lazily,
	 * and it is cleared whenever it is dismissed, there or in onPause.
	 */
	ProgressDialog progressDialog;

	TextView doseText;
	TextView timeText;
	TextView intensityText;

	TextView percentText;
	ProgressBar progressBar;

	YesNoGraph graph;

	@Override
	public final void showMeasInfo () {
		showMessage (getString (R.string.measInfo), AppState.Device.getInfo (this));
		return;
	}

	@Override
	public final void saveReport (String message) {

		// A false return keeps the screen open and shows the external-storage toast; only a
		// successful save finishes the activity.
		if (!AppState.Device.saveReport (this, message))
			Toast.makeText (getApplicationContext (), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show ();
			else finish ();

		return;
	}

	@Override
	public final void onCancel () {
		finish ();
		return;
	}

	@Override
	public final void onSave (String Message) {

		// Passes the text straight to saveReport, so the same success rule decides whether the
		// screen closes.
		saveReport (Message);
		return;
	}

	@Override
	public final void onDone () {
		finish ();
		return;
	}

	@Override
	public final void showSaveDialog () {
		// Opens the description prompt with an empty default text.
		showInputDialog (getString (R.string.saveMeasReport), getString (R.string.enterMeasDescript), (byte) 0, "", false);
		return;
	}

	@Override
	public final void onSaveRequested () {
		showSaveDialog ();
		return;
	}

	@Override
	public final void showHelp () {
		showMessage (getString (R.string.titleHelp), getString (R.string.collectHint));
			return;
		}

	/**
	 * Static, so it can be called without an activity instance. Any running recorder is stopped
	 * before the device command is sent, and the given type is then stored on MeasurementResult.
	 * The stop button passes 3.
	 */
	static void stopMeasurement (byte type) {

		if (AppState.recorderEnabled)
			AppState.Recorder.stop ();

		AppState.Device.setMode ((byte) 9);
		AppState.Device.setCommand ((byte) 1);
		AppState.Device.start ();

		AppState.MeasurementState.MeasurementResult.setMeasureType (type);

		return;
	}

	/**
	 * Finishing right after the start means Back from the completed screen does not return to this
	 * one.
	 */
	private void openCompleted (boolean canContinue) {

		Intent intent = new Intent ();

		intent.setClass (this, CsDERCompletedActivity.class);
		intent.putExtra ("canContinue", canContinue);

		startActivity (intent);
		finish ();

		return;
	}

	/**
	 * A total of -1 shows the search bar. Any other total is capped at 10 and shown against a
	 * maximum of 10, so 14 shows a full bar and 6 shows six tenths. A nonzero done dismisses and
	 * drops the dialog after this update, so the next call builds a new one.
	 */
	public final void showRecalcProgress (byte total, byte done) {

		ProgressBar progressSearch, progressRecalc;

		boolean search = total == -1;

		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog (this);
			this.progressDialog.show ();
			this.progressDialog.setContentView (R.layout.dialog_recalc);
			// Non-cancelable, so it can only be closed from code: by a nonzero done here or by
			// onPause.
			this.progressDialog.setCancelable (false);
		}

		progressSearch = (ProgressBar) this.progressDialog.findViewById (R.id.progressSearch);
		progressRecalc = (ProgressBar) this.progressDialog.findViewById (R.id.progressRecalc);

		if (search) {
			progressSearch.setVisibility (View.VISIBLE);
			progressRecalc.setVisibility (View.GONE);
		}

		else {

			if (total > 10) total = 10;

			progressRecalc.setMax (10);
			progressRecalc.setProgress (total);

			progressSearch.setVisibility (View.GONE);
			progressRecalc.setVisibility (View.VISIBLE);
		}

		if (done != 0) {

			this.progressDialog.dismiss ();
			this.progressDialog = null;
		}

		return;
	}

	final void showDose (float level) {

		String flag = "";

		// Readings above Limits.approxThreshold get the approx prefix. The value is shown with
		// four decimals, so 0.5 becomes "0.5000 " followed by the unit string.
		if (level > Limits.approxThreshold) flag = getString (R.string.approx);

		this.doseText.setText (flag + String.format ("%1.4f ", level) + getString(R.string.uSvHr));

		return;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		    case 0:	// expert mode

		    	// Request code 0 is the expert screen. Because the RESULT_OK test runs first, data
		    	// is read only for an OK result. A true "stop" extra opens the completed screen,
		    	// with canContinue defaulting to true when absent.
		    	if ((resultCode == Activity.RESULT_OK) && data.getBooleanExtra ("stop", false))
		 		   	openCompleted (data.getBooleanExtra ("canContinue", true));

		 		return;

		    default:
		    	return;
		}
	}

	@Override
	public void onBackPressed () {

	 	// Completion is judged by Flags.isCompleted on the current percent.
	 	boolean completed = Flags.isCompleted (AppState.MeasurementState.MeasurementResult.percent);

		// Back never stops directly; it asks for confirmation, told whether the run completed.
		showStopConfirm (getString (R.string.stopTestAsk), completed, false);

		return;
	}

	@Override
	public void onClick (View view) {

		switch (view.getId ()) {

			case R.id.buttonExpertMode: {

				Intent intent = new Intent ();

				intent.setClass (this, CsDERExpertActivity.class);
				// Started for a result with request code 0, which onActivityResult handles.
				startActivityForResult (intent, 0);
			}
				return;

			case R.id.buttonStopMeasure:
				// Stops the device and records type 3, but does not finish this activity itself.
				stopMeasurement ((byte) 3);
				return;
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate (savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler (
				new CrashHandler (this)
		);

		setContentView (R.layout.cs_der_collect);

		Toolbar topToolbar = (Toolbar) findViewById (R.id.toolbar);

		setSupportActionBar (topToolbar);

		ActionBar actionBar = getSupportActionBar ();

		actionBar.a (true);
		actionBar.a (R.string.pleaseWait);

		antenna = (ImageView) findViewById (R.id.antenna);
		battery = (ImageView) findViewById (R.id.battery);
		title = (TextView) findViewById (R.id.title);

		antenna.setTag (R.drawable.antenna_none);
		battery.setTag (R.drawable.bat_charged);

		// Unlike the calibration screens, this screen runs initSession(true) instead of only
		// reading the session error. Views are wired only when the call passes; otherwise the
		// screen finishes.
		if (AppState.initSession (true) == "") {

			Button button = (Button) findViewById (R.id.buttonExpertMode);

			button.setOnClickListener (this);

			button = (Button) findViewById (R.id.buttonStopMeasure);

			button.setOnClickListener (this);

			this.intensityText = (TextView) findViewById (R.id.intensity);
			this.doseText = (TextView) findViewById (R.id.derCs);
			this.timeText = (TextView) findViewById (R.id.mesTime);
			this.progressBar = (ProgressBar) findViewById (R.id.rightProgress);
			this.percentText = (TextView) findViewById (R.id.rightPercent);

			graph = (YesNoGraph) findViewById (R.id.ynGraph);
			graph.setSettings (AppState.DisplaySettings.getGraphSettings ());

			this.progressBar.setSecondaryProgress (50);

			// The percent bar is hidden when the result is already over 100 percent.
			if (AppState.MeasurementState.MeasurementResult.over100Percent)
				this.progressBar.setVisibility (View.GONE);

			// In landscape the two spacer layouts are collapsed.
			if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((LinearLayout) findViewById (R.id.empty1)).setVisibility (View.GONE);
				((LinearLayout) findViewById (R.id.empty2)).setVisibility (View.GONE);
			}
		}

		else {
			finish ();
		}

		return;
	}

	@Override
	public void onDestroy () {
		super.onDestroy ();
	}

	@Override
	public void onPause () {

		super.onPause ();

		// Dismissed so the dialog does not outlive the paused window; onResume shows a new one if
		// recalculation is still pending.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss ();
			this.progressDialog = null;
		}

		return;
	}

	@Override
	public void onResume () {

		super.onResume ();

		if (AppState.initSession (true) != "") {
			finish ();
		}

		else {

			// Creates and starts the recorder on first use, or restarts an existing one that is
			// not running.
			if (AppState.recorderEnabled) {

				if (AppState.Recorder == null) {
					AppState.initRecorder (getResources ());
					AppState.Recorder.start ();
				}

				else {
					if (AppState.Recorder.running != true) {
						AppState.Recorder.start ();
					}
				}
			}

			// A device status of -1 ends the screen before any listener is registered.
			if (AppState.Device.getStatus () == -1) {
				finish ();
			}

			else {

				// Sets device state 1 and registers collectListener on every resume.
				AppState.Device.setState ((byte) 1);
				AppState.Device.addListener (this.collectListener);

				// While a recalculation is pending, only the search dialog is shown and the device
				// is not restarted. Otherwise, any state other than 7 triggers a reset and a
				// restart in mode 7 with command 3.
				if (AppState.MeasurementState.MeasurementResult.needsRecalc ()) {

					showRecalcProgress ((byte) -1, (byte) 0);	// -1 shows the search indicator
				}

				else {
					if (AppState.Device.getState () != 7) {
						AppState.Device.reset ();

						AppState.Device.setMode ((byte) 7);
						AppState.Device.setCommand ((byte) 3);

						AppState.Device.start ();
					}
				}

				// Zero seconds shows dashes and an empty bar. Otherwise 37 percent reads "37" plus
				// a space and the percent string, or the more-than-100 text once over100Percent is
				// set.
				if (AppState.MeasurementState.MeasurementResult.seconds == 0) {

					this.intensityText.setText (R.string.dashes);
					this.doseText.setText (R.string.dashes);

					this.timeText.setText (R.string.dashes);

					this.progressBar.setProgress (0);
					this.percentText.setText (R.string.dashes);
				}

				else {

                    this.intensityText.setText (Short.toString (AppState.Device.DeviceStatus.cps) + " " + getString (R.string.cps));
					showDose (AppState.MeasurementState.MeasurementResult.DoseReading.value);

					this.timeText.setText (Integer.toString (AppState.MeasurementState.MeasurementResult.seconds) + " " + getString (R.string.sec));

					this.progressBar.setProgress (AppState.MeasurementState.MeasurementResult.percent);

					if (AppState.MeasurementState.MeasurementResult.over100Percent)
						this.percentText.setText (getString (R.string.more100Percent));

					else
						this.percentText.setText (Short.toString (AppState.MeasurementState.MeasurementResult.percent) + " " + getString (R.string.percent));
				}
			}
		}

		return;
	}

	@Override
	public void onStart () {
		super.onStart ();
	}

	@Override
	public void onStop () {
		super.onStop ();
	}

}
