/*
 * Caches a track row's views plus the track id, which TracksFragment reads when a row is tapped.
 */
package com.lordalin.apps.virtuoso.dataManage;

import android.widget.ImageView;
import android.widget.TextView;

final class TrackViewHolder {

    TextView nameView;
    TextView gammaMaxView;
    TextView pointsCountView;
    TextView dateView;
    TextView commentView;
    ImageView showOnMapView;
    long trackId;

}
