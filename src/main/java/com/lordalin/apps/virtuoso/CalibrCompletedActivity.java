/*
 * Shows the result of a finished calibration. onCreate fills in the elapsed seconds and the
 * kValues channel and value from AppState.session. It also shows the optional "message" and
 * "state" texts passed as intent extras. On each resume it registers its listener with
 * AppState.Device and, unless the device reports state 3, switches it to mode 3 with command 1 and
 * starts it. The back button simply finishes, and a failed session check finishes the screen from
 * either onCreate or onResume.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class CalibrCompletedActivity
	extends CustomWindow
	implements View.OnClickListener {

	/**
	 * Built around this activity and registered with AppState.Device in onResume.
	 */
	private final CalibrCompletedListener listener = new CalibrCompletedListener (this);

	@Override
	public final void showHelp () {
		// Uses the same calibrHint help text as the calibration screen.
		showMessage (getString (R.string.titleHelp), getString (R.string.calibrHint));
			return;
	}

	@Override
	public void onClick (View view) {

		switch (view.getId ()) {

			case R.id.buttonBack:
				finish ();
				return;

			// Clicks on any other view are ignored.
			default:
				return;
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate (savedInstanceState);

		// Replaces the process-wide default uncaught-exception handler for all threads.
		Thread.setDefaultUncaughtExceptionHandler (
			new CrashHandler (this)
		);

		setContentView (R.layout.calibr_completed);

		Toolbar topToolbar = (Toolbar) findViewById (R.id.toolbar);

		setSupportActionBar (topToolbar);

		getSupportActionBar ().a (true);

		antenna = (ImageView) findViewById (R.id.antenna);
		battery = (ImageView) findViewById (R.id.battery);
		title = (TextView) findViewById (R.id.title);

		antenna.setTag (R.drawable.antenna_none);
		battery.setTag (R.drawable.bat_charged);

		// Result fields are filled once here, not on resume, so they keep the session values
		// present when the screen was created.
		if (AppState.session.getError () == "") {

			Button button = (Button) findViewById (R.id.buttonBack);

			button.setOnClickListener (this);

			TextView mesTime = (TextView) findViewById (R.id.mesTime);
			TextView kChannel = (TextView) findViewById (R.id.kChannel);
			TextView kValue = (TextView) findViewById (R.id.kValue);

			mesTime.setText (Integer.toString (AppState.session.seconds) + getString (R.string.sec));
			kChannel.setText (Integer.toString (AppState.session.kValues.channel));
			kValue.setText (Integer.toString (AppState.session.kValues.value));

			Intent intent = getIntent ();

			// Both extras are optional. A missing or empty "message" or "state" leaves the
			// layout's own text in calibrMsg or calibrState.
			String message = intent.getStringExtra ("message");

			if (!(message == null) && (message.length () > 0)) {

				TextView completedMessage = (TextView) findViewById (R.id.calibrMsg);

				completedMessage.setText (message);
			}

			String state = intent.getStringExtra ("state");

			if (!(state == null) && (state.length () > 0)) {

				TextView completedState = (TextView) findViewById (R.id.calibrState);

				completedState.setText (state);
			}
		}

		else {
			finish ();
		}

		return;
	}

	@Override	// android.app.Activity
	public boolean onCreateOptionsMenu (Menu menu) {

		MenuItem mi = menu.add (0, 1, 0, R.string.titleHelp);

		mi.setIcon (android.R.drawable.ic_menu_help);

		android.support.v4.view.an.a (mi, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public void onDestroy () {
		super.onDestroy ();
	}

	@Override
	public void onPause () {
		super.onPause ();
		return;
	}

	@Override
	public void onResume () {

		super.onResume ();

		if (AppState.session.getError () == "") {

			// Registered again on every resume.
			AppState.Device.addListener (listener);

			// In state 3 the device is left as is. Any other state switches it to mode 3 with
			// command 1 and starts it, without the reset that the calibration screen performs
			// first.
			if (AppState.Device.getState () != 3) {
				AppState.Device.setMode ((byte) 3);
				AppState.Device.setCommand ((byte) 1);
				AppState.Device.start ();
			}
		}

		else {
			finish ();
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
