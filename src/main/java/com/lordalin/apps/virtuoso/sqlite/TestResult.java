/*
 * Holds one test result, with its value, margin, unit and type, turns it into display text, and
 * round-trips it through a Parcel using ParcelCreator kind 3.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordalin.apps.virtuoso.R;

import app.comm.ServiceHelper;

public class TestResult implements Parcelable {
	
	float value, margin;
	String unit, type;
	long id, paramsId;

	public TestResult() {
	}

	public String getType() {
		return type;
	}

	/**
	 * Leaves id and paramsId at zero.
	 */
	public TestResult(float value, float margin, String unit, String type) {
		this.value = value;
		this.margin = margin;
		this.unit = unit;
		this.type = type;
	}
	
	/**
	 * Types csSpec and csDER return before unit is read, so only other types need a unit. type
	 * must be non-null, and so must unit for other types, because a switch on a null String
	 * throws. For example, value 137.6 with unit bqL gives "138 " followed by the bqL resource
	 * string.
	 */
	public String formatValue(Context context){
		
		String str = "";
		String unitStr = "";
		
		switch(type){
		case "csSpec":
			// values of 25 or less are shown as an empty string
			if (!(value <= 25))
				str = String.format("%.0f", value) + " " + context.getString(R.string.bqKg); 
			
			return str;
			
		case "csDER":
			str = ServiceHelper.formatDose(value, context);
			return str;
		}
		
		// an unknown unit leaves the unit label empty
		switch(unit){
		case "bqKg":
			unitStr = context.getString(R.string.bqKg); break;
		case "bqL":
			unitStr = context.getString(R.string.bqL); break;
		case "bqM2":
			unitStr = context.getString(R.string.bqM2); break;
		}
		
		str = String.format("%.0f", value) + " " + unitStr;
		return str;
		
	}
	
	/**
	 * Returns false only for normSpecK, normSpecRa and normSpecTh; type must be non-null.
	 */
	public boolean isPlainType(){
		if (type.equals("normSpecK") || type.equals("normSpecRa") || type.equals("normSpecTh"))
			return false;
		
		return true;		
	}
	
    TestResult(Parcel in) {
        id = in.readLong();
        paramsId = in.readLong();
        value = in.readFloat();
        margin = in.readFloat();
        unit = in.readString();
        type = in.readString();
    }
    
    public int describeContents() {
        return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(paramsId);
        dest.writeFloat(value);
        dest.writeFloat(margin);
        dest.writeString(unit);
        dest.writeString(type);
	}	
	
	public static final Parcelable.Creator CREATOR = new ParcelCreator(3);

}
