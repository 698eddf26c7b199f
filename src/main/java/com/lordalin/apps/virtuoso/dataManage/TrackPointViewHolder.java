package com.lordalin.apps.virtuoso.dataManage;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached views of a track point row. pointId holds the point's id.
 */
final class TrackPointViewHolder {

    TextView nameView;
    TextView valueView;
    TextView criterionView;
    TextView dateView;
    TextView commentView;
    ImageView showOnMapView;
    long pointId;

}
