/*
 * Receives Bluetooth broadcasts for one of two screens, selected by mode. In mode 0 it answers
 * pairing requests for the connecting screen by setting a PIN and confirming pairing through
 * reflective calls on the device. In any other mode it serves the searching screen: found devices
 * whose name starts with the detector-name prefix are added to that screen's foundDevices list.
 * When discovery finishes, it either records error code 2 in ServiceHelper or opens the detector
 * list, and then closes the searching screen.
 */
package com.lordalin.apps.virtuoso;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import app.comm.ServiceHelper;

import logging.Logger;

/**
 * Обработка событий Bluetooth: сопряжение в ConnectingActivity (mode 0) и поиск устройств в SearchingActivity
 * (остальные значения mode).
 */
final class BluetoothEventReceiver extends BroadcastReceiver  
{
  public final int mode;
  
  /**
   * Cast to the concrete screen type implied by mode, so the screen and mode passed to the
   * constructor must match.
   */
  final CustomWindow window;
  
  //------------------------------------------------------------------------------------------------------------------
  
  public BluetoothEventReceiver(CustomWindow w, int mode)
  {
    this.mode = mode;
    
    window = w;
  }
  
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void onReceive(Context context, Intent intent) 
  {
    String action;

    switch (mode) 
    {
      case 0:
        // Any other action delivered in mode 0 is ignored.
        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) 
        {
          ConnectingActivity w = (ConnectingActivity) window;
          
          // PIN для сопряжения
          byte[] pin = {0, 0, 0, 0};

          try
          {
            // The methods are looked up by reflection. A missing method or a failing call is
            // logged under the screen's tag, and the broadcast is otherwise dropped.
            BluetoothDevice blueTooth = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // установить PIN через рефлексию метода setPin
            blueTooth.getClass().getMethod("setPin", pin.getClass()).invoke(blueTooth, new Object[] {pin});

            // подтвердить сопряжение
            blueTooth.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(blueTooth, Boolean.TRUE);
          } 
          catch(NoSuchMethodException e)
          {
            Logger.log(w.tag, "_NoSuchMethodException_" + e.getMessage());
          } 
          catch(InvocationTargetException e)
          {
            Logger.log(w.tag, "_InvocationTargetException_" + e.getMessage());
          } 
          catch(IllegalAccessException e)
          {
            Logger.log(w.tag, "_IllegalAccessException_" + e.getMessage());
          }
        }
        break;

      default:
        action = intent.getAction();

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
          // Get the BluetoothDevice object from the Intent
          BluetoothDevice device = 
            (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

          String name = null;

          try {
            name = device.getName();
          }
          catch (SecurityException e) {
            // If the app lacks permission to read the name, the device is skipped.
            return;
          }

          String macAddress = device.getAddress();
          
          SearchingActivity w = (SearchingActivity) window;
          
          // учитывать только датчики по префиксу имени
          if (name != null) {
            // Devices with no name, or whose name does not start with the detectorNameV string
            // resource, are skipped.
            if (name.startsWith(w.getString(R.string.detectorNameV))) {
              if (w.foundDevices == null) {
                w.foundDevices = new ArrayList();
              }

              // Name and device address are joined by a newline. The contains check keeps one
              // entry per pair when discovery reports the same device more than once.
              String item = name + "\n" + macAddress;

              if (!w.foundDevices.contains(item)) {
                w.foundDevices.add(item);
              }
            }
          }
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
          // ничего не делать
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
          SearchingActivity w = (SearchingActivity) window;

          // An empty list sets code 2, which the start screen turns into its "no detectors"
          // message on resume.
          if (w.foundDevices.isEmpty()) {
            // датчики не найдены
            ServiceHelper.connectionErrorCode = 2;
          }
          else {
            // показать список найденных датчиков
            Intent intent1 = new Intent();
            intent1.setClass(context, DetectorsActivity.class);
            intent1.putStringArrayListExtra("detectors", w.foundDevices);
            w.startActivity(intent1);
          }

          // The searching screen finishes on both outcomes.
          w.finish();
        }
      }
  }
}
