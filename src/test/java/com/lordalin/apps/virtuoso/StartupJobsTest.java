/*
 * Checks what the start screen shows and does on its own: the last-detector entry, driven by
 * stored preferences; the failure message, driven by ServiceHelper.connectionErrorCode; the help
 * dialog; and the double-Back exit. Each check builds a new StartupActivity so that its setup
 * reads the state just changed.
 */
package com.lordalin.apps.virtuoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.comm.ServiceHelper;

@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

  private StartupActivity start() {
    return Robolectric.buildActivity(StartupActivity.class).setup().get();
  }

  @Test
  public void lastDetectorEntryFollowsTheStoredDetector() {
    StartupActivity a = start();
    assertEquals(View.VISIBLE, a.findViewById(R.id.detectorSearch).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.detectorLast).getVisibility());

    // commit writes synchronously, so the second screen, built on the next line, already sees the
    // stored address and name.
    PreferenceManager.getDefaultSharedPreferences(a).edit()
        .putString("addr", "00:11:22:33:44:55").putString("name", "Detector 7").commit();
    TextView last = start().findViewById(R.id.detectorLast);
    assertEquals(View.VISIBLE, last.getVisibility());
    assertEquals("Detector 7", last.getText().toString());
  }

  @Test
  public void lastFailureMessageIsShown() {
    // The array is indexed by code minus one: code 1 shows connectiontFailed, 2 shows noDetectors
    // and 3 shows connectionLost.
    int[] texts = {R.string.connectiontFailed, R.string.noDetectors, R.string.connectionLost};
    for (byte code = 1; code <= 3; code++) {
      ServiceHelper.connectionErrorCode = code;
      TextView msg = start().findViewById(R.id.stateMsg);
      assertEquals(View.VISIBLE, msg.getVisibility());
      assertEquals(RuntimeEnvironment.getApplication().getString(texts[code - 1]), msg.getText().toString());
    }
    // Code 0 hides the message; resetting it here also keeps the static value from reaching other
    // tests.
    ServiceHelper.connectionErrorCode = 0;
    assertEquals(View.GONE, start().findViewById(R.id.stateMsg).getVisibility());
  }

  @Test
  public void helpShowsTheStartScreenHint() {
    StartupActivity a = start();
    assertTrue(a.onOptionsItemSelected(new RoboMenuItem(1)));
    // Showing a dialog fragment commits its transaction asynchronously, so pending transactions
    // are run before the fragment is looked up by the "dialog_ok" tag.
    a.getSupportFragmentManager().executePendingTransactions();
    DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_ok");
    TextView text = ((AlertDialog) f.getDialog()).findViewById(android.R.id.message);
    assertEquals(a.getString(R.string.startupHint), text.getText().toString());
  }

  @Test
  public void backTwiceWithinFourSecondsLeaves() {
    StartupActivity a = start();
    // The first Back only warns with the pressAgainExit toast; the second, with no clock advance
    // in between, finishes the screen.
    a.onBackPressed();
    assertFalse(a.isFinishing());
    assertEquals(a.getString(R.string.pressAgainExit), ShadowToast.getTextOfLatestToast());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }
}
