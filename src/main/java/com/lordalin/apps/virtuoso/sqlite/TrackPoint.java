/*
 * Models one point of a track: when and where it was taken, the gamma dose rate and counts per
 * second measured there, and how it was recorded. It turns these into map marker icons, icon names
 * and an HTML description built from ServiceHelper formatters and string resources. It round-trips
 * through a Parcel using ParcelCreator kind 5. The no-arg constructor sets -1 sentinels that
 * hasCoordinates and the record-type labels rely on.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.lordalin.apps.virtuoso.R;

import java.util.Date;

import app.comm.ServiceHelper;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class TrackPoint implements Parcelable {

	long id, time, settingsId;
	float accuracy, doseRate;
	String name, comment;
	double latitude, longitude;
	short cps;

	boolean segmentStart;
	int recordValue;
	byte recordType;

	public String formatDoseRate(Context context){
		return ServiceHelper.formatDoseRate(doseRate, context) +  " " + ServiceHelper.unitFor(doseRate, context);
	}
	
	/**
	 * Compares the point's time with the current clock in milliseconds; a point taken 2500 ms ago
	 * is stale, and one taken exactly 2000 ms ago is not.
	 */
	public boolean isStale(){
		long now = new Date().getTime();
		
		if (now - time > 2000L)
			return true;
		else
			return false;
			
	}
	
	public void setRecordType(byte recordType) {
		this.recordType = recordType;
	}
	
	public void setRecordValue(int recordValue) {
		this.recordValue = recordValue;
	}
	
	public void setSegmentStart(boolean segmentStart){
		this.segmentStart = segmentStart;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setSettingsId(long settingsId) {
		this.settingsId = settingsId;
	}

	public void setGamma(float doseRate, short cps) {
		this.doseRate = doseRate;
		this.cps = cps;
	}

	/**
	 * Sets accuracy and time together with the position, so a later hasCoordinates check also sees
	 * the new accuracy.
	 */
	public void setLocation(double latitude, double longitude, float accuracy, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.time = time;
	}

	public String formatCps(FragmentActivity activity){
		return ServiceHelper.formatCps(activity, cps);
	}

	public String formatTime(Context context){
		return ServiceHelper.formatDate(context, time);
	}	
	
	public float getAccuracy() {
		return accuracy;
	}

	public double getLatitude(){
		return latitude;
	}
	
	public double getLongitude(){
		return longitude;
	}
	
	public String getName(){
		return name;
	}
	
	public String getComment(){
		return comment;
	}
	
	public long getId(){
		return id;
	}
	
	public long getSettingsId(){
		return settingsId;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTime(long time) {	
		this.time = time;
	}

	public void setLatitude(double latitude){
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude){
		this.longitude = longitude;
	}

	/**
	 * Colour bands by cps: below 200 green, 200 to 999 yellow, 1000 and above red.
	 * getIconName uses the same bounds, so keep them in step.
	 */
	public BitmapDescriptor getMarkerIcon() {

		BitmapDescriptor b;

		if (cps < 200)
			b = BitmapDescriptorFactory.fromResource(R.drawable.marker_green);
		else if (cps < 1000)
			b = BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow);
		else
			b = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);

		return b;
	}

	/**
	 * Returns a name for the colour band. Because cps is a short, 999 gives yellowIcon, 1000
	 * through 32767 give redIcon, and negative counts fall in the green band.
	 */
	public String getIconName() {

		String iconName;

		if (cps < 200)
			iconName = "greenIcon";
		else if (cps < 1000)
			iconName = "yellowIcon";
		else
			iconName = "redIcon";

		return iconName;
	}
	
	/**
	 * Treats -1 as unset for latitude, longitude and accuracy, the values the no-arg constructor
	 * stores. The point counts as located if any one of the three differs, so latitude 45.1 with
	 * the other two at -1 still returns true.
	 */
	public boolean hasCoordinates(){
		
		if (latitude != -1 || longitude != -1 || accuracy != -1)
			return true;
		else 
			return false;
	}
	
	public TrackPoint() {
		comment = "";
		name = "";
		accuracy = -1;
		latitude = longitude = -1;
		
		recordType = -1;
	}

    /**
     * Builds an HTML fragment with the dose rate, name, the comment only when non-empty,
     * longitude, latitude, time and record type. It then adds a value line, headed by the
     * record-type label, only when getRecordValueLabel gives text. comment must be non-null
     * because equals is called on it.
     */
    public String describe(Context context){
    	
    	String out = "<font color=\"black\"><big><b>" + formatDoseRate(context) + "</b></big><br><b>" + name + "</b><br>";
    	
    	//testo commento <br> o none
    	if (!comment.equals("")){
    		out += "<b>" + context.getString(R.string.comment) + "</b> " + comment + "<br>";
    	}
    	
    	out += "<p>";
    	
    	out += "<nobr><b>" + context.getString(R.string.lon) + "</b> " + ServiceHelper.formatLongitude(longitude, context) + "</nobr><br>" +    			
    			"<nobr><b>" + context.getString(R.string.lat) + "</b> " + ServiceHelper.formatLatitude(latitude, context) + "</nobr>" + "<br>" +
    			"<b>" + context.getString(R.string.dtStringTitle) + "</b> " + formatTime(context) + "<br>";       			
    	
    	String recordTypeLabel = getRecordTypeLabel(context);
    	
    	out += "<b>" + context.getString(R.string.recTypeTitle) + "</b> " + recordTypeLabel + "<br>";
    	
    	String recordValueLabel = getRecordValueLabel(context);

    	if (!recordValueLabel.equals(""))
        	out += "<b>" + recordTypeLabel + "</b> " + getRecordValueLabel(context);
    	
    	
    	out += "</p></font>";
    	
    	return out;
    	
    }
    
    /**
     * Maps record types 0, 1 and 2 to the time, distance and manual labels; the default -1 from
     * the no-arg constructor, or any other value, gives an empty label.
     */
    public String getRecordTypeLabel(Context context){
    	
    	String label;
    	
    	switch(recordType){
		case 0:
			label = context.getString(R.string.trackRecordTimeVal); break;
		case 1:
			label = context.getString(R.string.trackRecordDistanceVal); break;
		case 2:
			label = context.getString(R.string.trackRecordManual); break;
		default:
			label = ""; break;
    	}    	

    	return label;
    }
    
    /**
     * Only the time and distance types carry a value, formatted as a duration or in metres. Manual
     * and unset types give an empty string, so describe leaves out the value line.
     */
    public String getRecordValueLabel(Context context){
    	String label = "";
    	
    	switch(recordType){
		case 0:
			label = ServiceHelper.formatDuration(recordValue); break;
		case 1:
			label = ServiceHelper.formatMeters(context, recordValue); break;
		default:
			label = ""; break;
    	}
    	
    	return label;
    }
    
    /**
     * Order must match writeToParcel. cps travels as an int and is narrowed back to short,
     * and segmentStart travels as a 1/0 int.
     */
    TrackPoint(Parcel in) {
        id = in.readLong();            
        name = in.readString();
        comment = in.readString();
        time = in.readLong();
        doseRate = in.readFloat();
        cps = (short)in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();
        settingsId = in.readLong();
        
        segmentStart = in.readInt() == 1;
        recordType = in.readByte();
        recordValue = in.readInt();
	}
        
    public int describeContents() {
        return 0;
	}

	/**
	 * Writes cps through writeInt and segmentStart as 1 or 0, matching the cast and comparison in
	 * the Parcel constructor; any reordering here must be mirrored there.
	 */
	public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);        
        out.writeString(name);
        out.writeString(comment);
        out.writeLong(time);
        out.writeFloat(doseRate);
        out.writeInt(cps);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(accuracy);
        out.writeLong(settingsId);
        out.writeInt(segmentStart?1:0);
        out.writeByte(recordType);
        out.writeInt(recordValue);        
	}	
	
	public static final Parcelable.Creator CREATOR = new ParcelCreator(5);
		
}
