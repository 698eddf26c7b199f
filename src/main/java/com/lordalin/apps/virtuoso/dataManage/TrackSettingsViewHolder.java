/*
 * Caches a track-settings row's text views and map icon so recycled rows skip view lookups.
 */
package com.lordalin.apps.virtuoso.dataManage;

import android.widget.ImageView;
import android.widget.TextView;

final class TrackSettingsViewHolder {

    TextView timeView;
    TextView distanceView;
    TextView manualView;
    TextView pointsCountView;
    ImageView showOnMapView;

}
