/*
 * Routes messages from the communication service to whichever of two screens created the handler:
 * the connecting screen (mode 0) or the gamma screen (mode 1). The constructor overload fixes mode
 * and keeps the screen behind a weak reference, so a message that arrives after the screen is gone
 * does nothing. Both branches read and update static ServiceHelper state (linkState, batteryCode,
 * service, serialNumber) that the other screens also use. In either mode, message code 4 writes
 * the detector's serial, firmware and sensitivity to the default preferences.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import app.comm.GammaReading;
import app.comm.ServiceHelper;

//------------------------------------------------------------------------------------------------------------------ 

/**
 * Обработчик сообщений для элементов пользовательского интерфейса ConnectingActivity (mode 0) и GammaActivity
 * (mode 1).
 */
final class ActivityMessageHandler extends Handler 
{
  /**
   * Set by the constructor overload: 0 for the connecting screen, 1 for the gamma screen.
   * handleMessage treats every value other than 0 as the gamma screen.
   */
  public final int mode;
  
  /**
   * Raw weak reference whose referent handleMessage casts to the screen type implied by mode, so
   * mode and referent must always stay paired.
   */
  private final WeakReference activityRef;
  
  //----------------------------------------------------------------------------------------------------------------
  
  public ActivityMessageHandler(GammaActivity activity) 
  {
    mode = 1;
    
    activityRef = new WeakReference(activity);
  }
  
  //----------------------------------------------------------------------------------------------------------------
  
  public ActivityMessageHandler(ConnectingActivity activity) 
  {
    mode = 0;
    
    activityRef = new WeakReference(activity);
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void handleMessage(Message msg) 
  {
    switch (mode)
    {
      case 0:
        // A null referent means the screen has already been collected, and the message is then
        // ignored.
        ConnectingActivity activity = (ConnectingActivity) activityRef.get();
        
        if (activity != null) 
        {
          switch (msg.what) 
          {
            // Code 2 carries a link result in arg1: 1 is a connection error, 2 is connected and 3
            // is link lost. Other values fall through with no effect.
            case 2:
              int returnCode = msg.arg1;
            
              switch (returnCode) 
              {
                case 1:
                  // ошибка соединения
                  try
                  {
                    // Any exception from reset is swallowed, so the screen is still finished
                    // below.
                    ServiceHelper.service.reset();
                  }
                  catch (Exception e)
                  {
                  }
                  activity.finish();
                  break;   
                  
                case 2:
                  // подсоединено
                  ServiceHelper.linkState = 1;
                  // linkState is set to 1 before the wake lock is taken and the gamma screen is
                  // started.
                  ServiceHelper.service.acquireWakeLock(activity);
                  // The connecting screen finishes before the gamma screen is launched from its
                  // context, so Back from the gamma screen does not return here.
                  activity.finish();
            
                  // запустить окружение
                  Intent intent1 = new Intent();

                  intent1.setClass(activity, GammaActivity.class);
                  activity.startActivity(intent1);

                  ServiceHelper.showConnectedNotification(activity);
                  break;
                  
                case 3:
                  // связь потеряна
                  ServiceHelper.service.reset();
                  // The service is reset and the disconnect notification posted before finishing.
                  // A short beep on the system stream at maximum volume then signals the loss.
                  ServiceHelper.showDisconnectedNotification(activity);
                  activity.finish();
            
                  // звуковой сигнал
                  ToneGenerator toneGenerator1 = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                
                  toneGenerator1.startTone(ToneGenerator.TONE_PROP_BEEP);
                  break;
              }
              
              break;

            // Code 4 persists the detector configuration. commit writes synchronously on the
            // thread whose looper this handler was created on.
            case 4:
              // сохранить конфигурацию датчика
              SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
              SharedPreferences.Editor editor = preferences.edit();

              editor.putString("serial", ServiceHelper.serialNumber);
              editor.putString("firmware", ServiceHelper.firmwareVersion);
              editor.putFloat("sensitivity", ServiceHelper.getState().sensitivity);
              
              // в файл
              editor.commit();
              
              break;
          }
        }
        break;
        
      // Every mode other than 0 is handled as the gamma screen.
      default:
        GammaActivity wa = (GammaActivity) activityRef.get();

        if (wa != null) 
        {
          switch (msg.what) 
          {
            // Code 3 is a battery status update. arg1 is narrowed to a byte and stored in
            // ServiceHelper.batteryCode, and because the message also shows the link is alive,
            // linkState becomes 1.
            case 3:
              ServiceHelper.linkState = 1;
              byte batteryCode = (byte) msg.arg1;
              ServiceHelper.batteryCode = batteryCode;

              // Code 5 means charging. Each such message swaps between two charging frames, using
              // the view's tag as the current frame. For example, tag bat_charging1 shows
              // bat_charging2, and any other tag shows bat_charging1.
              if (batteryCode == 5) 
              {
                // анимировать
                int img = ((Integer) wa.batteryView.getTag()).intValue();
                
                if (img == R.drawable.bat_charging1) 
                {
                  img = R.drawable.bat_charging2;
                  wa.batteryView.setImageResource(img);
                }
                else 
                {
                  img = R.drawable.bat_charging1;
                  wa.batteryView.setImageResource(img);
                }
                
                wa.batteryView.setTag(Integer.valueOf(img));
              }
              else 
              {
                // определить и вывести соответствующее изображение
                int img = CustomWindow.getBatteryIcon(batteryCode);
                
                wa.batteryView.setImageResource(img);
              }

              // ok
              wa.antennaView.setImageResource(R.drawable.antenna);
              // The tag mirrors the antenna image being shown, so the warning blink in code 6 can
              // tell which frame is current.
              wa.antennaView.setTag(Integer.valueOf(R.drawable.antenna));
              
              break;
              
            // Code 5 signals a new reading already stored in the service's model. The values are
            // read from there, not from the message.
            case 5:
              // вывести новое значение
              GammaReading model = ServiceHelper.service.model;
              
              wa.showReading(wa, model.doseRate, model.intensity);

              // ok
              ServiceHelper.linkState = 1;
              wa.antennaView.setImageResource(R.drawable.antenna);
              wa.antennaView.setTag(Integer.valueOf(R.drawable.antenna));
              
              break;
              
            case 6:
              // Code 6 carries a reading state in arg1. 0 sets the model to -1 values and shows
              // them as unavailable. 1 marks the link as down and blinks the antenna. Other values
              // do nothing.
              byte readingState = (byte) msg.arg1;

              if (readingState == 0) 
              {
                // значение недоступно
                GammaReading gammaReading1 = ServiceHelper.service.model;
                
                // The model is overwritten too, so a later redisplay (code 13) shows the
                // unavailable values instead of the last reading.
                gammaReading1.doseRate = -1;
                gammaReading1.intensity = -1;
                
                // вывести значение измерений
                wa.showReading(wa, -1, (short) -1);
              }
              else if (readingState == 1) 
              {
                ServiceHelper.linkState = 0;
                
                // анимировать значок антенны
                int img1 = ((Integer) wa.antennaView.getTag()).intValue();
                
                // Each state-1 message flips between the two warning frames tracked in the tag, so
                // the antenna blinks at the rate the messages arrive.
                if (img1 == R.drawable.antenna_warn1) 
                {
                  img1 = R.drawable.antenna_warn2;
                  wa.antennaView.setImageResource(img1);
                }
                else 
                {
                  img1 = R.drawable.antenna_warn1;
                  wa.antennaView.setImageResource(img1);
                }
                
                wa.antennaView.setTag(Integer.valueOf(img1));
              }
              
              break;

            // Code 13 redisplays the model's current values, and any exception while doing so is
            // ignored.
            case 13:
              // повторно вывести последнее значение
              try
              {
                GammaReading reading = ServiceHelper.service.model;

                wa.showReading(wa, reading.doseRate, reading.intensity);
              }
              catch (Exception e)
              {
              }

              break;

            case 2:
              // On this screen only a link-lost result (3) is acted on.
              if (msg.arg1 == 3) 
              {
                // связь потеряна: освободить сервис
                ServiceHelper.service.reset();
                ServiceHelper.showDisconnectedNotification(wa);
                wa.finish();
                
                // звуковой сигнал
                ToneGenerator toneGenerator1 = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
              
                toneGenerator1.startTone(ToneGenerator.TONE_PROP_BEEP);
              }

              break;

            // Same configuration save as in the connecting branch, here through the imported
            // platform PreferenceManager.
            case 4:
              // сохранить конфигурацию датчика
              SharedPreferences preferences = 
                PreferenceManager.getDefaultSharedPreferences(wa);
          
              SharedPreferences.Editor editor = preferences.edit();

              editor.putString("serial", ServiceHelper.serialNumber);
              editor.putString("firmware", ServiceHelper.firmwareVersion);
              editor.putFloat("sensitivity", ServiceHelper.getState().sensitivity);
              
              editor.commit();
              
              break;
          }
        }
    }
  }
}
