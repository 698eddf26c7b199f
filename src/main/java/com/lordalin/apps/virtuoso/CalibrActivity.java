/*
 * Runs the calibration-in-progress screen. On each resume it registers calibrListener with the
 * shared AppState.Device and, unless the device already reports state 4 or 5, resets it and starts
 * it in mode 4 with command 3. Three text fields show the session's elapsed seconds and its
 * kValues channel and value, or dashes while seconds is zero. Back and the stop button both open a
 * confirmation dialog instead of finishing directly. A wait animation runs only while the window
 * has focus.
 */
package com.lordalin.apps.virtuoso;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.callback.CalibrCallbacks;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class CalibrActivity
	extends CustomWindow
	implements View.OnClickListener, CalibrCallbacks {

	/**
	 * Built around this activity, which implements CalibrCallbacks, and added to AppState.Device
	 * on each resume.
	 */
	private final CalibrListener calibrListener = new CalibrListener (this);

	/**
	 * Bound in onCreate only when the session check passes, then refreshed from AppState.session
	 * in onResume.
	 */
	TextView mesTimeText;
	TextView kChannelText;
	TextView kValueText;

	/**
	 * Background drawable of the calibrWait image, started and stopped by onWindowFocusChanged.
	 */
	AnimationDrawable waitAnimation;

	String message = "";

	@Override
	public final void showHelp () {
		showMessage (
				getString (R.string.titleHelp),
				getString (R.string.calibrHint)
		);
	}

	@Override
	public void onBackPressed () {
		// Back never finishes here; it only opens the stop confirmation, which warns that data
		// will be lost.
		confirmStop ();
		return;
	}

	private void confirmStop () {
		showConfirm (getString (R.string.stopCalibration),
				getString (R.string.dataWillBeLost));
		return;
	}

	@Override
	public final void closeScreen (){
		// Ends the screen with no confirmation step.
		finish ();
	}

	@Override
	public void onClick (View view) {

		switch (view.getId ()) {

			case R.id.buttonStopCalibr:
				confirmStop ();
				return;
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate (savedInstanceState);

		// Installs the crash handler as the process-wide default for uncaught exceptions on every
		// thread, replacing any earlier default.
		Thread.setDefaultUncaughtExceptionHandler (
				new CrashHandler (this)
		);

		setContentView (R.layout.calibration);

		Toolbar topToolbar = (Toolbar) findViewById (R.id.toolbar);

		setSupportActionBar (topToolbar);

		ActionBar actionBar = getSupportActionBar ();

		actionBar.a (true);
		actionBar.a (R.string.pleaseWait);

		antenna = (ImageView) findViewById (R.id.antenna);
		battery = (ImageView) findViewById (R.id.battery);
		title = (TextView) findViewById (R.id.title);

		// Tags store the drawable resource id each status icon starts with.
		antenna.setTag (R.drawable.antenna_none);
		battery.setTag (R.drawable.bat_charged);

		// The views and the stop button are wired only when this check passes; otherwise the
		// activity finishes before showing anything.
		if (AppState.session.getError () == "") {

			waitAnimation = (AnimationDrawable)
					((ImageView) findViewById (R.id.calibrWait)).getBackground ();

			Button button = (Button) findViewById (R.id.buttonStopCalibr);

			button.setOnClickListener (this);

			mesTimeText = (TextView) findViewById (R.id.mesTime);
			kChannelText = (TextView) findViewById (R.id.kChannel);
			kValueText = (TextView) findViewById (R.id.kValue);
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

			// Registered on every resume so that device updates reach this screen.
			AppState.Device.addListener (calibrListener);

			byte state = AppState.Device.getState ();

			// Any state other than 4 or 5 triggers a full reset and a restart in mode 4 with
			// command 3. In state 4 or 5 the running device is left untouched, so resuming does
			// not restart it.
			if ((state != 4) && (state != 5)) {
				AppState.Device.reset ();
				AppState.Device.setMode ((byte) 4);
				AppState.Device.setCommand ((byte) 3);
				AppState.Device.start ();
			}

			// When seconds is zero, no result is shown and all three fields read as dashes.
			// Otherwise, 12 seconds displays as "12" followed by the sec string, with no space
			// between them.
			if (AppState.session.seconds == 0) {
				mesTimeText.setText (R.string.dashes);
				kChannelText.setText (R.string.dashes);
				kValueText.setText (R.string.dashes);
			}

			else {

				mesTimeText.setText (Integer.toString (AppState.session.seconds) + getString (R.string.sec));
				kChannelText.setText (Integer.toString (AppState.session.kValues.channel));
				kValueText.setText (Integer.toString (AppState.session.kValues.value));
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

	@Override
	public final void onRetry () {
		return;
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {

		// Runs the animation only while focused, so it stops when a dialog or another window takes
		// focus.
		if (hasFocus) {
			waitAnimation.start ();
		}

		else {
			waitAnimation.stop ();
		}

		return;
	}
}
