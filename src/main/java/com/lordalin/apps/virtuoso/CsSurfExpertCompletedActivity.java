/*
 * Shows the finished or stopped result of a spectrum accumulation. onCreate writes the final time
 * and percent once, hides the live intensity block and binds both graphs to AppState.display.
 * onResume re-checks the link and the device, then routes device messages to a CompletedListener
 * under window code 4. It sends state 3 with command 1 unless the device is already in state 3.
 * The view buttons share AppState.display.viewMode with the recording screen, so the chosen view
 * carries over both ways.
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

/**
 * Экран для отображения завершения накопления спектров ЦСП.
 */
public class CsSurfExpertCompletedActivity extends CustomWindow implements View.OnClickListener
{
	/** Признак отображаемого окна */
	private final byte mode = 4;
	
	/** График интенсивности спектра */
	SpectrumGraph spectrumGraph;
	/** График зависимости интенсивности от времени */
	TrendGraph trendGraph;
	/** Кнопки отображения спектров */
	ImageButton spcInButton;
	ImageButton spcOutButton;
	/** Кнопка отображения трендов интенсивности */
	ImageButton trendButton;

	/** Обработка сообщений ЦСП */
	private final CompletedListener completedListener = new CompletedListener(this);
	
	/** Отображение режима измерения */
	private void refreshViewMode()
	{
		// Mode 2 shows the trend. Mode 0 selects the inbound spectrum and any other value the
		// outbound one, both on the same spectrum graph.
		if (AppState.display.viewMode == 2)
		{
			spcInButton.setSelected(false);
			spcOutButton.setSelected(false);
			trendButton.setSelected(true);
			spectrumGraph.hide();
			trendGraph.show();
			trendGraph.refresh();
		}
		else
		{
			final boolean spcIn = AppState.display.viewMode == 0;
			spcInButton.setSelected(spcIn);
			spcOutButton.setSelected(!spcIn);
			trendButton.setSelected(false);
			trendGraph.hide();
			spectrumGraph.show();
			spectrumGraph.refresh();
		}
	}
	
	/** Отображение информации по ЦСП и настройкам */
	@Override
	public final void showMeasureInfo()
	{
		showMessage(getString(R.string.measInfo), AppState.device.getMeasureInfo(this));
	}
	
	/** Отображение справки */
	@Override
	public final void showHelp()
	{
		// The help text depends on whether MeasureUtils.isCompleted accepts the stored percent;
		// one hint covers a completed collection and the other a stopped one.
		String str = MeasureUtils.isCompleted(AppState.session.measure.percent) ? getString(R.string.collectCompletedHint) : getString(R.string.collectStoppedHint);
		showMessage(getString(R.string.titleHelp), str);
	}

	/** Настраивает компоненты пользовательского интерфейса */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.cs_surf_expert_completed);
	
		// Инициализация заголовка
		antennaImage = (ImageView)findViewById(R.id.antenna);
		batteryImage = (ImageView)findViewById(R.id.battery);
		titleText = (TextView)findViewById(R.id.title);
		
		antennaImage.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryImage.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		// Finishes at once when checkConnection(true) returns anything but the "" literal, and the
		// views below are not bound.
		if (AppState.checkConnection(true) != "")
		{
			finish();
			return;
		}
		
		// Инициализация модуля
		showProgress(mode, (byte)5);
		
		final TextView TIME = (TextView)findViewById(R.id.mesTime);
		final ProgressBar PROGRESS_RIGHT = (ProgressBar)findViewById(R.id.rightProgress);
		final TextView PERCENT_RIGHT = (TextView)findViewById(R.id.rightPercent);

		// Time and percent are written only here; onResume re-registers the listener but does not
		// rewrite these readouts.
		TIME.setText(Integer.toString(AppState.session.measure.time) + " " + getString(R.string.sec));
		
		PROGRESS_RIGHT.setSecondaryProgress(50);
		PROGRESS_RIGHT.setProgress(AppState.session.measure.percent);
		
		// Over the limit, the bar is hidden and the "more than 100" string replaces the number.
		// Otherwise, for example, percent 87 shows 87 followed by a space and the percent unit
		// string.
		if (AppState.session.measure.overLimit)
		{
			PROGRESS_RIGHT.setVisibility(View.GONE);
			PERCENT_RIGHT.setText(getString(R.string.more100Percent));
		}
		else
			PERCENT_RIGHT.setText(Short.toString(AppState.session.measure.percent) + " " + getString(R.string.percent));
		
		((LinearLayout)findViewById(R.id.intensityBlock)).setVisibility(View.GONE);
		
		spectrumGraph = (SpectrumGraph)findViewById(R.id.spcGraph);
		spectrumGraph.setData(AppState.display.getSpectrum());
		trendGraph = (TrendGraph)findViewById(R.id.trendGraph);
		trendGraph.setData(AppState.display.getTrend());
		
		spcInButton = (ImageButton)findViewById(R.id.buttonSpcIn);
		spcInButton.setOnClickListener(this);
		spcOutButton = (ImageButton)findViewById(R.id.buttonSpcOut);
		spcOutButton.setOnClickListener(this);
		trendButton = (ImageButton)findViewById(R.id.buttonTrend);
		trendButton.setOnClickListener(this);
		
		// Опции кнопки BACK
		((ImageButton)findViewById(R.id.buttonBack)).setOnClickListener(this);
		
		refreshViewMode();
	}
	
	/**
	 * Обработчик для нажатия кнопок
	 * 
	 * @param v
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.buttonBack:
				finish();
				break;
			case R.id.buttonSpcIn:
				// The mode is redrawn only when it actually changes.
				if (AppState.display.viewMode != 0)
				{
					AppState.display.viewMode = 0;
					refreshViewMode();
				}
				break;
			case R.id.buttonSpcOut:
				if (AppState.display.viewMode != 1)
				{
					AppState.display.viewMode = 1;
					refreshViewMode();
				}
				break;
			case R.id.buttonTrend:
				if (AppState.display.viewMode != 2)
				{
					AppState.display.viewMode = 2;
					refreshViewMode();
				}
				break;
		}
	}

	/** Освобождает ресурсы */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/** Освобождает ресурсы */
	@Override
	public void onPause()
	{
		super.onPause();
		// Only the graphs are paused; this screen opens no dialog.
		spectrumGraph.pause();
		trendGraph.pause();
	}

	/** Регистрирует обработчик сообщений */
	@Override
	public void onResume()
	{
		super.onResume();
		
		
		// Проверка приемо-передатчика
		if (AppState.checkConnection(true) != "")
		{
			finish();
			return;
		}
		
		// Отсутствие ЦСП
		if (AppState.device.getDeviceType() == -1)
		{
			finish();
			return;
		}
		
		
		// Настройка обработчиков на сообщения отображения результатов
		AppState.device.setWindow(mode);
		AppState.device.setListener(completedListener);
		
		// State 3 with command 1 is sent only when the device is in another state, so repeated
		// resumes in state 3 send nothing.
		if (AppState.device.getState() != 3)
		{
			AppState.device.setState((byte)3);
			AppState.device.setCommand((byte)1);
			AppState.device.send();
		}
	}
	
	/** Начальная инициализация модуля */
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/** Завершение работы */
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
