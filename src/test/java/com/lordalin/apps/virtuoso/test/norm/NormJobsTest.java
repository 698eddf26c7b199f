/*
 * Runs the NORM spec and lab tests through their screens in demo mode, checking the shown and
 * saved results, the exit paths, the expert screens and the rules for material, height and
 * density. The Tuning model and the TuningController both live in ServiceHelper.calcGroupD. The
 * model is filled while material, height, position and density are chosen. The controller's output
 * holds the analysed values once collect() has run the demo frames to their end. Saved rows are
 * read back through db(), which opens and closes its own database helper on every call.
 */
package com.lordalin.apps.virtuoso.test.norm;

import static com.lordalin.apps.virtuoso.test.Nav.click;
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
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.test.MetroVolumeActivity;
import com.lordalin.apps.virtuoso.test.MetroWeightActivity;
import com.lordalin.apps.virtuoso.test.Nav;
import com.lordalin.apps.virtuoso.test.TestTypeActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.comm.ServiceHelper;
import app.comm.Tuning;
import app.comm.TuningController;

/**
 * Jobs of the NORM test, spec and lab, run in demo mode from the start screen, and the rules on
 * material, height and density that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NormJobsTest {

    @After
    public void stopDemo() {
        Nav.stopDemo();
    }

    static Tuning model() {
        // model() and controller() read the shared calcGroupD, so they reflect the NORM run most
        // recently set up in the current test.
        return (Tuning) ServiceHelper.calcGroupD.model;
    }

    static TuningController controller() {
        return (TuningController) ServiceHelper.calcGroupD.state;
    }

    /** Start screen → demo → gamma screen → Test, NORM tab. */
    static TestTypeActivity openNormTab() throws InterruptedException {
        TestTypeActivity types = openTestType();
        ((ViewPager2) types.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        return types;
    }

    /** Granite, h one step under the preset, detector on the material. */
    static NORMStartMeasureActivity openSpecStart() throws InterruptedException {
        TestTypeActivity types = openNormTab();
        click(types, R.id.normSpecTestText);
        NORMGroupActivity group = next(types, NORMGroupActivity.class);
        click(group, R.id.granitImg);
        NORMDimsActivity dims = next(group, NORMDimsActivity.class);
        // Granite presets h to c = 30, so one decrease gives 29, which is below c. That is why the
        // spec start screen shows the density block, and 29 is the size the spec test finds saved.
        click(dims, R.id.hDecreaseImg);
        click(dims, R.id.buttonOK);
        NORMPositionActivity position = next(dims, NORMPositionActivity.class);
        click(position, R.id.nearLargeImg);
        return next(position, NORMStartMeasureActivity.class);
    }

    /** Runs the demo frames, taken off their 5 s timer, until the data ends or the screen closes. */
    static void runFrames(Activity screen) throws Exception {
        // alarmMonitor is passed here, where the Cs tests pass doseMonitor, and the predicate
        // never ends the loop by itself.
        Nav.runFrames(ServiceHelper.alarmMonitor, screen, () -> true);
    }

    /**
     * Returns the completed screen that the collect screen opens once the frames run out.
     */
    static NORMCompletedActivity collect(NORMStartMeasureActivity start) throws Exception {
        click(start, R.id.buttonStart);
        NORMCollectActivity collect = next(start, NORMCollectActivity.class);
        runFrames(collect);
        return next(collect, NORMCompletedActivity.class);
    }

    /** The first column of the first row of a query on the app's database. */
    static float db(String sql, String... args) {
        // A new helper is created on every call and closed in finally, after try-with-resources
        // has closed the cursor. An empty result fails the assertion rather than returning 0.
        // COUNT(*) comes back as a float, which savedTests casts to int.
        VirtuosoDbHelper helper = new VirtuosoDbHelper(RuntimeEnvironment.getApplication());
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, args)) {
            assertTrue(c.moveToFirst());
            return c.getFloat(0);
        } finally {
            helper.close();
        }
    }

    static int savedTests() {
        return (int) db("SELECT COUNT(*) FROM test_params");
    }

    static float saved(String resultType) {
        // Only the first matching row is read, so each result type is expected to be saved once
        // per test.
        return db("SELECT val FROM test_result WHERE result_type = ?", resultType);
    }

    @org.junit.Test
    public void specTestCollectsAnalysesAndSaves() throws Exception {
        NORMStartMeasureActivity start = openSpecStart();
        assertEquals(View.VISIBLE, start.findViewById(R.id.densityBlock).getVisibility());
        // Density is entered directly through onTextEntered with field 0, and the value lands in
        // model().scale.
        start.onTextEntered("1.5", 0);
        assertEquals(1.5f, model().scale, 0f);
        NORMCompletedActivity completed = collect(start);
        assertEquals(completed.getString(R.string.completed), completed.getSupportActionBar().getTitle().toString());
        assertTrue(completed.findViewById(R.id.buttonSpecAct).isEnabled());

        click(completed, R.id.buttonSpecAct);
        NORMTestCompletedActivity results = next(completed, NORMTestCompletedActivity.class);
        int bqKg = Integer.parseInt(text(results, R.id.bqKgVal));
        int bqL = Integer.parseInt(text(results, R.id.bqLVal));
        // With density 1.5, a shown Bq/L of 150 must go with a Bq/kg of 100. Rounding bqL / 1.5
        // absorbs the integer display.
        assertTrue(bqKg > 0);
        // Bq/L is the activity of a litre of material: Bq/kg times the density.
        assertEquals(bqKg, Math.round(bqL / 1.5f));
        // The three components come from output.vector: gainX is shown as K, gainY as Ra and gainZ
        // as Th.
        assertEquals(Math.round(controller().output.vector.gainX), Integer.parseInt(text(results, R.id.bqKgKVal)));
        assertEquals(Math.round(controller().output.vector.gainY), Integer.parseInt(text(results, R.id.bqKgRaVal)));
        assertEquals(Math.round(controller().output.vector.gainZ), Integer.parseInt(text(results, R.id.bqKgThVal)));
        // the total follows the app's rule Ra + 1.31·Th + 0.085·K
        assertEquals(Math.round(controller().output.vector.gainY + 1.31f * controller().output.vector.gainZ
                + 0.085f * controller().output.vector.gainX), bqKg);

        click(results, R.id.buttonExitFT);
        // BUTTON_NEUTRAL in the exit dialog leads on to saving, which save() then completes.
        exitDialog(results, DialogInterface.BUTTON_NEUTRAL);
        save(results);
        assertEquals(-1, ServiceHelper.service.getLevel());
        assertTrue(results.isFinishing());

        assertEquals(1, savedTests());
        // 36 is granite's code from the material table, and 29 is the height set in openSpecStart.
        assertEquals(36f, db("SELECT obj_group FROM test_params"), 0f);
        assertEquals(29f, db("SELECT size FROM test_params"), 0f);
        assertEquals(bqKg, saved("normSpec"), 0f);
        assertEquals(bqL, saved("normVol"), 0f);
        // Ra is stored unrounded, so it is compared with a 1e-3 tolerance, while the rounded
        // totals must match exactly.
        assertEquals(controller().output.vector.gainY, saved("normSpecRa"), 1e-3f);
    }

    @org.junit.Test
    public void exitWithoutSavingLeavesTheTest() throws Exception {
        NORMCompletedActivity completed = collect(openSpecStart());
        // Back asks first; its exit closes only this screen.
        completed.onBackPressed();
        exitDialog(completed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(completed.isFinishing());
        // Level 5 follows the Back path. The exit-button path below ends at -1, as after a save.
        assertEquals(5, ServiceHelper.service.getLevel());

        // Built with no intent because the first instance is already finishing. Its exit button
        // ends the whole test and must leave no saved row.
        completed = Robolectric.buildActivity(NORMCompletedActivity.class).setup().get();
        click(completed, R.id.buttonExitFT);
        exitDialog(completed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(completed.isFinishing());
        assertEquals(-1, ServiceHelper.service.getLevel());
        assertEquals(0, savedTests());
        // Every NORM screen still on the stack closes as it comes back.
        NORMGroupActivity group = Robolectric.buildActivity(NORMGroupActivity.class).setup().get();
        assertTrue(group.isFinishing());
    }

    @org.junit.Test
    public void labTestWeighsMeasuresAndSaves() throws Exception {
        TestTypeActivity types = openNormTab();
        click(types, R.id.normLabTestText);
        MetroWeightActivity weight = next(types, MetroWeightActivity.class);
        ((EditText) weight.findViewById(R.id.weightValue)).setText("2");
        click(weight, R.id.buttonOK);
        MetroVolumeActivity volume = next(weight, MetroVolumeActivity.class);
        click(volume, R.id.metroVol);
        NORMStartMeasureActivity start = next(volume, NORMStartMeasureActivity.class);
        // The lab path reaches the start screen as step 3 of 5 in its title.
        assertEquals("3/5", text(start, R.id.title));
        NORMCompletedActivity completed = collect(start);

        click(completed, R.id.buttonExitFT);
        exitDialog(completed, DialogInterface.BUTTON_NEUTRAL);
        save(completed);
        assertTrue(completed.isFinishing());
        assertEquals(2f, db("SELECT weight FROM test_params"), 0f);
        // For the lab run, the saved normSpec value equals controller().output.mean.
        assertEquals(controller().output.mean, saved("normSpec"), 0f);
    }

    @org.junit.Test
    public void expertScreenShowsSpectrumAndTrend() throws Exception {
        NORMStartMeasureActivity start = openSpecStart();
        click(start, R.id.buttonStart);
        NORMCollectActivity collect = next(start, NORMCollectActivity.class);
        click(collect, R.id.buttonExpertMode);
        // The request intent is peeked before next() takes the started activity, so receiveResult
        // can later deliver the expert's result to the collect screen.
        Intent request = shadowOf(collect).peekNextStartedActivityForResult().intent;
        NORMExpertActivity expert = next(collect, NORMExpertActivity.class);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.spcGraph).getVisibility());
        click(expert, R.id.buttonTrend);
        // The trend view sets scanState.mode to 2. The spcIn button on the stopped expert screen
        // later sets it to 0.
        assertEquals(2, ServiceHelper.scanState.mode);
        assertEquals(View.VISIBLE, expert.findViewById(R.id.trendGraph).getVisibility());
        assertEquals(View.GONE, expert.findViewById(R.id.spcGraph).getVisibility());

        runFrames(expert);
        // Waits at most 1000 × 10 ms, about 10 s, for the expert screen to finish after the frames
        // end, calling idle() on each round.
        for (int i = 0; i < 1000 && !expert.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(text(expert, R.id.mesTime).isEmpty());
        // The value blocks under the trend show Bq/kg first and Bq/L second, as on the Cs screens.
        assertEquals(Integer.toString(controller().output.mean), text(expert, R.id.bq1Val));
        assertEquals(Integer.toString(controller().output.total), text(expert, R.id.bq2Val));
        // When the run ends, the expert screen finishes with RESULT_OK and stop set to true.
        // receiveResult hands that result to the collect screen, which then opens the completed
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(expert).getResultCode());
        assertTrue(shadowOf(expert).getResultIntent().getBooleanExtra("stop", false));
        shadowOf(collect).receiveResult(request, Activity.RESULT_OK, shadowOf(expert).getResultIntent());
        NORMCompletedActivity completed = next(collect, NORMCompletedActivity.class);

        // The stopped run keeps the chosen view, and the spectrum comes back at a tap.
        click(completed, R.id.buttonExpertMode);
        NORMExpertCompletedActivity stopped = next(completed, NORMExpertCompletedActivity.class);
        assertEquals(View.VISIBLE, stopped.findViewById(R.id.trendGraph).getVisibility());
        click(stopped, R.id.buttonSpcIn);
        assertEquals(0, ServiceHelper.scanState.mode);
        assertEquals(View.VISIBLE, stopped.findViewById(R.id.spcGraph).getVisibility());
        assertEquals(View.GONE, stopped.findViewById(R.id.trendGraph).getVisibility());
    }

    @org.junit.Test
    public void materialSetsDensityAndHeightBounds() throws Exception {
        TestTypeActivity types = openNormTab();
        click(types, R.id.normSpecTestText);
        NORMGroupActivity group = next(types, NORMGroupActivity.class);
        // tile, code, density, d, c (a = 5 and b = 100 for all; h starts at c)
        Object[][] table = {
            {R.id.granitImg, 36, 2.45f, 20, 30},
            {R.id.tsementImg, 37, 2.07f, 20, 30},
            {R.id.tsehlaImg, 40, 2.0f, 20, 30},
            {R.id.gruntImg, 42, 1.2f, 30, 50}};
        for (Object[] row : table) {
            // Each tile click on the same group screen refills the model, so the rows are checked
            // in turn. Soil, clicked last, is the material the rest of the test goes on with.
            click(group, (Integer) row[0]);
            assertEquals(row[1], (int) model().direction);
            assertEquals((Float) row[2], model().scale, 0f);
            assertEquals(5, model().limiter.a);
            assertEquals(row[3], model().limiter.d);
            assertEquals(row[4], model().limiter.c);
            assertEquals(100, model().limiter.b);
            // delay starts equal to c, the preset height, and limiter.a = 5 is its lower bound.
            assertEquals(row[4], model().delay);
        }
        // Soil: h from 50 down through the yellow band into the red one, and the lower bound.
        NORMDimsActivity dims = next(group, NORMDimsActivity.class);
        assertEquals(dims.getString(R.string.sizeGreen), text(dims, R.id.sizeStateLabel));
        // Soil starts at h = 50, which is green, and one step down to 49 is yellow.
        click(dims, R.id.hDecreaseImg);
        assertEquals(dims.getString(R.string.sizeYellow), text(dims, R.id.sizeStateLabel));
        // 50 more presses exceed the 44 steps from 49 down to a = 5, so h stops at 5 and the
        // decrease button ends up disabled.
        for (int i = 0; i < 50; i++)
            click(dims, R.id.hDecreaseImg);
        assertEquals(5, model().delay);
        assertEquals(dims.getString(R.string.sizeRed), text(dims, R.id.sizeStateLabel));
        assertFalse(dims.findViewById(R.id.hDecreaseImg).isEnabled());

        // h below c asks for the density, which must lie in 0.5..3.0.
        click(dims, R.id.buttonOK);
        NORMPositionActivity position = next(dims, NORMPositionActivity.class);
        // The insideLargeImg position sets model().step to 1.
        click(position, R.id.insideLargeImg);
        assertEquals(1, model().step);
        NORMStartMeasureActivity start = next(position, NORMStartMeasureActivity.class);
        // 3.1 is above the limit and only raises a toast. 0.4, below 0.5, is refused too and
        // leaves soil's 1.2 in place. 3.0 itself is accepted, so the upper bound is inclusive.
        start.onTextEntered("3.1", 0);
        assertEquals(start.getString(R.string.wrongDensity), ShadowToast.getTextOfLatestToast());
        start.onTextEntered("0.4", 0);
        assertEquals(1.2f, model().scale, 0f);
        start.onTextEntered("3.0", 0);
        assertEquals(3.0f, model().scale, 0f);
        assertTrue(text(start, R.id.densityText).contains("3.0"));
    }
}
