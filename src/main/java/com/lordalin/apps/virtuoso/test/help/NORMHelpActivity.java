/*
 * Hosts the NORM help screens with the same layout and icon handling as the CS help screen. It
 * starts on its own table of contents and accepts only sections 4 and 5, each replacing the
 * contents with a topic fragment on the back stack. On resume it registers its ActivityHandler
 * with the service and finishes itself if the service state check returns anything other than "".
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
import help.LabHelpFragment;
import help.NormHelpTocFragment;
import help.NormSpecHelpFragment;
import help.OnCsHelpTocSelectListener;
import app.help2.OnHelpSelectListener;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

public class NORMHelpActivity extends CustomWindow implements OnCsHelpTocSelectListener, OnHelpSelectListener {

	public final static int FLAG_NONE = 0;

	/**
	 * Created in the constructor and bound with screenIndex 1, so handler messages use the
	 * NORMHelpActivity casts.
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
		// Integer tags are required by ActivityHandler's tag comparisons for blinking icons.
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		if (ServiceHelper.checkServiceState(false) != "") {
			finish();
			return;
		}
		// On recreation the existing fragment is restored, so the table of contents is not added
		// twice.
		if (savedInstanceState == null) {
			final Fragment normFragment = new NormHelpTocFragment();
			normFragment.setArguments(getIntent().getExtras());
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.content, normFragment);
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
		// Each resume makes this screen the target of service messages.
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
		// Only 4 and 5 are handled here. For example, section 2 falls to default and nothing
		// changes.
		switch (sectionName) {
			case 4:
				fragment = new NormSpecHelpFragment();
				break;
			case 5:
				fragment = new LabHelpFragment();
				break;
			default:
				return;
		}
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Replacing with a back-stack entry lets popBackStack in onHelpSelected restore the table
		// of contents.
		fragmentTransaction.replace(R.id.content, fragment, null);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public final void onHelpSelected() {
		getSupportFragmentManager().popBackStack();
	}

	public NORMHelpActivity() {
		super();
		handler = new ActivityHandler(this);
	}
}
