/*
 * Carries the settings and metadata of one measurement: its times, device serial number,
 * measurement type, detector placement, geometry, volume, weight and location. Setters turn
 * numeric codes into the stored string keys (setType, setDetectorSides, setHeight). Getters turn
 * those keys and numbers back into localized text through string resources and ServiceHelper,
 * which is what Test.describe prints. The object is parcelled field by field, in a fixed order
 * shared by writeToParcel and the Parcel constructor.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordalin.apps.virtuoso.R;

import app.comm.ServiceHelper;

public class TestParams implements Parcelable {
    long id;
    String title;
    String comment;
    long startDate;
    long stopDate;
    String serialNumber;
    /**
     * Holds one of the six keys written by setType; Test.describe and getTypeLabel switch on it.
     */
    String type;
    short elapsedSeconds;
    boolean completed;
    byte geometry;
    /**
     * Holds one of four keys, written by setDetectorSides or setHeight; whichever of the two is
     * called last wins.
     */
    String detector;
    int volume;
    float weight;
    double latitude;
    double longitude;
    /**
     * -1 marks an accuracy that was never set; hasLocation checks it.
     */
    float accuracy = -1;

    public TestParams() {
        // -1 marks coordinates that were never set, for hasLocation to detect.
        latitude = longitude = -1;
    }

    public final short getElapsedSeconds() {
        return elapsedSeconds;
    }

    public final String getWeightText(Context context) {
        return ServiceHelper.formatWeight(weight, context);
    }

    public final boolean hasLocation() {
        // True if any one of the three fields differs from -1, so setting only accuracy is enough
        // to count as located.
        return ((latitude != -1) || (longitude != -1) || (accuracy != -1));
    }

    public final void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final void setGeometry(byte geometry) {
        this.geometry = geometry;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setDetectorSides(byte detectorSides) {
        // Only 0 gives "2Pi"; every other value, such as 1 or 2, gives "4Pi".
        detector = detectorSides == 0 ? "2Pi" : "4Pi";
    }

    public final void setHeight(short height) {
        // Only exactly 10 gives "height10"; any other height, such as 50, is stored as
        // "height100".
        detector = height == 10 ? "height10" : "height100";
    }

    public final void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public final void setStopDate(long stopDate) {
        this.stopDate = stopDate;
    }

    public final void setType(byte type) {
        String dbType = null;
        // Codes 0 to 5 map to the stored keys, so 4 becomes "normSpec". An unknown code such as 7
        // leaves type unchanged, which is still null if it was never set.
        switch(type) {
            case 1:
                dbType = "csSurf";
                break;
            case 2:
                dbType = "csDER";
                break;
            case 3:
                dbType = "csLab";
                break;
            case 4:
                dbType = "normSpec";
                break;
            case 5:
                dbType = "normLab";
                break;
            case 0:
                dbType = "csSpec";
                break;
        }
        if (dbType != null) {
            this.type = dbType;
        }
    }

    public final void setElapsedSeconds(short elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final void setWeight(float weight) {
        this.weight = weight;
    }

    public final float getAccuracy() {
        return accuracy;
    }

    public final String getComment() {
        return comment;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final String getGeometryText(Context context) {
        return ServiceHelper.getSurfaceName(context, geometry);
    }

    public final long getId() {
        return id;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final boolean isCompleted() {
        return completed;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Turns the stored detector key into localized text; an unrecognised key gives an empty
     * string.
     */
    public final String getDetectorDescription(Context context) {
        if (detector.equals("2Pi")) {
            return context.getString(R.string.detectorOneSide);
        }
        if (detector.equals("4Pi")) {
            return context.getString(R.string.detectorTwoSides);
        }
        if (detector.equals("height10")) {
            return context.getString(R.string.surfHeight1) + " " + context.getString(R.string.cm);
        }
        if (detector.equals("height100")) {
            return context.getString(R.string.surfHeight2) + " " + context.getString(R.string.cm);
        }
        return "";
    }

    public final String getVolumeText(Context context) {
        return ServiceHelper.formatCm(context, volume);
    }

    public final long getStartDate() {
        return startDate;
    }

    public final String getStartDateText(Context context) {
        return ServiceHelper.formatDate(context, startDate);
    }

    public final String getStopDateText(Context context) {
        return ServiceHelper.formatDate(context, stopDate);
    }

    public final String getType() {
        return type;
    }

    /**
     * Gives the same label text that Test.describe builds for each type; an unknown type gives an
     * empty string.
     */
    public final String getTypeLabel(Context context) {
        if (type.equals("csSpec")) {
            return context.getString(R.string.nuclideCs) + " " + context.getString(R.string.specVolAct);
        } else if (type.equals("csSurf")) {
            return context.getString(R.string.nuclideCs) + " " + context.getString(R.string.surfAct);
        } else if (type.equals("csDER")) {
            return context.getString(R.string.nuclideCs) + " " + context.getString(R.string.derCs);
        } else if (type.equals("csLab")) {
            return context.getString(R.string.nuclideCs) + " " + context.getString(R.string.metroOperations);
        } else if (type.equals("normSpec")) {
            return context.getString(R.string.nuclidesNORM) + " " + context.getString(R.string.specVolAct);
        } else if (type.equals("normLab")) {
            return context.getString(R.string.nuclidesNORM) + " " + context.getString(R.string.metroOperations);
        }
        return "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field means
     * changing both methods together.
     */
    TestParams(Parcel in) {
        id = in.readLong();
        title = in.readString();
        comment = in.readString();
        startDate = in.readLong();
        stopDate = in.readLong();
        serialNumber = in.readString();
        type = in.readString();
        // The short was written as an int, so it is narrowed back here.
        elapsedSeconds = (short)in.readInt();
        // completed travels as an int: 1 means true, and any other value means false.
        completed = in.readInt() == 1;
        geometry = in.readByte();
        detector = in.readString();
        volume = in.readInt();
        weight = in.readFloat();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();

    }


    /**
     * Android finds this CREATOR field by name when it rebuilds a TestParams from a Parcel, for
     * example through Test's readParcelable.
     */
    public static final Creator CREATOR = new ParcelCreator(2);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeString(comment);
        out.writeLong(startDate);
        out.writeLong(stopDate);
        out.writeString(serialNumber);
        out.writeString(type);
        out.writeInt(elapsedSeconds);
        // The flag is written as 1 or 0, which the Parcel constructor reads back by comparing with
        // 1.
        out.writeInt(completed ? 1 : 0);
        out.writeByte(geometry);
        out.writeString(detector);
        out.writeInt(volume);
        out.writeFloat(weight);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(accuracy);
    }
}
