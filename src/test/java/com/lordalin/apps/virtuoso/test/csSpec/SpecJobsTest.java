package com.lordalin.apps.virtuoso.test.csSpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.lordalin.apps.virtuoso.GammaActivity;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.StartupActivity;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.test.MetroVolumeActivity;
import com.lordalin.apps.virtuoso.test.MetroWeightActivity;
import com.lordalin.apps.virtuoso.test.NormativeValsActivity;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;
import com.lordalin.apps.virtuoso.test.TestTypeActivity;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.comm.ActivityCalculator;
import app.comm.DemoSource;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

/**
 * Jobs of the test type screen, the Cs spectrometric test, the lab test and the normative values,
 * run in demo mode from the start screen, plus the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecJobsTest {

    @After
    public void stopDemo() {
        if (ServiceHelper.doseMonitor != null)
            ServiceHelper.doseMonitor.stop();
        if (ServiceHelper.fragmentSupport != null)
            ServiceHelper.fragmentSupport.stop();
        if (ServiceHelper.service != null)
            ServiceHelper.service.stopPolling();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the activity starts another one (worker threads may be on the way). */
    static Intent awaitStarted(Activity from) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent != null)
                return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started from " + from);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        awaitStarted(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /** Start screen → demo → gamma screen → Test. */
    static TestTypeActivity openTestType() throws InterruptedException {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        shadowOf(startup).clickMenuItem(5);
        idle();
        boolean gamma = false;
        for (Intent i; (i = shadowOf(startup).getNextStartedActivity()) != null; )
            gamma |= i.getComponent() != null && i.getComponent().getClassName().equals(GammaActivity.class.getName());
        assertTrue(gamma);
        ServiceHelper.service.setLevel((byte) 1);
        return Robolectric.buildActivity(TestTypeActivity.class).setup().get();
    }

    /** Group meat/fish, the height one step under the band, detector beside the sample. */
    static CsSpecStartMeasureActivity openCsSpecStart() throws InterruptedException {
        TestTypeActivity types = openTestType();
        click(types, R.id.csSpecTestText);
        CsSpecGroupActivity group = next(types, CsSpecGroupActivity.class);
        click(group, R.id.meatFishImg);
        CsSpecDimsActivity dims = next(group, CsSpecDimsActivity.class);
        click(dims, R.id.hDecreaseImg);
        click(dims, R.id.buttonOK);
        CsSpecPositionActivity position = next(dims, CsSpecPositionActivity.class);
        click(position, R.id.nearLargeImg);
        return next(position, CsSpecStartMeasureActivity.class);
    }

    /** The demo source's frame task, taken off its 5 s timer so that the test runs the frames. */
    static TimerTask demoFrames() throws Exception {
        Field timer = DemoSource.class.getDeclaredField("timer");
        Field task = DemoSource.class.getDeclaredField("timerTask");
        timer.setAccessible(true);
        task.setAccessible(true);
        ((Timer) timer.get(ServiceHelper.doseMonitor)).cancel();
        return (TimerTask) task.get(ServiceHelper.doseMonitor);
    }

    /** Runs demo frames until quality reaches the given value or the screen starts another. */
    static void runFrames(Activity screen, int quality) throws Exception {
        TimerTask frames = demoFrames();
        SpectrumCalibrator calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
        while (calibrator.scanQuality < quality && shadowOf(screen).peekNextStartedActivity() == null
                && !screen.isFinishing()) {
            frames.run();
            idle();
        }
    }

    static CsSpecTestCompletedActivity runToTestCompleted() throws Exception {
        CsSpecStartMeasureActivity start = openCsSpecStart();
        start.onTextEntered("1.5", CsSpecStartMeasureActivity.REQUEST_NONE);
        click(start, R.id.buttonStart);
        CsSpecCollectActivity collect = next(start, CsSpecCollectActivity.class);
        runFrames(collect, 100);
        CsSpecCompletedActivity completed = next(collect, CsSpecCompletedActivity.class);
        assertEquals(completed.getString(R.string.completed), completed.getSupportActionBar().getTitle().toString());
        click(completed, R.id.buttonSpecAct);
        return next(completed, CsSpecTestCompletedActivity.class);
    }

    @org.junit.Test
    public void testTypeScreenShowsOnlyEnabledTests() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("testCsSurf", false).putBoolean("testNORMLab", false).commit();
        TestTypeActivity types = openTestType();
        TabLayout tabs = types.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(types.getString(R.string.nuclideCs), tabs.getTabAt(0).getText().toString());
        assertEquals(types.getString(R.string.nuclidesNORM), tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, types.findViewById(R.id.csSpecTestText).getVisibility());
        assertEquals(View.GONE, types.findViewById(R.id.csSurfTestText).getVisibility());
        ((ViewPager2) types.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        assertEquals(View.VISIBLE, types.findViewById(R.id.normSpecTestText).getVisibility());
        assertEquals(View.GONE, types.findViewById(R.id.normLabTestText).getVisibility());
    }

    @org.junit.Test
    public void groupSetsTheDensityAndTheHeightBand() throws Exception {
        TestTypeActivity types = openTestType();
        click(types, R.id.csSpecTestText);
        CsSpecGroupActivity group = next(types, CsSpecGroupActivity.class);
        ActivityCalculator model = (ActivityCalculator) ServiceHelper.calcGroupB.model;
        ViewPager2 pager = group.findViewById(R.id.pager);
        // tab, entry, group code, density, height band a, d, c, b
        Object[][] table = {
            {0, R.id.waterMilkImg, 0, 1.0f, 10, 20, 30, 75},
            {0, R.id.grassTeaImg, 6, 0.2f, 15, 30, 50, 100},
            {0, R.id.grainCornImg, 4, 1.4f, 10, 20, 30, 75},
            {1, R.id.gruntImg, 12, 1.5f, 10, 20, 30, 75},
            {1, R.id.pisokImg, 15, 2.2f, 5, 10, 15, 60},
            {1, R.id.shchebinImg, 16, 2.0f, 5, 10, 15, 60},
            {2, R.id.woodWetImg, 26, 0.6f, 15, 30, 50, 100}};
        for (Object[] row : table) {
            pager.setCurrentItem((Integer) row[0], false);
            idle();
            click(group, (Integer) row[1]);
            assertEquals(row[2], (int) model.direction);
            assertEquals((Float) row[3], model.scale, 1e-6f);
            assertEquals(row[4], model.histogram.a);
            assertEquals(row[5], model.histogram.d);
            assertEquals(row[6], model.histogram.c);
            assertEquals(row[7], model.histogram.b);
            assertEquals(row[6], model.radius);
            assertEquals(CsSpecDimsActivity.class.getName(),
                    shadowOf(group).getNextStartedActivity().getComponent().getClassName());
            if (row[1].equals(R.id.shchebinImg))
                assertEquals(View.GONE, group.findViewById(R.id.asfaltBetonImg).getVisibility());
        }
    }

    static int stateImage(Activity dims) {
        return shadowOf(((ImageView) dims.findViewById(R.id.hStateImg)).getDrawable()).getCreatedFromResId();
    }
}
