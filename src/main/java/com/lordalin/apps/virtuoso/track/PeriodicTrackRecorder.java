package com.lordalin.apps.virtuoso.track;

import com.lordalin.apps.virtuoso.sqlite.TrackPoint;

import java.util.Date;

import app.comm.ServiceHelper;

import events.TrackPointEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Records a track point at the last known location on each run
 * and reschedules itself on the service handler using the time interval.
 */
final class PeriodicTrackRecorder implements Runnable
{
	final LocationService service;

	/**
	 * Constructor binds the recorder to the service.
	 * 
	 * @param service Service whose handler runs the recorder.
	 */
	PeriodicTrackRecorder(LocationService service)
	{
		this.service = service;
	}
	

	/**
	 * Records a point even without a current fix. If the last location is missing or stale,
	 * latitude, longitude and accuracy stay -1. The point has type 0, with the time interval as
	 * its value. The interval is read again on every run and is in seconds, so 60 reschedules
	 * after 60000 ms.
	 */
	@Override
	public final void run()
	{
		LocationService s = this.service;
        
        double lat = -1, lon = -1;
        float acc = -1;
		TrackPoint point = ServiceHelper.service.tracker.lastPoint;
        if (point!=null && !point.isStale())
        {
        	lat = point.getLatitude(); 
        	lon = point.getLongitude();
        	acc = point.getAccuracy();
        }
        
        TrackPoint tp = ServiceHelper.service.tracker.addPoint(s.getApplicationContext(), 
        		lat, lon, acc, (new Date()).getTime(), ServiceHelper.service.model.doseRate,
        		ServiceHelper.service.model.intensity, (byte) 0, ServiceHelper.service.tracker.timeInterval);
        
        EventBus.getDefault().post(new TrackPointEvent(tp));

        // Reschedule
		s.handler.postDelayed(this, ServiceHelper.service.tracker.timeInterval*1000);
	}
}
