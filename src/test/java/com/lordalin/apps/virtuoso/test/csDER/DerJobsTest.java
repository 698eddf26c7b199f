/*
 * Drives the Cs DER job end to end in demo mode. Each test opens the collect screen through Nav
 * and feeds time-monitor frames by hand until the calibrator's scan quality reaches a bound. It
 * then follows the screens the app starts and checks the shown dose, the saved row and the service
 * state. The calibrator in ServiceHelper.calcGroupA.test holds what the assertions read:
 * derResult.lower is the dose rate and derResult.upper its uncertainty.
 */
package com.lordalin.apps.virtuoso.test.csDER;

import static com.lordalin.apps.virtuoso.test.Nav.awaitStarted;
import static com.lordalin.apps.virtuoso.test.Nav.click;
import static com.lordalin.apps.virtuoso.test.Nav.demoFrames;
import static com.lordalin.apps.virtuoso.test.Nav.exitDialog;
import static com.lordalin.apps.virtuoso.test.Nav.idle;
import static com.lordalin.apps.virtuoso.test.Nav.next;
import static com.lordalin.apps.virtuoso.test.Nav.openTestType;
import static com.lordalin.apps.virtuoso.test.Nav.save;
import static com.lordalin.apps.virtuoso.test.Nav.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.test.Nav;
import com.lordalin.apps.virtuoso.test.TestTypeActivity;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

/**
 * Jobs of the Cs DER test, run in demo mode from the start screen (demo_der frames), plus the
 * conversion of the frames into the dose rate and its uncertainty.
 */
@RunWith(RobolectricTestRunner.class)
public class DerJobsTest {

    @After
    public void stopDemo() {
        Nav.stopDemo();
    }

    static SpectrumCalibrator calibrator() {
        // Read anew on each call, since opening the DER job sets this field; it stays null when
        // the kernels cannot be loaded, as the last test asserts.
        return ServiceHelper.calcGroupA.test;
    }

    /** Start screen → demo → gamma screen → Test → Cs DER. */
    static CsDERCollectActivity openCollect() throws InterruptedException {
        TestTypeActivity types = openTestType();
        click(types, R.id.csDERTestText);
        return next(types, CsDERCollectActivity.class);
    }

    /** Runs demo frames until quality reaches the given value, the run stops or the screen starts another. */
    static void runFrames(Activity screen, int quality) throws Exception {
        // The condition calls calibrator() on every frame, so it sees the current quality; a bound
        // of 101 lets the loop run past quality 100, leaving the completed screen's start, the end
        // of the run or the end of data to stop it.
        Nav.runFrames(ServiceHelper.timeMonitor, screen, () -> calibrator().scanQuality < quality);
    }

    @Test
    public void derRunsToQualityHundredAndIsSavedWithItsStartDate() throws Exception {
        CsDERCollectActivity collect = openCollect();
        // The service reports status 7 as soon as the collect screen is open.
        assertEquals(7, ServiceHelper.service.getStatus());
        runFrames(collect, 50);
        // Mid-run the collect screen shows the lower bound of derResult as its dose and the scan
        // quality with a percent sign.
        assertEquals(ServiceHelper.formatDose(calibrator().derResult.lower, collect), text(collect, R.id.derCs));
        assertEquals(calibrator().scanQuality + " " + collect.getString(R.string.percent), text(collect, R.id.rightPercent));
        runFrames(collect, 101);
        CsDERCompletedActivity completed = next(collect, CsDERCompletedActivity.class);
        assertEquals(completed.getString(R.string.completed), completed.getSupportActionBar().getTitle().toString());
        // Taken before saving so they can be compared with the stored val and dev columns.
        float der = calibrator().derResult.lower, uncertainty = calibrator().derResult.upper;
        assertEquals(ServiceHelper.formatDose(der, completed), text(completed, R.id.derCs));

        click(completed, R.id.buttonExitFT);
        // The neutral button of the exit dialog is the one that opens the save screen, which save
        // then completes.
        exitDialog(completed, DialogInterface.BUTTON_NEUTRAL);
        Intent saveIntent = save(completed);
        // The default name joins CsDER with the formatted scan start time, and it travels in the
        // request intent sent to the save screen.
        assertEquals("CsDER " + ServiceHelper.formatDateName(completed, calibrator().scanStartTime),
                saveIntent.getStringExtra("name"));
        VirtuosoDbHelper db = new VirtuosoDbHelper(completed);
        // The join gives one row per saved result with its parameters; exactly one is expected,
        // since each Robolectric test starts with an empty database.
        Cursor saved = db.getReadableDatabase().rawQuery("SELECT name, val, dev, units, start_dt"
                + " FROM test_params p JOIN test_result r ON r.params_id = p.id", null);
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        assertEquals(saveIntent.getStringExtra("name"), saved.getString(0));
        assertEquals(der, saved.getFloat(1), 1e-6f);
        assertEquals(uncertainty, saved.getFloat(2), 1e-6f);
        assertTrue(uncertainty > 0);
        assertEquals("uSvH", saved.getString(3));
        // start_dt stores, as a long, the same scanStartTime used in the name.
        assertEquals(calibrator().scanStartTime, saved.getLong(4));
        saved.close();
        db.close();
        assertTrue(completed.isFinishing());
        assertEquals(-1, ServiceHelper.service.getLevel());
    }

    @Test
    public void stopShowsTheRunAsStopped() throws Exception {
        CsDERCollectActivity collect = openCollect();
        runFrames(collect, 20);
        click(collect, R.id.buttonStopMeasure);
        CsDERCompletedActivity stopped = next(collect, CsDERCompletedActivity.class);
        assertEquals(stopped.getString(R.string.stopped), text(stopped, R.id.statusText));
        // Stopped at quality 20, the completed screen offers resuming but not the spectrometric
        // activity, and the service status drops from 7 to 3.
        assertFalse(stopped.findViewById(R.id.buttonSpecAct).isEnabled());
        assertTrue(stopped.findViewById(R.id.buttonResumeSearch).isEnabled());
        assertEquals(3, ServiceHelper.service.getStatus());
    }

    @Test
    public void expertScreenShowsSpectrumAndFloatTrend() throws Exception {
        CsDERCollectActivity collect = openCollect();
        click(collect, R.id.buttonExpertMode);
        // The intent is peeked and kept so the expert screen's result can later be delivered to
        // the collect screen against it.
        Intent expertIntent = awaitStarted(collect);
        CsDERExpertActivity expert = next(collect, CsDERExpertActivity.class);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.spcGraph).getVisibility());
        click(expert, R.id.buttonTrend);
        // The trend button switches scanState.mode to 2 and swaps the spectrum graph for the trend
        // graph.
        assertEquals(2, ServiceHelper.scanState.mode);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.trendGraph).getVisibility());
        assertEquals(View.GONE, expert.findViewById(R.id.spcGraph).getVisibility());
        runFrames(expert, 20);
        assertFalse(ServiceHelper.scanState.floatSeries.points.isEmpty());
        assertEquals(ServiceHelper.formatDose(calibrator().derResult.lower, expert), text(expert, R.id.derCs));
        click(expert, R.id.buttonSpcIn);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.spcGraph).getVisibility());
        assertTrue(expert.findViewById(R.id.buttonSpcIn).isSelected());
        // An overflow stop on the expert screen goes back to the collect screen, and the run
        // cannot be resumed.
        ServiceHelper.service.sendMessage(16, 0);
        idle();
        assertTrue(expert.isFinishing());
        // The expert screen hands back RESULT_OK; delivering it to the collect screen makes that
        // screen start the completed screen with resume disabled.
        assertEquals(Activity.RESULT_OK, shadowOf(expert).getResultCode());
        shadowOf(collect).receiveResult(expertIntent, Activity.RESULT_OK, shadowOf(expert).getResultIntent());
        CsDERCompletedActivity completed = next(collect, CsDERCompletedActivity.class);
        assertFalse(completed.findViewById(R.id.buttonResumeSearch).isEnabled());
    }

    @Test
    public void doseRateAndUncertaintyComeFromTheFrameInTenThousandths() throws Exception {
        CsDERCollectActivity collect = openCollect();
        // One frame is run by hand and then idled, so the calibrator and the views hold exactly
        // the first record.
        demoFrames(ServiceHelper.timeMonitor).run();
        idle();
        // The first demo_der record: width and result (µSv/h × 10000) follow four shorts.
        DataInputStream in = new DataInputStream(collect.getResources().openRawResource(R.raw.demo_der));
        // Skips 14 bytes to reach the two ints, width first and then the result.
        in.skipBytes(6 + 8);
        int width = in.readInt(), stop = in.readInt();
        in.close();
        // Both values are stored in ten-thousandths: a result of 1500 and a width of 200 give a
        // dose of 0.15 µSv/h with uncertainty 0.02, and a first trend point with x 0.13 and y
        // 0.17, the result minus and plus the width.
        assertEquals(stop / 10000f, calibrator().derResult.lower, 1e-7f);
        assertEquals(width / 10000f, calibrator().derResult.upper, 1e-7f);
        assertEquals(ServiceHelper.formatDose(stop / 10000f, collect), text(collect, R.id.derCs));
        assertEquals((stop - width) / 10000f, ServiceHelper.scanState.floatSeries.points.get(0).x, 1e-6f);
        assertEquals((stop + width) / 10000f, ServiceHelper.scanState.floatSeries.points.get(0).y, 1e-6f);
    }

    /** A test type screen whose raw resources lack the kernel f3, as on a damaged install. */
    public static class DamagedTypes extends TestTypeActivity {
        /**
         * Built on the first call and then reused, so every getResources call returns the same
         * wrapper.
         */
        Resources damaged;

        @Override
        public Resources getResources() {
            if (damaged == null)
                damaged = Nav.withoutKernelF3(super.getResources());
            return damaged;
        }
    }

    @Test
    public void unreadableKernelsShowTheLoadErrorAndDoNotStart() throws Exception {
        // Built as DamagedTypes while next still checks that the intent names TestTypeActivity.
        DamagedTypes types = openTestType(DamagedTypes.class);
        click(types, R.id.csDERTestText);
        // Opening the job reads the kernels, and the failure shows in a dialog_ok fragment; the
        // calibrator, the scan state and any next screen stay absent.
        DialogFragment dialog = (DialogFragment) types.getSupportFragmentManager().findFragmentByTag("dialog_ok");
        assertEquals(types.getString(R.string.factBgDamaged),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, ServiceHelper.calcGroupA.test);
        assertEquals(null, ServiceHelper.scanState);
        assertEquals(null, shadowOf(types).getNextStartedActivity());
    }
}
