/*
 * Shows a running calibration. On resume it points the shared service at its handler, moves the
 * service into state 4 with phase 3 unless it is already in state 4 or 5, and fills the time,
 * channel and value fields from ServiceHelper.sensorRegistry. Leaving, by the back key or the stop
 * button, goes through a yes/no dialog with id 0, and only a confirmation finishes the screen. The
 * wait animation runs only while the window has focus. Both onCreate and onResume close the screen
 * at once when the Detector.checkService() test is met.
 */
package com.lordalin.apps.virtuoso.calibr;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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
 * Kalibrierung durchführen
 * 
 */
public class CalibrActivity extends CustomWindow implements
		View.OnClickListener, ConfirmCallback {

	public static final int INITIAL_STATE = 0;

	/**
	 * Handler given to the service on each resume, so that service messages reach this screen.
	 */
	private final CalibrMessageHandler stateListener = new CalibrMessageHandler(
			this);

	/**
	 * Frame animation taken from the background of the calibrWait image in onCreate and started or
	 * stopped in onWindowFocusChanged.
	 */
	AnimationDrawable waitAnimation;

	TextView timeView;
	TextView channelView;
	TextView valueView;

	/**
	 * Erzeugen
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Makes CrashHandler the default handler for uncaught exceptions on every thread; each
		// calibration screen installs it again in its onCreate.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		setContentView(R.layout.calibration);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.pleaseWait);
		
		this.antennaView = (ImageView) findViewById(R.id.antenna);
		this.batteryView = (ImageView) findViewById(R.id.battery);
		this.titleView = (TextView) findViewById(R.id.title);

		// State management
		this.antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		this.batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));

		// When this test is met, the screen closes before the wait animation, the stop button and
		// the value fields are wired.
		if (Detector.checkService() != "") {
			finish();
			return;
		}

		ImageView w = (ImageView) findViewById(R.id.calibrWait);
		// The calibrWait image must have an AnimationDrawable background, or this cast throws.
		this.waitAnimation = (AnimationDrawable) w.getBackground();

		Button b = (Button) findViewById(R.id.buttonStopCalibr);
		b.setOnClickListener(this);

		this.timeView = (TextView) findViewById(R.id.mesTime);
		this.channelView = (TextView) findViewById(R.id.kChannel);
		this.valueView = (TextView) findViewById(R.id.kValue);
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

		// Registered on every resume, so the service's messages go to this screen's handler after
		// another screen has been in front.
		ServiceHelper.service.setHandler(this.stateListener);

		byte state = ServiceHelper.service.getStatus();
		// Unless the service is already in state 4 or 5, it is restarted: stop, command 4, mode 3,
		// start. StartCalibrActivity runs the same sequence, with setSpectrumStart after the stop, when
		// calibration is started.
		if (state != 4 && state != 5) {
			ServiceHelper.service.stopPolling();
			ServiceHelper.service.setStatus((byte) 4);
			ServiceHelper.service.setPhase((byte) 3);
			ServiceHelper.service.startPolling();
		}

		// A count of 0 means there is no data yet, so all three fields show a dash. Otherwise a
		// count of 12 shows as "12" followed by the sec string, and the peak's reading and count
		// fill channel and value.
		if (ServiceHelper.sensorRegistry.count == 0) {
			this.timeView.setText(R.string.dash);
			this.channelView.setText(R.string.dash);
			this.valueView.setText(R.string.dash);
		} else {
			this.timeView.setText(Integer
					.toString(ServiceHelper.sensorRegistry.count)
					+ getString(R.string.sec));
			this.channelView.setText(Integer
					.toString(ServiceHelper.sensorRegistry.peak.reading));
			this.valueView.setText(Integer
					.toString(ServiceHelper.sensorRegistry.peak.count));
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
	public final void onWindowFocusChanged(final boolean hasFocus) {
		// The animation starts once the window has focus, not in onCreate. It stops whenever focus
		// is lost, so it also pauses while the stop dialog is open.
		if (hasFocus) {
			this.waitAnimation.start();
		} else {
			this.waitAnimation.stop();
		}
	}

	/**
	 * Bei Abbruch nichts tun
	 * 
	 */
	@Override
	public final void onCancel() {
	}

	/**
	 * Stop confirmed: the screen closes
	 * 
	 */
	@Override
	public final void onConfirm(int id) {
		finish();
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		// Adds a single help item with id Menu.FIRST, always shown in the action bar.
		MenuItem item = menu.add(0, Menu.FIRST, 0, R.string.titleHelp);
		item.setIcon(android.R.drawable.ic_menu_help);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public final void showHelp() {
		showOkDialog(getString(R.string.titleHelp),
				getString(R.string.calibrHint));
	}

	/**
	 * Zurück erst nach Bestätigung
	 * 
	 */
	@Override
	public final void onBackPressed() {
		// Back does not close the screen directly. It opens the same dialog as the stop button,
		// and cancelling it leaves the calibration running.
		showSimpleYesNoDialog(0,
				getString(R.string.stopCalibration),
				getString(R.string.dataWillBeLost));
	}

	/**
	 * Klick-Behandlung
	 * 
	 */
	@Override
	public void onClick(final View v) {
		// Only the stop button is registered to this listener, so other ids fall through and do
		// nothing.
		switch (v.getId()) {
		case R.id.buttonStopCalibr:
			showSimpleYesNoDialog(0,
					getString(R.string.stopCalibration),
					getString(R.string.dataWillBeLost));
			break;
		default:
			break;
		}
	}
}
