/*
 * Shows the result of a finished or stopped measurement: time, percent of the threshold, and a
 * spectrum or trend graph. onCreate checks the app state, shows the step number, fills the labels
 * once from AppState.session.measure and binds both graphs to data from AppState.DisplaySettings.
 * onResume checks again, registers the device listener and puts the device in mode 3. The spectrum
 * and trend buttons write the shared AppState.DisplaySettings.graphMode, and updateViews makes the
 * matching graph the visible one.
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
import com.lordalin.apps.virtuoso.core.MeasureUtils;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

public class NORMExpertCompletedActivity extends CustomWindow implements View.OnClickListener
{
  /**
   * The step passed to showStep: version 4 hardware gives step 5 of 6, any other version gives
   * step 4 of 5.
   */
  private final byte highStep = 5;  //Шаг измерения для прибора версии 4
  private final byte lowStep = 4;   //Шаг измерения для остальных версий прибора

  /**
   * Created in the constructor and handed to AppState.Device in each onResume, so device events
   * reach this screen while it is in front.
   */
  private final CompletedListener2 measureListener;   //Слушатель состояния прибора   


  SpectrumGraph spectrumGraph;  //Текущий спектр
  TrendGraph trendGraph;    //График интенсивности счета
  ImageButton spectrumButton;  //Кнопка "Спектр"
  ImageButton trendButton;  //Кнопка "Тренд"

  
  
  
  //Конструктор класса
  public NORMExpertCompletedActivity() 
  {
    //Инициализация слушателей
    measureListener = new CompletedListener2(this);
  }
  

  //Обновление графика и кнопок управления
  private void updateViews()  
  {
    //Если активен режим тренда -- показать график тренда, иначе -- спектр
    if (AppState.DisplaySettings.graphMode == 2)
    {
      // The old graph is hidden before the new one is shown and redrawn, so only one graph is
      // visible at a time.
      spectrumButton.setSelected(false);
      trendButton.setSelected(true);
      spectrumGraph.hide();
      trendGraph.show();
      trendGraph.redraw();
    }
    else
    {
      // Any graphMode other than 2, including the 0 set by the spectrum button, falls back to the
      // spectrum view.
      spectrumButton.setSelected(true);
      trendButton.setSelected(false);
      trendGraph.hide();
      spectrumGraph.show();
      spectrumGraph.redraw();
    }
  }

  //Показать окно информации об измерении 
  @Override
  public final void showMeasurementInfo()
  {
    showInfoDialog(getString(R.string.measInfo), AppState.Device.getMeasurementInfo(this));
  }

  //Показать окно помощи
  @Override
  public final void showHelp()
  {
    String text;
    
    // The help text depends on whether MeasureUtils.isComplete accepts the stored percent, so a
    // completed and a stopped measurement get different hints.
    text = MeasureUtils.isComplete(AppState.session.measure.percent) ?
        getString(R.string.collectCompletedHint) :
          getString(R.string.collectStoppedHint);
    
    showInfoDialog(getString(R.string.titleHelp), text);
  }
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.buttonSpcIn:
        // Pressing the button for the mode already shown changes nothing and skips the redraw.
        if (AppState.DisplaySettings.graphMode != 0)
        {
          AppState.DisplaySettings.graphMode = 0;
          updateViews();
        }
        break;
      case R.id.buttonTrend:
        if (AppState.DisplaySettings.graphMode != 2) //режим графика интенсивности
        {
          AppState.DisplaySettings.graphMode = 2;
          updateViews();
        }
        break;
      case R.id.buttonBack:
        finish();
        break;
    }  //switch (v.getId())
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);  //Вызвать родительский метод
    // Installs the crash handler for every thread in the process, replacing whatever handler was
    // there before.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    setContentView(R.layout.norm_expert_completed); //Загрузить нужный макет

    antennaIcon = (ImageView) findViewById(R.id.antenna);
    batteryIcon = (ImageView) findViewById(R.id.battery);
    titleView = (TextView) findViewById(R.id.title);

    antennaIcon.setTag(R.drawable.antenna_none);
    batteryIcon.setTag(R.drawable.bat_charged);

    //Проверить состояние
    String status = AppState.checkState(true);
    if (status != "")
    {
      // Returns before any view is looked up, so the graph and button fields stay unset on this
      // path.
      finish();
      return;
    }

    int step = (AppState.Device.hardwareVersion == 4) ? highStep : lowStep;
    
    showStep((byte) step, (byte)(step + 1));
    
    //Ссылки на элементы макета
    TextView timeLabel = (TextView) findViewById(R.id.mesTime);
    ProgressBar progress = (ProgressBar) findViewById(R.id.rightProgress);
    TextView percentLabel = (TextView) findViewById(R.id.rightPercent);
    // These values are read only here; onResume does not refresh them, so this screen shows the
    // measurement as it stood when it was created.
    timeLabel.setText(Integer.toString(AppState.session.measure.time) + " " + getString(R.string.sec));
    // The secondary progress stays fixed at 50 and serves as a reference mark behind the measured
    // percent.
    progress.setSecondaryProgress(50);
    progress.setProgress(AppState.session.measure.percent);
    if (AppState.session.measure.overRange)
    {
      // When the measurement is over range, the bar is hidden and the label shows the "more than
      // 100 percent" text in place of a number.
      progress.setVisibility(View.GONE);
      percentLabel.setText(getString(R.string.more100Percent));
    }
    else
    {
    	percentLabel.setText(Short.toString(AppState.session.measure.percent) + " " + getString(R.string.percent));
    }

    LinearLayout intensityBlock = (LinearLayout) findViewById(R.id.intensityBlock);
    // The intensity block is hidden, so this screen shows no count rate.
    intensityBlock.setVisibility(View.GONE);

    spectrumGraph = (SpectrumGraph) findViewById(R.id.spcGraph);
    spectrumGraph.setData(AppState.DisplaySettings.getSpectrum());
    trendGraph = (TrendGraph) findViewById(R.id.trendGraph);
    trendGraph.setData(AppState.DisplaySettings.getTrend());
    spectrumButton = (ImageButton) findViewById(R.id.buttonSpcIn);
    spectrumButton.setOnClickListener(this);
    trendButton = (ImageButton) findViewById(R.id.buttonTrend);
    trendButton.setOnClickListener(this);
    ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
    buttonBack.setOnClickListener(this);
    updateViews();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy(); //Вызвать родительский метод
  }

  @Override
  public void onPause()
  {
    super.onPause();  //Вызвать родительский метод
    spectrumGraph.pause();  //Отключить отрисовку кривой в представлении
    trendGraph.pause();  //Отключить отрисовку кривой в представлении
  }

  @Override
  public void onResume()
  {
    int step;
    
    super.onResume();  //Вызвать родительский метод
    
    // Checked again on every resume because the app or device state may have changed while the
    // screen was paused.
    if (AppState.checkState(true) != "")
    {
      finish();
      return;
    }

    if (AppState.Device.getConnectionState() == -1)
    {
      finish();
      return;
    }

    step = (AppState.Device.hardwareVersion == 4) ? highStep : lowStep;

    
    // The step is set before the listener is attached, so the device knows the current step before
    // any event is delivered here.
    AppState.Device.setStep((byte)step); //Установить текущий шаг
    AppState.Device.setListener(measureListener);  //Установить обработчик событий прибора для текущей активити

    //Если прибор не в нужном режиме -- перевести его в этот режим
    if (AppState.Device.getMode() != 3)
    {
      // The mode, parameter and applyMode calls are made only when the mode differs from 3, so
      // resuming in the right mode sends nothing to the device.
      AppState.Device.setMode((byte) 3);
      AppState.Device.setParameter((byte) 1);
      AppState.Device.applyMode();
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();  //Вызвать родительский метод
  }

  @Override
  public void onStop()
  {
    super.onStop();  //Вызвать родительский метод
  }
}
