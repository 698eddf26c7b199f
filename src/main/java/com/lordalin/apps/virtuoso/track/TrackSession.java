package com.lordalin.apps.virtuoso.track;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.sqlite.TrackParams;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.TrackSettings;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import java.util.ArrayList;

/**
 * Represents currently active tracking in the app.
 * Holds references to track parameters and settings.
 */
public final class TrackSession
{
	public TrackPoint lastPoint;

	public ArrayList points;

	TrackParams params;
	TrackSettings settings;

	int pointCount, unsavedCount;

	public int distanceInterval;
	public int timeInterval;

	public boolean distanceEnabled;
	public boolean timeEnabled;
	public boolean manualEnabled;

	/**
	 * True until the first point is added. Only that first point is passed true to setSegmentStart.
	 */
	boolean firstPoint;
	/**
	 * Holds the highest gammaValue passed to addPoint, starting at 0, and is written to the track
	 * statistics.
	 */
	float maxDoseRate;

	/**
	 * 1 means tracking, and isTracking checks only that value.
	 */
	byte state;

	
	public TrackSession()
	{
		try 	{this.points.clear();} catch (Exception e) {}
		this.points = null;
		this.pointCount = 0;
		this.unsavedCount = 0;

		this.maxDoseRate = 0.0F;
		this.firstPoint = true;

		this.params = null;
		this.settings = null;
		this.state = 0;
		// Starts as an empty point rather than null, so readers can call hasCoordinates before any
		// fix.
		this.lastPoint = new TrackPoint();
	}
	

	/**
	 * Reads tracking preferences and, while a track is active, stores them as track settings in the database.
	 * If points were added since the settings were saved, changed settings are stored as a new record.
	 * @param context Current application context for data source connection.
	 */
	public final void loadSettings(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

		// A disabled time or distance interval is stored as -1. The enabled defaults are 60 and
		// 100.
		this.timeEnabled = p.getBoolean("trackTime", true);
		if (this.timeEnabled)
			this.timeInterval = p.getInt("trackTimeVal", 60);
		else
			this.timeInterval = -1;
		
		this.distanceEnabled = p.getBoolean("trackDistance", true);
		if (this.distanceEnabled)
			this.distanceInterval = p.getInt("trackDistanceVal", 100);
		else
			this.distanceInterval = -1;

		this.manualEnabled = p.getBoolean("trackManual", true);
		
		// Settings go to the database only while a track is active.
		if (this.params!=null)
		{
			VirtuosoDbHelper dbh = null;
			
			if (this.settings==null)
			{
				this.settings = new TrackSettings();
				this.settings.setEnabled(this.manualEnabled);
				this.settings.setTimeInterval(this.timeInterval);
				this.settings.setDistanceInterval(this.distanceInterval);
				// The first call for a track inserts a settings row and keeps its id for the
				// points that follow.
				this.settings.setTrackId(this.params.getId());

				dbh = new VirtuosoDbHelper(context);
				long id = dbh.insertTrackSettings(this.settings);
				this.settings.setId(id);
			}
			else
			{
				// Unchanged settings skip the database entirely.
				if (this.settings.getTimeInterval()==this.timeInterval &&
					this.settings.getDistanceInterval()==this.distanceInterval &&
					this.settings.isEnabled()==this.manualEnabled)
					return;

				this.settings.setEnabled(this.manualEnabled);
				this.settings.setTimeInterval(this.timeInterval);
				this.settings.setDistanceInterval(this.distanceInterval);				

				// With no points since the last save, the existing row is updated in place.
				// Otherwise a new row is inserted, so points already saved keep the settings they
				// were recorded under, and the counter restarts.
				if (this.unsavedCount==0)
				{
					dbh = new VirtuosoDbHelper(context);
					dbh.updateTrackSettings(this.settings);
				}
				else
				{
					dbh = new VirtuosoDbHelper(context);
					long id = dbh.insertTrackSettings(this.settings);
					this.settings.setId(id);
					dbh.closeDatabase();
					this.unsavedCount = 0;
					return;
				}
			}

			dbh.closeDatabase();
		}
	}

	
	/**
	 * @return True if the session state is tracking, false otherwise.
	 */
	public final boolean isTracking()
	{
		return (this.state==1);
	}

	
	/**
	 * Creates new point in currently active track, saves it to database and updates the track statistics.
	 * 
	 * @param context Context for the database connection.
	 * @param latitude Latitude of the point.
	 * @param longitude Longitude of the point.
	 * @param time Time of the point.
	 * @return Saved point.
	 */
	public final synchronized TrackPoint addPoint(Context context, double latitude, double longitude, float accuracy,
			long time, float gammaValue, short cps, byte pointType, int typeValue)
	{
		// Basic data
		this.pointCount++;
		// pointCount numbers the point name: params named "Walk" and a third point give "Walk#3".
		// unsavedCount tells loadSettings that points exist under the current settings.
		this.unsavedCount++;

		TrackPoint tp = new TrackPoint();
		tp.setLocation(latitude, longitude, accuracy, time);
		tp.setGamma(gammaValue, cps);

		// Statistics
		tp.setName(this.params.getName() + '#' + this.pointCount);
		// Needs params and settings set through loadSettings during an active track. The point
		// stores the id of the settings row in effect when it was recorded.
		tp.setSettingsId(this.settings.getId());
		tp.setSegmentStart(this.firstPoint);

		tp.setRecordType(pointType);
		tp.setRecordValue(typeValue);
		this.firstPoint = false;

		if (gammaValue>this.maxDoseRate)
			this.maxDoseRate = gammaValue;
		
		// Save it
		VirtuosoDbHelper dbh = new VirtuosoDbHelper(context);

		long id = dbh.insertTrackPoint(tp);
		tp.setId(id);

		dbh.updateTrackStats(this.params.getId(), this.pointCount, this.maxDoseRate, time);
		dbh.closeDatabase();

		// Added to the list only after the insert, so every listed point has its database id.
		this.points.add(tp);

		return tp;
	}
	
	/**
	 * Thread-safe update of the last received location. Called from location listener.
	 * 
	 * @param latitude Latitude in degrees.
	 * @param longitude Longitude in degrees.
	 * @param accuracy Location accuracy.
	 * @param time Time location was received.
	 */
	public final synchronized void updateLastLocation(double latitude, double longitude, float accuracy, long time)
	{
		// Changes the shared lastPoint object in place, so every holder of it sees the new values.
		// It is synchronized together with addPoint.
		lastPoint.setLatitude(latitude);
		lastPoint.setLongitude(longitude);
		lastPoint.setAccuracy(accuracy);
		lastPoint.setTime(time);
	}
}
