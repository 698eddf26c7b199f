/*
 * Offers to start a calibration or to restore the calibration. On resume it attaches its handler
 * and puts the service into state 3 with phase 1, unless the service is in state 3 or state 6; in
 * state 6 both buttons are disabled instead. Start reprograms the service and hands over to
 * CalibrActivity. Restore asks first through a yes/no dialog: confirming puts the service into
 * state 6 with phase 8, and cancelling re-enables the buttons.
 */
package com.lordalin.apps.virtuoso.calibr;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import app.comm.CrashHandler;
import app.comm.Detector;
import app.comm.ServiceHelper;

import dialogs.ConfirmCallback;

/**
 * Kalibrierung anfragen
 * 
 */
public class StartCalibrActivity extends CustomWindow implements
		View.OnClickListener, ConfirmCallback {

	public static final int INITIAL_STATE = 0;

	/**
	 * Handler given to the service on each resume, so that service messages reach this screen.
	 */
	private final CalibrMessageHandler stateListener = new CalibrMessageHandler(
			this);

	/**
	 * Erzeugen
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		setContentView(R.layout.start_calibr);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.antennaView = (ImageView) findViewById(R.id.antenna);
		this.batteryView = (ImageView) findViewById(R.id.battery);
		this.titleView = (TextView) findViewById(R.id.title);

		// State management
		this.antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		this.batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));

		// When this test is met, the screen closes before either button gets its click listener.
		if (Detector.checkService() != "") {
			finish();
			return;
		}

		Button b = (Button) findViewById(R.id.buttonStartCalibr);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.buttonRestoreCalibr);
		b.setOnClickListener(this);
	}

	/**
	 * Fertig mit Ansicht
	 * 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Pausieren
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Fortsetzen
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (Detector.checkService() != "") {
			finish();
			return;
		}

		ServiceHelper.service.setHandler(this.stateListener);

		// getStatus is read once per test. For example, status 4 left over from a calibration
		// takes the first branch, status 6 takes the second, and status 3 changes nothing.
		if (ServiceHelper.service.getStatus() != 3
				&& ServiceHelper.service.getStatus() != 6) {
			ServiceHelper.service.setStatus((byte) 3);
			ServiceHelper.service.setPhase((byte) 1);
			ServiceHelper.service.startPolling();
		} else if (ServiceHelper.service.getStatus() == 6) {
			// State 6 is what onConfirm sets, so coming back to this screen while the restore runs
			// keeps both buttons off.
			Button b = (Button) findViewById(R.id.buttonStartCalibr);
			b.setEnabled(false);
			b = (Button) findViewById(R.id.buttonRestoreCalibr);
			b.setEnabled(false);
		}
	}

	/**
	 * Ansicht wird sichtbar
	 * 
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Ansicht wird nicht mehr sichtbar
	 * 
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		// Returning false shows no options menu, so unlike the other calibration screens this one
		// has no help item.
		return false;
	}

	@Override
	public final void showHelp() {
		showOkDialog(getString(R.string.titleHelp),
				getString(R.string.startCalibrHint));
	}

	/**
	 * Klick-Behandlung
	 * 
	 */
	@Override
	public void onClick(final View v) {
		int caseId = v.getId();
		switch (caseId) {
		case R.id.buttonStartCalibr:
			// The button is disabled at once, so a second tap cannot run the start sequence twice
			// before finish takes effect.
			v.setEnabled(false);

			Intent intent = new Intent();
			intent.setClass(this, CalibrActivity.class);

			// Stop, set-command mode 1 (a new spectrum, as for every measurement), command 4, mode 3,
			// start: CalibrActivity runs the same sequence, less mode 1, on resume when the state is
			// not 4 or 5.
			ServiceHelper.service.stopPolling();
			ServiceHelper.service.setSpectrumStart();
			ServiceHelper.service.setStatus((byte) 4);
			ServiceHelper.service.setPhase((byte) 3);
			ServiceHelper.service.startPolling();
			// This screen finishes after starting CalibrActivity, so backing out of the
			// calibration does not return here.
			startActivity(intent);
			finish();
			break;
		case R.id.buttonRestoreCalibr:
			Button b;
			b = (Button) findViewById(R.id.buttonStartCalibr);
			// Both buttons stay off while the dialog is open. onCancel turns them back on, and
			// onConfirm leaves them off while state 6 runs.
			b.setEnabled(false);
			b = (Button) findViewById(R.id.buttonRestoreCalibr);
			b.setEnabled(false);
			showSimpleYesNoDialog(0,
					getString(R.string.restoreCalibration),
					getString(R.string.coeffsWillBeLost));
			break;
		default:
			break;
		}
	}

	/**
	 * Wiederherstellung nach Bestätigung starten
	 * 
	 */
	@Override
	public final void onConfirm(int id) {
		// The dialog id is not checked because this screen uses only id 0. Polling is started
		// without a stopPolling call first, unlike the start button's sequence.
		ServiceHelper.service.setStatus((byte) 6);
		ServiceHelper.service.setPhase((byte) 8);
		ServiceHelper.service.startPolling();
	}

	/**
	 * Fortsetzen bei Abbruch
	 * 
	 */
	@Override
	public final void onCancel() {
		// Cancelling the restore re-enables both buttons that the restore click disabled.
		Button b = (Button) findViewById(R.id.buttonStartCalibr);
		b.setEnabled(true);
		b = (Button) findViewById(R.id.buttonRestoreCalibr);
		b.setEnabled(true);
	}
}
