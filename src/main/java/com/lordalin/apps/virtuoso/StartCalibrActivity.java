/*
 * Start screen for calibration that finishes at once unless CalibrationSession reports ready. On
 * resume it registers calibrListener with AppState.Device; unless the device is in state 3 or 6 it
 * sends command 3 with state 1, and in state 6 it locks both buttons. The start button prepares
 * the device, sends command 4 with state 3 and hands over to CalibrActivity, while the restore
 * button locks both buttons and asks a question through showQuestion. The CalibrCallbacks methods
 * resetCalibration and enableButtons send command 6 with state 8 or unlock the buttons.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.lordalin.apps.virtuoso.callbacks.CalibrCallbacks;
import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CalibrationSession;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class StartCalibrActivity extends CustomWindow implements View.OnClickListener, CalibrCallbacks {
	
    
	/*
     *  вешаем колбэк на статус
     */
    private final CalibrListener calibrListener = new CalibrListener(this);
    
    /*
     *  блокирует или активирует кнопки
     */
    private void setButtonsEnabled(boolean enabled) {
		// Both buttons are looked up on every call, so this works only after setContentView has
		// run in onCreate.
		Button buttonRestoreCalibr = findViewById(R.id.buttonRestoreCalibr);
		Button buttonStartCalibr = findViewById(R.id.buttonStartCalibr);
		
		buttonStartCalibr.setEnabled(enabled);
		buttonRestoreCalibr.setEnabled(enabled);
    }
    
    /*
     *  шоу хелп
     */
    @Override
    public final void showHelp() {
    	showMessage(getString(R.string.titleHelp), getString(R.string.startCalibrHint));
    }
    
    /*
     *  сброс поверки
     */
    @Override
    public final void resetCalibration() {
		// сбрасываем коэффициенты поверки
        AppState.Device.setCommand((byte) 6);
        // Command and state are both set before sendCommand, the same order used for every command
        // from these screens.
        AppState.Device.setState((byte) 8);
        AppState.Device.sendCommand();
    }
    
    /*
     *  активация кнопок
     */
    @Override
    public final void enableButtons() {
    	setButtonsEnabled(true);
    }
    
    /*
     *  нажатие на кнопку
     */
    @Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		/*
		 * сброс коэффициентов поверки
		 */
		case R.id.buttonRestoreCalibr:
			// Both buttons stay disabled while the question is shown; enableButtons is what turns
			// them back on.
			setButtonsEnabled(false);
			showQuestion(getString(R.string.restoreCalibration), getString(R.string.coeffsWillBeLost));
			break;
		
		/*
		 * нажали на старт
		 */
		case R.id.buttonStartCalibr:
			// временно отключаем кнопку
			v.setEnabled(false);
			
			Intent intent = new Intent();
			intent.setClass(this, CalibrActivity.class);
			
	        // prepareCalibration runs before command 4 and state 3 are set and sent.
	        // CalibrActivity is started before this screen finishes, and the start button stays
	        // disabled until then.
	        AppState.Device.prepareCalibration();
			AppState.Device.setCommand((byte) 4);
			AppState.Device.setState((byte) 3);

	        AppState.Device.sendCommand();
	        
			startActivity(intent);
			
			finish();
			
			break;
		}
	}
    
	/*
	 *  после создания активити
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
        setContentView(R.layout.start_calibr);

        Toolbar toolbar = findViewById(R.id.toolbar);
        a(toolbar);
        e().a(true);
        
        // антенна, батарея, имя
        antennaView = findViewById(R.id.antenna);
        batteryView = findViewById(R.id.battery);
        titleView = findViewById(R.id.title);
        
        antennaView.setTag(R.drawable.antenna_none);
        batteryView.setTag(R.drawable.bat_charged);

    	// если сессия поверки не готова - вылетаем
    	if (CalibrationSession.getNotReadyReason() != "")
    		finish();
    	else {
        	// вешаем обработчики
    		Button buttonStartCalibr = findViewById(R.id.buttonStartCalibr);
        	// Click handlers are attached only when the session is ready; otherwise the screen
        	// finishes without them.
        	buttonStartCalibr.setOnClickListener(this);
    		Button buttonRestoreCalibr = findViewById(R.id.buttonRestoreCalibr);
        	buttonRestoreCalibr.setOnClickListener(this);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// меню не показываем
        return false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
    	// если сессия поверки не готова - вылетаем
    	if (CalibrationSession.getNotReadyReason() != "")
    		finish();
    	else {
            // вешаем контроллер статуса
	        AppState.Device.setStatusListener(calibrListener);
	
	        // если девайс не в одном из нужных состояний - переводим его
	        if (AppState.Device.getState() != 3
	        		&& AppState.Device.getState() != 6) {
	
				// States 3 and 6 are left as they are; any other state gets command 3 with state
				// 1.
				AppState.Device.setCommand((byte) 3);
				AppState.Device.setState((byte) 1);
		        AppState.Device.sendCommand();
	        }
	        else
	        	// иначе в состоянии 6 блокируем кнопки
	        	if (AppState.Device.getState() == 6) {
	        		// In state 6 both buttons are locked; in state 3 they keep whatever enabled
	        		// state they already had.
	        		Button buttonStartCalibr = findViewById(R.id.buttonStartCalibr);
	        		buttonStartCalibr.setEnabled(false);
	        		Button buttonRestoreCalibr = findViewById(R.id.buttonRestoreCalibr);
	        		buttonRestoreCalibr.setEnabled(false);
	        	}
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
}
