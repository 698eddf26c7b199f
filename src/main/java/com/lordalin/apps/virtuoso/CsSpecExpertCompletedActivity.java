/*
 * Shows a fixed summary of a measurement. Elapsed time and progress are written once in onCreate
 * from AppState.Measurement.ExpertSettings, and the intensity block is hidden. The same three
 * buttons as on the running screen set DisplaySettings.displayMode, and updateButtons switches
 * between the spectrum graph and the trend graph, both fed from DisplaySettings data. Each resume
 * that passes its checks makes this the active screen, sets its listener and sends request mode 3
 * when the device is in another mode. The help text depends on whether Flags.isCompleted accepts
 * the progress percentage.
 */
package com.lordalin.apps.virtuoso;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.Flags;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

public class CsSpecExpertCompletedActivity extends CustomWindow
    implements View.OnClickListener {
  // Wizard step of this screen in the full and in the shorter flow
  private final byte completedLevel = 5;
  private final byte altLevel = 4;
  /**
   * Set as the AppState.Device listener on each onResume that passes its checks.
   */
  private final CompletedDataListener dataListener =
      new CompletedDataListener(this);
  ImageButton spectrumInButton;
  ImageButton spectrumOutButton;
  ImageButton trendButton;

  SpectrumGraph spectrumGraph;
  TrendGraph trendGraph;

  /**
   * Same mode handling as the running screen: 2 shows the trend graph, 0 selects the in button,
   * and any other value selects the out button with the spectrum graph shown.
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

  @Override
  public final void showMeasInfo() {
    showInfoDialog(getString(R.string.measInfo),
        AppState.Device.getMeasInfo(CsSpecExpertCompletedActivity.this));
  }

  @Override
  public final void showHelp() {
    String hintString;

    // The progress percentage decides between the completed hint and the stopped hint.
    if (Flags.isCompleted(AppState.Measurement.ExpertSettings.progressPercent)) {
      hintString = getString(R.string.collectCompletedHint);
    } else {
      hintString = getString(R.string.collectStoppedHint);
    }

    showInfoDialog(getString(R.string.titleHelp), hintString);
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
    setContentView(R.layout.cs_spec_expert_completed);

    antennaIcon = (ImageView)findViewById(R.id.antenna);
    batteryIcon = (ImageView)findViewById(R.id.battery);
    titleLabel = (TextView)findViewById(R.id.title);

    antennaIcon.setTag(R.drawable.antenna_none);
    batteryIcon.setTag(R.drawable.bat_charged);

    if (AppState.getStateError(true) != "") {
      finish();
    } else {
      byte levelNumber = AppState.Device.flowType == 0 ? completedLevel : altLevel;
      byte nextLevelNumber = (byte)(levelNumber + 1);

      setStep(levelNumber, nextLevelNumber);

      TextView timeLabel = (TextView)findViewById(R.id.mesTime);
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.rightProgress);
      TextView percentLabel = (TextView)findViewById(R.id.rightPercent);

      // These values are written only here and not on resume, so they show ExpertSettings as it
      // was when the screen was created.
      timeLabel.setText(Integer
          .toString(AppState.Measurement.ExpertSettings.elapsedSeconds)
          + " "
          + getString(R.string.sec));
      progressBar.setSecondaryProgress(50);
      progressBar.setProgress(AppState.Measurement.ExpertSettings.progressPercent);

      // Past 100 percent the bar is hidden and the label shows the more100Percent text in place of
      // a number.
      if (AppState.Measurement.ExpertSettings.over100Percent) {
        progressBar.setVisibility(View.GONE);
        percentLabel.setText(getString(R.string.more100Percent));
      } else {
        percentLabel.setText(Short
            .toString(AppState.Measurement.ExpertSettings.progressPercent)
            + " "
            + getString(R.string.percent));
      }

      ((LinearLayout)findViewById(R.id.intensityBlock))
          .setVisibility(View.GONE);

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
    // Only the graphs need pausing, because this screen has no progress dialog.
    spectrumGraph.pause();
    trendGraph.pause();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (AppState.getStateError(true) != "") {
      finish();
    } else if (AppState.Device.getConnectionState() == -1) {
      finish();
    } else {
      byte levelNumber = AppState.Device.flowType == 0 ? completedLevel : altLevel;

      AppState.Device.setActiveScreen(levelNumber);
      AppState.Device.setListener(this.dataListener);

      // Request mode 3 with parameter 1 is sent only when the device is in another mode, so
      // repeated resumes do not resend it.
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
  public void onStop() {
    super.onStop();
  }
}
