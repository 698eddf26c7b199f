/*
 * Runs the step where a surface-contamination measurement is started. onCreate builds the screen,
 * leaves when AppState.checkState reports a problem, and wires the start button only if a device
 * is present. onResume first tidies leftovers from a later screen: it stops any active recorder,
 * releases the surf session and refreshes the device link. It then re-registers this screen's step
 * and listener with the shared device. Pressing start checks the session, configures and starts
 * the device, and opens the collection screen.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.DeviceLink;

public class CsSurfStartMeasureActivity extends CustomWindow implements View.OnClickListener {

  private final byte stepId = 3;
  private final StartMeasureCallback measureListener = new StartMeasureCallback(this);

  @Override
  public final void showHelp() {
    showInfo(getString(R.string.titleHelp), getString(R.string.startMeasureSurfHint));
  }

  /**
   * Runs only when checkPrerequisites returns 0; any other result shows an info dialog instead.
   * The order is settings, prepare, state 7, mode 3, start, so the device is already running when
   * the collection screen opens.
   */
  private void onMeasureStart() {
    if(AppState.surfSession.checkPrerequisites(this) == 0) {
      AppState.surfSession.settings.apply();
      AppState.device.prepare();
      AppState.device.setState((byte)7);
      AppState.device.setMode((byte)3);
      AppState.device.start();
      Intent intent = new Intent();
      intent.setClass(this, CsSurfCollectActivity.class);
      startActivity(intent);
    }
    else
      showInfo(getString(R.string.loadFile), getString(R.string.factBgDamaged));
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
    case R.id.buttonStart:
      onMeasureStart();
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // The default handler is process-wide, so this replaces any handler a previous screen
    // installed with one bound to this activity.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

    setContentView(R.layout.start_measure);
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    e().a(true);

    antennaView = (ImageView)findViewById(R.id.antenna);
    batteryView = (ImageView)findViewById(R.id.battery);
    titleView = (TextView)findViewById(R.id.title);
    // Stores the drawable IDs the status icons start with as the views' tags.
    antennaView.setTag(R.drawable.antenna_none);
    batteryView.setTag(R.drawable.bat_charged);

    if(AppState.checkState(false) != "") {
      finish();
      return;
    }

    initStatus(stepId, (byte)5);

    // Without a device the start button keeps no listener, so pressing it does nothing.
    if(AppState.device != null) {
      Button startBtn = (Button)findViewById(R.id.buttonStart);
      startBtn.setOnClickListener(this);

      TextView txt = (TextView)findViewById(R.id.testSummary);
      txt.setText(AppState.device.getSummary(this));
      findViewById(R.id.densityBlock).setVisibility(View.GONE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {

    super.onResume();

    // The recorder reference is cleared in finally, so it is null afterwards even when stop
    // throws.
    if(AppState.active && (AppState.recorder != null)) {
      try {
        AppState.recorder.stop();
      }
      catch(Exception e) {
      }
      finally {
        AppState.recorder = null;
      }
    }

    if(AppState.surfSession != null) {
      AppState.surfSession.release(this);
    }

    DeviceLink.refresh();

    if(AppState.checkState(false) != "") {
      finish();
      return;
    }

    // With no device the listener below is never registered.
    if(AppState.device == null) {
      return;
    }

    if(AppState.device.getResult() == -1) {
      finish();
      return;
    }

    // Registering step and listener on each resume makes this screen receive device events again
    // after another screen took them over.
    AppState.device.setStep(stepId);
    AppState.device.setListener(measureListener);

    // The device is started in state 3, mode 1 unless its step already reads 3.
    if(AppState.device.getStep() != 3) {
      AppState.device.setState((byte)3);
      AppState.device.setMode((byte)1);
      AppState.device.start();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

}
