/*
 * Bundles a track's TrackParams with its segments so they can pass through a Parcel, and renders
 * the params as an HTML summary.
 */
package com.lordalin.apps.virtuoso.track;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TrackParams;

import java.util.ArrayList;

public class Track implements Parcelable {
    public TrackParams params;
    public ArrayList segments;

    public Track(TrackParams params, ArrayList segments) {
		this.params = params;
		this.segments = segments;
	}

	/**
	 * Reads in the order writeToParcel writes: params first, then a typed list. Because
	 * TrackSegment.CREATOR rebuilds each item, the written items must be TrackSegment.
	 */
	Track(Parcel p) {
		this.params = (TrackParams) p
				.readParcelable(TrackParams.class.getClassLoader());
		this.segments = new ArrayList();
		p.readTypedList(this.segments, TrackSegment.CREATOR);
	}
    
	@Override
	public final int describeContents() { return 0; }

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.params, flags);
		dest.writeTypedList(this.segments);
	}
	
	public static final Parcelable.Creator CREATOR = new TrackCreator(0);

    /**
     * Builds black-text HTML with the bold name, a comment line only when the description is
     * non-empty, start and stop times, the app name with the serial number, the point count and
     * the maximum gamma, all taken from params.
     */
    public final String toHtml(Context context) {
    	String text = "<font color=\"black\"><big><b>" + this.params.getName() + "</b></big>";
    	String comment = this.params.getDescription();
    	if (!comment.equals("")) {
    		StringBuilder commentBuilder = new StringBuilder("<b>");
    		commentBuilder.append(context.getString(R.string.comment)).append("</b> ");
    		text += commentBuilder.append(this.params.getDescription()).append("<br>").toString();
    	}
    	text += "<p><b>" + context.getString(R.string.startDTStringTitle) + "</b> " + this.params.formatStartTime(context) + 
    			"<br><b>" + context.getString(R.string.stopDTStringTitle) + "</b> " + this.params.formatEndTime(context) + "</p>" +
    			"<p><b>" + context.getString(R.string.app_name) + "</b> #" + this.params.getSerialNumber() + "</p>" +
	            "<p><b>" + context.getString(R.string.pointsTitle) + "</b> " + Integer.toString(this.params.getPointsCount()) + "<br>" +
	            "<b>" + context.getString(R.string.gammaMaxTitle) + "</b> " + this.params.formatGammaMax(context) + "</p></font>";
		return text;
    }
}
