/*
 * Calibration flow tests. setUp reconnects to the stored detector and reaches the gamma screen;
 * openStart and startCalibration walk the menus to the calibration screens; waitFor moves the
 * system clock and the main looper forward together until a screen reacts. The detector's gain and
 * countRate fields shape the spectrum it sends, and each test reads the gain back afterwards to
 * learn whether a correction was written. The last test calls the peak search directly on
 * synthetic spectra built by spectrum.
 */
package com.lordalin.apps.virtuoso.calibr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.ConnectingActivity;
import com.lordalin.apps.virtuoso.GammaActivity;
import com.lordalin.apps.virtuoso.StartupActivity;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.preferences.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.comm.Detector;
import app.comm.Sample;
import app.comm.ServiceHelper;
import stubs.detector.StandInDetector;

/**
 * Calibration from Settings with the stand-in detector connected: start screen, last detector,
 * gamma screen, Settings, Calibration, then the calibration screens. The stand-in is instrumented
 * (so it runs on Robolectric's clock: ten minutes of collection pass in seconds) and the class
 * runs in the same sandbox as ConnectJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs.detector")
public class CalibrJobsTest {
    private Application app;
    private StandInDetector detector;
    /**
     * The gamma screen is kept as a controller so tests can pause it when they leave it and resume
     * it when they come back.
     */
    private ActivityController<GammaActivity> gamma;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.POST_NOTIFICATIONS");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        detector = StandInDetector.install(app);
        // Storing the detector's name and address makes the start screen offer detectorLast, so a
        // click connects straight to it without a search.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("name", StandInDetector.NAME).putString("addr", StandInDetector.ADDRESS).commit();
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
        startup.get().findViewById(R.id.detectorLast).performClick();
        // The start screen is paused, as it would be once the connecting screen comes to the
        // front.
        startup.pause();
        ConnectingActivity connecting = next(startup.get(), ConnectingActivity.class);
        waitFor(connecting::isFinishing);
        Intent intent = shadowOf(connecting).getNextStartedActivity();
        gamma = Robolectric.buildActivity(GammaActivity.class, intent).setup();
        // Setup ends only after the service reports detector type 2; every test reaches the
        // calibration menus after that.
        waitFor(() -> ServiceHelper.service.getDetectorType() == 2);
    }

    @After
    public void tearDown() {
        detector.uninstall();
        if (ServiceHelper.service != null) ServiceHelper.service.reset();
    }

    /** Seconds that the clock moves on in each 20 ms of waiting. */
    private int clockStep = 10;

    /**
     * Makes up to 500 rounds, each a 20 ms real sleep, clockStep seconds on the system clock and a
     * 20 ms looper idle. At the default step of 10 that allows 5000 s of clock; at 4 it allows
     * 2000 s. The final assert fails the test if the condition never held.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(clockStep));
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs what is due, with a frame (the choreographer is paused, see ConnectJobsTest). */
    private static void idle() {
        // Advancing the looper by 20 ms rather than idling in place lets the posted frame
        // callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Settings → Calibration from the gamma screen. */
    private StartCalibrActivity openStart() {
        // Menu.FIRST + 2 on the gamma screen is expected to open SettingsActivity; the gamma
        // screen is then paused, as it would be when covered.
        assertTrue(shadowOf(gamma.get()).clickMenuItem(Menu.FIRST + 2));
        gamma.pause();
        SettingsActivity settings = next(gamma.get(), SettingsActivity.class);
        // Idling lets the settings fragment attach, so it can be found by its "settings" tag.
        idle();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("settings");
        f.findPreference("calibration").performClick();
        idle();
        return next(settings, StartCalibrActivity.class);
    }

    private CalibrActivity startCalibration() {
        StartCalibrActivity start = openStart();
        start.findViewById(R.id.buttonStartCalibr).performClick();
        // Starting calibration finishes the start screen; the calibration screen is then built
        // from the intent it started.
        assertTrue(start.isFinishing());
        return next(start, CalibrActivity.class);
    }

    private static void answer(AppCompatActivity a, String tag, int button) {
        // Finds the dialog fragment by its tag, presses the given button and idles so the choice
        // is handled before the test goes on.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private CalibrCompletedActivity completed(CalibrActivity calibr) throws InterruptedException {
        // The calibration screen finishes by itself once collection ends, and the completed screen
        // is built from the intent it started. The finished calibration screen's views stay
        // readable afterwards.
        waitFor(calibr::isFinishing);
        return next(calibr, CalibrCompletedActivity.class);
    }

    @Test
    public void startCollectsAndCorrectsPeakOutsideRange() throws InterruptedException {
        // A gain of 1.1 is expected to put the line above channel 512, outside the accepted range.
        detector.gain = 1.1f;
        // about 400 s of collection a portion: the first shows the elapsed seconds, the second
        // reaches the ten minutes
        clockStep = 4;
        CalibrActivity calibr = startCalibration();
        // mesTime shows the dash until the first portion reports, then a value ending with the
        // seconds unit.
        assertEquals(app.getString(R.string.dash), text(calibr, R.id.mesTime));
        waitFor(() -> text(calibr, R.id.mesTime).endsWith(app.getString(R.string.sec)));
        CalibrCompletedActivity done = completed(calibr);
        // The peak is read from the shared registry. The expected new gain scales the old one so
        // the line lands on channel 487: a peak at channel 536, for example, gives 1.1 × 487 / 536
        // ≈ 0.999.
        Sample peak = ServiceHelper.sensorRegistry.peak;
        assertTrue(peak.reading > 512 && peak.count > 5);
        // The calibration screen's kChannel and kValue carry the peak's channel and count.
        assertEquals(Integer.toString(peak.reading), text(calibr, R.id.kChannel));
        assertEquals(Integer.toString(peak.count), text(calibr, R.id.kValue));
        assertEquals(app.getString(R.string.kCorrectOK), text(done, R.id.calibrMsg));
        assertEquals(app.getString(R.string.completed), text(done, R.id.calibrState));
        assertEquals(Integer.toString(peak.reading), text(done, R.id.kChannel));
        // the detector moved its line to the written channel
        assertEquals(1.1f * 487f / peak.reading, detector.gain, 1e-4f);
    }

    @Test
    public void peakInsideRangeIsLeftAsItIs() throws InterruptedException {
        // With the default gain the line is expected between channels 483 and 512. That counts as
        // normal range and leaves the gain at exactly 1.
        CalibrCompletedActivity done = completed(startCalibration());
        short reading = ServiceHelper.sensorRegistry.peak.reading;
        assertTrue(reading > 482 && reading < 513);
        assertEquals(app.getString(R.string.kNormRange), text(done, R.id.calibrMsg));
        assertEquals(1f, detector.gain, 0f);
    }

    @Test
    public void noPeakIsReportedOnceTheChannelsFill() throws InterruptedException {
        // scale far off: the line lies below the search window; collecting goes on until a
        // channel is full
        detector.gain = 0.5f;
        // A high count rate fills a channel quickly and so ends collection. With no line found,
        // kChannel shows 0, the state reads failed and the gain is not touched.
        detector.countRate = 10000f;
        CalibrActivity calibr = startCalibration();
        CalibrCompletedActivity done = completed(calibr);
        assertEquals("0", text(calibr, R.id.kChannel));
        assertEquals(app.getString(R.string.kNotFound), text(done, R.id.calibrMsg));
        assertEquals(app.getString(R.string.failed), text(done, R.id.calibrState));
        assertEquals(0.5f, detector.gain, 0f);
    }

    @Test
    public void stopAsksThenLeavesWithoutWriting() throws InterruptedException {
        detector.gain = 1.1f;
        CalibrActivity calibr = startCalibration();
        // Stop first asks through the "dialog_yn" dialog; idling shows it before it is answered.
        calibr.findViewById(R.id.buttonStopCalibr).performClick();
        idle();
        answer(calibr, "dialog_yn", DialogInterface.BUTTON_POSITIVE);
        assertTrue(calibr.isFinishing());
        // Confirming finishes the calibration screen without starting the completed screen.
        assertNull(shadowOf(calibr).getNextStartedActivity());
        // back on the gamma screen the service polls readings instead of the spectrum
        gamma.resume();
        // After the gamma screen resumes, the service is expected at status 2, and the gain stays
        // at 1.1 because nothing was written.
        assertEquals(2, ServiceHelper.service.getStatus());
        assertEquals(1.1f, detector.gain, 0f);
    }

    @Test
    public void restoreAsksThenRestoresFactoryCalibration() throws InterruptedException {
        detector.gain = 1.2f;
        StartCalibrActivity start = openStart();
        start.findViewById(R.id.buttonRestoreCalibr).performClick();
        idle();
        // While the restore question is open, the start button is expected to be disabled.
        assertFalse(start.findViewById(R.id.buttonStartCalibr).isEnabled());
        answer(start, "dialog_yn", DialogInterface.BUTTON_POSITIVE);
        // The restore result arrives later, so the test waits for the "dialog_ok" fragment and
        // reads its "text" argument instead of the dialog view.
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("dialog_ok") != null);
        assertEquals(app.getString(R.string.calibrRestoreSuccess),
                start.getSupportFragmentManager().findFragmentByTag("dialog_ok").getArguments().getString("text"));
        assertEquals(1f, detector.gain, 0f);
        assertTrue(start.findViewById(R.id.buttonStartCalibr).isEnabled());
        // Afterwards the gain is back to 1, the start button is enabled again and the service
        // status is 3.
        assertEquals(3, ServiceHelper.service.getStatus());
    }

    @Test
    public void peakSearchFindsOneLineInTheWindow() {
        Sample peak = new Sample();
        // detect is expected to return 0 and fill peak when one line lies in the window, as at 495
        // or 460. It returns 1 with reading 0 when there is no line, and 2 when a second line at
        // 530 also falls inside the window.
        assertEquals(0, Detector.detect(spectrum(495, 0), peak));
        assertEquals(495, peak.reading);
        assertTrue(peak.count > 5);
        assertEquals(0, Detector.detect(spectrum(460, 0), peak));
        assertEquals(460, peak.reading);
        assertTrue(peak.count > 5);
        assertEquals(1, Detector.detect(spectrum(0, 0), peak));
        assertEquals(0, peak.reading);
        // a second line in the window makes the result unsure
        assertEquals(2, Detector.detect(spectrum(460, 530), peak));
    }

    /** A falling background with lines (8 channels wide) at the given channels, 0 for none. */
    private static short[] spectrum(int line1, int line2) {
        // Builds 1024 channels. Each holds a background of 3000·e^(−i/150) plus
        // 200·e^(−(i−c)²/128) for every non-zero line channel c; that line shape has a standard
        // deviation of 8 channels. With a line at 495, the background there is about 111, so
        // s[495] is about 311; channel 0 holds 3000.
        short[] s = new short[1024];
        for (int i = 0; i < 1024; i++) {
            double v = 3000 * Math.exp(-i / 150.0);
            for (int c : new int[] {line1, line2}) {
                if (c > 0) v += 200 * Math.exp(-(i - c) * (i - c) / 128.0);
            }
            // Values stay below about 3200, well within the range of short, so the cast after
            // rounding keeps them intact.
            s[i] = (short) Math.round(v);
        }
        return s;
    }
}
