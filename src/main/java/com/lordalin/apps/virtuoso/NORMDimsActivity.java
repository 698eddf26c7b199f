package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.view.AutoRepeatImageView;

/**
 * Screen for setting the object height h. The +/- buttons and the slider all write
 * AppState.session.dims.height and stay within dims.range.
 */
public class NORMDimsActivity extends CustomWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
  private final byte targetState = 2;
  private final DimsListener dimsListener;   //Слушатель состояния прибора   

  AutoRepeatImageView decreaseButton;  //Кнопка уменьшения значения h
  AutoRepeatImageView increaseButton;	//Кнопка увеличения значения h
  ImageView stateImage;   //Изображение состояния
  SeekBar seekBar;    //Ползунок    
  TextView valueLabel; //Надпись "h = ..."
  TextView sizeLabel; //Надпись "(размер объекта)"
  TextView precisionLabel; //Надпись "(точность)"

  //Конструктор класса
  public NORMDimsActivity() 
  {
    //Инициализация слушателей
    dimsListener = new DimsListener(this);
  }
  
  //Обновление элементов управления
  private void updateDisplay()
  {
    // Default separator. Only at range.max does it change to the moreEqual string, so the top
    // value reads as "that height or more".
    String s = " = ";
    
    //Если достигнуто минимальное значение -- блокирование кнопки уменьшения
    if (AppState.session.dims.height == AppState.session.dims.range.min)
    {
      decreaseButton.setEnabled(false);
      increaseButton.setEnabled(true);
    }
    //Если достигнуто максимальное значение -- блокирование кнопки увеличения
    else if (AppState.session.dims.height == AppState.session.dims.range.max)
    {
      decreaseButton.setEnabled(true);
      increaseButton.setEnabled(false);
      s = " " + getString(R.string.moreEqual) + " ";
    }
    //В противном случае -- обе кнопки доступны
    else
    {
      decreaseButton.setEnabled(true);
      increaseButton.setEnabled(true);
      s = " = ";
    }
    
    //Обновить визуальную подпись значения
    s = getString(R.string.h) + s + Integer.toString(AppState.session.dims.height) + " " + getString(R.string.cm);
    valueLabel.setText(s);
    
    //Обновить позицию ползунка
    seekBar.setProgress(AppState.session.dims.height - AppState.session.dims.range.min);
    
    //Обновить иконку и размер/точность
    byte state = AppState.session.dims.getState();
    // getState() value 2 selects danger, 1 selects warning, and any other value selects ok. The
    // icon, size and precision labels always use the same state.
    stateImage.setImageResource(state == 2 ? R.drawable.h_state_danger : 
      ( state == 1 ? R.drawable.h_state_warn : R.drawable.h_state_ok)); 
    sizeLabel.setText(state == 2 ? R.string.sizeRed : 
        ( state == 1 ? R.string.sizeYellow : R.string.sizeGreen)); 
    precisionLabel.setText(state == 2 ? R.string.precRed : 
      ( state == 1 ? R.string.precYellow : R.string.precGreen)); 
  }

  //Показать окно помощи
  @Override
  public final void showHelp()
  {
    showInfoDialog(getString(R.string.titleHelp), getString(R.string.objDimHint));
  }

  // Обработчик нажатия на кнопку Back
  @Override
  public void onBackPressed()
  {
    finish();
  }

  @Override
  public void onClick(View v)
  {
    Intent intent;  //Намерение (для активити)
    
    //Определить нажатую кнопку
    switch (v.getId())
    {
      case R.id.buttonOK: //"Продолжить": перейти к следующему шагу
        // The height is committed before the next step starts. This activity is not finished, so
        // Back returns here.
        AppState.session.dims.commit();
        intent = new Intent();
        intent.setClass(this, NORMPositionActivity.class);
        startActivity(intent);
        break;
      case R.id.hDecreaseImg: //Уменьшить значение h
        int newVal = AppState.session.dims.height - 1;
        // At the lower bound the held button's auto-repeat is stopped and h is pinned to
        // range.min, so it can never go below it.
        if (newVal <= AppState.session.dims.range.min)
        {
          decreaseButton.stopRepeat();
          AppState.session.dims.height = AppState.session.dims.range.min;
        }
        else
        {
        	AppState.session.dims.height = newVal;
        }
        updateDisplay();
        break;
      case R.id.hIncreaseImg: //Увеличить значение h
        newVal = AppState.session.dims.height + 1;
        // Mirror of the decrease case: auto-repeat stops and h is pinned to range.max.
        if (newVal >= AppState.session.dims.range.max)
        {
          increaseButton.stopRepeat();
          AppState.session.dims.height = AppState.session.dims.range.max;
        }
        else
        {
        	AppState.session.dims.height = newVal;
        }
        updateDisplay();
        break;
    }  //switch (v.getId())
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  { 
    super.onCreate(savedInstanceState);  //Вызвать родительский метод
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    setContentView(R.layout.spec_dims);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    e().a(true);

    antennaIcon = (ImageView) findViewById(R.id.antenna);
    batteryIcon = (ImageView) findViewById(R.id.battery);
    titleView = (TextView) findViewById(R.id.title);

    antennaIcon.setTag(R.drawable.antenna_none);
    batteryIcon.setTag(R.drawable.bat_charged);

    //Проверить состояние
    String status = AppState.checkState(false);
    
    // When checkState reports a status, the screen closes and none of the controls below are
    // looked up.
    if (status != "")
    {
      finish();
    }
    else
    {

	  //Установить обработчики событий в окне
	  showStep((byte) 2, (byte) 6);  //Вывести шаг измерения
	  final Button okButton = (Button) findViewById(R.id.buttonOK);
	  okButton.setOnClickListener(this);
	
	  //Инициализация элементов управления
	  decreaseButton = (AutoRepeatImageView) findViewById(R.id.hDecreaseImg);
	  decreaseButton.setOnClickListener(this);          //Подкючить обработчик нажатия на кнопку
	  increaseButton = (AutoRepeatImageView) findViewById(R.id.hIncreaseImg);
	  increaseButton.setOnClickListener(this);          //Подкючить обработчик нажатия на кнопку
	  stateImage = (ImageView) findViewById(R.id.hStateImg);
	  seekBar = (SeekBar) findViewById(R.id.hSeek);
	  valueLabel = (TextView) findViewById(R.id.hValLabel);
	  sizeLabel = (TextView) findViewById(R.id.sizeStateLabel);
	  precisionLabel = (TextView) findViewById(R.id.precisionStateLabel);
	  decreaseButton.setOnClickListener(this);
	  increaseButton.setOnClickListener(this);
	  seekBar.setOnSeekBarChangeListener(this);
	  // The slider spans 0..(max - min); onProgressChanged maps progress back as min + progress. A
	  // range of 10..60 gives max 50.
	  seekBar.setMax(AppState.session.dims.range.max - AppState.session.dims.range.min);
	  
	  updateDisplay();
    }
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
    
    //Остановить автоповтор кнопок
    decreaseButton.stopRepeat();
    increaseButton.stopRepeat();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only user drags write the height. The setProgress call in updateDisplay arrives with
    // fromUser false, so it does not feed back into the height.
    if (fromUser) 
    {
      AppState.session.dims.height = AppState.session.dims.range.min + progress;
      updateDisplay();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();  //Вызвать родительский метод
    
    // The screen closes on a state-check status or when the connection state is -1 or 0. The step
    // and listener below are set only for a connected device.
    if (AppState.checkState(false) != "")
    {
      finish();
      return;
    }
    
    if (AppState.Device.getConnectionState() == -1)
    {
    	finish();
      return;
    }
  
    if (AppState.Device.getConnectionState() == 0)
    {
      finish();
      return;
    }
    // Step and listener are set on every resume, because the next activity replaces them with its
    // own.
    AppState.Device.setStep((byte) 2); //Установить текущий шаг
    AppState.Device.setListener(dimsListener);  //Установить обработчик событий прибора для текущей активити

    //Если прибор не в нужном режиме -- перевести его в этот режим
    if (AppState.Device.getMode() != 3)
    {
      // Mode 3 with parameter 1 is applied only if the device is not already in mode 3. Both
      // values are set before applyMode sends them.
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
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStop()
  {
    super.onStop();  //Вызвать родительский метод
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
