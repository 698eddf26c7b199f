/*
 * Shows a spectrum accumulation while it runs. onCreate binds the header, the progress readouts
 * and the spectrum and trend graphs to data held in AppState.display. onResume re-checks the link
 * and the device, then hands device messages to a MeasureListener under window code 4. It then
 * either reopens the search dialog or moves the device to state 7. The in, out and trend buttons
 * write AppState.display.viewMode and refreshViewMode reads it, so the chosen view stays shared
 * beyond this screen. The recalculation dialog is created on demand and dropped on pause.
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

public class CsSurfExpertActivity extends CustomWindow implements View.OnClickListener
{
	/** Признак отображаемого окна */
	private final byte mode = 4;
	
	/** Значение времени измерения */
	TextView timeText;
	/** Значение текущей интенсивности */
	TextView intensityText;
	/** Индикаторная полоса выполнения текущего измерения */
	ProgressBar rightProgress;
	/** Значение выполнения текущего измерения */
	TextView percentText;
	/** Диалог ожидания */
	ProgressDialog progressDialog;

	/** График интенсивности спектра */
	SpectrumGraph spectrumGraph;
	/** График зависимости интенсивности от времени */
	TrendGraph trendGraph;
	/** Кнопка отображения спектра SpcIn */
	ImageButton spcInButton;
	/** Кнопка отображения спектра SpcOut */
	ImageButton spcOutButton;
	/** Кнопка отображения трендв интенсивности */
	ImageButton trendButton;

	/** Обработка изменений во время измерения */
	private final MeasureListener measureListener = new MeasureListener(this);
	
	/**
	 * Перезапуск измерения
	 */
	static void resetMeasure(byte src)
	{
		// The steps run in a fixed order. Any active service is stopped first, then the device is
		// set to state 9 with command 1 and the packet is sent. Only after that is the session's
		// measurement restarted from src.
		if (AppState.serviceActive)
			AppState.service.stop();
		AppState.device.setState((byte)9);
		AppState.device.setCommand((byte)1);
		AppState.device.send();
		AppState.session.measure.restart(src);
	}

	/** Отображение режима измерения */
	private void refreshViewMode()
	{
		// Mode 2 shows the trend graph. Mode 0 selects the inbound spectrum and any other value
		// selects the outbound one; both use the same spectrum graph, only the button highlight
		// differs.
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
	
	/**
	 * Отображение диалога выполнения
	 * При send == -1 отображается индикатор поиска, иначе ход пересчёта (не более 10)
	 * 
	 * @param send ход пересчёта или -1
	 * @param stop ненулевое значение закрывает диалог
	 */
	public final void showRecalcProgress(byte send, byte stop)
	{
		// Created on the first call. show() comes before setContentView so the custom layout
		// becomes the dialog content and both progress bars can be found in it. With cancel
		// disabled, the back key does not close it.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_recalc);
			progressDialog.setCancelable(false);
		}
		
		final boolean SEARCH = send == -1;
		
		final ProgressBar PROGRESS1 = (ProgressBar)progressDialog.findViewById(R.id.progressSearch);
		final ProgressBar PROGRESS3 = (ProgressBar)progressDialog.findViewById(R.id.progressRecalc);

		if (SEARCH)
		{
			PROGRESS1.setVisibility(View.VISIBLE);
			PROGRESS3.setVisibility(View.GONE);
		}
		else
		{
			// Clamped to the bar maximum of 10, so send 14 becomes 10 and fills the bar, while 0
			// to 10 pass unchanged. Only -1 selects search mode; any other negative value reaches
			// setProgress as it is.
			send = (byte)(send > 10 ? 10 : send);
			
			PROGRESS3.setMax(10);
			PROGRESS3.setProgress((byte)send);
			
			PROGRESS1.setVisibility(View.GONE);
			PROGRESS3.setVisibility(View.VISIBLE);
		}
		
		// Closing comes after the views are updated. Clearing the field makes the next call build
		// a new dialog.
		if (stop != 0)
		{
			progressDialog.dismiss();
			progressDialog = null;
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
		showMessage(getString(R.string.titleHelp), getString(R.string.collectHint));
	}

	/** Настраивает компоненты пользовательского интерфейса */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Replaces the process-wide handler with one built on this activity; every screen in this
		// document installs its own when created.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.cs_surf_expert);
	
		// Инициализация заголовка
		antennaImage = (ImageView)findViewById(R.id.antenna);
		batteryImage = (ImageView)findViewById(R.id.battery);
		titleText = (TextView)findViewById(R.id.title);
		
		// The tags hold the drawable ids the header icons start from.
		antennaImage.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryImage.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		// If checkConnection(true) returns anything but the "" literal, the screen finishes here
		// and none of the views below are bound.
		if (AppState.checkConnection(true) != "")
		{
			finish();
			return;
		}
		
		// Инициализация модуля
		showProgress(mode, (byte)5);
		
		timeText = (TextView)findViewById(R.id.mesTime);
		intensityText = (TextView)findViewById(R.id.intensity);
		
		rightProgress = (ProgressBar)findViewById(R.id.rightProgress);
		percentText = (TextView)findViewById(R.id.rightPercent);

		// A fixed secondary level of 50 is drawn under the real progress. The bar is hidden when
		// the measurement is already over its limit.
		rightProgress.setSecondaryProgress(50);
		if (AppState.session.measure.overLimit)
		{
			rightProgress.setVisibility(View.GONE);
		}
		
		spectrumGraph = (SpectrumGraph)findViewById(R.id.spcGraph);
		// Both graphs are bound once to the data from AppState.display; refreshViewMode then only
		// switches which one is visible and redraws it.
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
				// Each view button acts only when the mode actually changes, so tapping the
				// selected view does nothing.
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
		spectrumGraph.pause();
		trendGraph.pause();
		
		// Dismissed so the dialog does not outlive the paused window. onResume shows the search
		// indicator again while a search is still running.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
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
		
		// Настройка обработчиков на сообщения измерения
		AppState.device.setWindow(mode);
		AppState.device.setListener(measureListener);


		// Проверка наличия процесса
		if (AppState.session.measure.isSearching())
		{
			showRecalcProgress((byte)-1, (byte)0);
		}
		else
		{
			// With no search running, the device is reset and set to state 7 with command 3. This
			// happens only when it is not already in state 7, so a resume while in state 7 sends
			// nothing.
			if (AppState.device.getState() != 7)
			{
				AppState.device.reset();
				AppState.device.setState((byte)7);
				AppState.device.setCommand((byte)3);
				AppState.device.send();
			}
		}
		
		// With a zero time, every readout shows dashes and the bar is empty. Otherwise, for
		// example, time 30 and percent 45 show 30 and 45, each followed by a space and its unit
		// string, next to the counter intensity in cps.
		if (AppState.session.measure.time == 0)
		{
			intensityText.setText(R.string.dashes);
			timeText.setText(R.string.dashes);
			
			rightProgress.setProgress(0);
			percentText.setText(R.string.dashes);
		}
		else
		{
			timeText.setText(Integer.toString(AppState.session.measure.time) + " " + getString(R.string.sec));
			intensityText.setText(Short.toString(AppState.device.counter.intensity) + " " + getString(R.string.cps));
			rightProgress.setProgress(AppState.session.measure.percent);
			// Over the limit, the fixed "more than 100" string replaces the numeric percent.
			if (AppState.session.measure.overLimit)
				percentText.setText(getString(R.string.more100Percent));
			else
				percentText.setText(Short.toString(AppState.session.measure.percent) + " " + getString(R.string.percent));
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
