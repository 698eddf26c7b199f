/*
 * Wraps a YesNoView in a vertical, centered LinearLayout: the constructor inflates graph_yn into
 * this layout and looks up the view with id ynView, and setData, clear and refresh all forward to
 * that view.
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lordalin.apps.virtuoso.R;

import app.comm.SampleBuffers;

public class YesNoGraph extends LinearLayout {

    private YesNoView yesNoView;

    public YesNoGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.YesNoGraph, 0, 0);
        a.recycle();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.graph_yn, this, true);
        // If graph_yn has no view with id ynView, this is null and every forwarding call throws.
        yesNoView = (YesNoView) findViewById(R.id.ynView);
    }

    public final void setData(SampleBuffers data) {
        yesNoView.setData(data);
    }

    public final void clear() {
        yesNoView.clear();
    }

    /**
     * Redraws the chart after the producer has added to the buffers given to setData.
     */
    public final void refresh() {
        // invalidate only schedules a redraw and is meant to be called on the UI thread.
        yesNoView.invalidate();
    }

}
