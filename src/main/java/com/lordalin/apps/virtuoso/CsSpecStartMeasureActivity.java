/*
 * Shows the summary before a measurement and lets the user override the density when the settings
 * allow it. On Start it loads measurement data, restarts the device with phase 7 and target 3, and
 * opens the collect screen. Text entered in the density dialog comes back through onTextEntered,
 * which validates it, stores it in the shared dims settings and refreshes the label. onResume
 * first releases a leftover recorder, unloads the measurement and clears DeviceLink state. It then
 * either closes the screen or registers the measure helper as listener.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.DeviceLink;
import com.lordalin.apps.virtuoso.listener.TextInputListener;

public class CsSpecStartMeasureActivity extends CustomWindow implements View.OnClickListener, TextInputListener {
	private final byte startCode = 4;
	private final byte collectCode = 3;
	private final MeasureHelper measureHelper;
	
	/**
	 * Builds the label from the stored density: a value of 0.7 gives the density string, then ":
	 * 0.7", then the unit string.
	 */
	private void updateDensityText() {
		TextView densityText = (TextView)findViewById(R.id.densityText);
		densityText.setText(getString(R.string.density) + ": " + 
				Float.toString(AppState.Measurement.DimsSettings.density) + 
				getString(R.string.densityUnits));
	}
	
	@Override
	public final void onTextEntered(String text) {
		// Starts at -1.0, so text that Float.parseFloat rejects, such as letters, is still passed
		// to isValidDensity as -1.0.
		float val = -1.0f;
		
		try {
			val = Float.parseFloat(text);
		} catch (NumberFormatException ex) { 
		}
		
		if (!DeviceLink.isValidDensity(val)) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.wrongDensity), 
					Toast.LENGTH_SHORT).show();
		} else {
			AppState.Measurement.DimsSettings.density = val;
			// On success the settings are recalculated before the label is redrawn. On failure
			// only a toast shows, and the stored density stays as it was.
			AppState.Measurement.DimsSettings.recalculate();
			updateDensityText();
		}
	}
	
	@Override
	public final void onTextEnteredAndExit(String val) {
		// The exit variant is handled the same way and does not close the screen.
		onTextEntered(val);
	}
	
	public CsSpecStartMeasureActivity() {
		super();
		measureHelper = new MeasureHelper(this);
	}
	
	@Override
	public final void showHelp() {
		showDialog(getString(R.string.titleHelp), getString(R.string.startMeasureSpecHint));
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.buttonStart:
			// Any non-zero result from load shows the damaged-file dialog, and then the device is
			// neither reset nor started.
			if (AppState.Measurement.load(CsSpecStartMeasureActivity.this) != 0) {
				showDialog(getString(R.string.loadFile), getString(R.string.factBgDamaged));
			} else {
				// The device is reset before phase and target are set and start is called, and the
				// collect screen opens only after that.
				AppState.Device.reset();
				AppState.Device.setPhase((byte)7);
				AppState.Device.setTarget((byte)3);
				AppState.Device.start();
				
				Intent startIntent = new Intent();
				startIntent.setClass(CsSpecStartMeasureActivity.this, CsSpecCollectActivity.class);
				startActivity(startIntent);
			}
			break;
			
		case R.id.densityButton:
			String title = getString(R.string.empty);
			String units = getString(R.string.densityUnits);
			final float mindensity = 0.5f;
			final float maxdensity = 3.0f;
			// The range appears only in the prompt text, for example ending in (0.5-3.0); the
			// entered value is checked by isValidDensity, not by these two constants.
			String msg = String.format("%1s, %2s (%3s-%4s)", getString(R.string.density), 
					units, mindensity, maxdensity);
			
			showDialog(title, msg, (byte) 1, 
					Float.toString(AppState.Measurement.DimsSettings.density), false);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.start_measure);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        e().a(true);
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(R.drawable.antenna_none);
		batteryView.setTag(R.drawable.bat_charged);
		if (AppState.validate(false) != "") {
		    finish();
		} else {
			int total;
			byte starting;

			// Variant 0 shows this as step 4 of 6 and any other variant as step 3 of 5; onResume
			// picks the same starting number.
			if (AppState.Device.variant == 0) {
				starting = 4;
				total = 6;
			} else {
				starting = 3;
				total = 5;
			}
			setSteps(starting, (byte) total);
			Button startBtn = (Button)findViewById(R.id.buttonStart);
			startBtn.setOnClickListener(this);
			
			TextView testText = (TextView)findViewById(R.id.testSummary);
			testText.setText(AppState.Device.getInfo(this));
			// With density mode 0, the whole density block is hidden and its button never gets a
			// click listener.
			if (AppState.Measurement.DimsSettings.densityMode() == 0) {
				findViewById(R.id.densityBlock).setVisibility(View.GONE);
			} else {
				View densityBtn = findViewById(R.id.densityButton);
				densityBtn.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// release a recorder left over from a previous measurement
		if (AppState.recording && AppState.Recorder2 != null) {
			// Errors from stop or close are ignored, and the finally block drops the reference
			// either way, so a later resume does not try again.
			try {
                AppState.Recorder2.stop();
                AppState.Recorder2.close();
            } catch (Exception e) {
			} finally {
                AppState.Recorder2 = null;
            }
		}
		
		// This cleanup runs before validation, so it happens even when the screen then finishes.
		if (AppState.Measurement != null) {
            AppState.Measurement.unload(CsSpecStartMeasureActivity.this);
        }
        DeviceLink.clearState();
                
		if (AppState.validate(false) != "") {
		    finish();
		} else if (AppState.Device.getState() == -1) {
		    // Unlike the group and position screens, a device state of 0 does not close this one.
		    finish();
        } else {
			byte starting;

			if (AppState.Device.variant == 0) {
				starting = 4;
			} else {
				starting = 3;
			}
			AppState.Device.setStep((byte)starting);
			AppState.Device.setListener(measureHelper);
			if (AppState.Device.getStep() != 3) {
				AppState.Device.setPhase((byte) 3);
				AppState.Device.setTarget((byte) 1);
				AppState.Device.start();
			}
			
			// The label is redrawn from the current settings on every resume that gets this far.
			updateDensityText();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
