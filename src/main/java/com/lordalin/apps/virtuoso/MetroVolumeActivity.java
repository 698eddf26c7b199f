/*
 * Handles the step where the sample volume is fixed before a measurement. A click on the metroVol
 * view copies the entered weight into the volume, sets type 3 and saves the parameters. Which set
 * of parameters, and which start screen opens next, depends on whether device.mode is 3. onResume
 * closes the screen when the device result is -1 or 0 and otherwise registers this step and its
 * listener with the shared device.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class MetroVolumeActivity extends CustomWindow implements View.OnClickListener {

  private final byte stepId = 2;
  private final VolumeCallback volumeListener = new VolumeCallback(this);

  @Override
  public final void showHelp() {
    showInfo(getString(R.string.titleHelp), getString(R.string.marinelliVolHint));
  }

  private void onVolumeSelect() {
    // Mode 3 writes to AppState.measurement.dims and opens the CsSpec start screen; any other mode
    // writes to AppState.altParams.params and opens the NORM start screen.
    Intent intent = new Intent();
    // volume is derived from the entered weight at a density of 1
    if(AppState.device.mode == 3) {
      AppState.measurement.dims.type      = 3;
      // For example, a weight of 2.5 gives a volume of 2.5.
      AppState.measurement.dims.volume    = AppState.measurement.dims.weight / 1.0f;
      // Saving before the next screen starts means that screen reads the stored type and volume.
      AppState.measurement.dims.save();
      intent.setClass(this, CsSpecStartMeasureActivity.class);
    }
    else {
      AppState.altParams.params.type   = 3;
      AppState.altParams.params.volume = AppState.altParams.params.weight / 1.0f;
      AppState.altParams.params.save();
      intent.setClass(this, NORMStartMeasureActivity.class);
    }
    startActivity(intent);
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
    case R.id.metroVol:
      onVolumeSelect();
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

    setContentView(R.layout.metro_volume);
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    e().a(true);

    antennaView = (ImageView)findViewById(R.id.antenna);
    batteryView = (ImageView)findViewById(R.id.battery);
    titleView = (TextView)findViewById(R.id.title);
    antennaView.setTag(R.drawable.antenna_none);
    batteryView.setTag(R.drawable.bat_charged);

    if(AppState.checkState(false) != "") {
      finish();
      return;
    }

    initStatus(stepId, (byte)5);

    // The selection target is a TextView, not a Button, but it takes the same click listener.
    TextView selBtn = (TextView)findViewById(R.id.metroVol);
    selBtn.setOnClickListener(this);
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

    if(AppState.checkState(false) != "") {
      finish();
      return;
    }

    // Results -1 and 0 both close the screen; any other value keeps it and hooks it to the device.
    if(AppState.device.getResult() == -1) {
      finish();
      return;
    }

    if(AppState.device.getResult() == 0)
      finish();
    else {
      AppState.device.setStep(stepId);
      AppState.device.setListener(volumeListener);

      // The device is started in state 3, mode 1 unless its step already reads 3.
      if(AppState.device.getStep() != 3) {
        AppState.device.setState((byte)3);
        AppState.device.setMode((byte)1);
        AppState.device.start();
      }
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
