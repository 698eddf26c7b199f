/*
 * Pairs one TrackSettings with its list of points so they can pass through a Parcel.
 */
package com.lordalin.apps.virtuoso.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.TrackSettings;

import java.util.ArrayList;

public class TrackSegment implements Parcelable {
    public TrackSettings settings;
    public ArrayList points;

    public TrackSegment (TrackSettings settings, ArrayList points) {
    	super();
		this.settings = settings;
		this.points = points;
	}

    /**
     * Reads the settings, then the points, in the order writeToParcel writes them.
     * TrackPoint.CREATOR rebuilds each point, so the list must hold TrackPoint items when it is
     * written.
     */
    TrackSegment(Parcel p) {
		this.settings = (TrackSettings) p
				.readParcelable(TrackSettings.class.getClassLoader());
		this.points = new ArrayList();
        p.readTypedList(this.points, TrackPoint.CREATOR);
    }
    
	@Override
	public final int describeContents() { return 0; }

	@Override
	public final void writeToParcel(Parcel p, int flags) {
		p.writeParcelable(this.settings, flags);
		p.writeTypedList(this.points);
	}
	
    public static final Parcelable.Creator CREATOR = new TrackCreator(1);
}
