package com.lordalin.apps.virtuoso.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lordalin.apps.virtuoso.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

import app.comm.IntBox;
import app.comm.SampleBuffers;
import app.comm.ShortBox;

@RunWith(RobolectricTestRunner.class)
public class ChartViewsTest {

    @Test
    public void yesNoGraphShowsItsBuckets() {
        Context context = RuntimeEnvironment.getApplication();
        YesNoGraph graph = new YesNoGraph(context, null);
        SampleBuffers data = new SampleBuffers();
        data.buckets = new java.util.ArrayList();
        data.samples = new java.util.ArrayList();
        data.threshold = 100;
        data.samples.add(new ShortBox((short) 0));
        data.buckets.add(new IntBox(100));
        data.samples.add(new ShortBox((short) 50));
        data.buckets.add(new IntBox(0));
        graph.setData(data);
        graph.measure(View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 101, 101);
        Canvas canvas = new Canvas(Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        ShadowCanvas.LinePaintHistoryEvent line = Shadows.shadowOf(canvas).getDrawnLine(1);
        assertEquals(0f, line.startX, 0f);
        assertEquals(0f, line.startY, 0f);
        assertEquals(50f, line.stopX, 0f);
        assertEquals(100f, line.stopY, 0f);
    }
}
