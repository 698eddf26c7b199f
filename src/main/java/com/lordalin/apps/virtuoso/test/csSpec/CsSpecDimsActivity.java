/*
 * Runs a screen where the user picks the value that the labels show in centimetres
 * (ActivityCalculator.radius), within histogram.a to histogram.b. The seek bar and the
 * auto-repeating minus and plus buttons all change radius and then call updateDisplay.
 * updateDisplay sets the button states, the label, the seek position and a three-level size rating
 * from histogram.d and histogram.c. OK runs compute(), stores radius under "csSpecDims" in the
 * default shared preferences for the next visit, and opens CsSpecPositionActivity. On resume the
 * screen takes the service to level 2 and status 3, phase 1, and closes on level -1 or 0.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.AutoRepeatImageView;

import app.comm.ActivityCalculator;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;

public class CsSpecDimsActivity extends CustomWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  /**
   * Registered with the service on each resume so service messages reach this screen.
   */
  private final CsSpecMessageHandler stateListener = new CsSpecMessageHandler(this);
  public static final int RESULT_DIMS = 0;
  AutoRepeatImageView decreaseButton;   // button (image) to decrease height
  AutoRepeatImageView increaseButton;   // button (image) to increase height
  ImageView  stateImage;       // image that adapts its color to acceptability level of current object size
  SeekBar    seekBar;          // selector of height
  TextView   sizeLabel;        // label describing acceptability level of current object size
  TextView   precisionLabel;   // label describing precision of measurement when current object size is used
  TextView   valueLabel;       // label showing "H =/>= B CM" notation (B is value in cm)

  /**
   * At histogram.a only increase is enabled. At histogram.b only decrease is enabled and the label
   * uses the "more or equal" sign, so the top of the range reads as "at least". Any value in
   * between enables both buttons.
   */
  private void updateDisplay() {  // shows value in centimeters and adapts other elements to its state
    final ActivityCalculator calculator = ((ActivityCalculator) ServiceHelper.calcGroupB.model);
    String op;

    if (calculator.radius == calculator.histogram.a) {
      decreaseButton.setEnabled(false);
      increaseButton.setEnabled(true);
      op = " = ";
    }
    else if (calculator.radius == calculator.histogram.b) {
      decreaseButton.setEnabled(true);
      increaseButton.setEnabled(false);
      op = " " + getString(R.string.moreEqual) + " ";
    }
    else {
      decreaseButton.setEnabled(true);
      increaseButton.setEnabled(true);
      op = " = ";
    }

    valueLabel.setText(
        getString(R.string.h) + op + Integer.toString(((ActivityCalculator) ServiceHelper.calcGroupB.model).radius) + " " +
            getString(R.string.cm));
    // Seek position is radius minus a, so the bar runs from 0 at a to b-a at b.
    seekBar.setProgress(((ActivityCalculator) ServiceHelper.calcGroupB.model).radius - ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.a);

    // Radius below d gives 2 (danger), below c gives 1 (warn), and anything else gives 0 (ok). For
    // example, with d=10 and c=20, radius 8 gives 2, 15 gives 1 and 25 gives 0. If d were above c,
    // level 1 could never occur.
    final int level =
        ((ActivityCalculator) ServiceHelper.calcGroupB.model).radius < ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.d ? 2 :
            (((ActivityCalculator) ServiceHelper.calcGroupB.model).radius < ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.c ? 1 : 0);

    stateImage.setImageResource(level == 2 ? R.drawable.h_state_danger : (level == 1 ? R.drawable.h_state_warn : R.drawable.h_state_ok));

    sizeLabel.setText(level == 2 ? R.string.sizeRed : (level == 1 ? R.string.sizeYellow : R.string.sizeGreen));
    precisionLabel.setText(level == 2 ? R.string.precRed : (level == 1 ? R.string.precYellow : R.string.precGreen));
  }

  @Override
  public final void onBackPressed() {
    finish();
  }

  @Override
  public void onClick(View v) {
    Intent intent;

    switch (v.getId()) {
      case R.id.buttonOK:
        ((ActivityCalculator) ServiceHelper.calcGroupB.model).compute();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = pref.edit();
        e.putInt("csSpecDims", ((ActivityCalculator) ServiceHelper.calcGroupB.model).radius);
        // commit() writes synchronously, so the stored value is in place before the position
        // screen starts.
        e.commit();
        intent = new Intent();
        intent.setClass(this, CsSpecPositionActivity.class);
        startActivity(intent);
        break;
      case R.id.hDecreaseImg:
        // Decrements first, then clamps. From a+1 one step lands on a; at a a further step would
        // give a-1, which is set back to a, and auto-repeat stops so a held button stops firing.
        if (--((ActivityCalculator) ServiceHelper.calcGroupB.model).radius <= ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.a) {
          ((ActivityCalculator) ServiceHelper.calcGroupB.model).radius = ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.a;
          decreaseButton.stopRepeating();
        }
        updateDisplay();
        break;
      case R.id.hIncreaseImg:
        // Mirrors the decrease case at the top: anything reaching or passing b is set to b and
        // auto-repeat stops.
        if (++((ActivityCalculator) ServiceHelper.calcGroupB.model).radius >= ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.b) {
          ((ActivityCalculator) ServiceHelper.calcGroupB.model).radius = ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.b;
          increaseButton.stopRepeating();
        }
        updateDisplay();
        break;
      default:
        break;
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    setContentView(R.layout.spec_dims);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    antennaView = (ImageView) findViewById(R.id.antenna);
    batteryView = (ImageView) findViewById(R.id.battery);
    titleView = (TextView) findViewById(R.id.title);
    antennaView.setTag(R.drawable.antenna_none);

    batteryView.setTag(R.drawable.bat_charged);

    // Passes false here, where the scan screens pass true; a non-empty result closes the screen.
    if (ServiceHelper.checkServiceState(false) != "") {
      finish();
      return;
    }

    showSteps((byte) 2, (byte) 6);

    final Button buttonOK = (Button) findViewById(R.id.buttonOK);
    buttonOK.setOnClickListener(this);

    decreaseButton = (AutoRepeatImageView) findViewById(R.id.hDecreaseImg);
    decreaseButton.setOnClickListener(this);
    increaseButton = (AutoRepeatImageView) findViewById(R.id.hIncreaseImg);
    increaseButton.setOnClickListener(this);
    stateImage = (ImageView) findViewById(R.id.hStateImg);
    seekBar = (SeekBar) findViewById(R.id.hSeek);
    valueLabel = (TextView) findViewById(R.id.hValLabel);
    sizeLabel = (TextView) findViewById(R.id.sizeStateLabel);
    precisionLabel = (TextView) findViewById(R.id.precisionStateLabel);

    seekBar.setOnSeekBarChangeListener(this);
    // The maximum of b - a makes progress 0 map to a and the maximum map to b.
    seekBar.setMax(((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.b - ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.a);

    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    // A stored value is used only if it lies within a..b inclusive; otherwise the calculator's
    // current radius stays. For example, with a=5 and b=50, a stored 60 is ignored.
    if (pref.contains("csSpecDims")) {
      final int width = pref.getInt("csSpecDims", ((ActivityCalculator) ServiceHelper.calcGroupB.model).radius);
      if (width >= ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.a && width <= ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.b)
        ((ActivityCalculator) ServiceHelper.calcGroupB.model).radius = width;
    }
    updateDisplay();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Stops both buttons' auto-repeat so a press held while pausing does not keep changing radius.
    decreaseButton.stopRepeating();
    increaseButton.stopRepeating();
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // The setProgress call in updateDisplay also fires this callback with fromUser false; skipping
    // those calls avoids a second update. Progress 0 maps back to a.
    if (fromUser) {
      ((ActivityCalculator) ServiceHelper.calcGroupB.model).radius = (progress) + ((ActivityCalculator) ServiceHelper.calcGroupB.model).histogram.a;
      updateDisplay();
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    if (ServiceHelper.checkServiceState(false) != "") {
      finish();
      return;
    }

    // Level -1 closes the screen; the completed screen sets it when a test is saved and finished
    // or left.
    if (ServiceHelper.service.getLevel() == -1) {
      finish();
      return;
    }

    // Level 0 also closes the screen instead of taking the service over.
    if (ServiceHelper.service.getLevel() == 0) {
      finish();
      return;
    }

    // Level 2, the same number passed to showSteps in onCreate.
    ServiceHelper.service.setLevel((byte) 2);
    ServiceHelper.service.setHandler(stateListener);

    // Status 3, phase 1 is set only when the service is at another status, so startPolling is not
    // called again for a service already at status 3.
    if (ServiceHelper.service.getStatus() != 3) {
      ServiceHelper.service.setStatus((byte) 3);
      ServiceHelper.service.setPhase((byte) 1);
      ServiceHelper.service.startPolling();
    }
  }

  @Override
  public final void onStart() {
    super.onStart();
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStop() {
    super.onStop();
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void showHelp() {
    showOkDialog(getString(R.string.titleHelp), getString(R.string.objDimHint));
  }

}
