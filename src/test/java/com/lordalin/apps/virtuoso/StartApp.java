/*
 * Walks the app's screens one after another. next builds each activity from the intent the
 * previous one started, run lets time pass on both the real clock and the main looper so
 * background work and posted frames go on, and print dumps the visible text of a screen. The
 * detector is installed before the first screen is built; the finally block always uninstalls it
 * and resets the service.
 */
package com.lordalin.apps.virtuoso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import app.comm.ServiceHelper;
import stubs.detector.StandInDetector;

/**
 * The program's start (README): launches StartupActivity in Robolectric, its host, with the
 * stand-in detector in range, and prints what each screen shows while a user searches for the
 * detector, picks it and watches the gamma readings. Not part of the test suite (surefire leaves
 * it out unless it is named with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs.detector")
public class StartApp {

  /**
   * Each 20 ms step sleeps 10 ms of real time and then advances the main looper by 20 ms.
   * run(1000) therefore takes 50 steps: about half a second of real time for one second on the
   * looper.
   */
  private static void run(long millis) throws InterruptedException {
    for (long t = 0; t < millis; t += 20) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  private static void print(Activity a) {
    System.out.println("== " + a.getClass().getSimpleName());
    print(a.getWindow().getDecorView(), "  ");
  }

  private static void print(View v, String indent) {
    // A hidden view ends the walk for its whole subtree, so text inside a gone container is never
    // printed.
    if (v.getVisibility() != View.VISIBLE) return;
    // Only non-empty texts are printed, each at the same indent whatever its depth.
    if (v instanceof TextView && ((TextView) v).getText().length() > 0)
      System.out.println(indent + ((TextView) v).getText());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
        print(((ViewGroup) v).getChildAt(i), indent);
  }

  private static <T extends Activity> T next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  @Test
  public void start() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    // With the choreographer paused, frames are posted to the main looper and run only when
    // idleFor advances it, which run does.
    ShadowChoreographer.setPaused(true);
    shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
        "android.permission.POST_NOTIFICATIONS");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // The detector is installed before the start screen is built, so it is already present when
    // the search begins.
    StandInDetector detector = StandInDetector.install(app);
    try {
      StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
      print(startup);

      startup.findViewById(R.id.detectorSearch).performClick();
      SearchingActivity searching = next(startup, SearchingActivity.class);
      while (!searching.isFinishing()) run(100);
      DetectorsActivity detectors = next(searching, DetectorsActivity.class);
      ListView list = detectors.findViewById(R.id.detectorList);
      System.out.println("== " + detectors.getClass().getSimpleName());
      for (int i = 0; i < list.getAdapter().getCount(); i++)
        System.out.println("  " + String.valueOf(list.getAdapter().getItem(i)).replace('\n', ' '));
      list.performItemClick(null, 0, 0);

      ConnectingActivity connecting = next(detectors, ConnectingActivity.class);
      while (!connecting.isFinishing()) run(100);
      GammaActivity gamma = next(connecting, GammaActivity.class);
      // Three dumps, each one looper second after the last, show the readings as they change.
      for (int i = 0; i < 3; i++) {
        run(1000);
        print(gamma);
      }
    } finally {
      // The finally block runs even when a step throws, so the installed detector and the static
      // service state do not carry over into other tests in the same sandbox.
      detector.uninstall();
      if (ServiceHelper.service != null) ServiceHelper.service.reset();
    }
  }
}
