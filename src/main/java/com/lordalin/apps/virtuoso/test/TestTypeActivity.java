/*
 * Shows the enabled test types as tabs in a ViewPager2. onCreate reads six booleans from the
 * default shared preferences, each defaulting to true, and keeps them in testFlags, keyed by
 * string resources. The pager adapter and the tab title strategy are both built with this
 * activity. Each resume tears down state left by a previous test: the demo-mode timer, the four
 * calculator groups, the sensor registry and the spectrum file. It then sets the service level to
 * 1, registers resultCallback and starts polling unless the status is already 3.
 */
package com.lordalin.apps.virtuoso.test;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.comm.CommService;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;

import listeners.OnTestTypeCsSelectListener;
import listeners.OnTestTypeNORMSelectListener;

public class TestTypeActivity extends CustomWindow
	implements OnTestTypeCsSelectListener, OnTestTypeNORMSelectListener
{
	@Override

	//********************************************************************************************
	// Custom handlers
	
	public final void showHelp()
	{
		showOkDialog(getString(R.string.titleHelp), getString(R.string.testTypeHint));
	}
	
	
	//********************************************************************************************
	// Client code
	
	public static final int NONE = 0;

	/** Result dispatcher: */
	private final TestActivityHandler resultCallback = new TestActivityHandler(this);

	/** Enabled test types: */
	Bundle testFlags;

	
	@Override

	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Replaces the process-wide uncaught-exception handler, as each screen of this flow does.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.test_type);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Find status views:
		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);
		titleView = (TextView)findViewById(R.id.title);
		// Starting drawable ids are stored in the view tags before service data arrives.
		antennaView.setTag((Integer)R.drawable.antenna_none);

		// Close the window if a non-empty message is returned:
		batteryView.setTag(R.drawable.bat_charged);
		// A message closes the screen before preferences are read or the tabs are built.
		if (ServiceHelper.checkServiceState(false) != "")
		{
			finish();
			return;
		}
		
		// Configure active test types:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A type is enabled unless its preference has been set to false, and a missing key counts
		// as enabled.
		boolean testCsSpec = prefs.getBoolean("testCsSpec", true);
		boolean testCsSurf = prefs.getBoolean("testCsSurf", true);
		boolean testCsDER = prefs.getBoolean("testCsDER", true);
		boolean testCsLab = prefs.getBoolean("testCsLab", true);
		boolean testNORMSpec = prefs.getBoolean("testNORMSpec", true);
		boolean testNORMLab = prefs.getBoolean("testNORMLab", true);
		
		// Set test modes bundle:
		testFlags = new Bundle();
    	// The keys are localized resource strings, so code that reads testFlags must look them up
    	// with the same getString calls.
    	testFlags.putBoolean(getString(R.string.csSpec), testCsSpec);
    	testFlags.putBoolean(getString(R.string.csSurf), testCsSurf);
    	testFlags.putBoolean(getString(R.string.csDER), testCsDER);
    	testFlags.putBoolean(getString(R.string.csLab), testCsLab);
    	testFlags.putBoolean(getString(R.string.normSpec), testNORMSpec);
    	testFlags.putBoolean(getString(R.string.normLab), testNORMLab);
    	
    	// Create tab navigator dynamically:
    	ViewPager2 pager = (ViewPager2)findViewById(R.id.pager);
    	TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
    	// The adapter must be set before attach(), because TabLayoutMediator fills the tabs from
    	// the pager's adapter and fails when there is none.
    	pager.setAdapter(new TestTypePagerAdapter(this));
		new TabLayoutMediator(tabLayout, pager, 
			new TabTitleStrategy(this, 1)).attach();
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
		// The cleanup below runs on every resume, so coming back to this screen after a test
		// discards that test's calculators and sensor data.
		super.onResume();

		// Stop and drop the timer in demo mode:
		if (ServiceHelper.demoMode && (ServiceHelper.timeMonitor != null))
		{
			// Runs only in demo mode. finally clears the timer reference even if stop or reset
			// throws.
			try
			{
				ServiceHelper.timeMonitor.stop();
				ServiceHelper.timeMonitor.reset();
			}
			catch (Exception excp)
			{
			}
			finally
			{
				ServiceHelper.timeMonitor = null;
			}
		}

		// This first release runs before the service check, so it happens even when the screen
		// then closes.
		if (ServiceHelper.calcGroupA != null)
			ServiceHelper.calcGroupA.release(TestTypeActivity.this);
		// The spectrum file is deleted both before and after the calculators are released.
		CommService.deleteSpectrumFile();

		// Close the window if a non-empty message is returned:
		if (ServiceHelper.checkServiceState(false) != "")
		{
			finish();
			return;
		}

		// Release calculators:
		if (ServiceHelper.calcGroupA != null)
		{
			// Each group is released with this activity as argument and then set to null, so the
			// null checks skip it on the next resume.
			ServiceHelper.calcGroupA.release(this);
			ServiceHelper.calcGroupA = null;
		}
		if (ServiceHelper.calcGroupB != null)
		{
			ServiceHelper.calcGroupB.release(this);
			ServiceHelper.calcGroupB = null;
		}
		if (ServiceHelper.calcGroupC != null)
		{
			ServiceHelper.calcGroupC.release(this);
			ServiceHelper.calcGroupC = null;
		}
		if (ServiceHelper.calcGroupD != null)
		{
			ServiceHelper.calcGroupD.release(this);
			ServiceHelper.calcGroupD = null;
		}
		// Release global objects:
		if (ServiceHelper.sensorRegistry != null)
		{
			// The sensor registry is released and cleared in the same way as the calculator
			// groups.
			ServiceHelper.sensorRegistry.release();
			ServiceHelper.sensorRegistry = null;
		}
		CommService.deleteSpectrumFile();

		// Only level -1 closes this screen. Unlike the metro screens, level 0 is accepted here and
		// replaced with 1.
		if (ServiceHelper.service.getLevel() == -1)
		{
			finish();
			return;
		}

		// Start handling polled data:
		ServiceHelper.service.setLevel((byte)1);
		ServiceHelper.service.setHandler(resultCallback);
		// startPolling is skipped when the status is already 3, so resuming while polling runs
		// does not start it twice.
		if (ServiceHelper.service.getStatus() != 3)
		{
			ServiceHelper.service.setStatus((byte)3);
			ServiceHelper.service.setPhase((byte)1);
			ServiceHelper.service.startPolling();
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
