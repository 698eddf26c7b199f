/*
 * Shows a running measurement. On resume it resets device data and starts request mode 7 unless a
 * recalculation is under way, and it fills the time, count-rate and progress views from AppState.
 * Three toggle buttons set AppState.DisplaySettings.displayMode to 0, 1 or 2, and updateButtons
 * then shows either the spectrum graph (mode 0 or 1) or the trend graph (mode 2). updateProgress
 * manages one non-cancelable dialog for search or recalculation progress: it creates the dialog on
 * first use and dismisses it once measCompleted is non-zero. The static stopMeasurement sends
 * request mode 9 and passes the start step to ExpertSettings.stop.
 */
package com.lordalin.apps.virtuoso;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

public class CsSpecExpertActivity extends CustomWindow
    implements View.OnClickListener {
  // Wizard step of this screen in the full and in the shorter flow
  private final byte expertLevel = 5;
  private final byte altLevel = 4;
  /**
   * Set as the AppState.Device listener on each onResume that passes its checks.
   */
  private final ExpertDataListener dataListener =
      new ExpertDataListener(this);
  ImageButton spectrumInButton;
  ImageButton spectrumOutButton;
  ImageButton trendButton;

  TextView timeLabel;
  TextView intensityLabel;
  SpectrumGraph spectrumGraph;
  TrendGraph trendGraph;

  ProgressDialog progressDialog;
  ProgressBar progressBar;
  TextView percentLabel;

  /**
   * Stops Recorder2 only when recording is enabled. It then sends request mode 9 with parameter 1
   * and finally passes startLevel to ExpertSettings.stop, so the device request goes out before
   * the settings are changed.
   */
  static void stopMeasurement(byte startLevel) {
    if (AppState.recordingEnabled) {
      AppState.Recorder2.stop();
    }

    AppState.Device.setRequestMode((byte)9);
    AppState.Device.setRequestParam((byte)1);
    AppState.Device.sendRequest();

    AppState.Measurement.ExpertSettings.stop(startLevel);
  }

  /**
   * Mode 2 selects only the trend button and shows the trend graph. Any other value is handled as
   * spectrum: mode 0 selects the in button and every other value selects the out button. The graph
   * being replaced is hidden before the other one is shown and refreshed.
   */
  private void updateButtons() {
    if (AppState.DisplaySettings.displayMode == 2) {
      spectrumInButton.setSelected(false);
      spectrumOutButton.setSelected(false);
      trendButton.setSelected(true);

      spectrumGraph.hide();
      trendGraph.show();
      trendGraph.refresh();
    } else {
      boolean flag = AppState.DisplaySettings.displayMode == 0;

      spectrumInButton.setSelected(flag);
      spectrumOutButton.setSelected(!flag);
      trendButton.setSelected(false);

      trendGraph.hide();
      spectrumGraph.show();
      spectrumGraph.refresh();
    }
  }

  public final void updateProgress(byte progress, byte measCompleted) {
    // -1 means the search is still running, otherwise the recalculation step
    boolean isSearching = progress == -1;

    // The dialog is built on the first call and reused by later calls, so the search phase and the
    // recalculation phase share one dialog.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.show();

      // The custom layout is set after show(), because showing an AlertDialog-based dialog for the
      // first time builds its own content, which would replace a layout set earlier.
      progressDialog.setContentView(R.layout.dialog_recalc);
      progressDialog.setCancelable(false);
    }

    ProgressBar searchProgressbar = (ProgressBar)progressDialog
        .findViewById(R.id.progressSearch);
    ProgressBar recalcProgressbar = (ProgressBar)progressDialog
        .findViewById(R.id.progressRecalc);

    if (isSearching) {
      searchProgressbar.setVisibility(View.VISIBLE);
      recalcProgressbar.setVisibility(View.GONE);
    } else {
      // Recalculation progress is capped to the bar's max of 10; for example progress 12 shows as
      // a full bar.
      if (progress > 10) {
        progress = 10;
      }

      recalcProgressbar.setMax(10);
      recalcProgressbar.setProgress(progress);
      searchProgressbar.setVisibility(View.GONE);
      recalcProgressbar.setVisibility(View.VISIBLE);
    }

    // Any non-zero measCompleted closes the dialog and clears the field, so the next call builds a
    // new one.
    if (measCompleted != 0) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public final void showMeasInfo() {
    showInfoDialog(getString(R.string.measInfo),
        AppState.Device.getMeasInfo(CsSpecExpertActivity.this));
  }

  @Override
  public final void showHelp() {
    showInfoDialog(getString(R.string.titleHelp), getString(R.string.collectHint));
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.buttonBack:
        finish();
        break;
      case R.id.buttonSpcIn:
        if (AppState.DisplaySettings.displayMode != 0) {
          AppState.DisplaySettings.displayMode = 0;

          updateButtons();
        }
        break;
      case R.id.buttonSpcOut:
        if (AppState.DisplaySettings.displayMode != 1) {
          AppState.DisplaySettings.displayMode = 1;

          updateButtons();
        }
        break;
      case R.id.buttonTrend:
        if (AppState.DisplaySettings.displayMode != 2) {
          AppState.DisplaySettings.displayMode = 2;

          updateButtons();
        }
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    setContentView(R.layout.cs_spec_expert);

    antennaIcon = (ImageView)findViewById(R.id.antenna);
    batteryIcon = (ImageView)findViewById(R.id.battery);
    titleLabel = (TextView)findViewById(R.id.title);

    antennaIcon.setTag(R.drawable.antenna_none);
    batteryIcon.setTag(R.drawable.bat_charged);

    // Unlike the dims screen, this passes true to getStateError. An error result finishes the
    // screen before any views are wired.
    if (AppState.getStateError(true) != "") {
      finish();
    } else {
      // flowType 0 uses step 5 and any other flowType uses step 4. The next step is one higher, so
      // the pair is 5 and 6, or 4 and 5.
      byte levelNumber = AppState.Device.flowType == 0 ? expertLevel : altLevel;
      byte nextLevelNumber = (byte)(levelNumber + 1);

      setStep(levelNumber, nextLevelNumber);

      timeLabel = (TextView)findViewById(R.id.mesTime);
      intensityLabel = (TextView)findViewById(R.id.intensity);
      progressBar = (ProgressBar)findViewById(R.id.rightProgress);
      percentLabel = (TextView)findViewById(R.id.rightPercent);

      // The secondary progress stays fixed at 50 and is drawn behind the primary progress.
      progressBar.setSecondaryProgress(50);

      // Once progress is past 100 percent the bar is hidden and only the percent label reports it.
      if (AppState.Measurement.ExpertSettings.over100Percent) {
        progressBar.setVisibility(View.GONE);
      }

      spectrumGraph = (SpectrumGraph)findViewById(R.id.spcGraph);
      spectrumGraph.setData(AppState.DisplaySettings.getSpectrum());
      trendGraph = (TrendGraph)findViewById(R.id.trendGraph);
      trendGraph.setData(AppState.DisplaySettings.getTrend());

      spectrumInButton = (ImageButton)findViewById(R.id.buttonSpcIn);
      spectrumInButton.setOnClickListener(this);
      spectrumOutButton = (ImageButton)findViewById(R.id.buttonSpcOut);
      spectrumOutButton.setOnClickListener(this);
      trendButton = (ImageButton)findViewById(R.id.buttonTrend);
      trendButton.setOnClickListener(this);

      ((ImageButton)findViewById(R.id.buttonBack)).setOnClickListener(this);

      updateButtons();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Graphs pause while the screen is hidden. The progress dialog is dismissed and cleared so
    // that onResume can rebuild it through updateProgress if a recalculation is still running.
    spectrumGraph.pause();
    trendGraph.pause();

    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (AppState.getStateError(true) != "") {
      finish();
    } else if (AppState.Device.getConnectionState() == -1) {
      finish();
    } else {
      byte levelNumber = AppState.Device.flowType == 0 ? expertLevel : altLevel;

      AppState.Device.setActiveScreen(levelNumber);
      AppState.Device.setListener(this.dataListener);

      // During a recalculation no request is sent, and the dialog opens in its search state (-1).
      // Otherwise device data is reset and request mode 7 with parameter 3 is sent, but only when
      // the device is in another mode, so a resume during mode 7 keeps the existing data.
      if (AppState.Measurement.ExpertSettings.isRecalculating()) {
        updateProgress((byte)-1, (byte)0);
      } else if (AppState.Device.getRequestMode() != 7) {
        AppState.Device.resetData();
        AppState.Device.setRequestMode((byte)7);
        AppState.Device.setRequestParam((byte)3);
        AppState.Device.sendRequest();
      }

      // With elapsedSeconds at 0, dashes replace the intensity, time and percent values and the
      // bar is set to 0.
      if (AppState.Measurement.ExpertSettings.elapsedSeconds == 0) {
        intensityLabel.setText(R.string.dashes);
        timeLabel.setText(R.string.dashes);
        progressBar.setProgress(0);
        percentLabel.setText(R.string.dashes);
      } else {
        // The count rate comes from the device's last reading, while the time and the percentage
        // come from ExpertSettings.
        intensityLabel.setText(Short.toString(AppState.Device.lastReading.countRate) + " "
            + getString(R.string.cps));
        timeLabel.setText(Integer.toString(AppState.Measurement.ExpertSettings.elapsedSeconds)
            + " " + getString(R.string.sec));
        progressBar.setProgress(AppState.Measurement.ExpertSettings.progressPercent);

        if (AppState.Measurement.ExpertSettings.over100Percent) {
          percentLabel.setText(getString(R.string.more100Percent));
        } else {
          percentLabel.setText(Short
              .toString(AppState.Measurement.ExpertSettings.progressPercent) + " "
              + getString(R.string.percent));
        }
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
