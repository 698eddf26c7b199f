/*
 * Hosts a stepped help screen. On first creation it adds a StartFragment seeded with the launching
 * intent's extras, and selectFragment later swaps in one of four step fragments by index. The
 * activity quits early whenever AppState reports an error message. On each resume without an error
 * it registers its StatusListener2 with the shared AppState.device, so device status reaches this
 * window.
 */
package com.lordalin.apps.virtuoso;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class CsHelpActivity extends CustomWindow implements FragmentSwitcher, CollectCallbacks {

	/**
	 * Built once in the constructor around this activity, and handed to AppState.device on each
	 * resume that passes the error check.
	 */
	private final StatusListener2 statusListener;
	
	public CsHelpActivity() {
		statusListener = new StatusListener2(this);
	}
	
	@Override
	public final void selectFragment(byte step) {
		Fragment newFragment = null;
		switch (step) {
			case 0: newFragment = new FirstStepFragment(); break;
			case 1: newFragment = new SecondStepFragment(); break;
			case 2: newFragment = new ResultFragment(); break;
			case 3: newFragment = new HelpFragment(); break;
			default: return;
		}
		final android.support.v4.app.ab transaction = d().a();
		transaction.b(newFragment);
		transaction.a();
		transaction.b();	
	}
	
	@Override
	public final void showHelpTitle() {
		showMessage(getString(R.string.titleHelp), getString(R.string.helpHint));
	}
	
	@Override
	public final void navigateBack() {
		d().c();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The handler is set for the whole process, so it replaces any default handler installed
	    // by another screen.
	    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	    setContentView(R.layout.test_help);
        a((Toolbar) findViewById(R.id.toolbar));
        e().a(true);

		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		// The antenna and battery tags start with these drawable ids.
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		// an empty message means the application state is valid
	    if (AppState.getErrorMessage(false) != "") {
	    	finish();
	    }	else if (savedInstanceState == null) {
			final Fragment startFragment = new StartFragment();
			startFragment.e(getIntent().getExtras());
			final android.support.v4.app.ab transaction = d().a();
			transaction.a(startFragment);
			transaction.b();		
		}          
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	    // The check is repeated on every resume, not just in onCreate, and the listener is
	    // registered only when it passes.
	    if (AppState.getErrorMessage(false) != "") {
	    	finish();
	    } else {
	    	AppState.device.setListener(statusListener);
	    }		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
