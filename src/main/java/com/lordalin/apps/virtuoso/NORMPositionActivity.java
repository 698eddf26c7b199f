/*
 * Third of six progress steps, where the user picks one of two sample positions. A tap stores 0 or
 * 1 in AppState.normTest.sample.position and opens NORMStartMeasureActivity. On resume, an
 * AppState error or a connection state of -1 or 0 finishes the screen. Otherwise it registers
 * progressStep as the active screen together with a PositionListener, and sends request 1 in
 * sequence 3 if the device is not already in that sequence.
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

public class NORMPositionActivity extends CustomWindow implements View.OnClickListener {
	
	/**
	 * Serves both as the progress indicator step and as the active-screen id reported to
	 * AppState.Device.
	 */
	private final byte progressStep = 3;
	private final PositionListener listener;
	
	public NORMPositionActivity() {
		listener   = new PositionListener(this);
	}
	
	@Override public final void showHelp() {
		final String title = getString(R.string.titleHelp);
		final String info  = getString(R.string.objPositionHint);
		showMessage(title, info); 
	}
	
	/**
	 * nearLargeImg stores 0 and insideLargeImg stores 1; any other view returns without
	 * navigating.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.nearLargeImg:   AppState.normTest.sample.position = 0; break;
			case R.id.insideLargeImg: AppState.normTest.sample.position = 1; break;
			default: return;
		}
		
		final Intent intent = new Intent();
	    intent.setClass(this, NORMStartMeasureActivity.class);
	    startActivity(intent);
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.spec_position);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		e().a(true);
		
		antennaIcon = (ImageView) findViewById(R.id.antenna);
		batteryIcon = (ImageView) findViewById(R.id.battery);
		titleText   = (TextView)  findViewById(R.id.title);
		antennaIcon.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryIcon.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		// An error closes the screen before the progress step is shown or the two buttons get
		// listeners.
		if (AppState.getErrorMessage(false) != "") { finish(); return; }
		showStep(progressStep, (byte) 6);
		final TextView btn1 = (TextView) findViewById(R.id.nearLargeImg);
		btn1.setOnClickListener(this);
		final TextView btn2 = (TextView) findViewById(R.id.insideLargeImg);
		btn2.setOnClickListener(this);
	}
	
	@Override public void onStart() {
		super.onStart();
	}
	
	@Override public void onResume() {
		super.onResume();
		if (AppState.getErrorMessage(false) != "") { finish(); return; }
		
		if (AppState.Device.getConnectionState() == -1) {
			finish();
			return;
		}
		
		if (AppState.Device.getConnectionState() == 0) {
			finish();
			return;
		}
		AppState.Device.setActiveScreen(progressStep);
		AppState.Device.setListener(listener);
		// Skipped when the device already runs sequence 3, so returning here does not send a
		// second request.
		if (AppState.Device.getSequence() != 3) {
			AppState.Device.setSequence((byte) 3);
			AppState.Device.setRequest((byte) 1);
			AppState.Device.sendRequest();
		}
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
