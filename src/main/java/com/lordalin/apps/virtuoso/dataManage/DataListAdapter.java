/*
 * Turns a list of stored records into list rows, using the viewType fixed at construction to pick
 * the record class, row layout and view holder. getView reuses a recycled row when one is given,
 * reading its holder back from the row's tag; otherwise it inflates a fresh row and stores a new
 * holder on it. Each bind writes the record id onto the map icon's tag. When the record has a
 * place to show, it also attaches an ActionClickListener whose mode routes the tap back to the
 * hosting DataManageActivity.
 */
package com.lordalin.apps.virtuoso.dataManage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.sqlite.Test;
import com.lordalin.apps.virtuoso.sqlite.TrackParams;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.TrackSettings;

import java.util.ArrayList;

/**
 * List adapter for the data screens; viewType 0 shows gamma results, 1 test results,
 * 2 track points, 3 track settings and any other value tracks.
 */
public final class DataListAdapter extends ArrayAdapter {

    /**
     * Fixed for the adapter's life, so every recycled row handed to getView was built by the same
     * branch and carries the holder type that branch casts to.
     */
    public final int viewType;
    /**
     * Used for string and format lookups, and read by ActionClickListener, which casts it to
     * DataManageActivity.
     */
    Context context;
    /**
     * Static, so every instance shares it; only the constructor of a viewType 1 adapter assigns
     * it, and only the viewType 1 branch of getView reads it.
     */
    private static LayoutInflater inflater;


    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates its own layouts and never
     * calls the inherited view binding.
     */
    public DataListAdapter(FragmentActivity context, ArrayList trackList, int viewType) {
        super(context, 0, trackList);
        this.viewType = viewType;
        this.context=context;
        switch(viewType){
            // only the test result list inflates through the shared inflater
            case 1:
                inflater = LayoutInflater.from(context);
                break;

            default:
                LayoutInflater.from(context);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Java matches case labels regardless of their order, so 1, 2 and 3 reach their own blocks
        // even though default is written second; only unlisted values such as 4 land in the track
        // branch.
        switch(viewType){
            case 0: {
                GammaResult result = (GammaResult)getItem(position);
                GammaResultViewHolder holder;
                View view = convertView;
                if (view == null) {
                    // Inflating against parent without attaching gives the row the list's layout
                    // params while leaving it to the list to add the row.
                    view = LayoutInflater.from(getContext()).inflate(R.layout.gamma_result_listview_item, parent, false);

                    holder = new GammaResultViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    holder.commentView = (TextView) view.findViewById(R.id.comment);
                    holder.dateView = (TextView) view.findViewById(R.id.dt);
                    holder.valueView = (TextView) view.findViewById(R.id.val);
                    holder.showOnMapView = (ImageView) view.findViewById(R.id.showOnMap);

                    // The holder rides on the row's tag so a recycled row skips the findViewById
                    // lookups.
                    view.setTag(holder);

                } else {
                    holder = (GammaResultViewHolder) view.getTag();
                }

                // getComment must not return null, since equals is called on it; an empty comment
                // hides the view.
                String comment = result.getComment();
                if (comment.equals("")) {
                    holder.commentView.setVisibility(View.GONE);

                } else {
                    // Visibility is set back explicitly because a recycled row may have hidden
                    // this view for an earlier item.
                    holder.commentView.setVisibility(View.VISIBLE);
                    holder.commentView.setText(comment);
                }

                // Gamma rows use the result's row id.
                holder.resultId = result.getId();
                // The icon, not the row, carries the id; ActionClickListener reads it from the
                // tapped view's tag.
                holder.showOnMapView.setTag(result.getId());

                holder.nameView.setText(result.getTitle());
                // Builds text such as "<date title>: <end time text>" from a localized title and
                // the result's formatted end time.
                holder.dateView.setText(context.getString(R.string.dtStringTitle) + ": " + result.getEndTimeText(context));
                holder.valueView.setText(context.getString(R.string.gamma) + ": " + result.getDoseRateText(context));

                if (result.hasLocation()) {
                    holder.showOnMapView.setVisibility(View.VISIBLE);
                    // Mode 0 sends the icon's id to showGammaMap; rows without a location hide the
                    // icon with GONE, so a listener left on a recycled icon cannot fire.
                    holder.showOnMapView.setOnClickListener(new ActionClickListener(this, 0));
                } else {
                    holder.showOnMapView.setVisibility(View.GONE);
                }

                return view;
            }

            default: {
                // Reached for any viewType not listed, such as the 4 passed by TracksFragment; the
                // items must then be TrackParams.
                TrackParams track = (TrackParams)getItem(position);
                TrackViewHolder holder;
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.track_listview_item, parent, false);

                    holder = new TrackViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    holder.commentView = (TextView) view.findViewById(R.id.comment);
                    holder.dateView = (TextView) view.findViewById(R.id.dt);
                    holder.pointsCountView = (TextView) view.findViewById(R.id.pointsCount);
                    holder.gammaMaxView = (TextView) view.findViewById(R.id.gammaMax);
                    holder.showOnMapView = (ImageView) view.findViewById(R.id.showOnMap);

                    view.setTag(holder);

                } else {
                    holder = (TrackViewHolder) view.getTag();
                }
                // Set before the visibility check so the tag always matches the current track,
                // whichever way the icon ends up.
                holder.showOnMapView.setTag(track.getId());

                String comment = track.getDescription();
                if (comment.equals("")) {
                    holder.commentView.setVisibility(View.GONE);

                } else {
                    holder.commentView.setVisibility(View.VISIBLE);
                    holder.commentView.setText(comment);
                }

                // TracksFragment reads this id back from the row's tag when the row itself is
                // tapped.
                holder.trackId = track.getId();

                holder.nameView.setText(track.getName());
                // Shows the span as "<start> - <end>" using the track's own formatters.
                holder.dateView.setText(track.formatStartTime(context) + " - " + track.formatEndTime(context));
                holder.pointsCountView.setText(context.getString(R.string.pointsTitle) + ": " + String.valueOf(track.getPointsCount()));

                // Value and unit both come from ServiceHelper for the same gammaMax, separated by
                // two spaces, as in "<title>: <value>  <unit>".
                holder.gammaMaxView.setText(context.getString(R.string.gammaMaxTitle) + ": " + ServiceHelper.formatDoseRate(track.getGammaMax(), context) + "  " + ServiceHelper.unitFor(track.getGammaMax(), context));

                if (track.hasValidPoint(context)) {
                    holder.showOnMapView.setVisibility(View.VISIBLE);
                    // Mode 4 matches none of ActionClickListener's cases, so it falls to its
                    // default and opens showTrackInfo for this track.
                    holder.showOnMapView.setOnClickListener(new ActionClickListener(this, 4));
                } else {
                    holder.showOnMapView.setVisibility(View.GONE);
                }

                return view;
            }

            case 2: {
                TrackPoint point = (TrackPoint)getItem(position);
                TrackPointViewHolder holder;
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.track_point_listview_item, parent, false);

                    holder = new TrackPointViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    holder.commentView = (TextView) view.findViewById(R.id.comment);
                    holder.dateView = (TextView) view.findViewById(R.id.dt);
                    holder.valueView = (TextView) view.findViewById(R.id.val);
                    holder.criterionView = (TextView) view.findViewById(R.id.criterion);
                    holder.showOnMapView = (ImageView) view.findViewById(R.id.showOnMap);

                    view.setTag(holder);

                } else {
                    holder = (TrackPointViewHolder) view.getTag();
                }

                String comment = point.getComment();
                if (comment.equals("")) {
                    holder.commentView.setVisibility(View.GONE);

                } else {
                    holder.commentView.setVisibility(View.VISIBLE);
                    holder.commentView.setText(comment);
                }

                holder.pointId = point.getId();
                holder.showOnMapView.setTag(point.getId());

                holder.nameView.setText(point.getName());
                holder.dateView.setText(context.getString(R.string.dtStringTitle) + ": " + point.formatTime(context));
                holder.valueView.setText(context.getString(R.string.gamma) + ": " + point.formatDoseRate(context));

                String par = point.getRecordValueLabel(context);

                // Shows the record type label alone when the value label is empty, otherwise
                // "<type>: <value>".
                holder.criterionView.setText(point.getRecordTypeLabel(context) + (par.equals("")?"":": "+par));

                if (point.hasCoordinates()) {
                    holder.showOnMapView.setVisibility(View.VISIBLE);
                    // Mode 2 sends the point's id to showOnMap.
                    holder.showOnMapView.setOnClickListener(new ActionClickListener(this, 2));
                } else {
                    holder.showOnMapView.setVisibility(View.GONE);
                }

                return view;
            }

            case 3: {
                TrackSettings track = (TrackSettings)getItem(position);
                // TrackSettingsViewHolder has no id field; the id lives only on the map icon's
                // tag.
                TrackSettingsViewHolder holder;
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.track_settings_listview_item, parent, false);

                    holder = new TrackSettingsViewHolder();
                    holder.timeView = (TextView) view.findViewById(R.id.time);
                    holder.distanceView = (TextView) view.findViewById(R.id.distance);
                    holder.manualView = (TextView) view.findViewById(R.id.manual);
                    holder.pointsCountView = (TextView) view.findViewById(R.id.pointsCount);
                    holder.showOnMapView = (ImageView) view.findViewById(R.id.showOnMap);

                    view.setTag(holder);

                } else {
                    holder = (TrackSettingsViewHolder) view.getTag();
                }
                holder.showOnMapView.setTag(track.getId());

                holder.timeView.setText(context.getString(R.string.trackRecordTimeVal) + ": " + track.formatTimeInterval(context));
                holder.distanceView.setText(context.getString(R.string.trackRecordDistanceVal) + ": " + track.formatDistanceInterval(context));
                holder.manualView.setText(context.getString(R.string.trackRecordManual) + ": " + track.formatEnabled(context));
                holder.pointsCountView.setText(context.getString(R.string.pointsTitle) + ": " + String.valueOf(track.countPoints(context)));

                if (track.hasValidPoint(context)) {
                    holder.showOnMapView.setVisibility(View.VISIBLE);
                    // Mode 3 sends the settings id to showTrackSettings.
                    holder.showOnMapView.setOnClickListener(new ActionClickListener(this, 3));
                } else {
                    holder.showOnMapView.setVisibility(View.GONE);
                }

                return view;
            }

            case 1: {
                Test test = (Test)getItem(position);
                TestResultViewHolder holder;
                View view = convertView;
                if (view == null) {
                    // Uses the static inflater the constructor set because this adapter's viewType
                    // is 1; the other branches get an inflater from getContext() instead.
                    view = inflater.inflate(R.layout.test_result_listview_item, parent, false);

                    holder = new TestResultViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    holder.commentView = (TextView) view.findViewById(R.id.comment);
                    holder.dateView = (TextView) view.findViewById(R.id.dt);
                    holder.testTypeView = (TextView) view.findViewById(R.id.testType);
                    holder.resultView = (TextView) view.findViewById(R.id.result);
                    holder.showOnMapView = (ImageView) view.findViewById(R.id.showOnMap);

                    view.setTag(holder);

                } else {
                    holder = (TestResultViewHolder) view.getTag();
                }

                // A Test splits into params, which give the comment, id, title, dates, type and
                // location, and results, which ServiceHelper turns into the summary text.
                String comment = test.params.getComment();
                if (comment.equals("")) {
                    holder.commentView.setVisibility(View.GONE);

                } else {
                    holder.commentView.setVisibility(View.VISIBLE);
                    holder.commentView.setText(comment);
                }

                holder.testId = test.params.getId();
                // The params id is what mode 1 hands to showTestMap when the icon is tapped.
                holder.showOnMapView.setTag(test.params.getId());

                holder.nameView.setText(test.params.getTitle());
                holder.dateView.setText(test.params.getStartDateText(context) + " - " + test.params.getStopDateText(context));
                holder.testTypeView.setText(test.params.getTypeLabel(context));
                holder.resultView.setText(ServiceHelper.describeResults(context, test.results));

                if (test.params.hasLocation()) {
                    holder.showOnMapView.setVisibility(View.VISIBLE);
                    holder.showOnMapView.setOnClickListener(new ActionClickListener(this, 1));
                } else {
                    holder.showOnMapView.setVisibility(View.GONE);
                }

                return view;
            }
        }
    }
}
