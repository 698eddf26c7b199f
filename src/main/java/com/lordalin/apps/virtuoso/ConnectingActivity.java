/*
 * Drives a single connection attempt. onCreate loads the stored detector into ServiceHelper, makes
 * a new CommService wired to this screen's handler, and restarts it. Meanwhile two alpha
 * animations blink the image and a receiver answers pairing requests. The result arrives through
 * the handler. Cancelling goes through onBackPressed, which detaches and clears that handler
 * before aborting, so no late result can still navigate. The animations stop in onPause and
 * restart from the beginning in onResume, and the receiver lives from onCreate to onDestroy.
 */
package com.lordalin.apps.virtuoso;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.comm.CommService;
import app.comm.CrashHandler;
import app.comm.GammaReading;
import app.comm.DetectorInfo;
import app.comm.ServiceHelper;

/**
 * Connecting screen. It connects to the detector stored under the preferences name and addr and
 * blinks while it waits. ActivityMessageHandler (mode 0) finishes it: on success it opens
 * GammaActivity, on failure StartupActivity shows the failure message. Cancel or Back aborts.
 */
public class ConnectingActivity extends CustomWindow implements View.OnClickListener
{
  final String tag = ConnectingActivity.class.getName();

  /**
   * Mode 0 answers pairing requests during the connect.
   */
  private final BroadcastReceiver receiver = new BluetoothEventReceiver(this, 0);

  // the image that blinks while connecting
  ImageView antennaImage;

  /**
   * Each animation's BlinkAnimationListener starts the other when it ends.
   */
  AlphaAnimation fadeOutAnimation, fadeInAnimation;

  /**
   * Mode 0: finishes this screen when the connect ends.
   */
  private final ActivityMessageHandler handler = new ActivityMessageHandler(this);

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void showHelp()
  {
    showInfoDialog(
      getString(R.string.titleHelp),
      getString(R.string.connectingHint)
    );
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    // Installed before super.onCreate so a crash during setup is already caught. The default
    // handler applies to every thread in the process.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

    super.onCreate(savedInstanceState);

    setContentView(R.layout.connecting);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    this.antennaView = (ImageView) findViewById(R.id.antenna);
    this.batteryView = (ImageView) findViewById(R.id.battery);
    this.titleView = (TextView) findViewById(R.id.title);

    // initial state
    this.antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
    this.batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));

    ((Button) findViewById(R.id.connectCancel)).setOnClickListener(this);

    antennaImage = (ImageView) findViewById(R.id.connectImg);
    // Two one-second animations, fade out then fade in. BlinkAnimationListener chains them, so a
    // single start in onResume keeps the blink going.
    fadeOutAnimation = new AlphaAnimation(1, 0);
    fadeOutAnimation.setDuration(1000);
    fadeOutAnimation.setAnimationListener(new BlinkAnimationListener(this, 0));
    fadeInAnimation = new AlphaAnimation(0, 1);
    fadeInAnimation.setDuration(1000);
    fadeInAnimation.setAnimationListener(new BlinkAnimationListener(this, 1));

    // Registered here and unregistered in onDestroy, so pairing requests are answered for the
    // whole life of the screen.
    registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

    // the detector picked in the list or connected last time
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Both values are empty strings when nothing has been stored yet.
    ServiceHelper.setState(new DetectorInfo(preferences.getString("name", ""), preferences.getString("addr", "")));

    // restart creates the read buffer before it starts the connect thread
    ServiceHelper.service = new CommService(this);
    // Set before restart so the connect result has this screen's handler to reach.
    ServiceHelper.service.setHandler(handler);
    ServiceHelper.service.restart();
    // the reader writes the first reading here even when the gamma screen is not up yet
    ServiceHelper.service.model = new GammaReading();
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.connectCancel)
    {
      // Disabled at once so a second tap cannot run the abort twice.
      v.setEnabled(false);

      onBackPressed();
    }
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onBackPressed()
  {
    // a result already queued must not open the gamma screen after the abort
    ServiceHelper.service.setHandler(null);
    handler.removeCallbacksAndMessages(null);
    // abort the connect
    ServiceHelper.service.abort();

    finish();
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onDestroy()
  {
    super.onDestroy();

    // Pairs with the registerReceiver call in onCreate.
    unregisterReceiver(receiver);
    antennaImage.clearAnimation();
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onPause()
  {
    super.onPause();

    // Both are cancelled because either one may be running at that moment.
    fadeOutAnimation.cancel();
    fadeInAnimation.cancel();
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onResume()
  {
    super.onResume();

    // Resetting lets the cancelled animations run again. Starting with the fade-out makes the
    // image begin from full opacity.
    fadeOutAnimation.reset();
    fadeInAnimation.reset();

    antennaImage.startAnimation(fadeOutAnimation);
  }
}
