/*
 * Holds the recording settings of a track: a time interval, a distance interval and whether
 * recording is enabled, along with its own id and a track id. It formats these for display and
 * opens the database to count and check the points that getTrackPoints returns for its id. It
 * round-trips through a Parcel using ParcelCreator kind 6, which takes the default branch there.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordalin.apps.virtuoso.R;

import java.util.ArrayList;

import app.comm.ServiceHelper;

public class TrackSettings implements Parcelable {

	int timeInterval, distanceInterval;
	long id, trackId;
	boolean enabled;

	public TrackSettings() {
	}

	public int getDistanceInterval(){
		return distanceInterval;
	}

	/**
	 * -1 marks an unused distance interval and is shown as the dash resource; any other value,
	 * including 0, is formatted in metres.
	 */
	public String formatDistanceInterval(Context context){
		if (distanceInterval == -1){
			return context.getString(R.string.dash);
		}
		else
			return ServiceHelper.formatMeters(context, distanceInterval);
	}

	public long getId(){
		return id;
	}

	public boolean isEnabled(){
		return enabled;
	}

	public String formatEnabled(Context context){
		return enabled ? context.getString(R.string.enabled) : context.getString(R.string.disabled);
	}

	/**
	 * Loads every point that getTrackPoints returns for this object's id only to take the list
	 * size, then closes the database before returning; an empty result gives 0.
	 */
	public int countPoints(Context context){

		VirtuosoDbHelper db = new VirtuosoDbHelper(context);
		ArrayList<TrackPoint> points = db.getTrackPoints(id);
		int size = points.size();

		db.closeDatabase();

		return size;
	}

	public int getTimeInterval(){
		return timeInterval;
	}

	public String formatTimeInterval(Context context){
		if (timeInterval == -1){
			return context.getString(R.string.dash);
		}
		else
			return ServiceHelper.formatDuration(timeInterval);
	}

	/**
	 * Does the same scan as countPoints but stops at the first point with coordinates, closing the
	 * database on both returns.
	 */
	public boolean hasValidPoint(Context context){

		VirtuosoDbHelper db = new VirtuosoDbHelper(context);
		ArrayList<TrackPoint> points = db.getTrackPoints(id);
		for (TrackPoint point : points){
			if (point.hasCoordinates()){
				db.closeDatabase();
				return true;
			}
		}

		db.closeDatabase();
		return false;
	}

	public void setDistanceInterval(int distanceInterval) {
		this.distanceInterval = distanceInterval;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	/**
	 * Order must match writeToParcel: id, trackId, timeInterval, distanceInterval, then
	 * enabled as a 1/0 int.
	 */
	TrackSettings(Parcel in) {

        id = in.readLong();
        trackId = in.readLong();
        timeInterval = in.readInt();
        distanceInterval = in.readInt();

        enabled = (in.readInt() == 1);
	}

    public int describeContents() {
        return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeLong(trackId);
        out.writeInt(timeInterval);
        out.writeInt(distanceInterval);
        out.writeInt(enabled ? 1 : 0);
	}

	public static final Parcelable.Creator CREATOR = new ParcelCreator(6);
}
