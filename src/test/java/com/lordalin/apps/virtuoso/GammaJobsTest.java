/*
 * Drives the gamma screen through demo mode in two ways. The first test starts from the start
 * screen's demo menu item, follows a generated reading to the display, and checks that Back stops
 * the generator and that the start screen then clears the shared ServiceHelper state. The second
 * feeds fixed readings straight into showReading to check how the count-rate bar picks its band.
 * ServiceHelper's fields are static and outlive one test, so each test leaves them as it found
 * them.
 */
package com.lordalin.apps.virtuoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.comm.ServiceHelper;

@RunWith(RobolectricTestRunner.class)
public class GammaJobsTest {

    private static String text(GammaActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void demoFromStartScreenShowsGeneratedReadingsAndBackStopsIt() throws Exception {
        // Menu item 5 on the start screen is the demo entry, and the test expects it to start
        // GammaActivity.
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
        startup.get().onOptionsItemSelected(new RoboMenuItem(5));
        Intent intent = shadowOf(startup.get()).getNextStartedActivity();
        assertEquals(GammaActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<GammaActivity> gamma = Robolectric.buildActivity(GammaActivity.class, intent).setup();
        GammaActivity a = gamma.get();
        // Until the first generated reading arrives, the dose field still holds the dash
        // placeholder.
        assertEquals(a.getString(R.string.dash), text(a, R.id.gammaVal));
        assertTrue(ServiceHelper.fragmentSupport.running);

        // the generator refreshes once a second and posts message 13 to the screen's handler
        Thread.sleep(1500);
        // The real sleep gives the generator time to post its message; idling the main looper then
        // delivers it, so the views are updated before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        float rate = ServiceHelper.service.model.doseRate;
        // The window of 0.05 to 0.15 bounds the demo dose rate. The shown texts must match the
        // screen's own formatting helpers applied to the model's current values.
        assertTrue(rate > 0.05f && rate < 0.15f);
        assertEquals(ServiceHelper.formatDoseRate(rate, a), text(a, R.id.gammaVal));
        assertEquals(ServiceHelper.formatCps(a, ServiceHelper.service.model.intensity), text(a, R.id.cpsVal));
        assertNotEquals(0, ((ProgressBar) a.findViewById(R.id.cpsBar)).getProgress());

        a.onBackPressed();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The generator is expected to report not running only after the full pause, stop and
        // destroy sequence has run.
        gamma.pause().stop().destroy();
        assertFalse(ServiceHelper.fragmentSupport.running);

        // Resuming the start screen is expected to clear fragmentSupport, service and demoMode, so
        // the next test begins outside demo mode.
        startup.resume();
        assertNull(ServiceHelper.fragmentSupport);
        assertNull(ServiceHelper.service);
        assertFalse(ServiceHelper.demoMode);
    }

    @Test
    public void bandSwitchesWithOverlaps() {
        ServiceHelper.demoMode = true;
        ServiceHelper.service = new app.comm.CommService(Robolectric.buildActivity(StartupActivity.class).get());
        GammaActivity a = Robolectric.buildActivity(GammaActivity.class).setup().get();
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.cpsBar);
        // The three arrays are read by index: a count rate, the band top it should leave in
        // rangeMax, and the bar progress. The bands overlap: 200 moves up to 1000, 196 stays there
        // and only 195 drops back; 1500 moves to 20000, 960 stays and 950 drops to 1000. Progress
        // fits percent of the band top rounded down, e.g. 199 of 200 gives 99 and 1500 of 20000
        // gives 7.
        short[] cps = { 199, 200, 196, 195, 1500, 960, 950, 0 };
        String[] top = { "200", "1000", "1000", "200", "20000", "20000", "1000", "200" };
        int[] progress = { 99, 20, 19, 97, 7, 4, 95, 0 };
        for (int i = 0; i < cps.length; i++) {
            a.showReading(a, 0.1f, cps[i]);
            assertEquals("cps " + cps[i], top[i], text(a, R.id.rangeMax));
            assertEquals("cps " + cps[i], progress[i], bar.getProgress());
        }
        // A rate of 60 is expected to read as "50", and a count of -1 to empty the bar and return
        // the band to 200.
        a.showReading(a, 60f, (short) -1);
        assertEquals("50", text(a, R.id.gammaVal));
        assertEquals(0, bar.getProgress());
        assertEquals("200", text(a, R.id.rangeMax));
        // This test set demoMode and service by hand, so it stops the generator the screen started
        // and resets the service before later tests run.
        ServiceHelper.fragmentSupport.stop();
        ServiceHelper.service.reset();
        ServiceHelper.demoMode = false;
    }
}
