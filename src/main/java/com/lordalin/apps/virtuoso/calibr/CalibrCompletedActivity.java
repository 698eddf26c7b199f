/*
 * Shows the result of a finished calibration. onCreate fills time, channel and value from
 * ServiceHelper.sensorRegistry once, and shows the optional "message" and "state" intent extras.
 * onResume attaches this screen's handler and, unless the service is already in state 3, sets
 * state 3 and phase 1 and starts polling. The back button just finishes the screen.
 */
package com.lordalin.apps.virtuoso.calibr;

import android.content.Intent;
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

/**
 * Ende der Kalibrierung
 * 
 */
public class CalibrCompletedActivity extends CustomWindow implements
		View.OnClickListener {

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

		setContentView(R.layout.calibr_completed);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.antennaView = (ImageView) findViewById(R.id.antenna);
		this.batteryView = (ImageView) findViewById(R.id.battery);
		this.titleView = (TextView) findViewById(R.id.title);

		// State management
		this.antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		this.batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));

		// When this test is met, the screen closes before any sensor data or intent extras are
		// read.
		if (Detector.checkService() != "") {
			finish();
			return;
		}

		Button b = (Button) findViewById(R.id.buttonBack);
		b.setOnClickListener(this);

		TextView timeView = (TextView) findViewById(R.id.mesTime);
		TextView channelView = (TextView) findViewById(R.id.kChannel);
		TextView valueView = (TextView) findViewById(R.id.kValue);

		// These values are read only at creation, while CalibrActivity refreshes them on every
		// resume. There is no dash fallback here, so a count of 0 shows as "0" followed by the sec
		// string.
		timeView.setText(Integer.toString(ServiceHelper.sensorRegistry.count)
				+ getString(R.string.sec));
		channelView.setText(Integer
				.toString(ServiceHelper.sensorRegistry.peak.reading));
		valueView.setText(Integer
				.toString(ServiceHelper.sensorRegistry.peak.count));

		Intent intent = getIntent();

		// A missing or empty extra leaves the layout's own text in the message view.
		String message = intent.getStringExtra("message");
		if (message != null && message.length() > 0) {
			TextView messageView = (TextView) findViewById(R.id.calibrMsg);
			messageView.setText(message);
		}
		// A missing or empty extra leaves the layout's own text in the state view.
		String state = intent.getStringExtra("state");
		if (state != null && state.length() > 0) {
			TextView stateView = (TextView) findViewById(R.id.calibrState);
			stateView.setText(state);
		}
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

		// This moves the service back to state 3 with phase 1, the same setting
		// StartCalibrActivity applies. Polling is started without a stopPolling call first, unlike
		// the calibration start sequence.
		if (ServiceHelper.service.getStatus() != 3) {
			ServiceHelper.service.setStatus((byte) 3);
			ServiceHelper.service.setPhase((byte) 1);
			ServiceHelper.service.startPolling();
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
	 * Klick-Behandlung
	 * 
	 */
	@Override
	public void onClick(final View v) {
		// Only the back button is registered to this listener, and it closes the screen without
		// touching the service.
		if (v.getId() == R.id.buttonBack) {
			finish();
		}
	}
}
