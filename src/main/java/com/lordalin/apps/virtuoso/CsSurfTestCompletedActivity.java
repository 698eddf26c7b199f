/*
 * Shows the end of a surface test and lets the user resume, stop or save a report. The wording
 * depends on whether Flags.check accepts the session's measurement stage: a passing check gives
 * the completed hint, otherwise an approximate-activity caption and the stopped hint. The
 * callbacks from the confirm and input dialogs end here. A successful save closes the screen, and
 * a failed save shows a storage toast and keeps it open. onResume registers this screen's step and
 * listener with the shared device, so device events come here while it is visible.
 */
package com.lordalin.apps.virtuoso;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.dialogs.ActionCallbacks;
import com.lordalin.apps.virtuoso.dialogs.DensityInputListener;

public class CsSurfTestCompletedActivity extends CustomWindow
implements View.OnClickListener, ActionCallbacks, DensityInputListener {

  private final byte stepId = 5;  
  private TestCompletedCallback measureListener = new TestCompletedCallback(this);

  @Override
  public final void showMeasInfo() {
    showInfo(getString(R.string.measInfo), AppState.device.getSummary(this));
  }

  /**
   * Unlike onDescriptionConfirmed, this keeps the device step unchanged when the save succeeds.
   */
  @Override
  public final void onDescriptionEntered(String value) {
    if(!AppState.device.saveReport(this, value))
    	Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
    else
    	finish();
  }

  @Override
  public final void onDescriptionConfirmed(String value) {
    if(AppState.device.saveReport(this, value)) {
      // Step -1 is set only after a successful save, so a failed write leaves the test state
      // untouched.
      AppState.device.setStep((byte)-1);
      finish();
    }
    else
      Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
  }

  @Override
  public final void showHelp() {
    // The flag check on the measurement stage picks between the completed and stopped hints.
    String hint = Flags.check(AppState.surfSession.measureData.stage)
    		? getString(R.string.testCompletedHint)
            : getString(R.string.testStoppedHint);
    showInfo(getString(R.string.titleHelp), hint);
  }

  @Override
  public final void onCancel() {
    finish();
  }

  @Override
  public final void onStopTest() {
    // Marks the step as -1 before closing, as a successful confirmed save does.
    AppState.device.setStep((byte)-1);
    finish();
  }

  @Override
  public final void promptSaveReport() {
    // Same dialog as promptSaveReportRequired, except its last argument is false rather than true.
    showInputDialog(getString(R.string.saveMeasReport), getString(R.string.enterMeasDescript), (byte)0, "", false);
  }

  @Override
  public final void promptSaveReportRequired() {
    showInputDialog(getString(R.string.saveMeasReport), getString(R.string.enterMeasDescript), (byte)0, "", true);
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {

    case R.id.buttonResumeSearch:
      // Step 0 is set before finishing, so the screen that regains focus sees the device moved
      // back to step 0.
      AppState.device.setStep((byte)0);
      finish();
      break;

    case R.id.buttonExitST:
      // The stage flag is handed to the confirm dialog, so its behaviour follows whether the test
      // completed.
      showConfirmDialog(getString(R.string.stopTestAsk), Flags.check(AppState.surfSession.measureData.stage), true);
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

    setContentView(R.layout.cs_surf_test_completed);
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    e().a(true);

    antennaView = (ImageView)findViewById(R.id.antenna);
    batteryView = (ImageView)findViewById(R.id.battery);
    titleView = (TextView)findViewById(R.id.title);
    antennaView.setTag(R.drawable.antenna_none);
    batteryView.setTag(R.drawable.bat_charged);

    // Passes true to checkState, unlike the measurement-setup screens, which pass false.
    if(AppState.checkState(true) != "") {
      finish();
      return;
    }

    initStatus(stepId, (byte)5);
    Button exitBtn = (Button)findViewById(R.id.buttonExitST);
    exitBtn.setOnClickListener(this);

    Button resumeBtn = (Button)findViewById(R.id.buttonResumeSearch);
    // A missing extra counts as true, so resume stays available unless the caller passes
    // canContinue=false.
    boolean enableResume = getIntent().getBooleanExtra("canContinue", true);
    if(enableResume)
      resumeBtn.setOnClickListener(this);
    else
      resumeBtn.setEnabled(false);

    // Only when the stage check fails is the caption replaced; the results count is shown in both
    // cases.
    if(!Flags.check(AppState.surfSession.measureData.stage))
    	((TextView)findViewById(R.id.completedCaption)).setText(getString(R.string.surfActivityApprox));
    ((TextView)findViewById(R.id.bqM2Val)).setText(Integer.toString(AppState.surfSession.measureData.results.count));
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

    if(AppState.checkState(true) != "") {
      finish();
      return;
    }

    // Unlike the start screen, this does not check for a null device before calling it.
    if(AppState.device.getResult() == -1) {
      finish();
      return;
    }

    AppState.device.setStep(stepId);
    AppState.device.setListener(measureListener);

    // The device is restarted in state 3, mode 1 unless its step already reads 3.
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
