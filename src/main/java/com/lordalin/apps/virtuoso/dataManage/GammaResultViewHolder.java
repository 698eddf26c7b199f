package com.lordalin.apps.virtuoso.dataManage;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached views of a gamma result row. resultId holds the result's row id.
 */
final class GammaResultViewHolder {

    TextView nameView;
    TextView valueView;
    TextView dateView;
    TextView commentView;
    ImageView showOnMapView;
    long resultId;

}
