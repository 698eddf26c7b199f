/*
 * Collects the sample weight as the first step of the measurement setup. The typed value is
 * checked against the range 0.1 to 5.0. A valid value is stored in whichever parameter set matches
 * device.mode, and the volume screen opens next. onResume closes the screen when the device result
 * is -1 or 0 and otherwise registers this step and its listener with the shared device.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class MetroWeightActivity extends CustomWindow implements View.OnClickListener {

  private final byte stepId = 1;
  private final WeightCallback weightListener = new WeightCallback(this);

  @Override
  public final void showHelp() {
    showInfo(getString(R.string.titleHelp), getString(R.string.objWeightHint));
  }

  private void goNext() {
    // Starts at -1 so text that fails to parse falls outside the range and is rejected.
    float wt = -1f;
    EditText wtVal = (EditText)findViewById(R.id.weightValue);
    try {
      // An empty field throws NumberFormatException and leaves wt at -1.
      wt = Float.parseFloat(wtVal.getText().toString());
    }
    catch (NumberFormatException nfe) {
    }
    // The negated test also rejects NaN, because every comparison with NaN is false. For example,
    // 2.5 passes, while 0.05, 5.5 and "NaN" show the wrong-weight toast and keep the screen open.
    if(!(wt >= 0.1f && wt <= 5.0f)) {
      Toast.makeText(getApplicationContext(), getString(R.string.wrongWeight), Toast.LENGTH_SHORT).show();
      return;
    }

    // This must pick the same parameter set that MetroVolumeActivity reads for the current mode,
    // or the volume would be computed from a stale weight.
    if(AppState.device.mode == 3)
      AppState.measurement.dims.weight = wt;
    else
      AppState.altParams.params.weight = wt;

    // The weight is only held in memory here; MetroVolumeActivity saves it together with the
    // volume.
    Intent intent = new Intent();
    intent.setClass(this, MetroVolumeActivity.class);
    startActivity(intent);
  }
 
  @Override
  public void onClick(View v) {
    switch(v.getId()) {
    case R.id.buttonOK:
      goNext();
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

    setContentView(R.layout.metro_weight);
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

    TextView lbl = (TextView)findViewById(R.id.weightLabel);
    // The range in the label uses the same 0.1 and 5.0 limits as the check in goNext.
    lbl.setText(String.format("%1s, %2s (%3s-%4s)", getString(R.string.weight), getString(R.string.weightUnits),
    		Float.valueOf(0.1f), Float.valueOf(5.0f)));

    Button okBtn = (Button)findViewById(R.id.buttonOK);
    okBtn.setOnClickListener(this);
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

    if(AppState.device.getResult() == -1) {
      finish();
      return;
    }

    // Result 0 closes the screen like -1 does; only other results register the step and listener.
    if(AppState.device.getResult() == 0)
      finish();
    else {

      AppState.device.setStep(stepId);
      AppState.device.setListener(weightListener);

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
