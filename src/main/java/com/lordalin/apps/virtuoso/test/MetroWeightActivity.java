/*
 * Collects the sample weight as step 1 of 5 of the measurement setup, checks it against the
 * inclusive range 0.1 to 5, stores it in the shared calculator model and opens
 * MetroVolumeActivity. When ServiceHelper.service.testKind is 3 the value goes into the
 * coefficient of calcGroupB's ActivityCalculator, and otherwise into the balance of calcGroupD's
 * Tuning model. MetroVolumeActivity later derives scale from that value. The screen closes itself
 * when checkServiceState returns a message or the service level is -1 or 0. On resume it registers
 * resultCallback and starts polling if needed.
 */
package com.lordalin.apps.virtuoso.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import app.comm.ActivityCalculator;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.Tuning;

public class MetroWeightActivity
	extends CustomWindow implements View.OnClickListener
{
	@Override

	//********************************************************************************************
	// Custom handlers
	
	public final void showHelp()
	{
		showOkDialog(getString(R.string.titleHelp), getString(R.string.objWeightHint));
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
		// Replaces the default uncaught-exception handler for the whole process, as each screen of
		// this flow does.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.metro_weight);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Find status views:
		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);
		titleView = (TextView)findViewById(R.id.title);
		antennaView.setTag((Integer)R.drawable.antenna_none);

		// Close the window if a non-empty message is returned:
		batteryView.setTag(R.drawable.bat_charged);
		// A message closes the screen before the steps, label and button are configured.
		if (ServiceHelper.checkServiceState(false) != "")
		{
			finish();
			return;
		}

		// The label built next shows the same limits, 0.1 and 5, that onClick enforces, so the two
		// must change together. With %s, the float 5f prints as 5.0.
		showSteps((byte)1, (byte)5);
		
		// Configure weight label:
		((TextView)findViewById(R.id.weightLabel)).setText(
			String.format("%1s, %2s (%3s-%4s)", 
				getString(R.string.weight), getString(R.string.weightUnits), 
					0.1f, 5f));

		// Configure accept options:
		((Button)findViewById(R.id.buttonOK)).setOnClickListener(this);
	}


	// Handler for click events:
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// buttonOK is the only view registered with this listener.
		case R.id.buttonOK:
			// Check entered data:
			float weight = -1f;
			// Empty or non-numeric text throws NumberFormatException. The exception is ignored, so
			// weight stays at -1 and fails the range check. For example, an empty field gives -1
			// and the wrong-weight toast. The input "NaN" parses but fails both comparisons.
			try
			{
				weight = Float.parseFloat(((EditText)findViewById(R.id.weightValue)).
					getText().toString());
			}
			catch (NumberFormatException excp)
			{
			}
			
			// Store entered weight:
			if (weight >= 0.1f && weight <= 5f)
			{
				// Both bounds are inclusive, so 0.1 and 5 are accepted. Only the model that
				// matches testKind receives the value.
				if (ServiceHelper.service.testKind == 3)
					((ActivityCalculator)ServiceHelper.calcGroupB.model).coefficient = weight;
				else ((Tuning)ServiceHelper.calcGroupD.model).balance = weight;
			}
			else
			{
				// The method returns without navigating, so the user stays on this screen to
				// correct the entry.
				Toast.makeText(getApplicationContext(), 
					getString(R.string.wrongWeight), Toast.LENGTH_SHORT).show();
				return;
			}

			// Continue with volume selection:
			Intent intent = new Intent();
			// Navigation happens only after a valid weight has been stored, so MetroVolumeActivity
			// can derive scale from it.
			intent.setClass(MetroWeightActivity.this, MetroVolumeActivity.class);
			startActivity(intent);
			break;
		}
	}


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

		// Levels -1 and 0 close the screen. Any other level is replaced with 1 below.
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
			// Level 1 marks this step, and MetroVolumeActivity uses 2. resultCallback then
			// receives service results while this screen is in front.
			ServiceHelper.service.setLevel((byte)1);
			ServiceHelper.service.setHandler(resultCallback);
			// startPolling is skipped when the status is already 3, so resuming during polling
			// does not start it again.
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
