/*
 * Keeps GPS updates and the timed recording task running for a track outside the activity.
 * onStartCommand registers with EventBus, creates the handler and LocationManager, and on the
 * first start only registers a GPS listener with a one-second interval. RedrawEvent, posted when
 * recording starts or resumes, moves the service to the foreground and starts the optional
 * distance listener and timer. PauseEvent undoes those steps, and onDestroy removes everything.
 */
package com.lordalin.apps.virtuoso.track;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.comm.CommService;
import app.comm.ServiceHelper;

import events.PauseEvent;
import events.RedrawEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends Service {
    final String className = LocationService.class.getName();

    protected LocationManager locationManager;
    protected TrackLocationListener gpsListener, updateListener;
    Handler handler;

    /**
     * Posted on handler by schedulePoll and removed by cancelPoll.
     */
    private Runnable pollTask = new PeriodicTrackRecorder(this);

    @Override
    public final void onCreate() {
    	CommService service = ServiceHelper.service;
    	// Creates the session when the service starts before anything else has made one.
    	if (service.tracker == null) {
        	service.tracker = new TrackSession();
            ServiceHelper.service.tracker.loadSettings(this);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
        // A second start while the service runs must not register again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        if (this.handler == null)
            this.handler = new Handler();
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) getApplicationContext()
                    .getSystemService(LOCATION_SERVICE);
        } 

        // gpsListener is assigned before the request, so even a failed request makes later starts
        // return here.
        if (this.gpsListener != null)
            return Service.START_NOT_STICKY;
        this.gpsListener = new TrackLocationListener(this, 0, 0);
        try {
        	this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this.gpsListener);
        } catch (SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        	ex.getMessage();
        }

        return Service.START_NOT_STICKY; // process killed by OS will not restart
    }

    /*
     * It is called when track recording starts or resumes
     */
    @Subscribe
    public void onEvent(RedrawEvent event) {
		// Below API 29 startForeground is called directly. Otherwise it also names the location
		// service type.
		if (Build.VERSION.SDK_INT < 29) {
	        this.startForeground(1, ServiceHelper.getForegroundNotification(this));
		} else {
			this.startForeground(1, ServiceHelper.getForegroundNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
		}
    	// minTime is 0 and minDistance is distanceInterval metres. Each event makes a new
    	// listener; the previous one is removed only by PauseEvent or onDestroy.
    	if (ServiceHelper.service.tracker.distanceEnabled) {
            this.updateListener = new TrackLocationListener(this, 1, 0);
            try {
            	this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, ServiceHelper.service.tracker.distanceInterval, this.updateListener);
            } catch (SecurityException ex) {
            } catch (IllegalArgumentException ex) {
            	ex.getMessage();
            }
    	}
    	this.schedulePoll();
    }
    
    /**
     * Posts pollTask once after timeInterval seconds; for example, 30 becomes 30000 ms. handler
     * must already exist from onStartCommand.
     */
    final void schedulePoll() {
    	TrackSession tracker = ServiceHelper.service.tracker;
    	if (tracker.timeEnabled)
            this.handler.postDelayed(this.pollTask,
            		tracker.timeInterval * 1000);
    }
    
    /** Called by the listeners on every callback; nothing to do. */
    final void touch() {
    }

    final void cancelPoll() {
    	this.handler.removeCallbacks(this.pollTask);
    }
    
    /*
     * It is called when Pause button was pressed
     */
    @Subscribe
    public void onEvent(PauseEvent event) {
    	this.cancelPoll();
    	if (this.locationManager != null && this.updateListener != null) {
	    	try {
				this.locationManager.removeUpdates(this.updateListener);
			} catch (Exception ex) {
			}
    	}
        // Passing true also removes the foreground notification.
        this.stopForeground(true);
    }

    @Override
    public final void onDestroy() {
        // Unregisters, then removes both listeners and any pending task; each removal swallows its
        // exceptions.
        EventBus.getDefault().unregister(this);
    	if (this.locationManager != null && this.updateListener != null) {
	    	try {
				this.locationManager.removeUpdates(this.updateListener);
			} catch (Exception ex) {
			}
    	}
    	this.cancelPoll();
    	if (this.locationManager != null) {
	    	try {
	    		this.locationManager.removeUpdates(gpsListener);
			} catch (Exception ex) {
			}
    	}
        super.onDestroy();
    }
}
