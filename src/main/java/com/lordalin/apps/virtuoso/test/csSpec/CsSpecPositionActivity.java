/*
 * Position step, shown as step 3 of 6. Tapping one of two text views sets the calculator's step to
 * 1 for inside or 0 for near, runs compute on the shared model, and opens the start-measure
 * screen. onResume uses the same guards as the other setup steps: it takes level 3 and keeps
 * polling at status 3, phase 1.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import app.comm.ActivityCalculator;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;

public class CsSpecPositionActivity extends CustomWindow implements OnClickListener
{
	public static final int INITIAL_STATE = 0;
	private final CsSpecMessageHandler measureObserver = new CsSpecMessageHandler(this);


	@Override
	public void showHelp() { super.showMessage(getString(R.string.titleHelp), getString(R.string.objPositionHint)); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.spec_position);
		{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);
		titleView   = (TextView) findViewById(R.id.title);

		antennaView.setTag(R.drawable.antenna_none);
		batteryView.setTag(R.drawable.bat_charged);
		// When checkServiceState(false) returns anything but "", the screen closes before the
		// click listeners are attached.
		if (ServiceHelper.checkServiceState(false) != "") { finish(); return; }
		showSteps((byte)3, (byte)6);

		((TextView)findViewById(R.id.nearLargeImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.insideLargeImg)).setOnClickListener(this);
	}
	@Override
	public void onStart() { super.onStart(); }
	@Override
	public void onStop() { super.onStop(); }
	@Override
	public void onPause() { super.onPause(); }
	@Override
	public void onResume()
	{
		super.onResume();

		if(ServiceHelper.checkServiceState(false) != "") { finish(); return; }
		if(ServiceHelper.service.getLevel() == -1) { finish(); return; }
		if(ServiceHelper.service.getLevel() == 0) { finish(); return; }
		// The level matches the step number shown in onCreate.
		ServiceHelper.service.setLevel((byte)3);
		ServiceHelper.service.setHandler(measureObserver);

		// Status and phase change only if status is not already 3, so polling is not restarted on
		// each resume.
		if(ServiceHelper.service.getStatus() != 3)
		{
			ServiceHelper.service.setStatus((byte)3);
			ServiceHelper.service.setPhase((byte)1);
			ServiceHelper.service.startPolling();
		}
	}
	@Override
	public void onDestroy() { super.onDestroy(); }

	/**
	 * Any other view returns before compute, so only the two position views recalculate the model
	 * and move on. Compute runs after step is set, and the next screen opens only after compute
	 * returns.
	 */
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.insideLargeImg: ((ActivityCalculator)ServiceHelper.calcGroupB.model).step = 1; break;
		case R.id.nearLargeImg: ((ActivityCalculator)ServiceHelper.calcGroupB.model).step = 0; break;
		default: return;
		}
		((ActivityCalculator)ServiceHelper.calcGroupB.model).compute();

		Intent res = new Intent();
		res.setClass(this, CsSpecStartMeasureActivity.class);
		startActivity(res);
	}
}
