package com.lordalin.apps.virtuoso;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.comm.ServiceHelper;

@RunWith(RobolectricTestRunner.class)
public class GammaJobsTest {

    private static String text(GammaActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void bandSwitchesWithOverlaps() {
        ServiceHelper.stopping = true;
        ServiceHelper.service = new app.comm.CommService(Robolectric.buildActivity(StartupActivity.class).get());
        GammaActivity a = Robolectric.buildActivity(GammaActivity.class).setup().get();
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.cpsBar);
        short[] cps = { 199, 200, 196, 195, 1500, 960, 950, 0 };
        String[] top = { "200", "1000", "1000", "200", "20000", "20000", "1000", "200" };
        int[] progress = { 99, 20, 19, 97, 7, 4, 95, 0 };
        for (int i = 0; i < cps.length; i++) {
            a.showReading(a, 0.1f, cps[i]);
            assertEquals("cps " + cps[i], top[i], text(a, R.id.rangeMax));
            assertEquals("cps " + cps[i], progress[i], bar.getProgress());
        }
        a.showReading(a, 60f, (short) -1);
        assertEquals("50", text(a, R.id.gammaVal));
        assertEquals(0, bar.getProgress());
        assertEquals("200", text(a, R.id.rangeMax));
        ServiceHelper.fragmentSupport.stop();
        ServiceHelper.service.reset();
        ServiceHelper.stopping = false;
    }
}
