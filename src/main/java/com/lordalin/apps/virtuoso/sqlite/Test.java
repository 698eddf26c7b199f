/*
 * Pairs one measurement's parameters with its list of TestResult entries and renders both as a
 * single HTML summary. describe first picks the type label and the geometry, detector and position
 * lines from params.type. It then scans the results and sorts each formatted value, by result
 * type, into the main value, the volume value, or the three NORM nuclide values. Finally it
 * assembles a header, an optional comment and a footer. The parcel form writes the params object
 * and then the typed result list.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordalin.apps.virtuoso.R;

import java.util.ArrayList;

import app.comm.ServiceHelper;

public class Test implements Parcelable {
    public TestParams params;
    public ArrayList results;

    public final String describe(Context context) {
        String _type = "";
        String alertText = "";
        String detectorText = "";
        String geometryText = "";
        String positionText = "";

        // A type with no case here leaves every label empty. "csDER" sets only the type label, so
        // its summary has no geometry, detector or position lines.
        switch (params.type) {
            case "csSpec":
                _type = context.getString(R.string.nuclideCs) + " " + context.getString(R.string.specVolAct);

                geometryText = "<b>" + context.getString(R.string.groupTitle) + "</b> " + params.getGeometryText(context);
                detectorText = "<b>" + context.getString(R.string.thicknessTitle) + "</b> " + params.getVolumeText(context);
                positionText = "<b>" + context.getString(R.string.positionTitle) + "</b> " + params.getDetectorDescription(context);
                break;

            case "csLab":
                _type = context.getString(R.string.nuclideCs) + " " + context.getString(R.string.metroOperations);

                geometryText = "<b>" + context.getString(R.string.weight) + "</b> " + params.getWeightText(context);
                detectorText = "<b>" + context.getString(R.string.titleMarinelli) + "</b> " + context.getString(R.string.marinelliVolume);
                break;

            case "csSurf":
                _type = context.getString(R.string.nuclideCs) + " " + context.getString(R.string.surfAct);

                geometryText = "<b>" + context.getString(R.string.groupTitle) + "</b> " + params.getGeometryText(context);
                detectorText = "<b>" + context.getString(R.string.heightTitle) + "</b> " + params.getDetectorDescription(context);
                break;

            case "csDER":
                _type = context.getString(R.string.nuclideCs) + " " + context.getString(R.string.derCs);

                break;

            case "normSpec":
                _type = context.getString(R.string.nuclidesNORM) + " " + context.getString(R.string.specVolAct);

                geometryText = "<b>" + context.getString(R.string.groupTitle) + "</b> " + params.getGeometryText(context);
                detectorText = "<b>" + context.getString(R.string.thicknessTitle) + "</b> " + params.getVolumeText(context);
                positionText = "<b>" + context.getString(R.string.positionTitle) + "</b> " + params.getDetectorDescription(context);
                break;

            case "normLab":
                _type = context.getString(R.string.nuclidesNORM) + " " + context.getString(R.string.metroOperations);

                geometryText = "<b>" + context.getString(R.string.weight) + "</b> " + params.getWeightText(context);
                detectorText = "<b>" + context.getString(R.string.titleMarinelli) + "</b> " + context.getString(R.string.marinelliVolume);
                break;

        }
        String res;
        String spec = "";
        String specV = "";
        String specK = "";
        String specRa = "";
        String specTh = "";
        // Results are untyped, so each one is cast to TestResult. A later result of the same type
        // overwrites an earlier one.
        for (Object r1: results) {
            TestResult r = (TestResult)r1;
            res = r.formatValue(context);
            switch(r.type) {
                case "normSpecK":
                    specK = res;
                    break;
                case "normSpecRa":
                    specRa = res;
                    break;
                case "normSpecTh":
                    specTh = res;
                    break;
                case "normSpec":
                case "csSpec":
                case "csSurf":
                case "csDER":
                    spec = res;
                    break;
                case "normVol":
                case "csVol":
                    specV = res;
                    break;

            }
        }
        // The volume value is appended after a comma: a main value "A" and a volume value "B" give
        // "A, B". An empty volume value leaves spec unchanged.
        spec = spec + (specV.equals("") ? "" : ", " + specV);
        // The nuclide line appears only when a "normSpecK" result exists; the Ra and Th values are
        // printed even if they are empty.
        if (!specK.equals("")) {
            alertText = "<b>" + context.getString(R.string.nuclideK) + "</b> " + specK + ", " +
                    "<b>" + context.getString(R.string.nuclideRa) + "</b> " + specRa + ", " +
                    "<b>" + context.getString(R.string.nuclideTh) + "</b> " + specTh + "<br>";
        }

        // Each optional line gets its leading break only when it has text, so missing lines leave
        // no blank lines in the footer.
        if (!geometryText.equals("")) geometryText = "<br>" + geometryText;
        if (!detectorText.equals("")) detectorText = "<br>" + detectorText;
        if (!positionText.equals("")) positionText = "<br>" + positionText;

        String title = "<font color=\"black\"><big><b>" + _type + "</b></big><br>" +
                "<big><b>" + spec + "</b></big><br>" +
                alertText +
                "<p>";
        String comment = "";
        if (!params.comment.equals("")) {
            comment = "<b>" + context.getString(R.string.comment) + "</b> " + params.comment + "<br>";
        }

        // The footer paragraph closes the one opened at the end of the title, then adds a second
        // paragraph with the serial number and the optional lines.
        String footer = "<b>" + context.getString(R.string.startDTStringTitle) + "</b> " + params.getStartDateText(context) + "<br>" +
                "<b>" + context.getString(R.string.stopDTStringTitle) + "</b> " + params.getStopDateText(context) + "<br>" +
                "<nobr><b>" + context.getString(R.string.lon) + "</b> " + ServiceHelper.formatLongitude(params.longitude, context) + "</nobr><br>" +
                "<nobr><b>" + context.getString(R.string.lat) + "</b> " + ServiceHelper.formatLatitude(params.latitude, context) + "</nobr>" +
                "</p>" +
                "<p><b>" + context.getString(R.string.app_name) + "</b> #" + params.serialNumber + geometryText + detectorText + positionText + "</p>" + "</font>";

        return title + comment + footer;

    }


    /**
     * Stores both references as given. The results list is expected to hold TestResult objects,
     * because describe and writeTypedList treat its items as such.
     */
    public Test(TestParams params, ArrayList results) {
        this.params = params;
        this.results = results;
    }


    /**
     * Reads the data in the order writeToParcel writes it: the params object through its own class
     * loader, then the result list, rebuilt in a fresh list through TestResult.CREATOR.
     */
    Test(Parcel in) {
        params = (TestParams) in.readParcelable(TestParams.class.getClassLoader());
        results = new ArrayList();
        in.readTypedList(results, TestResult.CREATOR);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(params, flags);
        out.writeTypedList(results);
    }

    /**
     * Android finds this CREATOR field by name when it rebuilds a Test from a Parcel.
     */
    public static final Creator CREATOR = new ParcelCreator(1);
}
