/*
 * Serves as the shared Parcelable.Creator for seven parcelable types, choosing the type by the
 * kind number fixed when the creator is built; TestResult passes 3, TrackParams 4, TrackPoint 5
 * and TrackSettings 6.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator
{
    /**
     * Hands the parcel to the chosen type's Parcel constructor; any kind outside 0 to 5, such as
     * 6, falls to the default branch and builds a TrackSettings.
     */
    public Object createFromParcel(Parcel parcel)
    {
        switch(kind)
        {
        case 0:
            return new GammaResult(parcel);
        case 1:
            return new Test(parcel);
        case 2:
            return new TestParams(parcel);
        case 3:
            return new TestResult(parcel);
        case 4:
            return new TrackParams(parcel);
        case 5:
            return new TrackPoint(parcel);
        default:
            return new TrackSettings(parcel);
        }
    }

    public Object[] newArray(int i)
    {
        switch(kind)
        {
        case 0:
            return new GammaResult[i];
        case 1:
            return new Test[i];
        case 2:
            return new TestParams[i];
        case 3:
            return new TestResult[i];
        case 4:
            return new TrackParams[i];
        case 5:
            return new TrackPoint[i];
        default:
            return new TrackSettings[i];
        }
    }

    // selects which Parcelable type this creator builds
    public final int kind;

    public ParcelCreator(int i)
    {
    	super();
        kind = i;
    }
}
