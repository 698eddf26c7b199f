package com.lordalin.apps.virtuoso.sqlite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.comm.ServiceHelper;

/**
 * Parcelable track header. hasValidPoint reads the database on every call.
 */
public class TrackParams implements Parcelable{

	long id, startTime, endTime;
	float distance;
	String name, description, comment;
	int recordType;

	public TrackParams() {
	}

	public String getDescription(){
		return description;
	}

	public String getComment(){
		return comment;
	}

	public float getDistance(){
		return distance;
	}

	public String formatDistance(Context context){
		return ServiceHelper.formatDoseRate(distance, context) + " " + ServiceHelper.unitFor(distance, context);
	}

	public long getId(){
		return id;
	}

	public String getName(){
		return name;
	}

	public int getRecordType(){
		return recordType;
	}

	public String formatStartTime(Context context){
		return ServiceHelper.formatDate(context, startTime);
	}

	public String formatEndTime(Context context){
		return ServiceHelper.formatDate(context, endTime);
	}

	/**
	 * Opens a helper for this call and closes it on both return paths. Returns true at the first
	 * point with coordinates, and false when the track has no points.
	 */
	public boolean hasValidPoint(Context context){

		VirtuosoDbHelper db = new VirtuosoDbHelper(context);
		ArrayList<TrackPoint> points = db.getTrackPointsByTrackId(id);
		for (TrackPoint point : points){
			if (point.hasCoordinates()){
				db.closeDatabase();
				return true;
			}
		}

		db.closeDatabase();
		return false;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Read order must match writeToParcel: id, name, description, startTime, endTime, comment,
	 * recordType, distance.
	 */
	TrackParams(Parcel in) {

        id = in.readLong();
        name = in.readString();
        description = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        comment = in.readString();
        recordType = in.readInt();
        distance = in.readFloat();
	}

    public int describeContents() {
        return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(description);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeString(comment);
        out.writeInt(recordType);
        out.writeFloat(distance);
	}

	/**
	 * Index 4 makes ParcelCreator build a TrackParams.
	 */
	public static final Parcelable.Creator CREATOR = new ParcelCreator(4);

}
