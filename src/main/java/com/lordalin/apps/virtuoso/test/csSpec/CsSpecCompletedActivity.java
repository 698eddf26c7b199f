/*
 * Runs the screen shown after a scan stops or completes, with a title and hint that depend on
 * whether the shared SpectrumCalibrator isFinished. It shows the final time, quality and graph,
 * and offers resume, expert view, the spectrum-activity result and exit. On resume it re-registers
 * stateListener and moves the service to status 3, phase 1; if the level is 0 it goes back to the
 * collect screen instead. Back and the exit button open a text dialog whose ExitDialogListener
 * callbacks either start SaveTestResultActivity with request code 0 or 1, or set level -1 and
 * finish. A RESULT_OK from the save screen then finishes this screen.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;
import dialogs.ExitDialogListener;

public class CsSpecCompletedActivity extends CustomWindow implements View.OnClickListener, ExitDialogListener {

  public static final int RESULT_SAVE = 0;

  /**
   * Registered with the service on each resume, so service messages reach this screen while it is
   * in front.
   */
  private final CsSpecMessageHandler stateListener = new CsSpecMessageHandler(this);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    setContentView(R.layout.cs_spec_completed);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    antennaView = (ImageView) findViewById(R.id.antenna);
    batteryView = (ImageView) findViewById(R.id.battery);
    titleView = (TextView) findViewById(R.id.title);
    antennaView.setTag(R.drawable.antenna_none);

    batteryView.setTag(R.drawable.bat_charged);

    // A non-empty service-state result closes the screen before any view is wired.
    if (ServiceHelper.checkServiceState(true) != "") {
      finish();
      return;
    }

    if (ServiceHelper.service.getLevel() == -1)
    {
      finish();
      return;
    }

    // Uses the same step pair as the collect screen: 5 and 6 for test kind 0, 4 and 5 otherwise.
    showSteps(
        ServiceHelper.service.testKind == 0 ? (byte) 5 : (byte) 4,
        ServiceHelper.service.testKind == 0 ? (byte) 6 : (byte) 5
    );

    final UpperCaseButton exitButton = (UpperCaseButton) findViewById(R.id.buttonExitFT);
    exitButton.setOnClickListener(this);
    final UpperCaseButton modeButton = (UpperCaseButton) findViewById(R.id.buttonExpertMode);
    modeButton.setOnClickListener(this);

    // isFinished decides between the "stopped" and "completed" wording, while the completed flag
    // separately decides whether the quality bar is shown.
    if (!((SpectrumCalibrator) ServiceHelper.calcGroupB.state).isFinished()) {
      final TextView stateTextView = (TextView) findViewById(R.id.statusText);
      stateTextView.setText(R.string.stopped);
      actionBar.setTitle(R.string.stopped);
    }
    else
      actionBar.setTitle(R.string.completed);

    ((UpperCaseButton) findViewById(R.id.buttonSpecAct)).setOnClickListener(this);

    final TextView timeLabel = (TextView) findViewById(R.id.mesTime);
    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.rightProgress);
    final TextView percentLabel = (TextView) findViewById(R.id.rightPercent);

    timeLabel.setText(Integer.toString(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).elapsedSeconds) + " " + getString(R.string.sec));
    // A completed scan hides the bar. Otherwise it shows scanQuality, with 50 marked as secondary
    // progress, the value at which onResume enables buttonSpecAct.
    if (((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed)
      progressBar.setVisibility(View.GONE);
    else {
      progressBar.setProgress(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality);
      progressBar.setSecondaryProgress(50);
    }
    percentLabel.setText(ServiceHelper.formatPercent(this,
        ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed,
        ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality
    ));
    ((LinearLayout) findViewById(R.id.intensityBlock)).setVisibility(View.GONE);

    ((YesNoGraph) findViewById(R.id.ynGraph)).setData(ServiceHelper.scanState.buffers);

    final UpperCaseButton resumeButton = (UpperCaseButton) findViewById(R.id.buttonResumeSearch);
    final Intent intent = getIntent();
    // Comes from the collect screen or the expert reply and defaults to true. When it is false,
    // the resume button is disabled rather than just left without a listener.
    final boolean canContinue = intent.getBooleanExtra("canContinue", true);

    if (canContinue)
      resumeButton.setOnClickListener(this);
    else
      resumeButton.setEnabled(false);

    // The calibration-required notice appears only when the calibrator reports isOutOfRange.
    if (((SpectrumCalibrator) ServiceHelper.calcGroupB.state).isOutOfRange())
      ((TextView) findViewById(R.id.textCalibrRequired)).setVisibility(View.VISIBLE);
  }

  @Override
  public final void onBackPressed() {
    // Back opens the same question as the exit button, passing isFinished and false where the exit
    // button passes true.
    showTextDialog(getString(R.string.stopTestAsk), ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).isFinished(), false);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();

    if (ServiceHelper.checkServiceState(true) != "") {
      finish();
      return;
    }

    if (ServiceHelper.service.getLevel() == -1) {
      finish();
      return;
    }

    // Level 0 sends the user back to the collect screen instead of refreshing this one.
    if (ServiceHelper.service.getLevel() == 0) {
      returnToCollect();
      return;
    }

    ServiceHelper.service.setLevel(
        (ServiceHelper.service.testKind == 0 ? (byte) 5 : (byte) 4)
    );
    ServiceHelper.service.setHandler(stateListener);

    // Status 3, phase 1 is set only when the service is at a different status, so resuming while
    // already at status 3 does not call startPolling again.
    if (ServiceHelper.service.getStatus() != 3) {
      ServiceHelper.service.setStatus((byte) 3);
      ServiceHelper.service.setPhase((byte) 1);
      ServiceHelper.service.startPolling();
    }

    final Button specActButton = (Button) findViewById(R.id.buttonSpecAct);
    // Enabled only when scanQuality is at least 50; for example, 49 disables the button and 50
    // enables it.
    specActButton.setEnabled(!(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality < 50));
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
    showOkDialog(getString(R.string.titleHelp), getString((((SpectrumCalibrator) ServiceHelper.calcGroupB.state).isFinished() ?
        R.string.collectCompletedHint : R.string.collectStoppedHint)));
  }

  @Override
  public final void showMeasInfo() {
    showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
  }

  final void returnToCollect() {
    // A finished but not yet completed calibrator is marked completed before returning, so the
    // collect screen hides its quality bar on create.
    if (!((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed && ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).isFinished()) ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed = true;

    final Intent intent = new Intent();
    intent.setClass(this, CsSpecCollectActivity.class);
    startActivity(intent);
    // This screen is finished so the collect screen replaces it rather than sitting on top of it.
    finish();
  }

  @Override
  public final void onCancel() {
  }

  /**
   * Exit after Back steps back one screen; StartMeasure then releases the run.
   */
  @Override
  public final void onDiscardAndExit() {
    finish();
  }

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request codes 0 and 1 come from saveResult, through onDiscard and onSaveAndFinish. A result
    // other than RESULT_OK keeps this screen. Code 1 also sets level -1, which makes the collect
    // and dims screens finish on their next resume.
    switch (requestCode) {
      case 0:
        if (resultCode != RESULT_OK) return;
        finish();
        break;
      case 1:
        if (resultCode != RESULT_OK) return;
        ServiceHelper.service.setLevel((byte) -1);
        finish();
        break;
      default:
        break;
    }
  }

  @Override
  public void onClick(View v) {
    Intent intent;

    switch (v.getId()) {
      case R.id.buttonExpertMode:
        intent = new Intent();
        intent.setClass(this, CsSpecExpertCompletedActivity.class);
        startActivity(intent);
        break;
      case R.id.buttonSpecAct:
        intent = new Intent();
        intent.setClass(this, CsSpecTestCompletedActivity.class);
        // canContinue is forwarded unchanged from this screen's own intent, with the same default
        // of true.
        final boolean canContinue = getIntent().getBooleanExtra("canContinue", true);
        intent.putExtra("canContinue", canContinue);
        startActivity(intent);
        break;
      case R.id.buttonResumeSearch:
        returnToCollect();
        break;
      case R.id.buttonExitFT:
        showTextDialog(getString(R.string.stopTestAsk), ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).isFinished(), true);
      default:
        break;
    }
  }

  @Override
  public final void onDiscard() {
    // Discard also opens the save screen, with request code 0, so only finish follows a RESULT_OK.
    saveResult(0);
  }

  @Override
  public final void onSaveAndFinish() {
    // Request code 1 makes a RESULT_OK also clear the level to -1 in onActivityResult.
    saveResult(1);
  }

  @Override
  public final void onSaveAndExit() {
    // Leaves without the save screen; level -1 makes the collect and dims screens finish on their
    // next resume.
    ServiceHelper.service.setLevel((byte) -1);
    finish();
  }

  final void saveResult(int requestCode) {
    final Intent intent = new Intent();
    intent.setClass(this, SaveTestResultActivity.class);
    // The save screen gets the service's params, its results and a name formatted from
    // scanStartTime. Its reply returns to onActivityResult under the requestCode given here.
    intent.putExtra("testParams", (ServiceHelper.service.buildParams()));
    intent.putParcelableArrayListExtra("testResults", (ServiceHelper.service.buildResults()));
    intent.putExtra("name", (ServiceHelper.service.formatLabel(this,
        ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanStartTime)));
    startActivityForResult(intent, requestCode);
  }

}
