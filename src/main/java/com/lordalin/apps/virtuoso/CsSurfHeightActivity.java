/*
 * Lets the user pick one of two heights after the surface type, then opens the start-measurement
 * screen. A tap stores DIAMETR1 or DIAMETR2 in AppState.session.surf.height. computeHeight then
 * turns that height and surfType into surf.distance, so the type must already be set. onResume
 * checks the link and the device type, attaches a HeightListener under window code 2 and sends
 * state 3 with command 1 when the device is in another state.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.DeviceLink;
import com.lordalin.apps.virtuoso.core.SurfSettings;

public class CsSurfHeightActivity extends CustomWindow implements View.OnClickListener
{
	/** Код окна */
	private final byte code = 2;
	
	/** Кнопка высоты, 1 вариант */
	Button height1Button;
	/** Кнопка высоты, 2 вариант */
	Button height2Button;

	/** Обработка изменений во время измерения */
	private final HeightListener heightListener = new HeightListener(this);
	
	/** Отображение справки */
	public final void showHelp()
	{
		showMessage(getString(R.string.titleHelp), getString(R.string.selectHeightHint));
	}

	/**
	 * Вычисление расстояния в зависимости от типа поверхности
	 * и выбранной высоты
	 */
	static private void computeHeight()
	{
		SurfSettings s = AppState.session.surf;
		DeviceLink device = AppState.device;
		
		// Both values are read from the session, so the caller must store height before calling.
		final byte TYPE = AppState.session.surf.surfType;
		final short SIZE = AppState.session.surf.height;
		
		// Each type has a pair of distances: the first for DIAMETR1 and the second for any other
		// height. For example, type 2 with DIAMETR1 gives 50 and with DIAMETR2 gives 500, while
		// types 0 and 1 share 200 and 1000.
		switch (TYPE)
		{
			case 0:
				s.distance = SIZE == SurfSettings.DIAMETR1 ? 200 : 1000;
				break;
				
			case 1:
				s.distance = SIZE == SurfSettings.DIAMETR1 ? 200 : 1000;
				break;
				
			case 2:
				s.distance = SIZE == SurfSettings.DIAMETR1 ? 50 : 500;
				break;
				
			case 3:
				s.distance = SIZE == SurfSettings.DIAMETR1 ? 40 : 400;
				break;
				
			case 4:
				s.distance = SIZE == SurfSettings.DIAMETR1 ? 30 : 300;
				break;
				
			// Type 5, and any value outside 0 to 4, lands here and gives 300 or 2000.
			default:
				s.distance = SIZE == SurfSettings.DIAMETR1 ? 300 : 2000;
				break;
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.cs_surf_height);
		
		// Инициализация панели инструментов
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		e().a(true);
		
		// Инициализация заголовка
		antennaImage = (ImageView)findViewById(R.id.antenna);
		batteryImage = (ImageView)findViewById(R.id.battery);
		titleText = (TextView)findViewById(R.id.title);
		
		antennaImage.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryImage.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		String error = AppState.checkConnection(false);
		// Finishes when checkConnection(false) returns anything but the "" literal; the height
		// buttons are then never bound.
		if (error != "")
		{
			finish();
			return;
		}
		
		// Инициализация модуля
		showProgress(code, (byte)5);
		
		// Кнопки выбора высоты
		height1Button = (Button)findViewById(R.id.buttonHeight1);
		height1Button.setOnClickListener(this);
		// Labels join the height strings with the centimetre unit string. The radius fields below
		// keep their layout text and get the metre unit string appended.
		height1Button.setText(getString(R.string.surfHeight1) + getString(R.string.cm));
		height2Button = (Button)findViewById(R.id.buttonHeight2);
		height2Button.setOnClickListener(this);
		height2Button.setText(getString(R.string.surfHeight2) + getString(R.string.cm));
		
		// Радиусы рабочих зон
		((TextView)findViewById(R.id.radius1)).append(getString(R.string.m));
		((TextView)findViewById(R.id.radius2)).append(getString(R.string.m));
	}
	
	/**
	 * Обработчик для нажатия кнопок
	 * 
	 * @param v
	 */
	public void onClick(View v)
	{
		Intent intent;
		
		switch (v.getId())
		{
			case R.id.buttonHeight1:
				// The height is set before computeHeight, which reads it back from the session, so
				// the start-measurement screen opens with distance already filled in.
				AppState.session.surf.height = SurfSettings.DIAMETR1;
				computeHeight();
				
				// Перейти к началу измерения
				intent = new Intent();
				intent.setClass(this, CsSurfStartMeasureActivity.class);
				startActivity(intent);
				break;
				
			case R.id.buttonHeight2:
				AppState.session.surf.height = SurfSettings.DIAMETR2;
				computeHeight();
				
				// Перейти к началу измерения
				intent = new Intent();
				intent.setClass(this, CsSurfStartMeasureActivity.class);
				startActivity(intent);
				break;
		}
	}
	
	/** Освобождает ресурсы */
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/** Освобождает ресурсы */
	public void onPause()
	{
		super.onPause();
	}

	/** Инициализирует экран */
	public void onResume()
	{
		super.onResume();

		// Проверка приемо-передатчика
		if (AppState.checkConnection(false) != "")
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
		AppState.device.setWindow(code);
		AppState.device.setListener(heightListener);
		
		// State 3 with command 1 is sent only when the device is in another state, so a resume in
		// state 3 sends nothing.
		if (AppState.device.getState() != 3)
		{
			AppState.device.setState((byte)3);
			AppState.device.setCommand((byte)1);
			AppState.device.send();
		}
	}
	
	/** Начальная инициализация модуля */
	public void onStart()
	{
		super.onStart();
	}
	
	/** Завершение работы */
	public void onStop()
	{
		super.onStop();
	}
}
