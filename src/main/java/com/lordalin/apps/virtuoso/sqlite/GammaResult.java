/*
 * Holds one stored gamma reading: dose rate, count intensity, end time, place and the device
 * serial number, together with a title and a comment. It formats itself for display through
 * ServiceHelper formatters: an HTML description, dose rate text, and a map marker or icon name
 * whose colour is chosen by intensity thresholds. It moves between components as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.lordalin.apps.virtuoso.R;

import app.comm.ServiceHelper;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class GammaResult implements Parcelable {
    long id;
    String title = "";
    String comment = "";
    long endTime;
    float doseRate;
    short intensity;
    double latitude;
    double longitude;
    /**
     * -1 marks an accuracy that was never set; hasLocation checks it.
     */
    float accuracy = -1;
    String serialNumber;

    public GammaResult() {
        // -1 marks coordinates that were never set, for hasLocation to detect.
        latitude = longitude = -1;
    }

    public final void setIntensity(short intensity) {
        this.intensity = intensity;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setDoseRate(float doseRate) {
        this.doseRate = doseRate;
    }

    public final float getAccuracy() {
        return accuracy;
    }

    public final String getComment() {
        return comment;
    }

    public final String getIntensityText(FragmentActivity activity) {
        return ServiceHelper.formatCps(activity, intensity);
    }

    public final String getEndTimeText(Context context) {
        return ServiceHelper.formatDate(context, endTime);
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final long getId() {
        return id;
    }

    /**
     * Builds HTML with the dose rate and its unit in large bold type, then the title, an optional
     * comment line, and a paragraph holding the serial number, longitude, latitude and end time.
     */
    public final String getDescription(Context context) {
        String formattedDoseRate = ServiceHelper.formatDoseRate(doseRate, context) + " " + ServiceHelper.unitFor(doseRate, context);
        String str3 = "<font color=\"black\"><big><b>" + formattedDoseRate + "</b></big><br><b>" + title + "</b><br>";
        // The comment line is added only for a non-empty comment, so a record without one shows no
        // empty "comment" label.
        if (!comment.equals("")) {
            str3 = str3 + "<b>" + context.getString(R.string.comment) + "</b> " + comment + "<br>";
        }
        return str3 + "<p><b>" + context.getString(R.string.app_name) + "</b> #" + serialNumber + "<br><nobr><b>" + context.getString(R.string.lon) + "</b> " + ServiceHelper.formatLongitude(longitude, context) + "</nobr><br><nobr><b>" + context.getString(R.string.lat) + "</b> " + ServiceHelper.formatLatitude(latitude, context) + "</nobr><br><b>" + context.getString(R.string.dtStringTitle) + "</b> " + getEndTimeText(context) + "</p></font>";
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    /**
     * Intensity picks the marker colour: 150 gives green, 200 and 999 give yellow, and 1000 or
     * more gives red.
     */
    public final BitmapDescriptor getMarkerIcon() {
        int iid;
        if (intensity < 200) {
            iid = R.drawable.marker_green;
        } else if (intensity < 1000) {
            iid = R.drawable.marker_yellow;
        } else {
            iid = R.drawable.marker_red;
        }
        return BitmapDescriptorFactory.fromResource(iid);
    }

    /**
     * Uses the same 200 and 1000 thresholds as getMarkerIcon, so the named icon matches the drawn
     * marker only while the two stay in step.
     */
    public final String getIconName() {
        String iconName;
        if (intensity < 200) {
            iconName = "greenIcon";
        } else if (intensity < 1000) {
            iconName = "yellowIcon";
        } else {
            iconName = "redIcon";
        }
        return iconName;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDoseRateText(Context context) {
        String formattedDoseRate = ServiceHelper.formatDoseRate(doseRate, context);
        String unit = ServiceHelper.unitFor(doseRate, context);

        return formattedDoseRate + " " + unit;
    }

    public final boolean hasLocation() {
        // A reading counts as located if any one of the three fields differs from -1. A record
        // where only accuracy was set still returns true.
        return ((latitude != -1) || (longitude != -1) || (accuracy != -1));
    }

    public final void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made to the other.
     */
    GammaResult(Parcel in) {
        id = in.readLong();
        title = in.readString();
        comment = in.readString();
        endTime = in.readLong();
        doseRate = in.readFloat();
        // The short was written widened to an int, so it is narrowed back here.
        intensity = (short)in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();
        serialNumber = in.readString();

    }


    /**
     * Android looks up this public static CREATOR field by name when it rebuilds the object from a
     * Parcel.
     */
    public static final Creator CREATOR = new ParcelCreator(0);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeString(comment);
        out.writeLong(endTime);
        out.writeFloat(doseRate);
        // writeInt widens the short; the Parcel constructor narrows it back.
        out.writeInt(intensity);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(accuracy);
        out.writeString(serialNumber);
    }
}
