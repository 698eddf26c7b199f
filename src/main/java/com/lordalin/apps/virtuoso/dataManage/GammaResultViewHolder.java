package com.lordalin.apps.virtuoso.dataManage;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached views of a gamma result row. trackId holds the result's start time.
 */
final class GammaResultViewHolder {

    TextView nameView;
    TextView valueView;
    TextView dateView;
    TextView commentView;
    ImageView showOnMapView;
    long trackId;

}
