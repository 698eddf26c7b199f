/*
 * Describes one recorded track: its name, description, device serial, time span, point count and
 * highest gamma. It formats these for display and checks in the database whether the track has a
 * point with coordinates. It round-trips through a Parcel using ParcelCreator kind 4, and the
 * Parcel constructor and writeToParcel keep a single field order.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.comm.ServiceHelper;

public class TrackParams implements Parcelable{

	long id, startTime, endTime;
	float gammaMax;
	String name, description, serialNumber;
	int pointsCount;

	public TrackParams() {
	}

	public String getDescription(){
		return description;
	}

	public String getSerialNumber(){
		return serialNumber;
	}

	public float getGammaMax(){
		return gammaMax;
	}

	/**
	 * Builds the dose-rate text and appends the unit chosen for the same value, with a space
	 * between them.
	 */
	public String formatGammaMax(Context context){
		return ServiceHelper.formatDoseRate(gammaMax, context) + " " + ServiceHelper.unitFor(gammaMax, context);
	}

	public long getId(){
		return id;
	}

	public String getName(){
		return name;
	}

	public int getPointsCount(){
		return pointsCount;
	}

	public String formatStartTime(Context context){
		return ServiceHelper.formatDate(context, startTime);
	}

	public String formatEndTime(Context context){
		return ServiceHelper.formatDate(context, endTime);
	}

	/**
	 * Opens a database helper, loads every point of this track by id, and returns true at the
	 * first point whose hasCoordinates is true; an empty track gives false. The database is closed
	 * on both the early return and the final one.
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

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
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
	 * Read order must match writeToParcel: id, name, description, startTime, endTime, serialNumber,
	 * pointsCount, gammaMax.
	 */
	TrackParams(Parcel in) {

        id = in.readLong();
        name = in.readString();
        description = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        serialNumber = in.readString();
        pointsCount = in.readInt();
        gammaMax = in.readFloat();
	}

    public int describeContents() {
        return 0;
	}

	/**
	 * Writes fields in the same order the Parcel constructor reads them; changing one side alone
	 * shifts every later field.
	 */
	public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(description);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeString(serialNumber);
        out.writeInt(pointsCount);
        out.writeFloat(gammaMax);
	}

	public static final Parcelable.Creator CREATOR = new ParcelCreator(4);

}
