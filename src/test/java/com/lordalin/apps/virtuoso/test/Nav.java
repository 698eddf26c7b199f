package com.lordalin.apps.virtuoso.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.GammaActivity;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.StartupActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import app.comm.DemoSource;
import app.comm.ServiceHelper;

/**
 * The steps that the tests of the test jobs share: from the start screen in demo mode to the test
 * types, from one screen to the next, and the demo frames run by the test itself.
 */
public final class Nav {

    private Nav() {
    }

    /** Stops what a demo test started, so that the next test starts afresh. */
    public static void stopDemo() {
        for (DemoSource source : new DemoSource[] {ServiceHelper.doseMonitor, ServiceHelper.timeMonitor,
                ServiceHelper.alarmMonitor})
            if (source != null)
                source.stop();
        ServiceHelper.doseMonitor = ServiceHelper.timeMonitor = ServiceHelper.alarmMonitor = null;
        if (ServiceHelper.fragmentSupport != null)
            ServiceHelper.fragmentSupport.stop();
        if (ServiceHelper.service != null)
            ServiceHelper.service.stopPolling();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the activity starts another one (worker threads may be on the way). */
    public static Intent awaitStarted(Activity from) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent != null)
                return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started from " + from);
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        return next(from, type, type);
    }

    /** The next screen, checked to be the expected one and built as the given class. */
    static <T extends Activity> T next(Activity from, Class<?> expected, Class<T> type) throws InterruptedException {
        awaitStarted(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /** Start screen → demo → gamma screen → Test. */
    public static TestTypeActivity openTestType() throws InterruptedException {
        return openTestType(TestTypeActivity.class);
    }

    /** The test type screen, reached as above and built as the given class. */
    public static <T extends TestTypeActivity> T openTestType(Class<T> type) throws InterruptedException {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        shadowOf(startup).clickMenuItem(5);
        GammaActivity gamma = next(startup, GammaActivity.class);
        // The permission request that comes with the gamma screen is no screen of the job.
        while (shadowOf(startup).getNextStartedActivity() != null)
            ;
        click(gamma, R.id.buttonTest);
        return next(gamma, TestTypeActivity.class, type);
    }

    /** The demo source's frame task, taken off its 5 s timer so that the test runs the frames. */
    public static TimerTask demoFrames(DemoSource source) throws Exception {
        Field timer = DemoSource.class.getDeclaredField("timer");
        Field task = DemoSource.class.getDeclaredField("timerTask");
        timer.setAccessible(true);
        task.setAccessible(true);
        ((Timer) timer.get(source)).cancel();
        return (TimerTask) task.get(source);
    }

    /**
     * Runs the demo frames while more holds, until the data ends, the screen closes or it starts
     * another.
     */
    public static void runFrames(DemoSource source, Activity screen, BooleanSupplier more) throws Exception {
        TimerTask frames = demoFrames(source);
        while (more.getAsBoolean() && source.running && !screen.isFinishing()
                && shadowOf(screen).peekNextStartedActivity() == null) {
            frames.run();
            idle();
        }
    }

    /** The given resources less the raw kernel f3, as on a damaged install. */
    public static Resources withoutKernelF3(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                if (id == R.raw.f3)
                    throw new NotFoundException("f3");
                return base.openRawResource(id);
            }
        };
    }
}
