/*
 * Last setup before a NORM measurement: it shows a test summary and starts the measurement from
 * the start button. When the sample's densityMode is not 0, the user can also override the density
 * through an input dialog. Entered text is parsed, checked with DeviceLink.isDensityValid, stored,
 * passed through sample.recalculate and then shown on the label. Starting loads the background
 * first and aborts with a message if that returns nonzero. Otherwise it clears device data,
 * switches to sequence 8 with request 3 and opens NORMCollectActivity. The progress shows step 4
 * of 6 when measureMode is 4 and step 3 of 5 otherwise.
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

import com.lordalin.apps.virtuoso.callback.DensityInputListener;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.DeviceLink;

public class NORMStartMeasureActivity extends CustomWindow implements View.OnClickListener, DensityInputListener {
	
	/**
	 * currentStep applies when AppState.Device.measureMode is 4 and nextStep otherwise, both for
	 * the progress bar and for the active-screen id.
	 */
	private final byte currentStep = 4;
	private final byte nextStep    = 3;
	private final StartMeasureListener resumeListener;
	
	public NORMStartMeasureActivity() {
		resumeListener = new StartMeasureListener(this);
	}
	
	private void updateDensityText() {
		final TextView densityObj = (TextView) findViewById(R.id.densityText);
		densityObj.setText(getString(R.string.density) + ": " + Float.toString(AppState.normTest.sample.density) + 
			getString(R.string.densityUnits));
	}
	
	@Override public final void onTextEntered(String density) {
		// Starts at -1, so text that fails to parse reaches the validity check as -1 instead of
		// raising an exception.
		float d = -1f;
		try {
			d = Float.parseFloat(density);
		} catch (NumberFormatException e) {
		}
		// Invalid input leaves the stored density and the label unchanged; only a valid value is
		// stored, recalculated and displayed.
		if (!DeviceLink.isDensityValid(d)) {
			Toast.makeText(getApplicationContext(), getString(R.string.wrongDensity), Toast.LENGTH_SHORT).show();
			return;
		}
		AppState.normTest.sample.density = d;
		AppState.normTest.sample.recalculate();
		updateDensityText();
	}
	
	/**
	 * Exiting the dialog is handled exactly like a plain entry.
	 */
	@Override public final void onTextEnteredExit(String density) { onTextEntered(density); }
	@Override public final void showHelp() {
		final String title = getString(R.string.titleHelp);
		final String info  = getString(R.string.startMeasureSpecHint);
		showMessage(title, info);
	}
	
	@Override public void onClick(View v) {
		switch(v.getId()) {
			case R.id.buttonStart:
				// A nonzero result from loadBackground stops the start: no data is cleared, no
				// request is sent and the screen stays open.
				if (AppState.normTest.loadBackground(this) != 0) {
					showMessage(getString(R.string.loadFile), getString(R.string.factBgDamaged));
					return;
				}
				// The sample is recalculated before device data is cleared and the device is
				// switched to sequence 8 with request 3. NORMCollectActivity is opened only after
				// the request is sent.
				AppState.normTest.sample.recalculate();
				AppState.Device.clearData();
				AppState.Device.setSequence((byte) 8);
				AppState.Device.setRequest((byte) 3);
				AppState.Device.sendRequest();
				
				final Intent intent = new Intent(); 
			    intent.setClass(this, NORMCollectActivity.class);
			    startActivity(intent);
				break;
			case R.id.densityButton:
				// The hint combines the density label, its units and the range formatted from the
				// floats 0.5 and 3.0. The dialog uses input type 1 and is prefilled with the
				// current density.
				final String format = "%1s, %2s (%3s-%4s)";
				final String msg    = String.format(format, getString(R.string.density), getString(R.string.densityUnits), Float.valueOf(0.5f), Float.valueOf(3.0f));
				showInputDialog(getString(R.string.empty), msg, (byte) 1, 
					Float.toString(AppState.normTest.sample.density), false);
				break;
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.start_measure);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		e().a(true);
		
		antennaIcon = (ImageView) findViewById(R.id.antenna);
		batteryIcon = (ImageView) findViewById(R.id.battery);
		titleText   = (TextView)  findViewById(R.id.title);
		antennaIcon.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryIcon.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		if (AppState.getErrorMessage(false) != "") { finish(); return; }
		if (AppState.Device.measureMode == 4) {
			showStep(currentStep, (byte) 6);
		} else {
			showStep(nextStep, (byte) 5);
		}
		
		final Button buttonStart = (Button) findViewById(R.id.buttonStart);
		buttonStart.setOnClickListener(this);
		final TextView testSummary = (TextView) findViewById(R.id.testSummary);
		testSummary.setText(AppState.Device.getSummary(this));
		
		// With densityMode 0 the whole density block is hidden and its button never gets a
		// listener, so the density cannot be edited on this screen.
		if (AppState.normTest.sample.densityMode() == 0) {
			final View densityBlock = findViewById(R.id.densityBlock);
			densityBlock.setVisibility(View.GONE);
		} else {
			final View densityButton = findViewById(R.id.densityButton);
			densityButton.setOnClickListener(this);
		}
	}
	
	@Override public void onStart() {
		super.onStart();
	}
	
	@Override public void onResume() {
		super.onResume();
		// The writer field is nulled in finally, so it is dropped even when flush or close throws.
		if (AppState.logEnabled && AppState.logWriter != null) try {
			AppState.logWriter.flush();
			AppState.logWriter.close();
		} catch (Exception e1) {
		} finally {
			AppState.logWriter = null;
		}
		
		// Test resume and the DeviceLink reset run before the error check, so they happen even
		// when the screen then finishes.
		if (AppState.normTest != null) {
			AppState.normTest.resume(this);
		}
		DeviceLink.reset();
		
		if (AppState.getErrorMessage(false) != "") { finish(); return; }
		// Only connection state -1 finishes this screen; unlike the earlier steps, state 0 still
		// continues.
		if (AppState.Device.getConnectionState() == -1) {
			finish();
			return;
		}
		byte sign = currentStep;
		if (AppState.Device.measureMode != 4) {
			sign = nextStep;
		}
		AppState.Device.setActiveScreen(sign);
		AppState.Device.setListener(resumeListener);
		if (AppState.Device.getSequence() != 3) {
			AppState.Device.setSequence((byte) 3);
			AppState.Device.setRequest((byte) 1);
			AppState.Device.sendRequest();
		}
		// Redrawn on each resume, so the label shows the current sample density whenever the
		// screen returns to the foreground.
		updateDensityText();
	}

	@Override public void onPause() {
		super.onPause();
	}
	  
	@Override public void onStop() {
		super.onStop();
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}
}
