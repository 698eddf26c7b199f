/*
 * Lets the user pick a sample group on a tabbed pager. The group number held in the calculator's
 * direction field is turned into a scale factor, four histogram thresholds and a radius before the
 * dimensions step opens. onResume accepts any level but -1 and 0, takes level 1, and keeps the
 * service polling at status 3, phase 1. All results are written into the shared
 * ServiceHelper.calcGroupB model that later steps read.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.comm.ActivityCalculator;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.help2.OnWoodGroupSelectListener;
import app.help2.OnFoodGroupSelectListener;
import app.help2.OnSoilGroupSelectListener;
import com.lordalin.apps.virtuoso.test.TabTitleStrategy;

/**
 * Group selection step, shown as step 1 of 6 with tabbed pages. onGroupSelected stores the
 * derived scale and thresholds, then opens CsSpecDimsActivity.
 */
public class CsSpecGroupActivity extends CustomWindow implements
	OnFoodGroupSelectListener, OnSoilGroupSelectListener, OnWoodGroupSelectListener
{
	public static final int INITIAL_STATE = 0;
	private final CsSpecMessageHandler measureObserver = new CsSpecMessageHandler(this);


	@Override
	public void showHelp() { super.showMessage(getString(R.string.titleHelp), getString(R.string.objGroupHint)); }

	void onGroupSelected()
	{
		// The group number must already be stored in the model before this method is called.
		byte group = ((ActivityCalculator)ServiceHelper.calcGroupB.model).direction;
		// groups fall into three categories by their number
		int category = group < 8 ? 0 : group < 18 ? 1 : 2;
		// Category 0 covers every value below 8, including 0 and negatives; those fall to the
		// default of 1.0. Groups 1 to 7 each have their own factor.
		float scaleFactor = 1.0f;
		switch(category)
		{
		case 0: {
			switch(group) {
			case 1: scaleFactor = 0.7f; break;
			case 2: scaleFactor = 0.92f; break;
			case 3: scaleFactor = 1.16f; break;
			case 4: scaleFactor = 1.4f; break;
			case 5: scaleFactor = 0.4f; break;
			case 6: scaleFactor = 0.2f; break;
			case 7: scaleFactor = 0.7f; break;
			default: scaleFactor = 1.0f; break;
			} break; }
		// Groups 8 to 17: 15 gives 2.2, 16 gives 2.0, and every other group gives 1.5.
		case 1: {
			switch(group) {
			case 15: scaleFactor = 2.2f; break;
			case 16: scaleFactor = 2.0f; break;
			default: scaleFactor = 1.5f; break;
			} break; }
		// Groups 18 and up: 24, 25 and 26 give 0.4 to 0.6, and all others keep 1.0.
		case 2: {
			switch(group) {
			case 24: scaleFactor = 0.4f; break;
			case 25: scaleFactor = 0.5f; break;
			case 26: scaleFactor = 0.6f; break;
			default: scaleFactor = 1.0f; break;
			} break; }
		}
		((ActivityCalculator)ServiceHelper.calcGroupB.model).scale = scaleFactor;

		// Thresholds follow three scale bands: below 1, from 1 up to 2, and 2 or more. Group 6
		// (0.2) gets 15/30/50/100, group 12 (1.5) gets 10/20/30/75, and group 16 (exactly 2.0)
		// gets 5/10/15/60.
		if(((ActivityCalculator)ServiceHelper.calcGroupB.model).scale < 1f)
		{
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.a = 15; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.d = 30; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.c = 50; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.b = 100;
		}
		else if(((ActivityCalculator)ServiceHelper.calcGroupB.model).scale < 2f)
		{
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.a = 10; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.d = 20; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.c = 30; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.b = 75;
		}
		else
		{
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.a = 5; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.d = 10; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.c = 15; 
			((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.b = 60;
		}
		((ActivityCalculator)ServiceHelper.calcGroupB.model).radius = ((ActivityCalculator)ServiceHelper.calcGroupB.model).histogram.c;

		// The radius was copied from threshold c just above (30 for group 12). The next screen
		// opens only after scale, thresholds and radius are all written.
		Intent res = new Intent();
		res.setClass(this, CsSpecDimsActivity.class);
		startActivity(res);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_spec_group);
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
		// pager is built.
		if (ServiceHelper.checkServiceState(false) != "") { finish(); return; }
		showSteps((byte)1, (byte)6);

		ViewPager2  viewPager = (ViewPager2)findViewById(R.id.pager);
		TabLayout   tabLayout = (TabLayout)findViewById(R.id.tab_layout);
		viewPager.setAdapter(new SampleGroupPagerAdapter(this));
		// Links the tab strip to the pager pages so each tab title matches its page.
		new TabLayoutMediator(tabLayout, viewPager, new TabTitleStrategy(this, 2)).attach();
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
		// Levels -1 and 0 both close this screen, so only an already set, non-zero level lets the
		// group step proceed.
		if(ServiceHelper.service.getLevel() == 0) { finish(); return; }
		ServiceHelper.service.setLevel((byte)1);
		ServiceHelper.service.setHandler(measureObserver);

		// Polling is restarted only when status is not already 3, so moving between setup steps
		// does not restart it.
		if(ServiceHelper.service.getStatus() != 3)
		{
			ServiceHelper.service.setStatus((byte)3);
			ServiceHelper.service.setPhase((byte)1);
			ServiceHelper.service.startPolling();
		}
	}
	@Override
	public void onDestroy() { super.onDestroy(); }
}
