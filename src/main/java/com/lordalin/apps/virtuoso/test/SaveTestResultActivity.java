/*
 * Lets the user name and annotate a finished test, optionally attach a GPS position, and store the
 * test with its results in the local database. The TestParams object and the result list arrive as
 * intent extras. LocationManager delivers fixes to this activity as listener. The update button
 * either offers the GPS settings when the provider is off, or goes through the permission check,
 * and startLocationUpdates registers for fixes. requestingLocationUpdates decides whether the
 * update button or the wait view is visible. The flag and the last location survive recreation
 * through the instance-state bundle. Updates are removed in onPause and requested again in
 * onResume. The Save menu item writes everything through VirtuosoDbHelper and returns RESULT_OK.
 */
package com.lordalin.apps.virtuoso.test;

import android.Manifest;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordalin.apps.virtuoso.MyAppCompatActivity;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TestParams;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;

import dialogs.ConfirmCallback;

public class SaveTestResultActivity
	extends MyAppCompatActivity implements View.OnClickListener,
		LocationListener, ConfirmCallback
{
	/**
	 * Request code passed to requestPermissions. onRequestPermissionsResult starts updates only
	 * when this code comes back.
	 */
	private final int REQUEST_REQUIRE_LOCATION = 2;

	/**
	 * Provides GPS location updates:
	 */
	protected LocationManager locationManager;

	/** 
	 * Represents a geographical location.
	 */
	protected Location location;
	
	/**
	 * Tracks the status of the location updates request:
	 */
	protected boolean requestingLocationUpdates;
	
	/**
	 * UI Widgets:
	 */
	protected TextView latView;
	protected TextView lonView;
	protected TextView accuracyView;
	protected View updateLocationButton;
	protected View updateLocationWaitView;
	
	/**
	 * Both testParams and testResults come from the starting intent. testParams gets its name,
	 * comment and location filled in just before it is saved together with testResults.
	 */
	TestParams testParams;
	ArrayList testResults;
	
	
	/**
	 * While updates are requested, the start button is hidden and the wait view is shown, and the
	 * reverse otherwise. Call this after every change of requestingLocationUpdates.
	 */
	private void updateLocationViews()
	{
		if (requestingLocationUpdates)
		{
			updateLocationButton.setVisibility(View.GONE);
			updateLocationWaitView.setVisibility(View.VISIBLE);
		}
		else 
		{
			updateLocationButton.setVisibility(View.VISIBLE);
			updateLocationWaitView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With no fix yet, the three text views keep their current text. Otherwise latitude, longitude
	 * and accuracy are formatted through ServiceHelper helpers.
	 */
	private void showLocation()
	{
		if (location != null)
		{
			latView.setText(ServiceHelper.formatLatitude(location.getLatitude(), 
				SaveTestResultActivity.this));
			lonView.setText(ServiceHelper.formatLongitude(location.getLongitude(), 
				SaveTestResultActivity.this));
			accuracyView.setText(ServiceHelper.formatWholeMeters(location.getAccuracy(),
				SaveTestResultActivity.this));
		}
	}
	
	/**
	 * Starts location updates if Fine Location permission is granted,
	 * otherwise shows a rationale or requests the permission.
	 */
	public final void checkLocationPermission()
	{
		// When permission is already granted, the flag is set and updates start at once.
		if (ContextCompat.checkSelfPermission(SaveTestResultActivity.this, 
			Manifest.permission.ACCESS_FINE_LOCATION) == 
				PackageManager.PERMISSION_GRANTED)
		{
			requestingLocationUpdates = true;
			startLocationUpdates();
		}
		else
		{
			// Display a SnackBar with a button to request the missing permission
			// if a rationale should be shown:
			View layout = findViewById(R.id.main);
			// When a rationale should be shown, an indefinite snackbar explains the need, and its
			// OK action is handled by LocationPermissionClickListener. Otherwise the system
			// permission dialog is requested directly, and the answer arrives in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(SaveTestResultActivity.this, 
				Manifest.permission.ACCESS_FINE_LOCATION))
			{
				Snackbar snackbar = Snackbar.make(layout, R.string.permissionRationaleLocation, 
					Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(R.string.OK, new LocationPermissionClickListener(SaveTestResultActivity.this));
				snackbar.show();
			}
			else
			{
				// Request the permission:
				ActivityCompat.requestPermissions(SaveTestResultActivity.this, 
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 
						REQUEST_REQUIRE_LOCATION);
			}
		}
	}

	/**
	 * Requests start of location updates.
	 */
	final void startLocationUpdates()
	{
		// The manager is fetched once and kept, so onPause and the stop button remove updates from
		// the same instance this listener was registered with.
		if (locationManager == null)
			locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		try
		{
			// Asks the GPS provider for fixes at most every 5000 ms with no minimum distance,
			// delivered to onLocationChanged. A SecurityException or an IllegalArgumentException
			// is swallowed without clearing the flag, so the wait view is still shown afterwards.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
				5000, 0, this);	// once per 5 s
		}
		catch (SecurityException excp)
		{
			// Caller should have already checked for permissions
		}
		catch (IllegalArgumentException excp)
		{
			// Gps is not supported on this device
			excp.getMessage();
		}
		updateLocationViews();
	}
	
	
	// Handler for click events:
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// When GPS is disabled, a confirm dialog with action id 0 offers the settings. onConfirm
		// opens them, and onActivityResult checks the provider again when the user returns.
		case R.id.updateLocation:
			LocationManager manager = (LocationManager)getSystemService(
				Context.LOCATION_SERVICE);
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				// GPS provider is disabled, prompt:
		        showConfirmDialog(getString(R.string.gpsSettingsTitle), 
		        	getString(R.string.gpsSettingsMessage), 0, 
		        		getString(R.string.titlePrefs), getString(R.string.cancel));
			}
			else checkLocationPermission();
			break;
			
		// Clearing the flag first means onPause and onResume leave updates alone until the user
		// starts them again. Any exception from removeUpdates is ignored.
		case R.id.updateLocationStop:
			requestingLocationUpdates = false;
			if (locationManager != null)
			{
				try 
				{
					locationManager.removeUpdates(this);
				}
				catch (Exception excp)
				{
				}
			}
			updateLocationViews();
		}
	}

	
	@Override

	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.save_result);

		// Retrieve parameters:
		testParams = getIntent().getParcelableExtra("testParams");
		testResults = getIntent().getParcelableArrayListExtra("testResults");
		// finish() does not stop this method, so the views below are still set up even when an
		// extra is missing.
		if ((testParams == null) || (testResults == null))
			finish();
		
		// Retrieve model name if passed:
		if (savedInstanceState == null)
		{
			// The name is prefilled only on a fresh start. After recreation, the field keeps the
			// state the framework restored.
			String model = getIntent().getStringExtra("name");
			if (model != null)
				((EditText)findViewById(R.id.editName)).setText(model);
		}

		// Draw toolbar:
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Set UI pointers:
		updateLocationButton = findViewById(R.id.updateLocation);
		updateLocationWaitView = findViewById(R.id.updateLocationWait);
		latView = (TextView)findViewById(R.id.lat);
		lonView = (TextView)findViewById(R.id.lon);
		accuracyView = (TextView)findViewById(R.id.accuracy);

		// Set listeners:
		updateLocationButton.setOnClickListener(this);
		findViewById(R.id.updateLocationStop).setOnClickListener(this);

		// Update values using data stored in the Bundle.
		if (savedInstanceState != null) 
		{
			// Check savedInstanceState to see if the location updates are being requested:
			if (savedInstanceState.keySet().contains("requestingLocationUpdates"))
				requestingLocationUpdates = savedInstanceState.
					getBoolean("requestingLocationUpdates");

			// Check savedInstanceState to see if the location is stored:
			if (savedInstanceState.keySet().contains("location"))
				location = savedInstanceState.getParcelable("location");
		}
		
		// Show passed values:
		updateLocationViews();
		// Both calls run after the saved flag and location are restored, so a recreated screen
		// shows the last fix and the matching button state. Updates restart in onResume.
		showLocation();
	}

	
	@Override
	
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem miSave;
		// Item id 1 is matched in onOptionsItemSelected. SHOW_AS_ACTION_ALWAYS keeps the save icon
		// on the toolbar.
		miSave = menu.add(0, 1, 0, R.string.save);
		miSave.setIcon(android.R.drawable.ic_menu_save);
		miSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  
 	  	return super.onCreateOptionsMenu(menu);
	}


	@Override

	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Up navigation goes through onBackPressed, so the not-saved toast appears here too.
			onBackPressed();
			break;

		case 1:
			boolean saved = true;
			String modelName = ((EditText)findViewById(R.id.editName)).
				getText().toString();
			// An empty name blocks saving and keeps the screen open. A name of only spaces is not
			// empty and is accepted.
			if (modelName.equals(""))
			{
				Snackbar.make(findViewById(R.id.main), 
					R.string.nameCannotBeEmpty, Snackbar.LENGTH_LONG).show();
				saved = false;
			}
			else
			{
				// Build complete parameters object except for test results:
				testParams.setTitle(modelName);
				testParams.setComment(((EditText)findViewById(R.id.editComment)).
					getText().toString());

				// Save current location, if set:
				if (location != null)
				{
					// Coordinates and accuracy are written only when a fix exists. Otherwise
					// testParams keeps whatever values it arrived with.
					testParams.setLatitude(location.getLatitude());
					testParams.setLongitude(location.getLongitude());
					testParams.setAccuracy(location.getAccuracy());
				}
	
				// Save to persistent storage:
				VirtuosoDbHelper db = new VirtuosoDbHelper(this);
				// The helper is created for this single insert and closed right after it.
				db.insertTestParamsWithResults(testParams, testResults);
				db.closeDatabase();
			}
			
			if (saved)
			{
				// RESULT_OK tells the caller the data was stored. The back path never calls
				// setResult, so it leaves the default canceled result.
				setResult(RESULT_OK);
				Toast.makeText(this, getText(R.string.dataSaved), Toast.LENGTH_SHORT).show();
				finish();
			}
			break;

		default:
			// Returning false for other items lets the framework handle them.
			return false;
		}
		return true;
	}


	@Override

	protected final void onStart()
	{
		super.onStart();
	}


	@Override

	protected final void onStop()
	{
		super.onStop();
	}


	@Override

	public final void onResume()
	{
		super.onResume();
		// Updates restart only if they were running before the pause or before recreation.
		if (requestingLocationUpdates)
			startLocationUpdates();
	}


	@Override

	protected final void onPause()
	{
		// Stop location updates to save battery:
		super.onPause();
		// removeUpdates is called, but the flag stays true, so onResume restarts tracking.
		// Exceptions are ignored.
		if (requestingLocationUpdates)
		{
			if (locationManager != null)
			{
				try 
				{
					locationManager.removeUpdates(this);
				}
				catch (Exception excp)
				{
				}
			}
			updateLocationViews();
		}
	}


	@Override

	public final void onRequestPermissionsResult(int requestCode, String[] permissions, 
		int[] grantResults)
	{
		// An empty grantResults array, which occurs when the request is interrupted, is treated as
		// a denial.
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			Snackbar.make(findViewById(R.id.main), 
				R.string.permissionNotGranted, Snackbar.LENGTH_LONG).show();
		}
		else
		{
			// Permission has been granted, start location tracking:
			if (requestCode == REQUEST_REQUIRE_LOCATION)
			{
				requestingLocationUpdates = true;
				startLocationUpdates();
			}
		}
	}

	
	@Override
	
	public final void onConfirm(int actionId)
	{
		// actionId is the 0 passed to showConfirmDialog in onClick, reused here as the request
		// code.
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 
			actionId);
	}
	
	@Override
	
	public final void onCancel()
	{
	}
	
	
	@Override
	 
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result code and request code are not checked. If GPS is enabled on return, the
		// permission check runs again.
		LocationManager locationManager = (LocationManager)getSystemService(
			Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			checkLocationPermission();
		}
	}


	@Override

	public final void onBackPressed()
	{
		Toast.makeText(this, getText(R.string.dataNotSaved), Toast.LENGTH_SHORT).show();
		super.onBackPressed();
	}
	
	
	@Override
	
	public final void onLocationChanged(Location location)
	{
	    // Report to the UI that the location was updated:
	    this.location = location;
	    // Each new fix replaces the stored location, and that stored location is what Save writes.
	    showLocation();
	}

	@Override
	
	public final void onProviderDisabled(String provider)
	{
	}

	@Override
	
	public final void onProviderEnabled(String provider)
	{
	}

	@Override
	
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	
	@Override

	public final void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putBoolean("requestingLocationUpdates", 
			requestingLocationUpdates);
		// location may be null. onCreate restores it only when the key exists, and getParcelable
		// then gives null back.
		savedInstanceState.putParcelable("location", location);
		super.onSaveInstanceState(savedInstanceState);
	}
}
