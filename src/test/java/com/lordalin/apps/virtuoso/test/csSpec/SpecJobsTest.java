/*
 * Checks the Cs spectrometric chain of screens and its neighbours in demo mode. The group, height,
 * position and start screens set fields of the ActivityCalculator in
 * ServiceHelper.calcGroupB.model. The collect screen is fed dose-monitor frames by hand until the
 * SpectrumCalibrator in calcGroupB.state reaches a quality. The completed and result screens are
 * then checked against that calibrator and the saved rows. Preferences written before a screen
 * opens steer what it shows, and the @After hook resets the static demo state between tests.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import static com.lordalin.apps.virtuoso.test.Nav.awaitStarted;
import static com.lordalin.apps.virtuoso.test.Nav.click;
import static com.lordalin.apps.virtuoso.test.Nav.exitDialog;
import static com.lordalin.apps.virtuoso.test.Nav.idle;
import static com.lordalin.apps.virtuoso.test.Nav.openTestType;
import static com.lordalin.apps.virtuoso.test.Nav.next;
import static com.lordalin.apps.virtuoso.test.Nav.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.test.MetroVolumeActivity;
import com.lordalin.apps.virtuoso.test.MetroWeightActivity;
import com.lordalin.apps.virtuoso.test.NormativeValsActivity;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;
import com.lordalin.apps.virtuoso.test.Nav;
import com.lordalin.apps.virtuoso.test.TestTypeActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.comm.ActivityCalculator;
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
        Nav.stopDemo();
    }

    /** Group meat/fish, the height one step under the band, detector beside the sample. */
    static CsSpecStartMeasureActivity openCsSpecStart() throws InterruptedException {
        TestTypeActivity types = openTestType();
        click(types, R.id.csSpecTestText);
        CsSpecGroupActivity group = next(types, CsSpecGroupActivity.class);
        click(group, R.id.meatFishImg);
        CsSpecDimsActivity dims = next(group, CsSpecDimsActivity.class);
        // One step down from the group's starting height sets the radius to 49, the value the
        // full-run test asserts.
        click(dims, R.id.hDecreaseImg);
        click(dims, R.id.buttonOK);
        CsSpecPositionActivity position = next(dims, CsSpecPositionActivity.class);
        click(position, R.id.nearLargeImg);
        return next(position, CsSpecStartMeasureActivity.class);
    }

    /** Types a density into the dialog of the density button. */
    static void enterDensity(Activity start, String value) {
        click(start, R.id.densityButton);
        // The density dialog's input is the view with id 0 in the latest dialog; the done action
        // submits it without a button press.
        EditText input = ShadowDialog.getLatestDialog().findViewById(0);
        input.setText(value);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Runs demo frames until quality reaches the given value or the screen starts another. */
    static void runFrames(Activity screen, int quality) throws Exception {
        // The calibrator is fetched once at the call, so the condition reads the quality of the
        // state present when the loop started.
        SpectrumCalibrator calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
        Nav.runFrames(ServiceHelper.doseMonitor, screen, () -> calibrator.scanQuality < quality);
    }

    static CsSpecTestCompletedActivity runToTestCompleted() throws Exception {
        CsSpecStartMeasureActivity start = openCsSpecStart();
        enterDensity(start, "1.5");
        click(start, R.id.buttonStart);
        CsSpecCollectActivity collect = next(start, CsSpecCollectActivity.class);
        // Once the loop ends at quality 100, next waits for the collect screen to start the
        // completed screen.
        runFrames(collect, 100);
        CsSpecCompletedActivity completed = next(collect, CsSpecCompletedActivity.class);
        assertEquals(completed.getString(R.string.completed), completed.getSupportActionBar().getTitle().toString());
        click(completed, R.id.buttonSpecAct);
        return next(completed, CsSpecTestCompletedActivity.class);
    }

    @org.junit.Test
    public void testTypeScreenShowsOnlyEnabledTests() throws Exception {
        // Written with commit, which is synchronous, before the test type screen is built, so that
        // screen reads both tests as disabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("testCsSurf", false).putBoolean("testNORMLab", false).commit();
        TestTypeActivity types = openTestType();
        TabLayout tabs = types.findViewById(R.id.tab_layout);
        // Disabling one test in each tab keeps both tabs; only the disabled entries are hidden.
        assertEquals(2, tabs.getTabCount());
        assertEquals(types.getString(R.string.nuclideCs), tabs.getTabAt(0).getText().toString());
        assertEquals(types.getString(R.string.nuclidesNORM), tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, types.findViewById(R.id.csSpecTestText).getVisibility());
        assertEquals(View.GONE, types.findViewById(R.id.csSurfTestText).getVisibility());
        ((ViewPager2) types.findViewById(R.id.pager)).setCurrentItem(1, false);
        // The second page is shown without smooth scrolling, and the idle lets its views exist
        // before they are looked up.
        idle();
        assertEquals(View.VISIBLE, types.findViewById(R.id.normSpecTestText).getVisibility());
        assertEquals(View.GONE, types.findViewById(R.id.normLabTestText).getVisibility());
    }

    @org.junit.Test
    public void csSpecTestRunsFromGroupToSavedResult() throws Exception {
        CsSpecStartMeasureActivity start = openCsSpecStart();
        ActivityCalculator model = (ActivityCalculator) ServiceHelper.calcGroupB.model;
        // The meat/fish group sets direction 2, and the one height step down sets the radius to
        // 49.
        assertEquals(2, model.direction);
        assertEquals(49, model.radius);
        enterDensity(start, "3.5");
        // A density of 3.5 is rejected with a toast and leaves the group's density 0.92 as the
        // scale; 1.5 is then taken as is.
        assertEquals(start.getString(R.string.wrongDensity), ShadowToast.getTextOfLatestToast());
        assertEquals(0.92f, model.scale, 1e-6f);
        enterDensity(start, "1.5");
        assertEquals(1.5f, model.scale, 1e-6f);
        click(start, R.id.buttonStart);
        CsSpecCollectActivity collect = next(start, CsSpecCollectActivity.class);
        runFrames(collect, 100);
        CsSpecCompletedActivity completed = next(collect, CsSpecCompletedActivity.class);
        assertTrue(completed.findViewById(R.id.buttonSpecAct).isEnabled());
        click(completed, R.id.buttonSpecAct);
        CsSpecTestCompletedActivity result = next(completed, CsSpecTestCompletedActivity.class);
        // The demo peak is 120 Bq/L, so 1.5 g/cm3 gives 80 Bq/kg.
        assertEquals("80", text(result, R.id.bqKgVal));
        assertEquals("120", text(result, R.id.bqLVal));

        click(result, R.id.buttonExitFT);
        exitDialog(result, DialogInterface.BUTTON_NEUTRAL);
        // The save screen is built here from the taken request instead of through Nav.save,
        // because the test changes the name before saving.
        Intent saveIntent = shadowOf(result).getNextStartedActivityForResult().intent;
        SaveTestResultActivity save = Robolectric.buildActivity(SaveTestResultActivity.class, saveIntent).setup().get();
        assertTrue(text(save, R.id.editName).startsWith("CsSpec "));
        ((EditText) save.findViewById(R.id.editName)).setText("Sample 1");
        shadowOf(save).clickMenuItem(1);
        assertTrue(save.isFinishing());
        VirtuosoDbHelper db = new VirtuosoDbHelper(save);
        Cursor saved = db.getReadableDatabase().rawQuery("SELECT name, val, units"
                + " FROM test_params p JOIN test_result r ON r.params_id = p.id ORDER BY r.id", null);
        // Two rows are saved for one test, ordered by result id: Bq/kg first with 80, then the per
        // litre value 120; the floats must match exactly.
        assertEquals(2, saved.getCount());
        saved.moveToFirst();
        assertEquals("Sample 1", saved.getString(0));
        assertEquals(80f, saved.getFloat(1), 0f);
        assertEquals("bqKg", saved.getString(2));
        saved.moveToNext();
        assertEquals(120f, saved.getFloat(1), 0f);
        saved.close();
        db.close();

        // Reporting RESULT_OK from the save screen makes the result screen finish.
        shadowOf(result).receiveResult(saveIntent, Activity.RESULT_OK, null);
        assertTrue(result.isFinishing());
        assertEquals(-1, ServiceHelper.service.getLevel());
    }

    @org.junit.Test
    public void expertScreenShowsSpectrumAndTrendThenReturnsOrStops() throws Exception {
        CsSpecStartMeasureActivity start = openCsSpecStart();
        click(start, R.id.buttonStart);
        CsSpecCollectActivity collect = next(start, CsSpecCollectActivity.class);

        click(collect, R.id.buttonExpertMode);
        CsSpecExpertActivity expert = next(collect, CsSpecExpertActivity.class);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.spcGraph).getVisibility());
        assertEquals("ch", ((TextView) expert.findViewById(R.id.spcGraph).findViewById(R.id.xUnits)).getText().toString());
        click(expert, R.id.buttonTrend);
        View trend = expert.findViewById(R.id.trendGraph);
        assertEquals(View.VISIBLE, trend.getVisibility());
        assertEquals(View.GONE, expert.findViewById(R.id.spcGraph).getVisibility());
        // the value blocks carry the result units: Bq/kg first, Bq/l second; the time axis in s
        assertEquals("Bq/kg", ((TextView) trend.findViewById(R.id.bq1Units)).getText().toString());
        assertEquals("Bq/l", ((TextView) trend.findViewById(R.id.bq2Units)).getText().toString());
        assertEquals("s", ((TextView) trend.findViewById(R.id.xUnits)).getText().toString());
        // Back finishes the expert screen with RESULT_CANCELED; the collect screen stays open and
        // can open the expert screen again.
        click(expert, R.id.buttonBack);
        assertTrue(expert.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(expert).getResultCode());

        click(collect, R.id.buttonExpertMode);
        Intent expertIntent = awaitStarted(collect);
        expert = next(collect, CsSpecExpertActivity.class);
        runFrames(expert, 100);
        // The expert screen may finish from a worker thread after the run reaches quality 100, so
        // this waits up to 500 rounds of idle plus 10 ms.
        for (int i = 0; i < 500 && !expert.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(expert.isFinishing());
        // Handing the expert result to the collect screen leads to the completed screen, and with
        // no overflow the run can be resumed.
        shadowOf(collect).receiveResult(expertIntent, shadowOf(expert).getResultCode(), shadowOf(expert).getResultIntent());
        CsSpecCompletedActivity completed = next(collect, CsSpecCompletedActivity.class);
        assertTrue(completed.findViewById(R.id.buttonResumeSearch).isEnabled());
    }

    @org.junit.Test
    public void labTestTakesWeightThenVolumeThenStarts() throws Exception {
        TestTypeActivity types = openTestType();
        click(types, R.id.csLabTestText);
        MetroWeightActivity weight = next(types, MetroWeightActivity.class);
        ((EditText) weight.findViewById(R.id.weightValue)).setText("7");
        // A weight of 7 is rejected with a toast and starts no screen; 2 is then accepted and
        // becomes the calculator's scale.
        click(weight, R.id.buttonOK);
        assertEquals(weight.getString(R.string.wrongWeight), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(weight).peekNextStartedActivity());
        ((EditText) weight.findViewById(R.id.weightValue)).setText("2");
        click(weight, R.id.buttonOK);
        MetroVolumeActivity volume = next(weight, MetroVolumeActivity.class);
        click(volume, R.id.metroVol);
        CsSpecStartMeasureActivity start = next(volume, CsSpecStartMeasureActivity.class);
        // The title counts the lab test's steps: the start screen is step 3 of 5 and the collect
        // screen step 4.
        assertEquals("3/5", start.titleView.getText().toString());
        assertEquals(2f, ((ActivityCalculator) ServiceHelper.calcGroupB.model).scale, 0f);
        click(start, R.id.buttonStart);
        CsSpecCollectActivity collect = next(start, CsSpecCollectActivity.class);
        assertEquals("4/5", collect.titleView.getText().toString());
        runFrames(collect, 20);
        // Seconds go to the time view and the count rate to the intensity view.
        SpectrumCalibrator calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
        // Both expected strings are read from the live state after the frames, so the views are
        // checked against what the last frame left.
        assertEquals(calibrator.elapsedSeconds + " " + collect.getString(R.string.sec), text(collect, R.id.mesTime));
        assertEquals(ServiceHelper.service.model.intensity + " " + collect.getString(R.string.cps),
                text(collect, R.id.intensity));
    }

    @org.junit.Test
    public void normativeValuesListTheTableOfNormJp() throws Exception {
        CsSpecTestCompletedActivity result = runToTestCompleted();
        // Reached after a full demo run, so the normative values button sits on a real result
        // screen.
        click(result, R.id.buttonNormVals);
        NormativeValsActivity values = next(result, NormativeValsActivity.class);
        assertEquals("Japan: limits for radioactive caesium in food", text(values, R.id.normValsTitle));
        TableLayout table = values.findViewById(R.id.normValsBody);
        // The table has four rows; the first pairs the category with its limit in two text cells.
        assertEquals(4, table.getChildCount());
        TableRow first = (TableRow) table.getChildAt(0);
        assertEquals("Drinking water", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("10 Bq/kg", ((TextView) first.getChildAt(1)).getText().toString());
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
        // For each row the pager moves to the row's tab without animation and is idled so the
        // entry's view exists before the click.
        for (Object[] row : table) {
            pager.setCurrentItem((Integer) row[0], false);
            idle();
            click(group, (Integer) row[1]);
            // The entry sets the group code, density and height band, and the radius starts at
            // band value c.
            assertEquals(row[2], (int) model.direction);
            assertEquals((Float) row[3], model.scale, 1e-6f);
            assertEquals(row[4], model.histogram.a);
            assertEquals(row[5], model.histogram.d);
            assertEquals(row[6], model.histogram.c);
            assertEquals(row[7], model.histogram.b);
            assertEquals(row[6], model.radius);
            // Each click starts the dims screen; the intent is peeked to check it, then taken so
            // the next row's check sees only its own start.
            assertEquals(CsSpecDimsActivity.class.getName(), shadowOf(group).peekNextStartedActivity().getComponent().getClassName());
            shadowOf(group).getNextStartedActivity();
            if (row[1].equals(R.id.shchebinImg))
                assertEquals(View.GONE, group.findViewById(R.id.asfaltBetonImg).getVisibility());
        }
    }

    static int stateImage(Activity dims) {
        // Reads the resource id the state image's drawable was created from, so drawables are
        // compared by resource.
        return shadowOf(((ImageView) dims.findViewById(R.id.hStateImg)).getDrawable()).getCreatedFromResId();
    }

    @org.junit.Test
    public void heightStateFollowsTheBandAndStaysWithinIt() throws Exception {
        // A stored height outside the band of the group is not used.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("csSpecDims", 200).commit();
        TestTypeActivity types = openTestType();
        click(types, R.id.csSpecTestText);
        CsSpecGroupActivity group = next(types, CsSpecGroupActivity.class);
        click(group, R.id.meatFishImg);
        CsSpecDimsActivity dims = next(group, CsSpecDimsActivity.class);
        ActivityCalculator model = (ActivityCalculator) ServiceHelper.calcGroupB.model;
        SeekBar seek = dims.findViewById(R.id.hSeek);
        // For meat/fish the screen opens at 50, with the ok image and the green size label.
        assertEquals(50, model.radius);
        assertEquals(R.drawable.h_state_ok, stateImage(dims));
        assertEquals(dims.getString(R.string.sizeGreen), text(dims, R.id.sizeStateLabel));
        // onProgressChanged is called directly, as from the user: progress 34 gives radius 49 and
        // the warning image, and 14 gives the danger image with the red precision label.
        dims.onProgressChanged(seek, 34, true);
        assertEquals(49, model.radius);
        assertEquals(R.drawable.h_state_warn, stateImage(dims));
        dims.onProgressChanged(seek, 14, true);
        assertEquals(R.drawable.h_state_danger, stateImage(dims));
        assertEquals(dims.getString(R.string.precRed), text(dims, R.id.precisionStateLabel));
        // At the ends of the band, one step down from progress 0 gives 15 and disables the
        // decrease button. One step up from 85 gives 100, disables increase and marks the label
        // with the more-or-equal sign.
        dims.onProgressChanged(seek, 0, true);
        click(dims, R.id.hDecreaseImg);
        assertEquals(15, model.radius);
        assertFalse(dims.findViewById(R.id.hDecreaseImg).isEnabled());
        dims.onProgressChanged(seek, 85, true);
        click(dims, R.id.hIncreaseImg);
        assertEquals(100, model.radius);
        assertFalse(dims.findViewById(R.id.hIncreaseImg).isEnabled());
        assertTrue(text(dims, R.id.hValLabel).contains(dims.getString(R.string.moreEqual)));
        click(dims, R.id.buttonOK);
        // Pressing OK stores the final height under csSpecDims.
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(dims).getInt("csSpecDims", 0));
    }

    @org.junit.Test
    public void stopReasonAndQualityDecideWhatTheResultScreensOffer() throws Exception {
        CsSpecStartMeasureActivity start = openCsSpecStart();
        click(start, R.id.buttonStart);
        CsSpecCollectActivity collect = next(start, CsSpecCollectActivity.class);
        // Stopped at quality 50, the completed screen shows the stopped status and offers both the
        // spectrometric activity and resuming.
        runFrames(collect, 50);
        click(collect, R.id.buttonStopMeasure);
        CsSpecCompletedActivity stopped = next(collect, CsSpecCompletedActivity.class);
        assertEquals(stopped.getString(R.string.stopped), text(stopped, R.id.statusText));
        assertTrue(stopped.findViewById(R.id.buttonSpecAct).isEnabled());
        assertTrue(stopped.findViewById(R.id.buttonResumeSearch).isEnabled());

        // 25 Bq/kg or less counts as not detected.
        ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).cs137Result.b = 25;
        click(stopped, R.id.buttonSpecAct);
        CsSpecTestCompletedActivity result = next(stopped, CsSpecTestCompletedActivity.class);
        // With b set to 25 the result screen shows the not-detected block instead of the Bq/kg
        // block, with the approximate subtitle.
        assertEquals(View.VISIBLE, result.findViewById(R.id.notDetectedBlock).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.bqKgBlock).getVisibility());
        assertEquals(result.getString(R.string.specActivityApprox), text(result, R.id.completedSubtitle));

        // After an overflow the collection cannot be resumed.
        click(stopped, R.id.buttonResumeSearch);
        // Resume is clicked on the stopped screen, which is still open after starting the result
        // screen, and it starts a new collect screen.
        collect = next(stopped, CsSpecCollectActivity.class);
        // The overflow message makes the collect screen show the overflow toast and start the
        // completed screen with resume disabled.
        ServiceHelper.service.sendMessage(16, 0);
        idle();
        assertEquals(collect.getString(R.string.overflow), ShadowToast.getTextOfLatestToast());
        CsSpecCompletedActivity overflow = next(collect, CsSpecCompletedActivity.class);
        assertFalse(overflow.findViewById(R.id.buttonResumeSearch).isEnabled());
    }
}
