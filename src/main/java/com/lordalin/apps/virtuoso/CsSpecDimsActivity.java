/*
 * Lets the user set a height value kept in AppState.Measurement.DimsSettings, using a seek bar and
 * two auto-repeating step buttons, and shows a state image plus size and precision texts chosen
 * from DimsSettings.getState(). Every input path, whether a button click or a user drag, writes
 * the new height into DimsSettings first and then calls updateDisplay, which reads it back to
 * refresh the buttons, the label, the seek bar position and the state views. onCreate must find
 * the views and set the seek bar range before the first updateDisplay. onResume then sets this
 * screen's listener on AppState.Device and sends request mode 3 if the device is in another mode,
 * and the OK button applies the settings and opens CsSpecPositionActivity.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.view.AutoRepeatImageView;

public class CsSpecDimsActivity extends CustomWindow
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
  // Wizard step shown by this screen
  private final byte fixedLevel = 2;
  /**
   * Created with this activity and set as the AppState.Device listener on each onResume that
   * passes its checks.
   */
  private final DimsStateListener stateListener = new DimsStateListener(this);
  SeekBar seekBar;
  TextView valueLabel;
  TextView sizeLabel;
  TextView precisionLabel;
  ImageView stateImage;
  AutoRepeatImageView increaseButton;
  AutoRepeatImageView decreaseButton;

  /**
   * Rebuilds every height-dependent view from the shared DimsSettings, so callers only change
   * DimsSettings.height and then call this. At the lower limit only the decrease button is
   * disabled. At the upper limit the increase button is disabled and the label uses the moreEqual
   * string in place of " = ".
   */
  private void updateDisplay() {
    String valueOperator = " = ";

    if (AppState.Measurement.DimsSettings.height == AppState.Measurement.DimsSettings.Limits.min) {
      decreaseButton.setEnabled(false);
      increaseButton.setEnabled(true);
    } else if (AppState.Measurement.DimsSettings.height
        == AppState.Measurement.DimsSettings.Limits.max) {
      decreaseButton.setEnabled(true);
      increaseButton.setEnabled(false);
      valueOperator = " " + getString(R.string.moreEqual) + " ";
    } else {
      decreaseButton.setEnabled(true);
      increaseButton.setEnabled(true);
    }

    valueLabel.setText(
        getString(R.string.h) + valueOperator
            + Integer.toString(AppState.Measurement.DimsSettings.height) + " "
            + getString(R.string.cm));

    // The seek bar runs from 0 to max - min (set in onCreate), so progress is the offset of height
    // from the minimum; for example min 10 and height 25 give progress 15.
    seekBar.setProgress(
        AppState.Measurement.DimsSettings.height
            - AppState.Measurement.DimsSettings.Limits.min);

    // The same state value drives all three switches below: 2 picks the danger variants, 1 the
    // warn variants, and any other value falls back to the ok image and the green texts.
    byte state = AppState.Measurement.DimsSettings.getState();

    switch (state) {
      case 2:
        stateImage.setImageResource(R.drawable.h_state_danger);
        break;
      case 1:
        stateImage.setImageResource(R.drawable.h_state_warn);
        break;
      default:
        stateImage.setImageResource(R.drawable.h_state_ok);
        break;
    }

    switch (state) {
      case 2:
        sizeLabel.setText(R.string.sizeRed);
        break;
      case 1:
        sizeLabel.setText(R.string.sizeYellow);
        break;
      default:
        sizeLabel.setText(R.string.sizeGreen);
        break;
    }

    switch (state) {
      case 2:
        precisionLabel.setText(R.string.precRed);
        break;
      case 1:
        precisionLabel.setText(R.string.precYellow);
        break;
      default:
        precisionLabel.setText(R.string.precGreen);
        break;
    }
  }

  @Override
  public final void showHelp() {
    showInfoDialog(getString(R.string.titleHelp), getString(R.string.objDimHint));
  }

  @Override
  public void onBackPressed() {
    // Closes without calling apply; any height change made here stays in DimsSettings.height.
    finish();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.buttonOK:
        // apply runs before CsSpecPositionActivity is started, so it has already been called when
        // that screen is created.
        AppState.Measurement.DimsSettings.apply();
        Intent intent = new Intent();
        intent.setClass(this, CsSpecPositionActivity.class);
        startActivity(intent);

        break;
      case R.id.hDecreaseImg:
        // Steps down by 1 and clamps at Limits.min; reaching the limit also stops the auto-repeat
        // so a held button stops repeating. Example: min 10, height 11 gives newVal0 10, which is
        // <= min, so height becomes 10 and the repeat stops.
        int newVal0 = AppState.Measurement.DimsSettings.height - 1;

        if (newVal0 <= AppState.Measurement.DimsSettings.Limits.min) {
          decreaseButton.stopRepeat();
          AppState.Measurement.DimsSettings.height =
              AppState.Measurement.DimsSettings.Limits.min;
        } else {
          AppState.Measurement.DimsSettings.height = newVal0;
        }

        updateDisplay();
        break;
      case R.id.hIncreaseImg:
        // Mirrors the decrease case: any value at or above Limits.max is clamped to max, and the
        // increase button's repeat is stopped.
        int newVal1 = AppState.Measurement.DimsSettings.height + 1;

        if (newVal1 >= AppState.Measurement.DimsSettings.Limits.max) {
          increaseButton.stopRepeat();
          AppState.Measurement.DimsSettings.height =
              AppState.Measurement.DimsSettings.Limits.max;
        } else {
          AppState.Measurement.DimsSettings.height = newVal1;
        }

        updateDisplay();
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces the process-wide default handler, which applies to every thread, each time this
    // screen is created.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    setContentView(R.layout.spec_dims);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().a(true);

    antennaIcon = (ImageView)findViewById(R.id.antenna);
    batteryIcon = (ImageView)findViewById(R.id.battery);
    titleLabel = (TextView)findViewById(R.id.title);

    antennaIcon.setTag(R.drawable.antenna_none);
    batteryIcon.setTag(R.drawable.bat_charged);

    // On an error result the screen finishes here, before any of the view fields below are
    // assigned.
    if (AppState.getStateError(false) != "") {
      finish();
    } else {
      setStep(fixedLevel, (byte)6);

      ((Button)findViewById(R.id.buttonOK)).setOnClickListener(this);

      decreaseButton =
          (AutoRepeatImageView)findViewById(R.id.hDecreaseImg);
      decreaseButton.setOnClickListener(this);
      increaseButton =
          (AutoRepeatImageView)findViewById(R.id.hIncreaseImg);
      increaseButton.setOnClickListener(this);
      stateImage = (ImageView)findViewById(R.id.hStateImg);
      seekBar = (SeekBar)findViewById(R.id.hSeek);
      valueLabel = (TextView)findViewById(R.id.hValLabel);
      sizeLabel = (TextView)findViewById(R.id.sizeStateLabel);
      precisionLabel = (TextView)findViewById(R.id.precisionStateLabel);

      decreaseButton.setOnClickListener(this);
      increaseButton.setOnClickListener(this);
      seekBar.setOnSeekBarChangeListener(this);

      // This range maps each progress step onto exactly one height value; onProgressChanged adds
      // Limits.min back.
      seekBar.setMax(AppState.Measurement.DimsSettings.Limits.max
          - AppState.Measurement.DimsSettings.Limits.min);

      updateDisplay();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops any running auto-repeat so a held button cannot keep changing the height while the
    // screen is not in front.
    this.decreaseButton.stopRepeat();
    this.increaseButton.stopRepeat();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress,
      boolean fromUser) {
    // Only user drags write the height. The setProgress call in updateDisplay arrives with
    // fromUser false, which stops it from writing height again and calling updateDisplay in a
    // loop.
    if (fromUser) {
      AppState.Measurement.DimsSettings.height =
          AppState.Measurement.DimsSettings.Limits.min + progress;

      updateDisplay();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Finishes on an AppState error or when getConnectionState returns -1 or 0. Otherwise this
    // screen becomes the active screen and its listener is set on the device.
    if (AppState.getStateError(false) != "") {
      finish();
    } else if (AppState.Device.getConnectionState() == -1) {
      finish();
    } else if (AppState.Device.getConnectionState() == 0) {
      finish();
    } else {
      AppState.Device.setActiveScreen(fixedLevel);
      AppState.Device.setListener(this.stateListener);

      // The request goes out only when the device is in another mode, so repeated resumes do not
      // resend it.
      if (AppState.Device.getRequestMode() != 3) {
        AppState.Device.setRequestMode((byte)3);
        AppState.Device.setRequestParam((byte)1);
        AppState.Device.sendRequest();
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
