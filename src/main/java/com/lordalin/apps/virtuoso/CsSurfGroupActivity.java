/*
 * Lets the user pick one of six surface kinds. Each tap maps its view to a type code from 0 to 5,
 * stores it in AppState.session.surf.surfType and opens the height screen. onResume closes the
 * screen if the link check fails or the device type is -1 or 0. Otherwise it attaches a
 * GroupListener under window code 1 and sends state 3 with command 1 when the device is in another
 * state.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class CsSurfGroupActivity extends CustomWindow implements View.OnClickListener
{
	/** Код окна */
	private final byte code = 1;
	
	/** Обработка изменений во время измерения */
	private final GroupListener groupListener = new GroupListener(this);
	
	/** Отображение справки */
	@Override
	public final void showHelp()
	{
		showMessage(getString(R.string.titleHelp), getString(R.string.surfTypeHint));
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.cs_surf_group);
		
		// Инициализация панели инструментов
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		e().a(true);
		
		// Инициализация заголовка
		antennaImage = (ImageView)findViewById(R.id.antenna);
		batteryImage = (ImageView)findViewById(R.id.battery);
		titleText = (TextView)findViewById(R.id.title);
		
		antennaImage.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryImage.setTag(Integer.valueOf(R.drawable.bat_charged));
		
		// Called with false here, where the expert screens pass true. Any result other than the ""
		// literal closes the screen before the surface buttons get listeners.
		String error = AppState.checkConnection(false);
		if (error != "")
		{
			finish();
			return;
		}
		
		// Инициализация модуля
		showProgress(code, (byte)5);
		
		((TextView)findViewById(R.id.gruntImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.gazonImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.bolotoImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.pisokImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.shchebinImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.asfaltBetonImg)).setOnClickListener(this);
	}
	
	/**
	 * Обработчик для нажатия кнопок
	 * 
	 * @param v
	 */
	public void onClick(View v)
	{
		final byte type;
		
		// The case order fixes the codes that the height screen's computeHeight reads: gruntImg is
		// 0 and asfaltBetonImg is 5. Any other view returns early and leaves the session and
		// navigation untouched.
		switch (v.getId())
		{
			case R.id.gruntImg:
				type = 0;
				break;
				
			case R.id.gazonImg:
				type = 1;
				break;
				
			case R.id.bolotoImg:
				type = 2;
				break;
				
			case R.id.pisokImg:
				type = 3;
				break;
				
			case R.id.shchebinImg:
				type = 4;
				break;
				
			case R.id.asfaltBetonImg:
				type = 5;
				break;
				
			default:
				return;
		}
		
		// Stored before the next screen starts, because CsSurfHeightActivity reads surfType when a
		// height is chosen.
		AppState.session.surf.surfType = type;
		
		// Перейти далее, на выбор высоты
		Intent intent = new Intent();
		intent.setClass(this, CsSurfHeightActivity.class);
		startActivity(intent);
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
		
		// Неподходящий тип ЦСП
		if (AppState.device.getDeviceType() == 0)
		{
			finish();
			return;
		}
		
		// Настройка обработчиков на сообщения измерения
		AppState.device.setWindow(code);
		AppState.device.setListener(groupListener);
		
		// Sent only when the device is not already in state 3.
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
