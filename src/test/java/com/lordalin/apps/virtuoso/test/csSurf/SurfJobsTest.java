/*
 * Drives the Cs surface-activity test through its screens in demo mode and checks what each screen
 * shows, what it stores and which shared values it leaves in ServiceHelper. openStart walks the
 * test type, surface and height screens in that fixed order. startCollect and runToCompleted build
 * on it, so most tests begin from one of these three points. Demo data is fed by runFrames, whose
 * stop condition reads scanQuality from the calibrator that pressing Start places in
 * ServiceHelper.calcGroupC.state. Two tests skip navigation: the radius table sets ParamSet fields
 * directly on a fresh DemoController, and the damaged-kernel test rebuilds the start screen around
 * a resources wrapper.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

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
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.test.Nav;
import com.lordalin.apps.virtuoso.test.TestTypeActivity;

import java.io.DataInputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.comm.CommService;
import app.comm.ParamSet;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

/**
 * Jobs of the Cs surface-activity test, run in demo mode from the start screen (demo_spc frames),
 * plus the radius table and the calibration coefficient they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SurfJobsTest {

    /**
     * Nav.stopDemo is called after every test, even a failed one, because every test except the
     * radius table reaches its screens in demo mode.
     */
    @After
    public void stopDemo() {
        Nav.stopDemo();
    }

    /**
     * The cast holds only once Start has succeeded. Before that, or when Start fails as in the
     * damaged-kernel test, state is null and any field read through this method throws
     * NullPointerException.
     */
    static SpectrumCalibrator calibrator() {
        return (SpectrumCalibrator) ServiceHelper.calcGroupC.state;
    }

    /** Start screen → demo → gamma screen → Test → Cs surface → surface → height. */
    static CsSurfStartMeasureActivity openStart(int surface, int height) throws InterruptedException {
        // Each next() returns the screen that the previous click started, so the clicks must
        // follow the screen order. surface and height are view ids clicked on their own screens,
        // for example R.id.gazonImg and R.id.buttonHeight2.
        TestTypeActivity types = openTestType();
        click(types, R.id.csSurfTestText);
        CsSurfGroupActivity group = next(types, CsSurfGroupActivity.class);
        click(group, surface);
        CsSurfHeightActivity heightScreen = next(group, CsSurfHeightActivity.class);
        click(heightScreen, height);
        return next(heightScreen, CsSurfStartMeasureActivity.class);
    }

    static CsSurfCollectActivity startCollect() throws InterruptedException {
        // The first test shows that R.id.gazonImg with R.id.buttonHeight2 gives index 13, count
        // 100 and threshold 1000, so every test built on startCollect shares that setup.
        CsSurfStartMeasureActivity start = openStart(R.id.gazonImg, R.id.buttonHeight2);
        click(start, R.id.buttonStart);
        return next(start, CsSurfCollectActivity.class);
    }

    /** Runs demo frames until quality reaches the given value, the run stops or the screen starts another. */
    static void runFrames(Activity screen, int quality) throws Exception {
        // The frame loop goes on while scanQuality is below the limit. The demo data peaks at 100,
        // so a limit of 101 is never met and the loop ends only when the run ends or another
        // screen starts. Limits such as 50 or 20 stop it mid-run.
        Nav.runFrames(ServiceHelper.doseMonitor, screen, () -> calibrator().scanQuality < quality);
    }

    static CsSurfCompletedActivity runToCompleted() throws Exception {
        CsSurfCollectActivity collect = startCollect();
        // 101 lets the run go to completion rather than stopping at quality 100.
        runFrames(collect, 101);
        return next(collect, CsSurfCompletedActivity.class);
    }

    @Test
    public void surfaceRunsToQualityHundredAndShowsBqPerSquareMetre() throws Exception {
        CsSurfStartMeasureActivity start = openStart(R.id.gazonImg, R.id.buttonHeight2);
        // These values match the radius-table row {13, 200, 1000} in its 1 m column, the column
        // used with count 100.
        ParamSet params = (ParamSet) ServiceHelper.calcGroupC.model;
        assertEquals(13, params.index);
        assertEquals(100, params.count);
        assertEquals(1000f, params.threshold, 0f);
        assertEquals(ServiceHelper.service.describeTest(start), text(start, R.id.testSummary));
        click(start, R.id.buttonStart);
        CsSurfCollectActivity collect = next(start, CsSurfCollectActivity.class);
        assertEquals(7, ServiceHelper.service.getStatus());
        runFrames(collect, 101);
        assertEquals(100, calibrator().scanQuality);
        CsSurfCompletedActivity completed = next(collect, CsSurfCompletedActivity.class);
        assertEquals(completed.getString(R.string.completed), completed.getSupportActionBar().getTitle().toString());
        assertTrue(completed.findViewById(R.id.buttonSurfaceAct).isEnabled());
        click(completed, R.id.buttonSurfaceAct);
        CsSurfTestCompletedActivity result = next(completed, CsSurfTestCompletedActivity.class);
        // The shown value is the result (Bq/m²) of the demo_spc record that reached quality 100.
        DataInputStream in = new DataInputStream(result.getResources().openRawResource(R.raw.demo_spc));
        // The stream opens with a 6-byte lead. Each record, as read here, is 6 bytes, then a short
        // quality, an int, an int taken as Bq/m² and 1 + 4096 further bytes, 4113 bytes in all.
        in.skipBytes(6);
        int quality = 0, bqM2 = 0;
        // Stops at the first record whose quality reaches 100, the same record at which runFrames
        // left scanQuality. If no such record exists, readShort throws EOFException at the end of
        // the data and the test fails.
        while (quality < 100) {
            in.skipBytes(6);
            quality = in.readShort();
            in.readInt();
            bqM2 = in.readInt();
            in.skipBytes(1 + 4096);
        }
        in.close();
        // The screen shows the plain integer, with no grouping or unit, exactly as
        // Integer.toString gives it.
        assertEquals(Integer.toString(bqM2), text(result, R.id.bqM2Val));
        assertEquals(result.getString(R.string.surfActivity), text(result, R.id.completedCaption));
    }

    @Test
    public void stopGivesAnApproximateSurfaceActivity() throws Exception {
        CsSurfCollectActivity collect = startCollect();
        // Quality 50 ends the frame loop halfway, so Stop is pressed on a running scan and the
        // result is captioned as approximate.
        runFrames(collect, 50);
        click(collect, R.id.buttonStopMeasure);
        CsSurfCompletedActivity stopped = next(collect, CsSurfCompletedActivity.class);
        assertEquals(stopped.getString(R.string.stopped), text(stopped, R.id.statusText));
        assertTrue(stopped.findViewById(R.id.buttonResumeSearch).isEnabled());
        click(stopped, R.id.buttonSurfaceAct);
        CsSurfTestCompletedActivity result = next(stopped, CsSurfTestCompletedActivity.class);
        assertEquals(result.getString(R.string.surfActivityApprox), text(result, R.id.completedCaption));
    }

    @Test
    public void resumeExtendsAFinishedRun() throws Exception {
        CsSurfCompletedActivity completed = runToCompleted();
        click(completed, R.id.buttonResumeSearch);
        // Resume closes the completed screen but leaves calibrator().completed set, and the new
        // collect screen starts from that finished state.
        assertTrue(completed.isFinishing());
        assertTrue(calibrator().completed);
        CsSurfCollectActivity collect = next(completed, CsSurfCollectActivity.class);
        // With quality already at 100, the right progress bar is hidden and its percent text is
        // replaced by more100Percent.
        assertEquals(View.GONE, collect.findViewById(R.id.rightProgress).getVisibility());
        assertEquals(collect.getString(R.string.more100Percent), text(collect, R.id.rightPercent));
        // The demo data ends after quality 100: the run stops and cannot be resumed again.
        runFrames(collect, 101);
        CsSurfCompletedActivity ended = next(collect, CsSurfCompletedActivity.class);
        assertFalse(ended.findViewById(R.id.buttonResumeSearch).isEnabled());
    }

    @Test
    public void saveStoresTheTestAndItsResult() throws Exception {
        CsSurfCompletedActivity completed = runToCompleted();
        click(completed, R.id.buttonSurfaceAct);
        CsSurfTestCompletedActivity result = next(completed, CsSurfTestCompletedActivity.class);
        click(result, R.id.buttonExitST);
        exitDialog(result, DialogInterface.BUTTON_NEUTRAL);
        Intent saveIntent = save(result);
        // The saved name is the prefix "CsSurf " followed by the scan start time as
        // ServiceHelper.formatDateName formats it. save() returns the intent that carries the
        // name.
        assertEquals("CsSurf " + ServiceHelper.formatDateName(result, calibrator().scanStartTime),
                saveIntent.getStringExtra("name"));
        // The join yields one row for each result of each saved test, so a count of exactly 1
        // shows that one test with one result was written.
        VirtuosoDbHelper db = new VirtuosoDbHelper(result);
        Cursor saved = db.getReadableDatabase().rawQuery("SELECT name, val, units, result_type"
                + " FROM test_params p JOIN test_result r ON r.params_id = p.id", null);
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        assertTrue(saved.getString(0).startsWith("CsSurf "));
        // The stored value must equal the calibrator's surfaceResult.start exactly.
        assertEquals(calibrator().surfaceResult.start, saved.getFloat(1), 0f);
        assertEquals("bqM2", saved.getString(2));
        assertEquals("csSurf", saved.getString(3));
        saved.close();
        db.close();
        assertTrue(result.isFinishing());
        assertEquals(-1, ServiceHelper.service.getLevel());
    }

    @Test
    public void exitWithoutSavingLeavesTheTest() throws Exception {
        CsSurfCompletedActivity completed = runToCompleted();
        // The intent is kept so the second screen below can be rebuilt with the same extras once
        // the first one is finishing.
        Intent intent = completed.getIntent();
        // After Back, Exit only closes this screen.
        completed.onBackPressed();
        idle();
        exitDialog(completed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(completed.isFinishing());
        assertEquals(4, ServiceHelper.service.getLevel());
        // After the exit button, Exit ends the whole test without the save screen.
        completed = Robolectric.buildActivity(CsSurfCompletedActivity.class, intent).setup().get();
        click(completed, R.id.buttonExitST);
        exitDialog(completed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(completed.isFinishing());
        assertEquals(-1, ServiceHelper.service.getLevel());
        // A null next activity shows that leaving through the exit button starts no save screen.
        assertEquals(null, shadowOf(completed).getNextStartedActivity());
    }

    @Test
    public void expertScreenSwitchesSpectrumAndTrend() throws Exception {
        CsSurfCollectActivity collect = startCollect();
        click(collect, R.id.buttonExpertMode);
        CsSurfExpertActivity expert = next(collect, CsSurfExpertActivity.class);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.spcGraph).getVisibility());
        // The expert screen opens on the spectrum with buttonSpcIn selected. The trend and
        // spectrum buttons each switch the shown graph and move the selection.
        assertTrue(expert.findViewById(R.id.buttonSpcIn).isSelected());
        click(expert, R.id.buttonTrend);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.trendGraph).getVisibility());
        assertEquals(View.GONE, expert.findViewById(R.id.spcGraph).getVisibility());
        assertTrue(expert.findViewById(R.id.buttonTrend).isSelected());
        // Quality 20 stops the frames early, so mesTime is checked mid-run against the
        // calibrator's elapsedSeconds.
        runFrames(expert, 20);
        assertEquals(calibrator().elapsedSeconds + " " + expert.getString(R.string.sec), text(expert, R.id.mesTime));
        click(expert, R.id.buttonSpcOut);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.spcGraph).getVisibility());
        assertTrue(expert.findViewById(R.id.buttonSpcOut).isSelected());
        // buttonSpcOut leaves scanState.mode at 1. The NORM expert test sees 2 for the trend and 0
        // for spcIn.
        assertEquals(1, ServiceHelper.scanState.mode);
        click(expert, R.id.buttonBack);
        assertTrue(expert.isFinishing());
        // Back ends the expert screen with RESULT_CANCELED, whereas the NORM expert screen returns
        // RESULT_OK with a stop flag when its run ends.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(expert).getResultCode());
    }

    @Test
    public void radiusFollowsSurfaceAndHeight() {
        // A DemoController built with 1 supplies the ParamSet, so computeRadius runs without any
        // screen. It takes index and count and leaves its result in threshold.
        ServiceHelper.calcGroupC = new app.comm.DemoController(1);
        ParamSet params = (ParamSet) ServiceHelper.calcGroupC.model;
        // surface code, radius at 10 cm, radius at 1 m
        int[][] table = {{12, 200, 1000}, {13, 200, 1000}, {14, 50, 500}, {15, 40, 400}, {16, 30, 300},
            {17, 300, 2000}};
        for (int[] row : table) {
            params.index = (byte) row[0];
            params.count = 10;
            // Example: the row {14, 50, 500} sets index 14. Count 10 then gives threshold 50, and
            // count 100 gives 500. Codes 12 and 13 give the same pair of values.
            CsSurfHeightActivity.computeRadius();
            assertEquals(row[1], params.threshold, 0f);
            params.count = 100;
            CsSurfHeightActivity.computeRadius();
            assertEquals(row[2], params.threshold, 0f);
        }
    }

    @Test
    public void coefficientComesFromSensitivityRadiusAndHeight() throws Exception {
        CsSurfStartMeasureActivity start = openStart(R.id.pisokImg, R.id.buttonHeight1);
        // Sensitivity is set after navigation but before Start, because pressing Start is what
        // fills params.offset and calculationInfo.
        ServiceHelper.getState().sensitivity = 2.5f;
        click(start, R.id.buttonStart);
        ParamSet params = (ParamSet) ServiceHelper.calcGroupC.model;
        // Radius 40 cm at 10 cm: 33381 / (2.5 · ln((40² + 10²) / 10²)) = 33381 / (2.5 · ln 17).
        assertEquals(33381.0 / (2.5 * Math.log(17)), params.offset, 0.01);
        // calculationInfo lists the three inputs one per line between blank lines, with height as
        // an integer and the other two as floats.
        assertEquals("\nsensitivity: 2.5\nradius: 40.0\nheight: 10\n\n", ServiceHelper.service.calculationInfo);
    }

    /** A start screen whose raw resources lack the kernel f3, as on a damaged install. */
    public static class DamagedStart extends CsSurfStartMeasureActivity {
        Resources damaged;

        @Override
        public Resources getResources() {
            // The wrapper is built on the first getResources call and then reused, so every later
            // call returns the same object instead of wrapping again.
            if (damaged == null)
                damaged = Nav.withoutKernelF3(super.getResources());
            return damaged;
        }
    }

    @Test
    public void unreadableKernelsShowTheLoadErrorAndDoNotStart() throws Exception {
        CsSurfStartMeasureActivity start = openStart(R.id.gruntImg, R.id.buttonHeight1);
        // Built from the start screen's intent so it carries the same surface and height. Only its
        // resources differ.
        DamagedStart damaged = Robolectric.buildActivity(DamagedStart.class, start.getIntent()).setup().get();
        click(damaged, R.id.buttonStart);
        DialogFragment dialog = (DialogFragment) damaged.getSupportFragmentManager().findFragmentByTag("dialog_ok");
        assertEquals(damaged.getString(R.string.factBgDamaged),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        // A failed load must leave no calibrator behind and must not move past the start screen.
        assertEquals(null, ServiceHelper.calcGroupC.state);
        assertEquals(3, ServiceHelper.service.getStatus());
        assertEquals(null, shadowOf(damaged).getNextStartedActivity());
    }

    static int icon(ImageView view) {
        // Returns the resource id that Robolectric records for the drawable's source, so icons can
        // be compared with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void headerShowsChargingLinkWarningAndLinkLoss() throws Exception {
        CsSurfCollectActivity collect = startCollect();
        // Sending (3, 5) twice steps the battery through two charging frames. Sending (3, 2) then
        // shows whatever CustomWindow.getBatteryIcon gives for 2.
        ServiceHelper.service.sendMessage(3, 5);
        idle();
        assertEquals(R.drawable.bat_charging1, icon(collect.batteryView));
        ServiceHelper.service.sendMessage(3, 5);
        idle();
        assertEquals(R.drawable.bat_charging2, icon(collect.batteryView));
        ServiceHelper.service.sendMessage(3, 2);
        idle();
        assertEquals(CustomWindow.getBatteryIcon((byte) 2), icon(collect.batteryView));
        // Message (6, 1) likewise steps through two antenna warning frames, and it sets linkState
        // to 0.
        ServiceHelper.service.sendMessage(6, 1);
        idle();
        assertEquals(R.drawable.antenna_warn1, icon(collect.antennaView));
        assertEquals(0, ServiceHelper.linkState);
        ServiceHelper.service.sendMessage(6, 1);
        idle();
        assertEquals(R.drawable.antenna_warn2, icon(collect.antennaView));
        // A processed frame ends the warning.
        demoFrames(ServiceHelper.doseMonitor).run();
        idle();
        assertEquals(R.drawable.antenna, icon(collect.antennaView));
        assertEquals(1, ServiceHelper.linkState);
        assertEquals(ServiceHelper.service.model.intensity + " " + collect.getString(R.string.cps), text(collect, R.id.intensity));
        // Message (6, 0) replaces the intensity text with a dash.
        ServiceHelper.service.sendMessage(6, 0);
        idle();
        assertEquals(collect.getString(R.string.dash), text(collect, R.id.intensity));
        // A lost link closes the screen and notifies.
        ServiceHelper.service.sendMessage(2, 3);
        idle();
        assertTrue(collect.isFinishing());
        NotificationManager notifications = (NotificationManager) collect.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must have been posted for the lost link.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void resumedStartScreenDropsTheOldSpectrumButKeepsTheLink() throws Exception {
        CsSurfStartMeasureActivity start = openStart(R.id.gazonImg, R.id.buttonHeight1);
        // As with a connected detector: no demo flag, link stage 2, no polling in this test.
        ServiceHelper.service.stopPolling();
        ServiceHelper.demoMode = false;
        ServiceHelper.service.setStage((byte) 2);
        // A stale spectrum file in CommService.filesDir must be removed by the rebuilt start
        // screen. createNewFile returning true shows the file did not exist before.
        File old = new File(CommService.filesDir, "spectrum.sph");
        assertTrue(old.createNewFile());
        // Rebuilding from the same intent brings the start screen back. It must stay open, keep
        // stage 2 and leave the level at 3.
        CsSurfStartMeasureActivity again = Robolectric.buildActivity(CsSurfStartMeasureActivity.class,
                start.getIntent()).setup().get();
        assertFalse(old.exists());
        assertFalse(again.isFinishing());
        assertEquals(2, ServiceHelper.service.getStage());
        assertEquals(3, ServiceHelper.service.getLevel());
    }
}
