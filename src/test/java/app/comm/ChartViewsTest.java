/*
 * Robolectric tests that drive the spectrum, trend and yes/no chart views against shared chart
 * state. replayDemo sets ServiceHelper's static service, demo flag and controller, then runs a
 * MeasurementTask six times so that scanState holds data. The tests read that static scanState, so
 * they depend on this setup order. For the surface-backed graphs, layOut swaps the SurfaceHolder
 * for a proxy, so their drawing lands on a recording canvas. The assertions then inspect text
 * views, model fields and the shadow canvas's line and path history.
 */
package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The chart views on the chart model that the cs_surf demo (demo_spc) fills.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartViewsTest {

    private Context context;
    /**
     * Kept so that a test can run further frames after setup.
     */
    private MeasurementTask task;

    @Before
    public void replayDemo() {
        context = RuntimeEnvironment.getApplication();
        // Static ServiceHelper state is overwritten here for every test, so values left by another
        // test do not carry over.
        ServiceHelper.demoMode = true;
        ServiceHelper.service = new CommService(context);
        ServiceHelper.service.model = new GammaReading();
        ServiceHelper.service.testKind = 1;
        ServiceHelper.calcGroupC = new DemoController(1);
        // load must return 0 here; any other value fails setup before a test body runs.
        assertEquals(0, ServiceHelper.calcGroupC.load(context));
        task = new MeasurementTask(4, new DemoSource(context.getResources(), 1));
        // Six frames, so that scanState's spectrum, trend series and buffers already hold data
        // when the tests read them.
        for (int i = 0; i < 6; i++)
            task.run();
    }

    /** Lays the view out at 400 x 300 and hands its surface view a canvas that records drawing. */
    private Canvas layOut(View graph, SurfaceView surface) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // Reflects into the surface view's private holder field; the proxy answers lockCanvas with
        // the recording canvas and every other method with null, so drawing lands on the bitmap.
        Field holder = surface.getClass().getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(surface, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null));
        // Exact 400 x 300 specs fix the graph's size regardless of its layout parameters.
        graph.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Layout gives the surface view its size, and the surfaceChanged call that follows passes
        // that size on; the path-count assertions after layOut show that drawing has already
        // happened by then.
        graph.layout(0, 0, 400, 300);
        ((SurfaceHolder.Callback) surface).surfaceChanged(null, 0, surface.getWidth(), surface.getHeight());
        return canvas;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest entry in the shadow canvas's line history, that is, the line drawn last.
     */
    private static ShadowCanvas.LinePaintHistoryEvent lastLine(Canvas canvas) {
        ShadowCanvas shadow = shadowOf(canvas);
        return shadow.getDrawnLine(shadow.getLinePaintHistoryCount() - 1);
    }

    @Test
    public void spectrumGraphZoomsAndReadsTheCursorChannel() throws Exception {
        ChartRenderer model = ServiceHelper.scanState.spectrum;
        ServiceHelper.scanState.mode = 0;
        SpectrumGraph graph = new SpectrumGraph(context, null);
        graph.setModel(model);
        SurfaceView view = graph.findViewById(R.id.spcView);
        Canvas canvas = layOut(graph, view);
        // A path count above zero shows that rendering went through the proxied holder.
        assertTrue(shadowOf(canvas).getPathPaintHistoryCount() > 0);
        // as the test screens do on each new frame
        graph.refresh();
        // Before zooming, the x label shows the full range.
        assertEquals("1024", text(graph, R.id.xMax));
        String yMax = text(graph, R.id.yMax);

        // Enters zoom mode and takes one step right and one step down; the right step shortens the
        // x range from 1024 to 896 here.
        graph.findViewById(R.id.zoomButton).performClick();
        graph.findViewById(R.id.zoomRight).performClick();
        graph.findViewById(R.id.zoomDown).performClick();
        graph.refresh();
        assertEquals("896", text(graph, R.id.xMax));
        // the chosen scale outlasts the next frame's automatic one
        assertNotEquals(yMax, text(graph, R.id.yMax));
        // The zoomed y maximum comes from model.firstYMax, not from the refresh's own scaling.
        assertEquals(Short.toString(model.firstYMax), text(graph, R.id.yMax));

        // the cursor lands on the channel under the touch, in the zoomed range
        graph.findViewById(R.id.cursorButton).performClick();
        // Inverts the zoomed mapping: the plot width minus 4 spans channels 0..895 after a 3-pixel
        // offset, so channel 300 sits at x = 3 + 300 * (w - 4) / 895.
        float x = 3 + 300 * (view.getWidth() - 4f) / 895;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The touch selects channel 300; the energy label and the last drawn line, which is the
        // cursor, follow it.
        assertEquals(300, model.getFirstChannel());
        assertEquals(Short.toString(model.channelToEnergy((short) 300)), text(graph, R.id.energy));
        assertEquals(x, lastLine(canvas).startX, 0.01f);

        // a held channel button steps once on the press and stops when the touch is cancelled
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(graph);
        View right = graph.findViewById(R.id.channelRight);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // Two seconds of looper time would run any repeat the cancel had left queued, so reading
        // 301 proves there was exactly one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(301, model.getFirstChannel());
    }

    @Test
    public void trendGraphZoomsAndSetsTheThresholdAtTheCursor() throws Exception {
        IntSeries trend = ServiceHelper.scanState.intSeries;
        ServiceHelper.scanState.mode = 2;
        TrendGraph graph = new TrendGraph(context, null);
        graph.setIntTrend(trend);
        SurfaceView view = graph.findViewById(R.id.trendView);
        Canvas canvas = layOut(graph, view);
        assertTrue(shadowOf(canvas).getPathPaintHistoryCount() > 0);
        // Range before zooming, kept for the comparisons further down.
        int min = trend.min, max = trend.max;
        assertEquals(Integer.toString(max), text(graph, R.id.yMax));

        graph.findViewById(R.id.zoomButton).performClick();
        graph.findViewById(R.id.zoomUp).performClick();
        // Zooming in halves the span in integer steps: a span of 103 gives 103 / 4 * 2 = 50.
        assertEquals((max - min) / 4 * 2, trend.max - trend.min);
        assertEquals(Integer.toString(trend.max), text(graph, R.id.yMax));
        // the next frame keeps the zoom, centred on the new latest value
        task.run();
        // The extra frame re-centres the zoomed range on the newest value, using an integer
        // midpoint.
        assertEquals(trend.last(), (trend.max + trend.min) / 2);
        graph.findViewById(R.id.zoomDown).performClick();
        // Zooming back out restores the original max, or the top of the newest band if that is
        // higher.
        assertEquals(Math.max(max, trend.bands.get(trend.bands.size() - 1).upper), trend.max);

        // a touch halfway up the plot sets the threshold halfway up the range
        graph.findViewById(R.id.cursorButton).performClick();
        // y = (height - 2) / 2 is halfway up the drawable height, so the threshold is the rounded
        // midpoint of the original range; for example, min 10 and max 21 give Math.round(15.5) =
        // 16.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, (view.getHeight() - 2) / 2f, 0));
        assertEquals(Math.round((min + max) / 2f), trend.getThr());
        assertEquals(Integer.toString(trend.getThr()), text(graph, R.id.thrVal));
    }

    @Test
    public void yesNoGraphShowsTheBucketsItIsHanded() {
        // Unlike the surface graphs, YesNoGraph is drawn with a plain draw call on an ordinary
        // canvas.
        SampleBuffers data = ServiceHelper.scanState.buffers;
        YesNoGraph graph = new YesNoGraph(context, null);
        graph.setData(data);
        // A size of 101 becomes 100 after YesNoView subtracts one, so x equals seconds / threshold
        // * 100 and y equals 100 minus the percent.
        graph.measure(View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 101, 101);
        Canvas canvas = new Canvas(Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        // the line ends at the last sample's seconds and bucket percent
        int last = data.samples.size() - 1;
        ShadowCanvas.LinePaintHistoryEvent line = lastLine(canvas);
        assertEquals(100f * ((ShortBox) data.samples.get(last)).value / data.threshold, line.stopX, 0.01f);
        assertEquals(100f - ((IntBox) data.buckets.get(last)).value, line.stopY, 0.01f);
        // One midline plus one segment for every pair after the first gives last + 1 lines in
        // total.
        assertEquals(last + 1, shadowOf(canvas).getLinePaintHistoryCount());
    }

    @Test
    public void spectrumSmoothingAndEnergyScale() {
        short[] flat = new short[1024];
        java.util.Arrays.fill(flat, (short) 7);
        float[] smoothed = new float[1024];
        // A flat spectrum of 7 must stay at 7 in every channel after smoothing, edges included.
        com.lordalin.apps.virtuoso.view.SpectrumView.smooth(smoothed, flat);
        for (float level : smoothed)
            assertEquals(7f, level, 1e-4f);

        // a shift of 3 channels up puts raw channel 230 on the 662 keV line at 233
        ChartRenderer model = new ChartRenderer();
        ShiftState shift = new ShiftState();
        shift.phase = 2;
        shift.step = 3;
        model.setCalibration(shift, new Scale());
        assertEquals(662, model.channelToEnergy((short) 230));
    }
}
