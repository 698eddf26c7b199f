/*
 * Hosts the CS help screens. It starts on a table-of-contents fragment, swaps in one of four topic
 * fragments when a section is picked, and pops back to the contents on return. On every resume it
 * hands its ActivityHandler to the service so that link and battery messages update this screen's
 * icons. It closes itself whenever ServiceHelper's state check returns anything other than "".
 */
package com.lordalin.apps.virtuoso.test.help;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import help.CsDerHelpFragment;
import help.CsHelpTocFragment;
import help.MetroOperationsHelpFragment;
import help.OnCsHelpTocSelectListener;
import app.help2.OnHelpSelectListener;
import app.help2.SpecVolHelpFragment;
import app.help.SurfHelpFragment;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

public class CsHelpActivity extends CustomWindow implements OnCsHelpTocSelectListener, OnHelpSelectListener {

	public final static int FLAG_NONE = 0;

	/**
	 * Built in the constructor, so it exists before onResume registers it with the service.
	 */
	private final ActivityHandler handler;
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.test_help);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		// Tags are seeded as Integers because ActivityHandler casts them to Integer to pick the
		// next blink frame.
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		// Any result other than "" finishes the screen before the table of contents is added.
		if (ServiceHelper.checkServiceState(false) != "") {
			finish();
			return;
		}
		// Added only on first creation; after recreation the fragment manager restores the shown
		// fragment itself.
		if (savedInstanceState == null) {
			final Fragment csFragment = new CsHelpTocFragment();
			csFragment.setArguments(getIntent().getExtras());
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.content, csFragment);
			fragmentTransaction.commit();
		}
	}

	public final void onStart() {
		super.onStart();
	}

	public final void onResume() {
		super.onResume();
		if (ServiceHelper.checkServiceState(false) != "") {
			finish();
			return;
		}
		// Re-registered on every resume, so messages go to the screen most recently resumed.
		ServiceHelper.service.setHandler(handler);
	}

	public final void onPause() {
		super.onPause();
	}

	public final void onStop() {
		super.onStop();
	}

	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void showHelp() {
		showInfo(getString(R.string.titleHelp), getString(R.string.helpHint));
	}

	@Override
	public final void onSectionSelected(byte sectionName) {
		final Fragment fragment;
		switch (sectionName) {
			case 0:
				fragment = new SpecVolHelpFragment();
				break;
			case 1:
				fragment = new SurfHelpFragment();
				break;
			case 2:
				fragment = new CsDerHelpFragment();
				break;
			case 3:
				fragment = new MetroOperationsHelpFragment();
				break;
			default:
				return;
		}
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content, fragment, null);
		// The back-stack entry lets onHelpSelected's pop return to the table of contents.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public final void onHelpSelected() {
		getSupportFragmentManager().popBackStack();
	}

	public CsHelpActivity() {
		super();
		handler = new ActivityHandler(this);
	}
}
