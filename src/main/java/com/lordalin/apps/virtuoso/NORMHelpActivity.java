/*
 * Hosts help fragments for the NORM test. On first creation it shows a MainHelpFragment, which is
 * given the launch intent's extras. switchFragment swaps in DensityHelpFragment for type 4 or
 * ChartHelpFragment for type 5 and ignores every other type. onResume finishes the screen if
 * AppState holds an error; otherwise it points AppState.Device's listener at the
 * HelpResumeListener this activity owns.
 */
package com.lordalin.apps.virtuoso;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class NORMHelpActivity extends CustomWindow implements FragmentSwitcher, CollectCallbacks {
	
	private final HelpResumeListener resumeListener;
	
	public NORMHelpActivity() {
		resumeListener = new HelpResumeListener(this);
	}
	
	/**
	 * Only help types 4 and 5 have a fragment; any other value returns before a transaction is
	 * started.
	 */
	@Override public final void switchFragment(byte helpType) {
		final Fragment fragment;
		switch(helpType) {
			case 4:
				fragment = new DensityHelpFragment();
				break;
			case 5:
				fragment = new ChartHelpFragment();
				break;
			default:
				return;
		}
	    final FragmentTransaction fragmentTrans = d().a();
	    fragmentTrans.b(fragment);
	    fragmentTrans.a();
	    fragmentTrans.b();
	}
	
	@Override public final void showHelp() {
		final String title = getString(R.string.titleHelp);
		final String info  = getString(R.string.helpHint);
		showMessage(title, info);   
	}
	
	@Override public final void closeFragment() {
		d().c();
	}
	
    @Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    	setContentView(R.layout.test_help);
    	
    	final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		e().a(true);
		
		antennaIcon = (ImageView) findViewById(R.id.antenna);
		batteryIcon = (ImageView) findViewById(R.id.battery);
		titleText   = (TextView)  findViewById(R.id.title);
		antennaIcon.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryIcon.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		if (AppState.getErrorMessage(false) != "") { finish(); return; }
		// On recreation the fragment manager restores the fragments that were already shown, so
		// adding MainHelpFragment again would stack a duplicate.
		if (savedInstanceState != null) return;

		final MainHelpFragment firstFragment = new MainHelpFragment();
		firstFragment.e(getIntent().getExtras()); 
		final FragmentTransaction transaction = d().a();
		transaction.a(firstFragment);
		transaction.b(); 
    }
    

    @Override public void onStart() {
    	super.onStart();
    }
    
    @Override public void onResume() {
    	super.onResume();
    	if (AppState.getErrorMessage(false) != "") { finish(); return; }
		// This screen neither checks the connection state nor sets an active screen or a request;
		// it only takes over the device listener.
		AppState.Device.setListener(resumeListener);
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
