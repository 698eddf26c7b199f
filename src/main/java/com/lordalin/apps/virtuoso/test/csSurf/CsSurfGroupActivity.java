/*
 * First step of the surface flow: shows six surface tiles. A tap stores that surface's code in the
 * ParamSet at ServiceHelper.calcGroupC.model and opens the height screen. The codes 0x0C to 0x11
 * are the values CsSurfHeightActivity.computeRadius later switches on. onResume closes the screen
 * on a failed service check or on level -1 or 0; otherwise it claims level 1 and installs this
 * screen's message handler.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import app.comm.CrashHandler;
import app.comm.ParamSet;
import app.comm.ServiceHelper;

public class CsSurfGroupActivity extends CustomWindow  implements View.OnClickListener { 
	
	public static final int DEFAULT_CODE = 0;

	private final CsSurfMessageHandler statusListener = new CsSurfMessageHandler(this);
	
	@Override
    public final void showHelp() {
    	showOkDialog(getString(R.string.titleHelp), getString(R.string.surfTypeHint));
    }
    
	@Override
	public void onClick(View view) {
		byte surface = 0;
		
		switch (view.getId()) {
			case R.id.gruntImg: 
				surface = (byte)0x0C;
				break;
			case R.id.gazonImg:
				surface = (byte)0x0D;
				break;
			case R.id.bolotoImg:
				surface = (byte)0x0E;
				break;
			case R.id.pisokImg:
				surface = (byte)0x0F;
				break;
			case R.id.shchebinImg:
				surface = (byte)0x10;
				break;
			case R.id.asfaltBetonImg:
				surface = (byte)0x11;
				break;
	        // Taps on anything other than the six tiles return before the shared model is touched.
	        default:
	            return;
		}
		
		// The code travels through the shared model, not through the Intent. For example,
		// bolotoImg stores 0x0E, which computeRadius reads as 14.
		ParamSet params = (ParamSet)ServiceHelper.calcGroupC.model;
		params.index = surface;
		Intent intent = new Intent();
		intent.setClass(this, CsSurfHeightActivity.class);
		startActivity(intent);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.cs_surf_group);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(R.drawable.antenna_none);
        
        batteryView.setTag(R.drawable.bat_charged);
        // Checked with false here, whereas the completed screens pass true; a non-empty result
        // closes the screen.
        String result = ServiceHelper.checkServiceState(false);
        if (result != "") {
  	    	  finish();
  	    	  return;
        }

        showSteps((byte) 1, (byte) 5);

        ((TextView) findViewById(R.id.gruntImg)).setOnClickListener(this);
		((TextView) findViewById(R.id.gazonImg)).setOnClickListener(this);
		((TextView) findViewById(R.id.bolotoImg)).setOnClickListener(this);
		((TextView) findViewById(R.id.pisokImg)).setOnClickListener(this);
		((TextView) findViewById(R.id.shchebinImg)).setOnClickListener(this);
		((TextView) findViewById(R.id.asfaltBetonImg)).setOnClickListener(this);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		String warning = ServiceHelper.checkServiceState(false);
        if (warning != "") {
        	finish();
        	return;
        }

        if (ServiceHelper.service.getLevel() == -1) {
		    finish(); return;    	
        }
        
        // Besides -1, level 0 also closes this screen; level 0 is what the completed screen's
        // resume button sets.
        if (ServiceHelper.service.getLevel() == 0) {
        	finish();
        	return;
        }
        
		ServiceHelper.service.setLevel((byte) 1);
        ServiceHelper.service.setHandler(statusListener);
        
        // Any status other than 3, such as 7 after a collection was started, is reset to status 3,
        // phase 1, and polling is restarted.
        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling(); 
        }
	}
	
	@Override
	public final void onPause() {
		super.onPause();
	}
	
	@Override
	public final void onStart() {
		super.onStart();
	}
	
	@Override
	public final void onStop() {
		super.onStop();
	}
	
	@Override
    public final void onDestroy() {
		super.onDestroy();
	}
}
