/*
 * Shows the volume choice as step 2 of 5 of the measurement setup. Tapping the volume option
 * writes fixed values into a shared calculator model and opens the next measurement screen.
 * ServiceHelper.service.testKind picks the target: kind 3 uses the ActivityCalculator in
 * calcGroupB and opens CsSpecStartMeasureActivity, and any other kind uses the Tuning model in
 * calcGroupD and opens NORMStartMeasureActivity. The weight that MetroWeightActivity stored as
 * coefficient or balance must already be set, because scale is derived from it. onCreate and
 * onResume close the screen whenever checkServiceState returns a message.
 */
package com.lordalin.apps.virtuoso.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.csSpec.CsSpecStartMeasureActivity;
import com.lordalin.apps.virtuoso.test.norm.NORMStartMeasureActivity;

import app.comm.ActivityCalculator;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.Tuning;

/**
 * The antennaView, batteryView and titleView fields assigned in onCreate, and the dialog helpers,
 * come from CustomWindow.
 */
public class MetroVolumeActivity
	extends CustomWindow implements View.OnClickListener
{
	@Override

	//********************************************************************************************
	// Custom handlers
	
	public final void showHelp()
	{
		showOkDialog(getString(R.string.titleHelp), getString(
			R.string.marinelliVolHint));
	}


	//********************************************************************************************
	// Client code
	
	public static final int NONE = 0;

	/** Result dispatcher: */
	private final TestActivityHandler resultCallback = new TestActivityHandler(this);


	@Override

	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Replaces the process-wide handler for uncaught exceptions. Every screen in this flow
		// does the same in onCreate, so the most recently created one is in effect.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.metro_volume);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Find status views:
		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);
		titleView = (TextView)findViewById(R.id.title);
		// Starting drawable ids are kept in the view tags before any service data arrives.
		antennaView.setTag((Integer)R.drawable.antenna_none);

		// Close the window if a non-empty message is returned:
		batteryView.setTag(R.drawable.bat_charged);
		// The check runs before showSteps and the listener setup, so a screen closed here returns
		// early without configuring its views.
		if (ServiceHelper.checkServiceState(false) != "")
		{
			finish();
			return;
		}

		// MetroWeightActivity calls showSteps with 1 and opens this screen.
		showSteps((byte)2, (byte)5);

		// Configure accept options:
		((TextView)findViewById(R.id.metroVol)).
			setOnClickListener(this);
	}


	// Handler for click events:
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// The metroVol text view is the only view registered with this listener, so it is the only
		// case handled.
		case R.id.metroVol:
			// In both branches the first field (radius or delay) is set to 3, scale becomes the
			// stored weight divided by 1.0 (a weight of 2.5 gives scale 2.5), and the model
			// recomputes before the next screen is started.
			Intent intent = new Intent();
			// Store the volume choice and derive the density from the weight:
			if (ServiceHelper.service.testKind == 3)
			{
				((ActivityCalculator)ServiceHelper.calcGroupB.model).radius = 3;
				((ActivityCalculator)ServiceHelper.calcGroupB.model).scale =
					((ActivityCalculator)ServiceHelper.calcGroupB.model).coefficient / 1.0F;
				((ActivityCalculator)ServiceHelper.calcGroupB.model).compute();
				intent.setClass(MetroVolumeActivity.this, CsSpecStartMeasureActivity.class);
			}
			else
			{
				((Tuning)ServiceHelper.calcGroupD.model).delay = 3;
				((Tuning)ServiceHelper.calcGroupD.model).scale =
					((Tuning)ServiceHelper.calcGroupD.model).balance / 1.0F;
				((Tuning)ServiceHelper.calcGroupD.model).update();
				intent.setClass(MetroVolumeActivity.this, NORMStartMeasureActivity.class);
			}
			// setClass runs in both branches, so the intent always names a target.
			startActivity(intent);
			break;
		}
	}


	/**
	 * These lifecycle overrides only call the superclass. Being final, they cannot be overridden
	 * further.
	 */
	@Override

	public final void onStart()
	{
		super.onStart();
	}


	@Override

	public final void onStop()
	{
		super.onStop();
	}


	@Override

	public final void onResume()
	{
		super.onResume();

		// Close the window if a non-empty message is returned:
		if (ServiceHelper.checkServiceState(false) != "")
		{
			finish();
			return;
		}

		// Levels -1 and 0 both close the screen, so only other levels reach the registration
		// below.
		if (ServiceHelper.service.getLevel() == -1)
		{
			finish();
			return;
		}

		if (ServiceHelper.service.getLevel() == 0)
		{
			finish();
			return;
		}
		else
		{
			// Level 2 marks this step, and MetroWeightActivity uses 1. From here on,
			// resultCallback receives the service's results.
			ServiceHelper.service.setLevel((byte)2);
			ServiceHelper.service.setHandler(resultCallback);
			// Polling starts only when the status is not already 3, so returning while polling
			// runs does not call startPolling again. Status and phase are set before startPolling
			// is called.
			if (ServiceHelper.service.getStatus() != 3)
			{
				ServiceHelper.service.setStatus((byte)3);
				ServiceHelper.service.setPhase((byte)1);
				ServiceHelper.service.startPolling();
			}
		}
	}


	@Override

	public final void onPause()
	{
		super.onPause();
	}


	@Override

	public final void onDestroy()
	{
		super.onDestroy();
	}
}
