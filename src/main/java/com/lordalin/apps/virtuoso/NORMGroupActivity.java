/*
 * Shows the first of six progress steps, where the user picks one of seven material groups for a
 * NORM test sample. A tap stores the group index 0–6 in the shared AppState.normTest.sample, sets
 * a default density for that group and range bounds that depend on the density, then opens
 * NORMDimsActivity. onCreate finishes early when AppState reports an error, before any click
 * listener is attached. onResume also finishes when the device connection state is -1 or 0;
 * otherwise it registers this screen and its GroupListener2 with AppState.Device.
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

public class NORMGroupActivity extends CustomWindow implements View.OnClickListener {
	
	/**
	 * Screen id passed to AppState.Device.setActiveScreen on every resume; it is fixed at 1 by the
	 * constructor.
	 */
	private final byte mode;
	private final GroupListener2 listener;
	
	public NORMGroupActivity() {
		mode       = 1;
		listener   = new GroupListener2(this);
	}
	
	@Override public final void showHelp() {
		final String title = getString(R.string.titleHelp);
		final String info  = getString(R.string.objGroupHint);
		showMessage(title, info); 
	}
	
	/**
	 * Maps the tapped view id to a group index; a tap on any other view returns without touching
	 * sample state or navigating.
	 */
	public void onClick(View v) {
		byte sigma = 0;
		switch(v.getId()) {
			case R.id.granitImg:  sigma = 0; break;
			case R.id.tsementImg: sigma = 1; break;
			case R.id.pisokImg:   sigma = 2; break;
			case R.id.betonImg:   sigma = 3; break;
			case R.id.tsehlaImg:  sigma = 4; break;
			case R.id.shchebinImg: sigma = 5; break;
			case R.id.gruntImg:   sigma = 6; break;
			default: return;
		}
		AppState.normTest.sample.group = sigma;
		
		// default density of the selected material group
		float density;
		switch (AppState.normTest.sample.group) {
			case 0:  density = 2.45f; break;
			case 1:  density = 2.07f; break;
			case 2:  density = 2.2f;  break;
			case 3:  density = 2.4f;  break;
			case 4:  density = 2.0f;  break;
			case 5:  density = 2.0f;  break;
			case 6:  density = 1.2f;  break;
			default: density = 1.2f;  break;
		}
		AppState.normTest.sample.density = density;
		// Densities below 2.0 select the first bounds. For example, group 6 at 1.2 gets (5, 30,
		// 50, 100), while group 0 at 2.45 and groups 4 and 5 at exactly 2.0 get (5, 20, 30, 100).
		if (AppState.normTest.sample.density < 2.0f) {
			AppState.normTest.sample.rangeSet.setBounds(5, 30, 50, 100);
		} else {
			AppState.normTest.sample.rangeSet.setBounds(5, 20, 30, 100);
		}
		// Reads the range that setBounds just computed, so the bounds must be set before this
		// copy.
		AppState.normTest.sample.range = AppState.normTest.sample.rangeSet.range;
		
		final Intent intent = new Intent();
	    intent.setClass(this, NORMDimsActivity.class);
	    startActivity(intent);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.norm_group);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		e().a(true);
		
		antennaIcon = (ImageView) findViewById(R.id.antenna);
		batteryIcon = (ImageView) findViewById(R.id.battery);
		titleText   = (TextView)  findViewById(R.id.title);
		antennaIcon.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryIcon.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		// Returns before showStep and listener wiring, so a pending error closes the screen before
		// it is set up.
		if (AppState.getErrorMessage(false) != "") { finish(); return; }
		showStep((byte) 1, (byte) 6);
		final TextView btn1 = (TextView) findViewById(R.id.granitImg);
		btn1.setOnClickListener(this);
		final TextView btn2 = (TextView) findViewById(R.id.tsementImg);
		btn2.setOnClickListener(this);
		final TextView btn3 = (TextView) findViewById(R.id.pisokImg);
		btn3.setOnClickListener(this);
		final TextView btn4 = (TextView) findViewById(R.id.betonImg);
		btn4.setOnClickListener(this);
		final TextView btn5 = (TextView) findViewById(R.id.tsehlaImg);
		btn5.setOnClickListener(this);
		final TextView btn6 = (TextView) findViewById(R.id.shchebinImg);
		btn6.setOnClickListener(this);
		final TextView btn7 = (TextView) findViewById(R.id.gruntImg);
		btn7.setOnClickListener(this);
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
		AppState.Device.setActiveScreen(mode);
		AppState.Device.setListener(listener);
		// The request is sent only when the device is not already in sequence 3, so resuming this
		// screen repeatedly does not resend it.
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
