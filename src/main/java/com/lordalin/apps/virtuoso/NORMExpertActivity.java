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

/**
 * Live expert measurement screen. It shows time, count rate and percent of threshold, plus a
 * spectrum or trend graph.
 */
public class NORMExpertActivity extends CustomWindow implements View.OnClickListener
{
  /**
   * The step number depends on hardware: version 4 uses step 5, every other version uses step 4.
   * showStep always receives step + 1 as the second value.
   */
  private final byte highStep = 5;  //Шаг измерения для прибора версии 4
  private final byte lowStep = 4;   //Шаг измерения для остальных версий прибора

  private final MeasureListener2 measureListener;   //Слушатель состояния прибора   

  TextView timeLabel; //Время измерения
  TextView intensityLabel;  //Интенсивность счета (имп/с)
  TextView percentLabel; //Процент от порога
  ProgressBar progressBar;  //Линейка состояния
  SpectrumGraph spectrumGraph;  //Текущий спектр
  TrendGraph trendGraph;    //График интенсивности счета
  ProgressDialog progressDialog;    //Индикатор прогресса загрузки/пересчета
  ImageButton spectrumButton;  //Кнопка "Спектр"
  ImageButton trendButton;  //Кнопка "Тренд"

  
  
  
  //Конструктор класса
  public NORMExpertActivity() 
  {
    //Инициализация слушателей
    measureListener = new MeasureListener2(this);
  }
  
  /**
   * Прерывание измерения
   */
  static void abortMeasurement(byte eventId)
  {
    // Recording is stopped before the device mode changes. Then mode 9 with parameter 1 is
    // applied, and only after that is the event passed to the measurement.
    if (AppState.recordingEnabled)
    {
    	AppState.recorder.stop();
    }

    //Изменить режим прибора
    AppState.Device.setMode((byte) 9);
    AppState.Device.setParameter((byte) 1);
    AppState.Device.applyMode();

    //Обработать событие
    AppState.session.measure.handleEvent(eventId);
  }

  //Обновление графика и кнопок управления
  private void updateViews()  
  {
    //Если активен режим тренда -- показать график тренда, иначе -- спектр
    if (AppState.DisplaySettings.graphMode == 2)
    {
      spectrumButton.setSelected(false);
      trendButton.setSelected(true);
      spectrumGraph.hide();
      trendGraph.show();
      trendGraph.redraw();
    }
    else
    {
      spectrumButton.setSelected(true);
      trendButton.setSelected(false);
      trendGraph.hide();
      spectrumGraph.show();
      spectrumGraph.redraw();
    }
  }

  /**
   * Показать/обновить/скрыть диалог прогресса
   * @param event Событие (-1 -- отображение бесконечного прогресс-диалога)
   * @param hide Скрыть диалог (0 если нет)
   */
  public final void showProgress(byte event, byte hide)
  {
    // event -1 shows the indeterminate search bar. Any other value is drawn as progress out of 10.
    boolean isEternal = (event == -1); //Отображение бесконечного диалога загрузки
    
    //Если диалог не отображается в данный момент
    if (progressDialog == null)
    {
      //Создать и показать новый диалог
      progressDialog = new ProgressDialog(this);
      // show() comes before setContentView because ProgressDialog builds its default layout when
      // first shown; the custom layout set afterwards replaces it.
      progressDialog.show();
      progressDialog.setContentView(R.layout.dialog_recalc);
      progressDialog.setCancelable(false);
    }

    // The dialog is reused between calls, so both bars are looked up again each time and only
    // their visibility switches.
    ProgressBar progressSearch = (ProgressBar) progressDialog.findViewById(R.id.progressSearch);
    ProgressBar progressRecalc = (ProgressBar) progressDialog.findViewById(R.id.progressRecalc);
    
    //Если отображается неинформативный диалог
    if (isEternal)
    {
      progressSearch.setVisibility(View.VISIBLE);
      progressRecalc.setVisibility(View.GONE);
    }
    else
    {
      // Values above 10 are capped, so event 14 shows a full bar.
      if (event > 10)
      {
        event = 10;
      }
      
      progressRecalc.setMax(10);
      progressRecalc.setProgress(event);
      progressSearch.setVisibility(View.GONE);
      progressRecalc.setVisibility(View.VISIBLE);
    }

    // Hiding happens after the bars are updated. The field is cleared, so the next call creates a
    // new dialog.
    if (hide != 0)
    {
      progressDialog.dismiss();
      progressDialog = null;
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
    showInfoDialog(getString(R.string.titleHelp), getString(R.string.collectHint));
  }
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.buttonSpcIn:
        // The graph is switched and redrawn only when the mode actually changes.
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
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    setContentView(R.layout.norm_expert); //Загрузить нужный макет

    antennaIcon = (ImageView) findViewById(R.id.antenna);
    batteryIcon = (ImageView) findViewById(R.id.battery);
    titleView = (TextView) findViewById(R.id.title);

    antennaIcon.setTag(R.drawable.antenna_none);
    batteryIcon.setTag(R.drawable.bat_charged);

    //Проверить состояние
    String status = AppState.checkState(true);
    if (status != "")
    {
      finish();
      return;
    }

    int step = (AppState.Device.hardwareVersion == 4) ? highStep : lowStep;
    
    showStep((byte) step, (byte)(step + 1));
    
    //Ссылки на элементы макета
    timeLabel = (TextView) findViewById(R.id.mesTime);
    intensityLabel = (TextView) findViewById(R.id.intensity);
    progressBar = (ProgressBar) findViewById(R.id.rightProgress);
    percentLabel = (TextView) findViewById(R.id.rightPercent);
    progressBar.setSecondaryProgress(50);
    // When overRange is set, the bar is hidden, and onResume shows the more100Percent text instead
    // of a number.
    if (AppState.session.measure.overRange)
    {
    	progressBar.setVisibility(View.GONE);
    }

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
    // A dialog left open would outlive the paused window. Clearing the field makes the next
    // showProgress build a fresh one.
    spectrumGraph.pause();  //Отключить отрисовку кривой в представлении
    trendGraph.pause();  //Отключить отрисовку кривой в представлении
    
    // Скрыть диалог прогресса перерасчета
    if (progressDialog != null)
    {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void onResume()
  {
    int step;
    
    super.onResume();  //Вызвать родительский метод
    
    if (AppState.checkState(true) != "")
    {
      finish();
      return;
    }

    // Only state -1 closes this screen. Unlike the dimensions step, state 0 is let through.
    if (AppState.Device.getConnectionState() == -1)
    {
      finish();
      return;
    }

    step = (AppState.Device.hardwareVersion == 4) ? highStep : lowStep;

    
    AppState.Device.setStep((byte)step); //Установить текущий шаг
    AppState.Device.setListener(measureListener);  //Установить обработчик событий прибора для текущей активити

    //Установить текущее состояние прибора
    if (AppState.session.measure.isSearching())
    {
      showProgress((byte) -1, (byte) 0);
    }
    else
    {
      //Если прибор не в нужном режиме -- перевести его в этот режим
      if (AppState.Device.getMode() != 8)
      {
        AppState.Device.reset();
        AppState.Device.setMode((byte) 8);
        AppState.Device.setParameter((byte) 3);
        AppState.Device.applyMode();
      }
    }

    //Обновить данные об измерении
    if (AppState.session.measure.time == 0)
    {
      intensityLabel.setText(R.string.dashes);
      timeLabel.setText(R.string.dashes);
      progressBar.setProgress(0);
      percentLabel.setText(R.string.dashes);
    }
    else
    {
      intensityLabel.setText(Short.toString(AppState.Device.DeviceStatus.countRate) + " " + getString(R.string.cps));
      timeLabel.setText(Integer.toString(AppState.session.measure.time) + " " + getString(R.string.sec));
      progressBar.setProgress(AppState.session.measure.percent);
      if (AppState.session.measure.overRange)
      {
        percentLabel.setText(getString(R.string.more100Percent));
      }
      else
      {
        percentLabel.setText(Short.toString(AppState.session.measure.percent) + " " + getString(R.string.percent));
      }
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
