/*
 * Lets the user name and comment a GammaResult received in the "gammaResult" extra, optionally add
 * a GPS fix, and insert the result into the database through VirtuosoDbHelper. A location is
 * fetched on request. The update button first checks that GPS is on, offering the settings screen
 * if not, then checks the fine-location permission, then starts GPS updates that replace location
 * on each fix. locationRequested and the last location survive recreation through the saved state.
 * Updates are removed in onPause and requested again in onResume while the flag is set.
 */
package com.lordalin.apps.virtuoso;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.google.android.material.snackbar.Snackbar;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;

import dialogs.ConfirmCallback;

public class SaveGammaActivity extends MyAppCompatActivity implements OnClickListener, LocationListener, ConfirmCallback {
	/**
	 * Filled in with the title, the comment and any coordinates just before it is inserted on
	 * save.
	 */
	GammaResult result;
	protected View updateLocationButton;
	protected View updateLocationWaitView;
	protected TextView latText;
	protected TextView lonText;
	protected TextView accuracyText;
	/**
	 * The last fix, from onLocationChanged or from saved state. It stays null until a fix arrives,
	 * and then no coordinates are saved.
	 */
	protected Location location;
	/**
	 * True while the user wants updates. It decides whether the button or the wait view shows, and
	 * whether onResume restarts updates.
	 */
	protected boolean locationRequested;
	/**
	 * Created lazily from the application context by startLocationUpdates. It is null until then,
	 * which is why the remove calls check it.
	 */
	protected LocationManager locationManager;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.save_result);
		
		result = (GammaResult) getIntent().getParcelableExtra("gammaResult");
		if (result == null) {
			finish();
		}
	
		// The default name is set only on a fresh start, so the text the EditText restores after
		// recreation is not overwritten.
		if (savedInstanceState == null) {
			String name = getIntent().getStringExtra("name");
			if (name != null) {
				EditText editName = (EditText)findViewById(R.id.editName);
				editName.setText(name);
			}	
		}
		
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		updateLocationButton = findViewById(R.id.updateLocation);
		updateLocationWaitView = findViewById(R.id.updateLocationWait);
		
		latText = (TextView) findViewById(R.id.lat);
		lonText = (TextView) findViewById(R.id.lon);
		accuracyText = (TextView) findViewById(R.id.accuracy);

		updateLocationButton.setOnClickListener(this);
		findViewById(R.id.updateLocationStop).setOnClickListener(this);

		// The keys match those written in onSaveInstanceState, and each is read only if present.
		if (savedInstanceState != null) {
			if (savedInstanceState.keySet().contains("requestingLocationUpdates"))
				locationRequested = savedInstanceState.getBoolean("requestingLocationUpdates");
			if (savedInstanceState.keySet().contains("location"))
				location = savedInstanceState.getParcelable("location");
		}

		// Both run after the restore, so the wait view and the coordinates match the restored
		// state.
		updateButtons();
		updateLocationViews();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, 1, 0, R.string.save);
		item.setIcon(android.R.drawable.ic_menu_save);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// An empty name shows a Snackbar and falls through to the superclass. Otherwise the
		// comment and any location fix are copied into result, the row is inserted and the
		// database is closed, and the activity finishes with RESULT_OK.
		case 1:
			boolean valid = true;
			EditText editName = (EditText)findViewById(R.id.editName);
			String content = editName.getText().toString();
			if (content.equals("")) {
				Snackbar.make(findViewById(R.id.main), R.string.nameCannotBeEmpty, Snackbar.LENGTH_LONG).show();
				valid = false;
			} else {
				result.setTitle(content);
			}
			if (valid) {	
				EditText editComment= (EditText)findViewById(R.id.editComment);
				result.setComment(editComment.getText().toString());
				if (location != null) {
					result.setLatitude(location.getLatitude());
					result.setLongitude(location.getLongitude());
					result.setAccuracy(location.getAccuracy());
				}
				VirtuosoDbHelper dbHelper = new VirtuosoDbHelper(this);
				dbHelper.insertGammaResult(result);
				dbHelper.closeDatabase();
			}
			if (valid) {
				setResult(RESULT_OK);
				Toast.makeText(this, getText(R.string.dataSaved), Toast.LENGTH_SHORT).show();
				finish();
				return true;
			}
			break;
		// Home shows the not-saved toast through onBackPressed, and the item is then also passed
		// to super.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateButtons() {
		// Only one of the update button and the wait view is visible at a time.
		if (locationRequested) {
			updateLocationButton.setVisibility(View.GONE);
			updateLocationWaitView.setVisibility(View.VISIBLE);
		} else {
			updateLocationButton.setVisibility(View.VISIBLE);
			updateLocationWaitView.setVisibility(View.GONE);
		}
	}

	private void updateLocationViews() {
		// With no fix, the coordinate views keep their current text.
		if (location != null) {
			latText.setText(ServiceHelper.formatLatitude(location.getLatitude(), this));
			lonText.setText(ServiceHelper.formatLongitude(location.getLongitude(), this));
			accuracyText.setText(ServiceHelper.formatWholeMeters(location.getAccuracy(), this));
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Snackbar.make(findViewById(R.id.main), R.string.permissionNotGranted, Snackbar.LENGTH_LONG).show();
    		return;
    	}

    	// Only request code 2, used by checkLocationPermission, starts updates. The flag is set
    	// first so that updateButtons shows the wait view.
    	if (requestCode == 2) {
			locationRequested = true;
			startLocationUpdates();
		}
	}
	
	@Override
	public final void onConfirm(int which) {
		// The GPS-settings dialog is the only dialog here, so any tag opens the location settings.
		// Its tag, 0, comes back as the requestCode.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, which);
	}

	@Override
	public final void onCancel() {
	}
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Whatever the result code, the permission is checked only if GPS is now enabled;
		// otherwise nothing happens.
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			checkLocationPermission();
	}
	
	@Override
	public final void onBackPressed() {
		Toast.makeText(this, getText(R.string.dataNotSaved), Toast.LENGTH_SHORT).show();
		super.onBackPressed();
	}
	
	// -----------------------------------------------------------------------------------------
	// location callback methods
	
	@Override
	public final void onLocationChanged(Location location1) {
		// Each fix replaces the previous one, so the saved coordinates are the latest reading.
		location = location1;
		updateLocationViews();
	}

	/**
	 * Provider and status changes are ignored, and the wait view stays until the user presses
	 * stop.
	 */
	@Override
	public final void onProviderDisabled(String arg) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle arg2) {
	}
	
	/**
	 * Callers set locationRequested first. Fixes are requested from the GPS provider with a 5000
	 * ms minimum interval and a 0 m minimum distance. A SecurityException or
	 * IllegalArgumentException is swallowed, which leaves the wait view showing with no updates.
	 */
	final void startLocationUpdates() { // with permission
		if (locationManager == null) {
			locationManager = (LocationManager) getApplicationContext().getSystemService( Context.LOCATION_SERVICE );
		}
		try {
			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 0, this );
		} catch (SecurityException ex ) {
		} catch (IllegalArgumentException ex ) {
		}
		updateButtons();
	}
	
	public final void checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			locationRequested = true;
			startLocationUpdates();
		} else {
			View view = findViewById(R.id.main);
			// After an earlier denial, an indefinite Snackbar explains the need, and its OK action
			// goes through LocationPermissionClickListener. Otherwise the permission is requested
			// directly with code 2.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				Snackbar snackbar = Snackbar.make(view, R.string.permissionRationaleLocation, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(R.string.OK, new LocationPermissionClickListener(this));
				snackbar.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 2);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Without GPS enabled, dialog tag 0 offers the settings screen, and onActivityResult
		// continues to the permission check.
		case R.id.updateLocation:
			LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showYesNoDialog(
						getString(R.string.gpsSettingsTitle),
						getString(R.string.gpsSettingsMessage), 
						0,
						getString(R.string.titlePrefs), 
						getString(R.string.cancel));
			} else
				checkLocationPermission();
			break;
		case R.id.updateLocationStop:
			// Stopping keeps the last fix, so it is still saved with the result.
			locationRequested = false;
			if (locationManager != null) {
				try {
					locationManager.removeUpdates(this);
				} catch (Exception ex) {
				}
			}
			updateButtons();
			break;
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		// location may be null; a null is stored and is read back as null in onCreate.
		savedInstanceState.putBoolean("requestingLocationUpdates", locationRequested);
		savedInstanceState.putParcelable("location", location);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected final void onStart() {
		super.onStart();
	}

	@Override
	protected final void onPause() {
		super.onPause();
		// Updates are removed but locationRequested stays true, so onResume requests them again.
		if (locationRequested) {
			if (locationManager != null) {
				try {
					locationManager.removeUpdates(this);
				} catch (Exception ex) {
				}
			}
			updateButtons();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (locationRequested) {
			startLocationUpdates();
		}
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}
}
