/*
 * Start screen from which the user connects to the last detector, searches for detectors or starts
 * a demo. Each path first checks runtime permissions, which differ by SDK level: Bluetooth scan
 * and connect from 31, fine location plus a GPS check below it. It then checks whether Bluetooth
 * is on and asks to enable it if not. Request codes tie each request to its path, so
 * onRequestPermissionsResult and onActivityResult can resume that path. onResume tears down any
 * service left from a previous session, resets the shared ServiceHelper link state and shows the
 * last device and the error left by the previous attempt.
 */
package com.lordalin.apps.virtuoso;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.Timer;

import app.comm.CommService;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;

import dialogs.ConfirmCallback;

public class StartupActivity extends CustomWindow implements View.OnClickListener, ConfirmCallback 
{
  /**
   * Anchor view for the permission snackbars, set in onCreate.
   */
  private View mainView;
  
  /**
   * Static, so the timer outlives this instance. Only onBackPressed creates or cancels it.
   */
  private static Timer exitTimer;
  
  /**
   * Set by the first Back press and cleared in onResume.
   */
  static boolean exitPending;
  
  
  @Override
  public final void showHelp() 
  {
    showInfoDialog(
      getString(R.string.titleHelp),
      getString(R.string.startupHint)
    );
  }
  
  //------------------------------------------------------------------------------------------------------------------
  
  protected final void startConnecting() 
  {
    // getDefaultAdapter returns null when the device has no Bluetooth.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    if (adapter == null) {
      // Device does not support Bluetooth
      Toast.makeText(this, getString(R.string.noBt), Toast.LENGTH_LONG).show();
    }
    else
    {
      // Запустить окно подсоединения если Bluetooth включен, в противном случае запросить его включение
      if (adapter.isEnabled()) 
      {
        Intent intent = new Intent();
        
        intent.setClass(this, ConnectingActivity.class);
        startActivity(intent);
      }
      else
      {
        Intent intent1 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); 

        try 
        {
          // Request code 2 brings the enable result to onActivityResult, which opens the
          // connecting screen only on RESULT_OK.
          startActivityForResult(intent1, 2); 
        }
        catch (SecurityException e) 
        {
          // нет разрешения на включение Bluetooth
        }
      }
    }
  }    
  
  //------------------------------------------------------------------------------------------------------------------

  protected final void startSearching() 
  {
    // поиск датчика
    BluetoothAdapter adapter;

    adapter = BluetoothAdapter.getDefaultAdapter();

    if (adapter == null) {
      // Device does not support Bluetooth
      Toast.makeText(this, getString(R.string.noBt), Toast.LENGTH_LONG).show();
    }
    else {
      if (adapter.isEnabled()) {
        Intent intent = new Intent();
        intent.setClass(this, SearchingActivity.class);
        startActivity(intent);
      }
      else {
        Intent intent1 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); 
        try {
          // Request code 1 marks the search path; on RESULT_OK, onActivityResult opens the
          // searching screen.
          startActivityForResult(intent1, 1); 
        }
        catch (SecurityException e) {
          // нет разрешения на включение Bluetooth
        }
      }
    }
  }

  //------------------------------------------------------------------------------------------------------------------

  protected final void checkGpsThenSearch() 
  {
    // проверить доступность провайдера
    LocationManager m = (LocationManager) getSystemService(LOCATION_SERVICE); 

    // Called only on the path for SDK levels below 31. With GPS off, the user is offered location
    // settings under confirm code 3.
    if (m.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      // работаем
      startSearching();
    }
    else {
      // предложить настроить местоположение
      showConfirmDialog(
        getString(R.string.gpsSettingsTitle),
        getString(R.string.gpsSettingsMessage),
        3,
        getString(R.string.titlePrefs),
        getString(R.string.cancel)
      );
    }
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent intent) 
  {
    super.onActivityResult(requestCode, resultCode, intent);

    // Codes 1 and 2 come back from the enable-Bluetooth requests. Code 3 returns from location
    // settings, where GPS is checked again and the search starts only if it is now on.
    if (requestCode == 1) 
    {
      // Bluetooth включен для поиска
      if (resultCode == RESULT_OK)
      {
        // сразу запустить поиск
        Intent intent1 = new Intent();
            
        // Bluetooth was just enabled, so the searching screen opens directly instead of going
        // through startSearching's checks again.
        intent1.setClass(this, SearchingActivity.class);
        startActivity(intent1);
      }
    }
    else if (requestCode == 2)
    {
      // Bluetooth включен для подсоединения к последнему датчику
      if (resultCode == RESULT_OK)
      {
        Intent intent1 = new Intent();
            
        intent1.setClass(this, ConnectingActivity.class);
        startActivity(intent1);
      }
    }
    else if (requestCode == 3)
    {
      // проверить доступность
      LocationManager m = (LocationManager) getSystemService(LOCATION_SERVICE); 

      if (m.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
      {
        // работаем
        startSearching();
      }
    }
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void onClick(View v) 
  {
    // Connecting to the last detector needs only BLUETOOTH_CONNECT from SDK 31; below that it
    // proceeds without a runtime check.
    if (v.getId() == R.id.detectorLast)
    {
      // сброс состояния
      ServiceHelper.connectionErrorCode = 0;
      // Clearing the error code and demo flag means onResume shows no leftover message unless this
      // attempt sets a new code.
      ServiceHelper.demoMode = false;
      
      if (Build.VERSION.SDK_INT >= 31)
      {
        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)
        {
          // When the system advises a rationale, an indefinite snackbar shows it, with a
          // PermissionClickListener of id 1 as its OK action. Otherwise the permission is
          // requested directly under request code 3.
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.BLUETOOTH_CONNECT"))
          {
            Snackbar snackbar = Snackbar.make(mainView, R.string.permissionRationaleBtSearch, 
            	Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.OK, new PermissionClickListener(1, this));
            snackbar.show(); 
          }
          else
          {
      	    // Request code 3 is matched in onRequestPermissionsResult, which starts connecting
      	    // when the permission is granted.
      	    ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 3);
          } 
        }
        else // проверки выполнены
        {
          startConnecting();
        }
      }
      else // работать
      {
        startConnecting();
      } 
    }
    else if (v.getId() == R.id.detectorSearch)
    {
      // сброс состояния
      ServiceHelper.connectionErrorCode = 0;
      ServiceHelper.demoMode = false;
      
      if (Build.VERSION.SDK_INT >= 31) 
      {
        // Search from SDK 31 needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and a rationale for
        // either one brings up the snackbar.
        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED)
        {
          // проверки выполнены
          startSearching();
        }
        else
        {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.BLUETOOTH_SCAN") ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.BLUETOOTH_CONNECT"))
          {
            Snackbar snackbar = Snackbar.make(mainView, R.string.permissionRationaleBtSearch, 
            	Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.OK, new PermissionClickListener(2, this));
            snackbar.show(); 
          }
          else
          {
      	    // Under request code 2, the result handler requires both grants, in this order, before
      	    // searching.
      	    ActivityCompat.requestPermissions(this, 
              new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 
                2);
          }              
        }
      }
      else // меньше 31
      { 
        // Below SDK 31, discovery needs fine location, and GPS must also be on, which
        // checkGpsThenSearch checks.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
        {
          // работаем
          checkGpsThenSearch();
        }
        else
        {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION"))
          {
            Snackbar snackbar = Snackbar.make(mainView, R.string.permissionRationaleBtSearch, 
            	Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.OK, new PermissionClickListener(3, this));
            snackbar.show();
          }
          else
          {
      	    // Request code 1 leads back to checkGpsThenSearch once granted.
      	    ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 
      	      1);
          } 
        }
      }
    }
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);

    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    
    setContentView(R.layout.main);
    
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // ссылки
    this.antennaView = (ImageView) findViewById(R.id.antenna);
    this.batteryView = (ImageView) findViewById(R.id.battery);
    this.titleView = (TextView) findViewById(R.id.title);
    
    // начальное состояние
    this.antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
    // Integer tags are set up front because code that toggles these images unboxes the tag.
    this.batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
    
    mainView = findViewById(R.id.main);
    
    // обработчики нажатий
    ((TextView) findViewById(R.id.detectorLast)).setOnClickListener(this);
    ((TextView) findViewById(R.id.detectorSearch)).setOnClickListener(this);
    
    // при первом запуске запросить разрешение на уведомления
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Only the presence of the firstStart key is checked; the stored false is never read here.
    if (!preferences.contains("firstStart"))
    {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("firstStart", false);
      // Committing before asking means the notification prompt is attempted only on the first run,
      // whatever the user answers.
      editor.commit();
      
      // POST_NOTIFICATIONS is a runtime permission only from SDK 33, so earlier levels skip the
      // request.
      if (Build.VERSION.SDK_INT >= 33)
      {
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
        {
          // разрешение уже есть
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS"))
        {
          Snackbar snackbar = Snackbar.make(mainView, R.string.permissionRationaleNotifications, 
          	  Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.OK, new PermissionClickListener(0, this));
          snackbar.show(); 
        }
        else
        {
          // Request code 4 falls into the final else of onRequestPermissionsResult and returns
          // without a snackbar.
          ActivityCompat.requestPermissions(this, 
            new String[]{"android.permission.POST_NOTIFICATIONS"}, 
              4);
        }              
      }
    }
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) 
  {
    super.onCreateOptionsMenu(menu);
    
    // Item id 5 is matched in onOptionsItemSelected and always stays in the overflow menu.
    menu.add(0, 5,  0, R.string.demo).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    return true;
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) 
  {
    // The superclass gets the first chance, and only items it does not handle reach the demo case.
    if (super.onOptionsItemSelected(item)) 
    {
      return true;
    }
    else 
    {
      switch (item.getItemId()) 
      {
        case 5: 
          // Запуск демо без подсоединения
          ServiceHelper.demoMode = true;
          // The demo fills in the shared state a live connection would: a new service, link marked
          // active, battery code 4 and a fixed serial string. It then opens the gamma screen
          // directly.
          ServiceHelper.service = new CommService(this);
          ServiceHelper.linkState = 1;
          ServiceHelper.batteryCode = 4;
          ServiceHelper.serialNumber = "XXXXXXX";

          Intent intent1 = new Intent();
          intent1.setClass(this, GammaActivity.class);
          startActivity(intent1);
          
          return true;
      }
    }
    
    return false;
  }
  
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onBackPressed() 
  {
    // On a second Back while exitPending is set, the pending timer is cancelled and the screen
    // finishes.
    if (exitPending)
    {
      exitTimer.cancel();
      exitTimer = null;
      
      finish();
    }
    else
    {
      exitPending = true;
      
      Toast.makeText(this, R.string.pressAgainExit, Toast.LENGTH_LONG).show();
      
      exitTimer = new Timer();

      // After 4000 ms, a TimerAction with id 1 runs on the timer's own background thread.
      exitTimer.schedule(new TimerAction(this, 1), 4000);
    }
  }
  
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void onDestroy() 
  {
    super.onDestroy();
  }

  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void onPause() 
  {
    super.onPause();
  }
  
  //----------------------------------------------------------------------------------------
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
  {
    // Request code 3 is connect permission, 2 is search permissions from SDK 31, and 1 is fine
    // location below 31. Any other code, such as the notification request 4, returns without
    // feedback.
    if (requestCode == 3)
    {
      // An empty grantResults array, as when the request is interrupted, counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startConnecting();
        
        return;
      }
    }
    else if (requestCode == 2)
    {
      // Both entries must be granted. For example, GRANTED followed by DENIED falls through to the
      // denial snackbar.
      if (grantResults.length > 1 && 
        (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED))
      {
        startSearching();
        
        return;
      }
    }
    else if (requestCode == 1)
    {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        checkGpsThenSearch();
        
        return;
      }
    }
    else
    {
      return;
    }
    
    // Reached only when a request under codes 1 to 3 was denied.
    Snackbar snackbar = Snackbar.make(mainView, R.string.permissionNotGranted, Snackbar.LENGTH_LONG);
    snackbar.show(); 
  }
  
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void onResume() 
  {
    // Returning to this screen always leaves demo mode, before any other step.
    ServiceHelper.demoMode = false;
    
    super.onResume();
    
    // Stops and drops any fragmentSupport left from a session. Exceptions are ignored, and the
    // finally block clears the field either way.
    if (ServiceHelper.fragmentSupport != null)
    {
      try 
      {
        ServiceHelper.fragmentSupport.running = false;
        ServiceHelper.fragmentSupport.stop();
      } 
      catch (Exception ex) 
      {
      } 
      finally 
      {
        ServiceHelper.fragmentSupport = null;
      }
    }
    
    if (ServiceHelper.service != null)
    {
      // остановка (могло быть уже остановлено)
      try
      {
        // Reset errors are ignored and the reference is nulled in finally, so a later connect or
        // demo must assign a new service.
        ServiceHelper.service.reset();
      }
      catch (Exception ex) 
      {
      }
      finally
      {
        ServiceHelper.service = null;
      }
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // An empty stored addr hides the last-detector entry; otherwise the entry shows the stored
    // name.
    String currentDeviceAddress = preferences.getString("addr", "");
    TextView tx1 = (TextView) findViewById(R.id.detectorLast);

    if (currentDeviceAddress.equals(""))
    {
      // скрыть
      tx1.setVisibility(View.GONE);
    }
    else
    {
      // показать имя устройства
      tx1.setVisibility(View.VISIBLE);
      tx1.setText(preferences.getString("name", ""));
    }
    
    // предыдущее состояние
    TextView tx2 = (TextView) findViewById(R.id.stateMsg);

    // Codes 1 to 3 are set elsewhere (for example, 2 by the search receiver when nothing was
    // found), and 0 hides the message. Any other value leaves the view as it was.
    switch (ServiceHelper.connectionErrorCode)
    {
      case 1:
        tx2.setText(R.string.connectiontFailed);
        tx2.setVisibility(View.VISIBLE);
        break;
        
      case 2:
        tx2.setText(R.string.noDetectors);
        tx2.setVisibility(View.VISIBLE);
        break;
        
      case 3:
        tx2.setText(R.string.connectionLost);
        tx2.setVisibility(View.VISIBLE);
        break;
        
      case 0: // нет кода
        tx2.setVisibility(View.GONE);   
        break;
    }
    
    // сброс
    ServiceHelper.linkState = -1;
    // Both are reset to -1 so no link or battery state carries over into the next session.
    ServiceHelper.batteryCode = -1;  
    
    NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Removes any notification with id 1 posted by this app.
    m.cancel(1);
    
    // Clearing the flag means a Back press after returning here starts the two-press sequence
    // again.
    exitPending = false;
  }
  
  //----------------------------------------------------------------------------------------

  @Override
  public void onConfirm(int requestCode) 
  {
    // Only confirm code 3, the location prompt, opens settings, and its result returns to
    // onActivityResult under the same code.
    if (requestCode == 3)
    {
      Intent iGps = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      
      startActivityForResult(iGps, requestCode);
    }
  }
  
  /**
   * Declining the location prompt leaves the search unstarted.
   */
  @Override
  public void onCancel() 
  {
  }
  
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void onStart() 
  {
    super.onStart();
  }

  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void onStop() 
  {
    super.onStop();
  }
}
