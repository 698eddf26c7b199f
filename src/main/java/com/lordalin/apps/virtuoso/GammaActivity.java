/*
 * Shows the live gamma dose rate and count rate from the shared ServiceHelper.service, and opens
 * the track, test and save screens. onResume hands this activity's handler to the service,
 * restarts polling when the service status is neither 1 nor 2, and redraws the last reading.
 * showReading then picks one of three overlapping count ranges, recolours the progress bar and
 * scales it. Starting a track or a test can go through numbered dialogs, whose tag comes back in
 * onConfirm, and through request codes for the settings screen and the location permission. In
 * demo mode a DeviceController kept in ServiceHelper.fragmentSupport is started on resume and
 * stopped on pause or before a test.
 */
package com.lordalin.apps.virtuoso;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.test.TestTypeActivity;
import com.lordalin.apps.virtuoso.track.GammaTrackActivity;
import com.lordalin.apps.virtuoso.track.LocationService;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.Timer;

import app.comm.CrashHandler;
import app.comm.DeviceController;
import app.comm.GammaReading;
import app.comm.ServiceHelper;

import dialogs.ConfirmCallback;

public class GammaActivity extends CustomWindow implements OnClickListener, ConfirmCallback {
	public final static int DEFAULT_RANGE = 0;
	
	TextView gammaValue;
	TextView gammaUnits;
	TextView cpsValue;
	ProgressBar cpsBar;
	TextView rangeMin;
	TextView rangeMax;

	/**
	 * Count-rate ranges as {lower, upper} pairs. Neighbouring ranges overlap (195..200 and
	 * 950..1000), so a rate near a boundary does not switch the range on every reading.
	 */
	private final short ranges[][] = { { 0, 200 }, { 195, 1000 }, { 950, 20000 } };
	/**
	 * Index into ranges for the current scale. It starts at 0 and only showReading changes it.
	 */
	private byte rangeIndex;
	
	/**
	 * Passed to the service in onResume so that its messages reach this activity.
	 */
	private final ActivityMessageHandler handler = new ActivityMessageHandler(this);
	
	@Override
	public final void showHelp() {
		showOkDialog(getString(R.string.titleHelp), getString(R.string.gammaHint));
	}
	
	//--------------------------------------------------------------------------------------
	
	public final void showReading(Context context, float doseRate, short cps) {
		// The arrows icon appears above the dose value only when doseRate exceeds 50; otherwise
		// passing null removes it.
		gammaValue.setText(ServiceHelper.formatDoseRate(doseRate, context));
		Drawable aDrawable = null;
		if (doseRate > 50)
			aDrawable = ContextCompat.getDrawable(context, R.drawable.arrows);
		gammaValue.setCompoundDrawablesWithIntrinsicBounds(null, aDrawable, null, null);
		gammaUnits.setText(ServiceHelper.unitFor(doseRate, context));
		cpsValue.setText(ServiceHelper.formatCps(context, cps));

		// A cps of -1 means no count yet, as after the reset in onResume. The range is kept and
		// the bar is emptied.
		if (cps != -1) {
			// check new range
			int i = rangeIndex;
			if (cps > ranges[i][0]) {
				// i < 2 caps the climb at the last range, so cps at or above 20000 stays in range
				// 2 and the bar is clamped to full.
				while ((cps >= ranges[i][1] && i < 2))
					i++;
			} else {
				// This always steps down at least once, then stops at the first range whose lower
				// bound cps exceeds, or at range 0.
				while (i > 0) {
					i--;
					if (cps > ranges[i][0])
						break;
				}
			}
			
			if (i != rangeIndex) {
				rangeIndex = (byte) i; // new range
				if (ServiceHelper.demoMode)
					ServiceHelper.fragmentSupport.getClass();
				int id;
				switch (rangeIndex) {
				case 0: id = R.drawable.gamma_cps_green; break;
				case 1: id = R.drawable.gamma_cps_yellow; break;
				case 2: id = R.drawable.gamma_cps_red; break;
				default: id = R.drawable.gamma_cps_green; break;
				}
				// The old drawable's bounds are saved and applied to the new one, so the bar keeps
				// its drawn size when its colour changes.
				Rect bounds = cpsBar.getProgressDrawable().getBounds();
				cpsBar.setProgressDrawable(ContextCompat.getDrawable(this, id));
				cpsBar.getProgressDrawable().setBounds(bounds);
				// The max label follows the upper bound of the new range.
				updateRangeLabels();
			}
			
			updateProgress(cps);
		} else {
			updateProgress((short)0);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	final void startTrack() {
		// Without an enabled GPS provider, dialog tag 1 offers the location settings. onConfirm
		// opens them with request code 1, and onActivityResult then retries the start.
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showYesNoDialog(
					getString(R.string.gpsSettingsTitle),
					getString(R.string.gpsSettingsMessage), 
					1,
					getString(R.string.titlePrefs), 
					getString(R.string.cancel));
		} else {
			// Opens the tracking screen and starts LocationService alongside it.
			Intent intent = new Intent();
		    intent.setClass(this, GammaTrackActivity.class);
			startActivity(intent);
			startService(new Intent(this, LocationService.class));
		}
	}
	
	final void startTest() {
		// Above 0.15 the user must confirm through dialog tag 0, whose case in onConfirm calls
		// openTestType directly.
		if (ServiceHelper.service.model.doseRate > 0.15F) {
			String message = String.format(getString(R.string.testWarn), Float.toString(0.15F));
			showSimpleYesNoDialog(0, getString(R.string.testMode), message);
			return;
		}
		openTestType();
	}
	
	public final void updateProgress(short cps) {
		// Scales cps to 0..100 of the current range's upper bound. For example, cps 500 in range 1
		// gives 500*100/1000 = 50. cps is promoted to int, so the product cannot overflow a short,
		// and values past the bound are clamped to 100.
		int progress = 0;
		switch (rangeIndex) {
		case 0: progress = (cps * 100) / ranges[0][1]; break;
		case 1: progress = (cps * 100) / ranges[1][1]; break;
		case 2: progress = (cps * 100) / ranges[2][1]; break;
		}
		if (progress > 100)
			progress = 100;
		cpsBar.setProgress(progress);
	}

	public final void updateRangeLabels() {
		// The minimum label always shows the first range's lower bound, so the bar reads from 0 up
		// to the current upper bound.
		rangeMin.setText(Short.toString(ranges[0][0]));
		rangeMax.setText(Short.toString(ranges[rangeIndex][1]));
	}
	
	//-------------------------------------------------------------------------------------

	final void openTestType() {
		// A running demo controller is stopped and dropped before the test. Its exceptions are
		// ignored, and the finally block clears the field either way.
		if (ServiceHelper.demoMode) {
			DeviceController controller = ServiceHelper.fragmentSupport;
			if (controller != null) {
				try {
					controller.running = false;
					controller.stop();
					ServiceHelper.fragmentSupport.getClass();
				} catch (Exception e) {
				} finally {
					ServiceHelper.fragmentSupport = null;
				}
			}
		}
		Intent intent = new Intent();
	    intent.setClass(this, TestTypeActivity.class);
	    // Level, status and phase are set before polling starts, and polling starts before the
	    // test-type screen opens.
	    ServiceHelper.service.setLevel((byte) 1);
		ServiceHelper.service.setStatus((byte) 3);
		ServiceHelper.service.setPhase((byte) 1);
		ServiceHelper.service.startPolling();
		startActivity(intent);
	}
	
	//-------------------------------------------------------------------------------------------
	// callback from the location settings screen
	//
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the GPS-settings round trip uses code 1. The track starts only if GPS was turned on
		// there; otherwise nothing happens.
		if (requestCode == 1) {
			LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Intent intent1 = new Intent();
			    intent1.setClass(this, GammaTrackActivity.class);
				startActivity(intent1);
				startService(new Intent(this, LocationService.class));
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonTrack: 
			// Tracking needs fine location. With the permission it starts at once. After an
			// earlier denial, dialog tag 2 explains first, and confirming it requests the
			// permission with code 2, which onRequestPermissionsResult routes to startTrack.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				startTrack();
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					showYesNoDialog("", getString(R.string.permissionRationaleLocationTrack), 2, getString(R.string.accept), getString(R.string.deny));
				} else {
					ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 2);
				}
			}
			break;
		case R.id.buttonTest: startTest(); break;
		}
	}
	
	//---------------------------------------------------------------------------------

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.gamma_mode);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.gammaRate);
				
		// antennaView, batteryView and titleView are inherited fields; their tags start as
		// drawable resource ids.
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);
		antennaView.setTag(R.drawable.antenna_none);
		
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
		// When the state check returns anything but the "" literal, the activity finishes here,
		// before the buttons and reading views are bound.
		if (ServiceHelper.checkServiceState(false) != "") {
			finish();
			return;
		}
		
		TextView textView = (TextView)findViewById(R.id.buttonTest);
		textView.setOnClickListener(this);

		textView = (TextView)findViewById(R.id.buttonTrack);
		textView.setOnClickListener(this);
		
		gammaValue =  (TextView)findViewById( R.id.gammaVal );
		gammaUnits = (TextView)findViewById( R.id.gammaUnits );
		
		cpsValue =  (TextView)findViewById( R.id.cpsVal );
		cpsBar = (ProgressBar) findViewById( R.id.cpsBar );
		// updateProgress produces percentages, so the bar's maximum is 100.
		cpsBar.setMax(100);

		rangeMin = (TextView)findViewById( R.id.rangeMin );
		rangeMax = (TextView)findViewById( R.id.rangeMax );
	}
	
	@Override
	public final boolean onOptionsItemSelected( MenuItem item ) {
		switch (item.getItemId()) {
		// Item 7 is the save action added in onCreateOptionsMenu. It copies the model's dose rate
		// and intensity, the current time and the serial number into a GammaResult.
		// SaveGammaActivity reads that from the "gammaResult" extra, and the default title from
		// "name".
		case 7: 
			long time = new Date().getTime();
			GammaReading reading = ServiceHelper.service.model;
			GammaResult result = new GammaResult();
			result.setDoseRate(reading.doseRate);
			result.setIntensity(reading.intensity);
			result.setEndTime(time);
			result.setSerialNumber(ServiceHelper.serialNumber);
			Intent intent = new Intent(); 
			intent.setClass(this, SaveGammaActivity.class);
			intent.putExtra("gammaResult", result);
			intent.putExtra("name", "Gamma " + ServiceHelper.formatDateName(this, time));
			startActivity(intent);
			return true;
		default: return super.onOptionsItemSelected( item );
		}
	}

	@Override
	public final void onPause() {
		// Only the demo controller is stopped, and exceptions from stop are ignored. The reference
		// is kept so that onResume can start it again.
		if (ServiceHelper.demoMode) {
			DeviceController controller = ServiceHelper.fragmentSupport;
			if (controller != null) {
				try {
					controller.running = false;
					controller.stop();
				} catch (Exception e) {
				}
			}
		}
		super.onPause();
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		if (ServiceHelper.checkServiceState(false) != "") {
			finish();
			return;
		}
		// The model is created on demand, so showReading below always has a reading to draw.
		if (ServiceHelper.service.model == null)
			ServiceHelper.service.model = new GammaReading();
		if (ServiceHelper.demoMode) {
			DeviceController controller = ServiceHelper.fragmentSupport;
			if (controller == null) {
				getResources();
				controller = new DeviceController();
				ServiceHelper.fragmentSupport = controller;
				controller.start();
			} else if (!controller.running) {
				controller.start();
			}
		}
		// From here on, the service's messages go to this activity's handler.
		ServiceHelper.service.setHandler(handler);
		
		byte status = ServiceHelper.service.getStatus();
		// Any status other than 1 or 2 is replaced by status 2 and phase 2, and polling restarts.
		// The reading is set to -1 first, so showReading below takes its no-count path, with an
		// empty bar, until new data arrives.
		if (status != 1 && status != 2) {
			ServiceHelper.service.model.doseRate = -1;
			ServiceHelper.service.model.intensity = -1;
			ServiceHelper.service.setStatus((byte) 2);
			ServiceHelper.service.setPhase((byte) 2);
			ServiceHelper.service.startPolling();
		}
		
		// Labels are set here because showReading refreshes them only when the range changes.
		updateRangeLabels();
		GammaReading reading = ServiceHelper.service.model;
		showReading(this, reading.doseRate, reading.intensity);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Id 7 must match the case in onOptionsItemSelected.
		MenuItem item = menu.add(0, 7, 0, R.string.save);
		item.setIcon(android.R.drawable.ic_menu_save);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final void onBackPressed() {  
		// super.onBackPressed is not called, so this method does not finish the activity itself. A
		// TimerAction is scheduled 100 ms after sendInit.
		ServiceHelper.service.sendInit();
		new Timer().schedule(new TimerAction(this, 0), 100L);
	}
	
	//----------------------------------------------------------------------------------------
	// callbacks from dialogs
	
	@Override
	public final void onConfirm(int which) {
		// which is the dialog tag: 0 comes from the dose-rate warning in startTest, 1 from the
		// GPS-settings dialog in startTrack, and 2 from the location-permission rationale in
		// onClick.
		switch (which) {
		case 0: 
			openTestType();
			break;
		case 1:
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, which);
			break;
		case 2:
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, which);
			break;
		}
	}

	/**
	 * Declining any of these dialogs needs no action.
	 */
	@Override
	public final void onCancel() {
	}
	
	//-----------------------------------------------------------------------------------------
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, since each request here asks for a single permission.
		// A denial only shows a Snackbar.
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Snackbar.make(findViewById(R.id.main), R.string.permissionNotGranted, Snackbar.LENGTH_LONG).show();
			return;
		}
		switch (requestCode) {
		// Once the permission is granted, code 1 retries startTest and code 2 retries startTrack.
		case 1: startTest(); break;
		case 2: startTrack(); break;
		}
	}
	
	//------------------------------------------------------------------------------------------------
	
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
