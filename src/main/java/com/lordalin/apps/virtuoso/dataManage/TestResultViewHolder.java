package com.lordalin.apps.virtuoso.dataManage;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached views of a test result row. testId holds the test params id.
 */
public final class TestResultViewHolder {

    TextView nameView;
    TextView resultView;
    TextView testTypeView;
    TextView dateView;
    TextView commentView;
    ImageView showOnMapView;
    long testId;

}
