/*
 * Runs the screen shown while a spectrum scan is being collected. The scan state lives in static
 * ServiceHelper objects: the service, the SpectrumCalibrator in calcGroupB.state, and the scan
 * buffers. On every resume the screen registers stateListener, starts status 7 / phase 3 polling
 * if needed, and fills the labels from the calibrator. The stop button calls stopMeasure, which
 * switches the service to status 9, phase 1 and starts the calibrator worker; showRecalcProgress
 * shows that worker's progress in a modal dialog. The expert screen and startCompletedActivity
 * both hand off to CsSpecCompletedActivity with a canContinue flag and close this screen.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

import app.comm.ActivityCalculator;
import app.comm.CrashHandler;
import app.comm.DemoSource;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

public class CsSpecCollectActivity extends CustomWindow implements View.OnClickListener {

  public static final int EXPERT_REQUEST_CODE = 0; // request code of the expert screen

  /**
   * Passed to the service with setHandler on each resume, so service messages reach this activity
   * instance; it is created once per instance.
   */
  private final CsSpecMessageHandler stateListener = new CsSpecMessageHandler(this);
  ProgressBar   progressBar;      // progress bar showing measurement progress
  TextView      percentLabel;     // text showing the percentage value of the progress bar
  TextView      intensityLabel;   // text showing current intensity of registered signal (cps)
  TextView      timeLabel;        // text showing elapsed measurement time
  YesNoGraph    graph;            // plot of scanning progress

  /**
   * Null whenever no dialog is shown. showRecalcProgress creates it lazily, and onPause and a
   * non-zero finalProgress dismiss it and reset it to null, so the next call builds a fresh one.
   */
  ProgressDialog progressDialog;  // progress bar shown while calculations occur

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a RESULT_OK reply from the expert screen is handled. If that reply lacks a true "stop"
    // extra, the scan keeps running on this screen.
    if (requestCode == EXPERT_REQUEST_CODE && resultCode == RESULT_OK) {
      if (data.getBooleanExtra("stop", false) == false)
        return;
      // Defaults to true when the expert screen omits it, which leaves the completed screen's
      // resume button enabled.
      boolean canContinue = data.getBooleanExtra("canContinue", true);

      final Intent intent = new Intent();
      intent.setClass(this, CsSpecCompletedActivity.class);
      intent.putExtra("canContinue", canContinue);
      startActivity(intent);
      // Finishing takes this screen off the back stack, so leaving the completed screen does not
      // come back here.
      this.finish();
    }
  }

  /**
   * Back is ignored while collecting; the scan is left only through the stop button or the expert
   * screen's reply.
   */
  @Override
  public final void onBackPressed() {
    // do nothing
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces the process-wide default uncaught-exception handler with one bound to this
    // activity, on every create.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    setContentView(R.layout.cs_spec_collect);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.pleaseWait);

    ProgressBar progressCircle = (ProgressBar) findViewById(R.id.progressCircle);
    progressCircle.setBackgroundResource(R.drawable.ic_soil);

    // Test kind 3 replaces the default soil icon with the lab icon. Every other kind picks the
    // icon from the calculator's direction value.
    if (ServiceHelper.service.testKind == 3)
      progressCircle.setBackgroundResource(R.drawable.ic_lab);
    else {

      final byte scale = ((ActivityCalculator) ServiceHelper.calcGroupB.model).direction;
      // Buckets direction as follows: below 8 gives 0, 8 to 17 gives 1, and 18 or more gives 2.
      // For example, direction 12 gives 1 and the soil icon. A negative byte also falls into
      // bucket 0.
      final int scaleGroup = scale < 8 ? 0 : (scale < 18 ? 1 : 2);
      //  0 - food
      //  1 - soil
      //  2 - wood
      switch (scaleGroup) {
        case 0:
          progressCircle.setBackgroundResource(R.drawable.ic_food);
          break;
        case 1:
          progressCircle.setBackgroundResource(R.drawable.ic_soil);
          break;
        case 2:
          progressCircle.setBackgroundResource(R.drawable.ic_wood);
          break;
        default:
          break;
      }
    }
    antennaView = (ImageView) findViewById(R.id.antenna);
    batteryView = (ImageView) findViewById(R.id.battery);
    titleView = (TextView) findViewById(R.id.title);
    antennaView.setTag(R.drawable.antenna_none);

    batteryView.setTag(R.drawable.bat_charged);
    // A non-empty result means the service cannot be used, so the screen closes before any button
    // or label is wired.
    if (ServiceHelper.checkServiceState(true) != "") {
      finish();
      return;
    }

    // Test kind 0 gets the pair 5 and 6 and every other kind gets 4 and 5. The completed screen
    // uses the same pair, and onResume's level repeats the first number.
    showSteps(
        ServiceHelper.service.testKind == 0 ? (byte) 5 : (byte) 4,
        ServiceHelper.service.testKind == 0 ? (byte) 6 : (byte) 5
    );

    final Button stopButton = (Button) findViewById(R.id.buttonStopMeasure);
    stopButton.setOnClickListener(this);
    final Button modeButton = (Button) findViewById(R.id.buttonExpertMode);
    modeButton.setOnClickListener(this);

    intensityLabel = (TextView) findViewById(R.id.intensity);
    timeLabel      = (TextView) findViewById(R.id.mesTime);
    progressBar    = (ProgressBar) findViewById(R.id.rightProgress);
    percentLabel   = (TextView) findViewById(R.id.rightPercent);

    graph = (YesNoGraph) findViewById(R.id.ynGraph);
    // The graph is handed the shared scan buffers themselves, so it draws whatever
    // ServiceHelper.scanState currently holds.
    graph.setData(ServiceHelper.scanState.buffers);

    // A completed calibrator hides the quality bar. Otherwise secondary progress marks 50, the
    // scanQuality at which the completed screen enables its spectrum-activity button.
    if (((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed)
      progressBar.setVisibility(View.GONE);
    else
      progressBar.setSecondaryProgress(50);
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      case R.id.buttonExpertMode: {
        final Intent intent = new Intent();
        intent.setClass(this, CsSpecExpertActivity.class);
        startActivityForResult(intent, EXPERT_REQUEST_CODE);
        break;
      }

      case R.id.buttonStopMeasure: {
        // Stopping keeps this screen open; stopMeasure hands reason 3 to the calibrator worker
        // instead of navigating away.
        stopMeasure((byte) 3);
        break;
      }

    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    super.onPause();
    if (progressDialog != null) { // stop progress indication ...
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    if (ServiceHelper.checkServiceState(true) != "") {
      finish();
      return;
    }

    // In demo mode, a DemoSource is created once, kept in ServiceHelper for reuse, and
    // restarted only when it is not running.
    if (ServiceHelper.demoMode) {
      DemoSource doseMonitor = ServiceHelper.doseMonitor;
      if (doseMonitor == null) {
        Resources res = getResources();
        ServiceHelper.doseMonitor = doseMonitor = new DemoSource(res, 2);
        doseMonitor.start();
      }
      else if (!doseMonitor.running)
        doseMonitor.start();
    }

    // Level -1 closes the screen. The completed screen sets it on save-and-exit and after a save
    // request with code 1 returns RESULT_OK.
    if (ServiceHelper.service.getLevel() == -1)
    {
      finish();
      return;
    }

    // Level 5 for test kind 0 and 4 otherwise, the same number passed to showSteps in onCreate.
    ServiceHelper.service.setLevel(
        (ServiceHelper.service.testKind == 0 ? (byte) 5 : (byte) 4)
    );
    ServiceHelper.service.setHandler(stateListener);

    // While the calibrator worker is alive, only the dialog's searching form (-1) is shown and
    // polling is left alone. Otherwise status 7, phase 3 is set only when the service is at a
    // different status, so coming back from the expert screen does not call setSpectrumStart
    // again.
    if (((SpectrumCalibrator) ServiceHelper.calcGroupB.state).isWorkerAlive())
      showRecalcProgress((byte) -1, (byte) 0);
    else if (ServiceHelper.service.getStatus() != 7) {
      ServiceHelper.service.setSpectrumStart();
      ServiceHelper.service.setStatus((byte) 7);
      ServiceHelper.service.setPhase((byte) 3);
      ServiceHelper.service.startPolling();
    }

    // With zero elapsed seconds every label shows a dash and the bar is reset, instead of showing
    // a zero reading.
    if (((SpectrumCalibrator) ServiceHelper.calcGroupB.state).elapsedSeconds == 0) {
      intensityLabel.setText(R.string.dash);
      timeLabel.setText(R.string.dash);
      progressBar.setProgress(0);
      percentLabel.setText(R.string.dash);
    }
    else {
      // Intensity is shown as the number plus the cps unit; for example, 120 becomes "120 "
      // followed by the cps string.
      intensityLabel.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + getString(R.string.cps));

      timeLabel.setText(Integer.toString(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).elapsedSeconds) + " " + getString(R.string.sec));
      // scanQuality drives the bar directly, with 50 already marked as secondary progress in
      // onCreate.
      progressBar.setProgress(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality);

      final String desc = ServiceHelper.formatPercent(this,
          ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed,
          ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality
      );
      percentLabel.setText(desc);
    }
  }

  @Override
  public final void onStart() {
    super.onStart();
  }

  @Override
  public final void onStop() {
    super.onStop();
  }

  @Override
  public final void showHelp() {
    showOkDialog(getString(R.string.titleHelp), getString(R.string.collectHint));
  }

  @Override
  public final void showMeasInfo() {
    showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
  }

  /**
   * A startProgress of -1 shows the indeterminate search bar. Any other value shows the
   * recalculation bar on a 0..10 scale, with values above 10 capped, so 14 displays as 10 of 10. A
   * non-zero finalProgress dismisses the dialog right after this update.
   */
  public final void showRecalcProgress(byte startProgress, byte finalProgress) {

    boolean searching = (startProgress == -1);

    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.show();
      // The custom layout is set after show(), and the two findViewById calls below look up views
      // in that layout.
      progressDialog.setContentView(R.layout.dialog_recalc);
      // Back cannot dismiss the dialog; only a non-zero finalProgress or onPause removes it.
      progressDialog.setCancelable(false);
    }
    final ProgressBar searchProgress = (ProgressBar) progressDialog.findViewById(R.id.progressSearch);
    final ProgressBar recalcProgress = (ProgressBar) progressDialog.findViewById(R.id.progressRecalc);

    if (searching) {
      searchProgress.setVisibility(View.VISIBLE);
      recalcProgress.setVisibility(View.GONE);
    }
    else {
      if (startProgress > 10)
        startProgress = 10;

      recalcProgress.setMax(10);
      recalcProgress.setProgress(startProgress);

      searchProgress.setVisibility(View.GONE);
      recalcProgress.setVisibility(View.VISIBLE);
    }

    if (finalProgress != 0) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Halts the demo source if demo mode started it, moves the service to status 9, phase 1, and
   * then starts the worker with the given reason.
   */
  final void stopMeasure(byte reason) {
    // In demo mode, onResume has already created doseMonitor, so it is stopped directly here.
    if (ServiceHelper.demoMode) {
      ServiceHelper.doseMonitor.stop();
    }

    ServiceHelper.service.setStatus((byte) 9);
    ServiceHelper.service.setPhase((byte) 1);
    ServiceHelper.service.startPolling();

    ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).startWorker(reason);
  }

  /**
   * Performs the same hand-off as the expert-result path in onActivityResult for a given owner;
   * canContinue decides whether the completed screen's resume button works.
   */
  static void startCompletedActivity(CsSpecCollectActivity owner, boolean canContinue) {
    final Intent intent = new Intent();
    intent.setClass(owner, CsSpecCompletedActivity.class);
    intent.putExtra("canContinue", canContinue);
    owner.startActivity(intent);
    owner.finish();
  }

}
