/*
 * Screen that runs Bluetooth discovery for detectors while blinking a search image. onCreate
 * registers a BluetoothEventReceiver in search mode for device-found and discovery start and
 * finish broadcasts, then starts discovery. The receiver fills foundDevices and, when discovery
 * ends, opens the detector list or records that none was found, then finishes this screen. The
 * blink is two AlphaAnimations each given a chain listener; onResume restarts the blink and
 * onPause cancels it. foundDevices is saved to and restored from the instance-state bundle so a
 * recreated screen keeps the devices already found.
 */
package com.lordalin.apps.virtuoso;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import app.comm.CrashHandler;

public class SearchingActivity extends CustomWindow implements View.OnClickListener {
  final String tag = SearchingActivity.class.getName();
  
  /**
   * Mode 1 selects the receiver's search branch. It is registered three times in onCreate, and the
   * single unregisterReceiver call in onDestroy removes all three registrations.
   */
  private final BroadcastReceiver receiver = new BluetoothEventReceiver(this, 1);
  
  // используется при воспроизведении анимации
  ImageView antennaImage;
  
  /**
   * Each animation lasts 1000 ms, so one full blink, out and back in, takes two seconds.
   */
  AlphaAnimation fadeOutAnimation, fadeInAnimation;
  
  // список устройств, найденных при последнем сканировании; сохраняется, например, при изменении ориентации
  // экрана
  ArrayList foundDevices = new ArrayList();

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void showHelp() 
  {
    showInfoDialog(
      getString(R.string.titleHelp),
      getString(R.string.searchingHint)
    );
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onCreate(Bundle savedInstanceState) 
  {
    // The crash handler is installed before the superclass setup, so exceptions thrown during
    // creation also reach it.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    
    super.onCreate(savedInstanceState);

    setContentView(R.layout.searching);
    
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // getSupportActionBar is non-null here only because the toolbar was set as the action bar on
    // the line before.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    this.antennaView = (ImageView) findViewById(R.id.antenna);
    this.batteryView = (ImageView) findViewById(R.id.battery);
    this.titleView = (TextView) findViewById(R.id.title);

    // начальное состояние
    this.antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
    // Initial Integer tags give any code that later unboxes these views' tags a valid value:
    // antenna starts as none, battery as charged.
    this.batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
    
    ((Button) findViewById(R.id.searchCancel)).setOnClickListener(this);

    // Подготовка для воспроизведения анимации поиска
    //
    antennaImage = (ImageView) findViewById(R.id.searchImg);
    // Goes from fully opaque to fully transparent, and the fade-in below does the reverse.
    fadeOutAnimation = new AlphaAnimation(1, 0);
    fadeOutAnimation.setDuration(1000);
    fadeOutAnimation.setStartOffset(0);
    // по окончании запускается fadeIn
    fadeOutAnimation.setAnimationListener(new AnimationChainListener(this, 0));
    fadeInAnimation = new AlphaAnimation(0, 1);
    fadeInAnimation.setDuration(1000);
    fadeInAnimation.setStartOffset(0);
    // по окончании запускается fadeOut
    fadeInAnimation.setAnimationListener(new AnimationChainListener(this, 1));
    
    // Регистрация 
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    // The same receiver is registered once per action, and each call adds a separate registration.
    this.registerReceiver(receiver, filter);  
    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    this.registerReceiver(receiver, filter);
    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    this.registerReceiver(receiver, filter);
    
    // явный запуск сканирования
    try {
      // Results arrive asynchronously through the receiver. If permission is missing, nothing
      // starts and the screen keeps animating until cancelled.
      BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }
    catch (SecurityException e) {
      // нет разрешения на сканирование
    }
  }
  
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public void onClick(View v) 
  {
    if (v.getId() == R.id.searchCancel) 
    {
      // Disabling the button first stops a second tap from repeating the cancel while the screen
      // is finishing.
      Button b = (Button) v;
      // отключить кнопку
      b.setEnabled(false);
      
      // отменить сканирование
      try {
        // The screen finishes right after this, whether or not cancelling succeeded.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
      }
      catch (SecurityException e) {
        // нет разрешения на сканирование
      }
      
      // обычное завершение
      finish();
    }
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onDestroy() 
  {
    super.onDestroy();

    // The receiver stays registered while the screen is paused or stopped, so discovery can still
    // finish and act while the screen is in the background.
    unregisterReceiver(receiver);
    antennaImage.clearAnimation();
  }
  
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void onPause() 
  {
    super.onPause();
    
    // остановить анимацию
    fadeOutAnimation.cancel(); 
    // Both are cancelled because either one may be running at the moment of pause.
    fadeInAnimation.cancel();
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onRestoreInstanceState(Bundle savedInstanceState) 
  {
    // The restored list replaces the one built in the field initializer. The key must match the
    // one written in onSaveInstanceState.
    super.onRestoreInstanceState(savedInstanceState);
    
    // приходится хранить и восстанавливать список устройств явно
    foundDevices = savedInstanceState.getStringArrayList("DEV_FOUND");
    String.format("_onRestoreInstanceState() restored %1s item(s)_", Integer.valueOf(foundDevices.size()));
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onResume() 
  {
    super.onResume();

    ((Button) findViewById(R.id.searchCancel)).setEnabled(true);
    
    // перезапустить анимацию
    fadeOutAnimation.reset();
    // Both are reset so the loop restarts at the fade-out from full opacity, whichever stage was
    // cancelled.
    fadeInAnimation.reset();
    
    antennaImage.startAnimation(fadeOutAnimation);
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onSaveInstanceState(Bundle savedInstanceState) 
  {
    // приходится сохранять и восстанавливать список устройств явно
    savedInstanceState.putStringArrayList("DEV_FOUND", foundDevices);
    
    // The list is stored under DEV_FOUND before the superclass saves its own state.
    super.onSaveInstanceState(savedInstanceState);
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onStart() 
  {
    super.onStart();
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onStop() {
    super.onStop();
  }
}
