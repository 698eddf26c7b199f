/*
 * End-to-end Robolectric tests of the connect flow, driving the real screens in sequence: start,
 * search, detector list, connecting and gamma, against a StandInDetector installed for each test.
 * Each step reads the next started Intent from the previous activity and builds that activity, so
 * the tests follow the app's own navigation. Connection work runs on real threads, so waitFor
 * alternates short sleeps with advancing the main looper until a condition holds. Shared state
 * lives in ServiceHelper's static service and in the default SharedPreferences.
 */
package com.lordalin.apps.virtuoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.comm.ServiceHelper;
import stubs.detector.StandInDetector;

/**
 * The connect jobs from the start screen, with the stand-in detector in range. The class runs in
 * a sandbox of its own (the config differs from the other classes'), so that the poll timers of
 * services that other test classes leave running cannot post into its main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs.detector")
public class ConnectJobsTest {
  private Application app;
  private StandInDetector detector;
  /**
   * Controller of the start screen, kept so tests can pause it and later resume it around the
   * connecting screen.
   */
  private ActivityController<StartupActivity> start;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // the blink animations restart each other without end; frames run only when the clock moves
    ShadowChoreographer.setPaused(true);
    // Granted up front, so the scan, connect and notification paths run without permission checks
    // failing.
    shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
        "android.permission.POST_NOTIFICATIONS");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // Installed for each test and removed again in tearDown.
    detector = StandInDetector.install(app);
  }

  @After
  public void tearDown() {
    detector.uninstall();
    // Resets the service only if a test actually created one.
    if (ServiceHelper.service != null) {
      ServiceHelper.service.reset();
    }
  }

  /**
   * Runs up to 400 rounds of 10 ms real sleep plus 20 ms of looper time, about 4 s of real time,
   * and then fails the test if the condition still does not hold.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      // The real sleep gives background threads time to work; advancing the looper then delivers
      // what they posted.
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Asserts the class of the next started activity, then builds it through create to resume with
   * that same Intent, so its extras reach it.
   */
  private <T extends Activity> T next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /**
   * commit writes synchronously, so the keys are stored before the next step reads them.
   */
  private void storeDetector() {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("name", StandInDetector.NAME).putString("addr", StandInDetector.ADDRESS).commit();
  }

  /** Taps the last-detector entry on the start screen and opens the connecting screen. */
  private ConnectingActivity tapLastDetector() {
    start.get().findViewById(R.id.detectorLast).performClick();
    // Pauses the start screen as the app leaves it; stateMessage resumes it later.
    start.pause();
    return next(start.get(), ConnectingActivity.class);
  }

  /** Opens the start screen, taps the last-detector entry and runs the connecting screen until it finishes. */
  private ConnectingActivity reconnect() throws InterruptedException {
    start = Robolectric.buildActivity(StartupActivity.class).setup();
    ConnectingActivity connecting = tapLastDetector();
    waitFor(connecting::isFinishing);
    return connecting;
  }

  private Notification notification() {
    // Reads the notification posted with id 1, where the tests expect the connection-state text.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
  }

  private String stateMessage() {
    // Resuming the start screen brings up the state message, and the assertion below requires it
    // to be visible.
    start.resume();
    TextView msg = start.get().findViewById(R.id.stateMsg);
    assertEquals(View.VISIBLE, msg.getVisibility());
    return msg.getText().toString();
  }

  @Test
  public void searchListsStandInAndPickConnectsToGammaScreen() throws InterruptedException {
    StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
    // with Bluetooth off, the search asks to switch it on first
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    startup.findViewById(R.id.detectorSearch).performClick();
    // With Bluetooth off, the search launches the system enable request instead of searching.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(startup).getNextStartedActivity().getAction());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    startup.findViewById(R.id.detectorSearch).performClick();
    SearchingActivity searching = next(startup, SearchingActivity.class);
    // The search runs until the searching screen finishes on its own.
    waitFor(searching::isFinishing);

    DetectorsActivity detectors = next(searching, DetectorsActivity.class);
    ListView list = detectors.findViewById(R.id.detectorList);
    // A list row holds the name and the address joined by a newline.
    assertEquals(StandInDetector.NAME + "\n" + StandInDetector.ADDRESS, list.getAdapter().getItem(0));
    // Picking the row stores the name and address under the same keys that storeDetector writes.
    list.performItemClick(null, 0, 0);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    assertEquals(StandInDetector.NAME, prefs.getString("name", ""));
    assertEquals(StandInDetector.ADDRESS, prefs.getString("addr", ""));

    ConnectingActivity connecting = next(detectors, ConnectingActivity.class);
    waitFor(connecting::isFinishing);
    // a slow gamma screen: the first reading arrives before it is built, and the link stays
    waitFor(() -> ServiceHelper.service.model.intensity == 30);
    GammaActivity gamma = next(connecting, GammaActivity.class);
    TextView cps = gamma.findViewById(R.id.cpsVal);
    // The expected text comes from the same formatter the screen uses, so unit and wording match
    // exactly.
    String expected = ServiceHelper.formatCps(gamma, (short) 30);
    waitFor(() -> expected.equals(cps.getText().toString()));
    // the battery shows with the next status reply, which comes over the same link
    waitFor(() -> shadowOf(gamma.batteryView.getDrawable()).getCreatedFromResId() == CustomWindow.getBatteryIcon((byte) 4));
    assertFalse(gamma.isFinishing());
    // The gamma screen stays open, and the notification reports the link as connected.
    assertEquals(app.getString(R.string.detectorConnected), shadowOf(notification()).getContentText());
  }

  @Test
  public void lastDetectorEntryConnectsAndStoresDeviceInformation() throws InterruptedException {
    storeDetector();
    ConnectingActivity connecting = reconnect();
    next(connecting, GammaActivity.class);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // Device information arrives after the gamma screen opens, so the test waits for the serial
    // key to appear first.
    waitFor(() -> prefs.contains("serial"));
    assertEquals("G2-0451", prefs.getString("serial", ""));
    assertEquals("1.0.4.2", prefs.getString("firmware", ""));
    assertEquals(2.5f, prefs.getFloat("sensitivity", 0), 0f);
  }

  @Test
  public void cancelWithConnectedMessageQueuedStaysOnStartScreen() throws InterruptedException {
    storeDetector();
    start = Robolectric.buildActivity(StartupActivity.class).setup();
    // a few rounds: the stand-in looks at its socket every 20 ms, and in some round Cancel closes
    // the link before it has seen it
    for (int round = 0; round < 3; round++) {
      ConnectingActivity connecting = tapLastDetector();
      // the connect thread posts "connected" under the service lock that getStage takes
      for (int i = 0; i < 4000 && ServiceHelper.service.getStage() != 2; i++) {
        Thread.sleep(1);
      }
      assertEquals(2, ServiceHelper.service.getStage());
      // Cancel is pressed while the connected message may still be queued; one second of looper
      // time must not start the gamma screen.
      connecting.findViewById(R.id.connectCancel).performClick();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertTrue(connecting.isFinishing());
      assertNull(shadowOf(connecting).getNextStartedActivity());
      // back on the start screen a moment later
      Thread.sleep(100);
      start.resume();
    }
    // connecting once more brings readings
    ConnectingActivity connecting = tapLastDetector();
    waitFor(connecting::isFinishing);
    GammaActivity gamma = next(connecting, GammaActivity.class);
    TextView cps = gamma.findViewById(R.id.cpsVal);
    String expected = ServiceHelper.formatCps(gamma, (short) 30);
    waitFor(() -> expected.equals(cps.getText().toString()));
  }

  @Test
  public void connectWithNoAnswerReturnsWithFailureMessage() throws InterruptedException {
    storeDetector();
    // Out of range, the connect attempt gets no answer, and the connecting screen finishes without
    // starting another screen.
    detector.setInRange(false);
    ConnectingActivity connecting = reconnect();
    assertNull(shadowOf(connecting).getNextStartedActivity());
    // The resumed start screen shows the connectiontFailed text.
    assertEquals(app.getString(R.string.connectiontFailed), stateMessage());
  }

  @Test
  public void lostLinkShowsDisconnectedNotificationAndMessage() throws InterruptedException {
    storeDetector();
    GammaActivity gamma = next(reconnect(), GammaActivity.class);
    TextView cps = gamma.findViewById(R.id.cpsVal);
    String expected = ServiceHelper.formatCps(gamma, (short) 30);
    waitFor(() -> expected.equals(cps.getText().toString()));

    // Taking the detector out of range mid-session closes the gamma screen, switches the
    // notification to disconnected and leaves the lost-link message on the start screen.
    detector.setInRange(false);
    waitFor(gamma::isFinishing);
    assertEquals(app.getString(R.string.detectorDisconnected), shadowOf(notification()).getContentText());
    assertEquals(app.getString(R.string.connectionLost), stateMessage());
  }
}
