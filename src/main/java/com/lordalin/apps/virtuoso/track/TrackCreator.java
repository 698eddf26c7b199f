/*
 * Builds Track or TrackSegment instances and arrays from parcels, choosing by the kind fixed at
 * construction: 0 yields Track, and any other value yields TrackSegment.
 */
package com.lordalin.apps.virtuoso.track;

import android.os.Parcel;
import android.os.Parcelable;

// Creators for Parcelable objects

final class TrackCreator implements Parcelable.Creator
{
	public final int kind;


	public TrackCreator(int kind)
	{
		this.kind = kind;
	}
	

	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		switch (kind)
		{
		case 0:
			return new Track(parcel); 
		default:
			return new TrackSegment(parcel);
		}
	}

	@Override
	public final Object[] newArray(int size)
	{
		switch (kind)
		{
		case 0:
			return new Track[size]; 
		default:
			return new TrackSegment[size];
		}
	}
	
}
