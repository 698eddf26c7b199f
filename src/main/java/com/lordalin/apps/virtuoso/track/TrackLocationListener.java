package com.lordalin.apps.virtuoso.track;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.lordalin.apps.virtuoso.sqlite.TrackPoint;

import java.util.Date;

import app.comm.CommService;
import app.comm.GammaReading;
import app.comm.ServiceHelper;

import events.LocationUpdateEvent;
import events.TrackPointEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives location updates from the service.
 * In mode 0 it only updates the current location and notifies subscribers;
 * in any other mode each update also records a new track point.
 */
final class TrackLocationListener implements LocationListener
{
	/**
	 * Read on every update, so changing it takes effect on the next location.
	 */
	public int mode;
	final LocationService service;

	/**
	 * Constructor binds listener to service.
	 * 
	 * @param target Service that owns the listener.
	 * @param mode 0 to update the current location only, otherwise also record points.
	 */
	public TrackLocationListener(final LocationService target, final int mode)
	{ 
		this.mode = mode;
		this.service = target;
		target.touch();
	}

	/**
	 * Any mode other than 1 becomes 0, and the third argument is not used.
	 */
	public TrackLocationListener(final LocationService target, final int mode, final int ignored)
	{
		this(target, mode != 1 ? 0 : 1);
	}

	
	@Override
	public final void onLocationChanged(final Location loc)
	{
		switch (this.mode)
		{
		// Mode 0 records no point, so the timer is left alone.
		case 0:
		{
			this.service.touch();

			// Update location and accuracy
			double latitude = loc.getLatitude(), longitude = loc.getLongitude();
			float accuracy = loc.getAccuracy();
					
			// Current geo position, not the same as current point
			ServiceHelper.service.tracker.updateLastLocation(latitude, longitude, accuracy, (new Date()).getTime());

			// Notify UI
			EventBus.getDefault().post(new LocationUpdateEvent(latitude, longitude, accuracy));
			return;
		}
		default:
		{
			this.service.touch();
			this.service.cancelPoll();
			this.service.schedulePoll();

			double latitude = loc.getLatitude(), longitude = loc.getLongitude();
			float accuracy = loc.getAccuracy();
			// The stored point and the last location share one timestamp.
			long time = (new Date()).getTime();

			// Record a point using the distance interval
			CommService commService = ServiceHelper.service;
			GammaReading model = commService.model;
			// Stored as type 1 with the distance interval as its value; the timed recorder uses
			// type 0 with the time interval.
			TrackPoint tp = commService.tracker.addPoint(this.service.getApplicationContext(),
					latitude, longitude, accuracy, time, model.doseRate, model.intensity, (byte) 1,
					commService.tracker.distanceInterval);
			ServiceHelper.service.tracker.updateLastLocation(latitude, longitude, accuracy, time);

			// Notify UI
			EventBus.getDefault().post(new TrackPointEvent(tp));
			return;
		}
		}
	}
	
	
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{
		// Status and provider changes only touch the service.
		this.service.touch();
	}

	
	@Override
	public final void onProviderEnabled(String provider)
	{
		this.service.touch();
	}

	
	@Override
	public final void onProviderDisabled(String provider)
	{ 	
		this.service.touch();
	}
	
}
