/*
 * Offers two choices as clickable text views and stores the picked one as the position in the
 * shared dims settings. It then recalculates those settings and opens the start-measurement
 * screen. While the screen is resumed, the position helper is the device listener. The screen
 * closes itself if AppState fails validation or the device state is -1 or 0.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class CsSpecPositionActivity extends CustomWindow implements
		View.OnClickListener {

	private final byte positionType = 3;
	private final PositionHelper positionHelper;
	
	public CsSpecPositionActivity() {
		super();
		positionHelper = new PositionHelper(this);
	}

	@Override
	public final void showHelp() {
		showDialog(getString(R.string.titleHelp), getString(R.string.objPositionHint));
	}

	@Override
	public void onClick(View view) {				
		byte posId;
		
		// nearLargeImg maps to 0 and insideLargeImg to 1; a click from any other view returns
		// without touching the settings or opening a screen.
		switch(view.getId()) {
		case R.id.nearLargeImg:
			posId = 0;
			break;
		case R.id.insideLargeImg:
			posId = 1;
			break;		
		default:
			return;
		}
		
		AppState.Measurement.DimsSettings.position = posId;
		// recalculate is called after the new position is stored and before the next screen opens,
		// so that screen sees settings that include the choice.
		AppState.Measurement.DimsSettings.recalculate();
		Intent startIntent = new Intent();
		startIntent.setClass(CsSpecPositionActivity.this, CsSpecStartMeasureActivity.class);
		startActivity(startIntent);			
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.spec_position);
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
			// Marks this screen as step 3 of 6.
			setSteps((byte) 3, (byte) 6);
			TextView position = ((TextView) findViewById(R.id.nearLargeImg));
			position.setOnClickListener(this);
			position = ((TextView) findViewById(R.id.insideLargeImg));
			position.setOnClickListener(this);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppState.validate(false) != "") {
		    finish();
		} else if (AppState.Device.getState() == -1) {
		    finish();
		} else if (AppState.Device.getState() == 0) {
            finish();
        } else {
		    // positionType is 3, the same step number passed to setSteps in onCreate.
		    AppState.Device.setStep((byte)positionType);
			AppState.Device.setListener(positionHelper);
			// The device is restarted with phase 3 and target 1 unless its step reads 3 right
			// after setStep.
			if (AppState.Device.getStep() != 3) {
				AppState.Device.setPhase((byte) 3);
				AppState.Device.setTarget((byte) 1);
				AppState.Device.start();
			}
		}
	}

}
