/*
 * Settings screen that mirrors the app's private global preferences into the preference screen's
 * own storage and writes selected changes back. onCreate copies the stored detector details and
 * test flags into the screen and wires click handlers for the action entries according to
 * AppState.Device and AppState.demoMode. Only after that does it start listening for changes.
 * onResume refreshes the detector summaries and releases any leftover calibration session. The
 * calibration, reports and demo entries open other activities, the clear entry opens a yes/no
 * dialog, and a lazily created delegate receives the forwarded lifecycle calls.
 */
package com.lordalin.apps.virtuoso;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CalibrationSession;
import com.lordalin.apps.virtuoso.core.CrashHandler;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private android.support.v7.app.o delegate;
	/**
	 * Created on the first call and cached, so every lifecycle forward uses the same delegate
	 * instance.
	 */
	private android.support.v7.app.o getDelegate() {
		if (delegate == null)
			delegate = android.support.v7.app.o.a(this, null);
		return delegate;
	}
	
	// диалог
	final byte dialogClearCode = 4;
    /**
     * The dialog ids passed to showDialog and matched in onCreateDialog are these int constants;
     * being final with constant initializers lets them serve as case labels.
     */
    final int dialogClearId = 4;
	
    // инструкция пошаговая
    final byte dialogStepsCode = 5;
    
    // ошибки по пользователю
    final byte dialogUserErrorsCode = 6;
    
    // сообщение с кодом ошибки
    final byte dialogErrorMessageCode = 7;
    
	// кастомный диалог
	final byte dialogTypesCode = 8;
    final int dialogTypesId = 8;
    
    // экран настроек
    PreferenceScreen detectorScreen;
    Preference detectorTypePref;
    Preference serialPref;
    Preference firmwarePref;
    private Preference sensitivityPref;
    Preference addrPref;
    private Preference clearDetectorPref;
    private Preference calibrationPref;
    private Preference reportsPref;
    private Preference demoPref;
    
    // флажки тестов
    private CheckBoxPreference testCsSpecPref;
    private CheckBoxPreference testCsSurfPref;
    private CheckBoxPreference testCsDerPref;
    private CheckBoxPreference testCsLabPref;
    private CheckBoxPreference testNormSpecPref;
    private CheckBoxPreference testNormLabPref;
    
    // прогресс
    ProgressDialog progressDialog;
    
    // при создании окна
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getDelegate().i();
		getDelegate().a(savedInstanceState);
		
		// Installs CrashHandler as the process-wide default handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		getDelegate().a(R.layout.prefs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().a(toolbar);
        getDelegate().a().a(true);
		
    	addPreferencesFromResource(R.xml.preferences);

    	PreferenceScreen prefScreen = getPreferenceScreen();
    	
    	detectorScreen = (PreferenceScreen)prefScreen.findPreference("detector");
    	detectorTypePref = prefScreen.findPreference("detectorType");
    	serialPref = prefScreen.findPreference("serial");
    	firmwarePref = prefScreen.findPreference("firmware");
    	sensitivityPref = prefScreen.findPreference("sensitivity");
    	addrPref = prefScreen.findPreference("addr");
    	clearDetectorPref = prefScreen.findPreference("clearDetector");
    	calibrationPref = prefScreen.findPreference("calibration");
    	reportsPref = prefScreen.findPreference("reports");
    	demoPref = prefScreen.findPreference("demo");
    	
    	// флажки тестов
    	testCsSpecPref = (CheckBoxPreference)prefScreen.findPreference("testCsSpec");
    	testCsSurfPref = (CheckBoxPreference)prefScreen.findPreference("testCsSurf");
    	testCsDerPref = (CheckBoxPreference)prefScreen.findPreference("testCsDER");
    	testCsLabPref = (CheckBoxPreference)prefScreen.findPreference("testCsLab");
    	testNormSpecPref = (CheckBoxPreference)prefScreen.findPreference("testNORMSpec");
    	testNormLabPref = (CheckBoxPreference)prefScreen.findPreference("testNORMLab");
    	
    	// из глобальных настроек в экранные
		SharedPreferences globalSettings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		SharedPreferences setScreen = prefScreen.getSharedPreferences();
		SharedPreferences.Editor ed = setScreen.edit();
		ed.putString("name", globalSettings.getString("name", ""));
		ed.putString("serial", globalSettings.getString("serial", ""));
		ed.putString("firmware", globalSettings.getString("firmware", ""));
		ed.putFloat("sensitivity", globalSettings.getFloat("sensitivity", 0));
		ed.putString("addr", globalSettings.getString("addr", ""));		
		ed.putBoolean("testCsSpec", globalSettings.getBoolean("testCsSpec", true));
		ed.putBoolean("testCsSurf", globalSettings.getBoolean("testCsSurf", true));
		ed.putBoolean("testCsDER", globalSettings.getBoolean("testCsDER", true));
		ed.putBoolean("testCsLab", globalSettings.getBoolean("testCsLab", true));
		ed.putBoolean("testNORMSpec", globalSettings.getBoolean("testNORMSpec", true));
		ed.putBoolean("testNORMLab", globalSettings.getBoolean("testNORMLab", true));
		ed.commit();

		// кнопка "очистить прибор"
    	clearDetectorPref.setOnPreferenceClickListener(this);
    	
    	// если есть прибор нужного типа в нужном состоянии - то кнопка "поверка" активна
    	if (AppState.Device == null || AppState.Device.getType() != 2
    		|| AppState.Device.getState() != 2)
    		calibrationPref.setEnabled(false);
    	else
    		calibrationPref.setOnPreferenceClickListener(this);
    	
    	// если подключен прибор - кнопка демо недоступна
    	if (AppState.Device != null && AppState.Device.getType() != 0)
    	{
    		demoPref.setEnabled(false);
    		demoPref.setSummary(R.string.disconnectDemo);
    	}
    	else if (AppState.demoMode)
    		demoPref.setEnabled(false);
    	else
    		demoPref.setOnPreferenceClickListener(this);
    	
    	// кнопка "отчеты" всегда нажимаема
    	reportsPref.setOnPreferenceClickListener(this);

    	// вешаем обработчик на изменение значений
    	setScreen.registerOnSharedPreferenceChangeListener(this);
    }
    
    // диалог создан (определение из меню)
    @Override
    protected Dialog onCreateDialog(final int id) {
    	
    	android.support.v7.app.m builder = null;
		
		// Only dialogTypesId and dialogClearId produce a builder here; the clear dialog gets yes,
		// no and dismiss listeners, each built with this activity.
		switch (id) {
		
		// кастомный диалог
		case dialogTypesId:
			builder = new android.support.v7.app.m(this);
			builder.a(getString(R.string.testTypes));
			builder.b(getString(R.string.testTypesOneAtLeast));
			builder.a(getString(R.string.OK), new OkClickListener(this));
			break;
			
		case dialogClearId:
			builder = new android.support.v7.app.m(this);
			builder.b(getString(R.string.clearAsk));
			builder.a(getString(R.string.yes), new YesClickListener(this));
			builder.b(getString(R.string.no), new NoClickListener(this));
			builder.a(new DismissListener(this));
			break;
		}
		return builder.a();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    	getDelegate().g();
        
		// уничтожаем прогресс, если был
    	try {
			// progressDialog is set to null in the finally even if dismiss throws, and the outer
			// catch swallows any exception so destruction carries on.
			if (progressDialog != null)
			{
			    try {
			    	progressDialog.dismiss();
			    }
			    finally {
			    	progressDialog=null;
			    }
			}
    	}
    	catch (Exception e) {
		}
    }

	/*
	 *  выбор пункта в меню
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean r = false;
		
        // Only the toolbar home button is handled, acting as Back; other items return false so the
        // usual menu handling continues.
        switch (item.getItemId()) {
        // кнопка на тулбаре
        case android.R.id.home:
            onBackPressed();
            r = true;
            break;
        }
 		return r;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        getDelegate().c();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
        getDelegate().e();
	}

	// когда кликнули на кнопку
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		// ключ нажатой кнопки
		String prefKey = preference.getKey();
		
		// если нажата "очистить прибор"
		if (prefKey.equals("clearDetector")) {
			// Nothing is cleared here; the dialog's buttons carry the outcome, and false is
			// returned after the dialog is queued.
			showDialog(dialogClearId);
			return false;
		}
		
		// если нажата "поверка"
		else if (prefKey.equals("calibration")) {
			// закрываем вкладку
			finish();
			
			// создаем новую сессию
			AppState.calibrSession = new CalibrationSession();
			
			// The new session is stored in AppState before the start screen opens, because
			// StartCalibrActivity checks CalibrationSession readiness in onCreate. The device gets
			// command 3 and state 1, sent before startActivity.
			Intent intent = new Intent();
			intent.setClass(this, StartCalibrActivity.class);
			
			// задаем команду и состояние девайса и отправляем
            AppState.Device.setCommand((byte) 3);
            AppState.Device.setState((byte) 1);
	        AppState.Device.sendCommand();

	        startActivity(intent);
		}
		
		// если нажали "журнал"
		else if (prefKey.equals("reports")) {
			Intent intent = new Intent();
			intent.setClass(this, MeasResultsActivity.class);
			startActivity(intent);
		}
		
		// если нажали "демо"
		else if (prefKey.equals("demo")) {
			
			// просим запустить демо
			AppState.demoMode = true;
			
			// определяем параметры поведения программы и девайса
			AppState.initDeviceParams();
			
			// процесс и функция по умолчанию для демо
			AppState.procId = 1;
			AppState.funcId = 4;
			
			// закрываем вкладку
			finish();
			
			// demoMode, the device parameters, procId 1 and funcId 4 are all set before
			// GammaActivity starts, and this screen finishes first.
			Intent intent = new Intent();
			intent.setClass(this, GammaActivity.class);
			startActivity(intent);
		}
		
		else
			return false;
			
		// Handled entries return true; unknown keys return false.
		return true;
	}

	// при возобновлении
	@Override
	protected void onResume() {
		super.onResume();
		
    	// Clears the results screen's static adapter each time settings come back into view.
    	MeasResultsActivity.clearAdapter();
        
        PreferenceScreen prefScreen = getPreferenceScreen();
        SharedPreferences setScreen = prefScreen.getSharedPreferences();

        String name = setScreen.getString("name", "");
        String serial = setScreen.getString("serial", "");
        String firmware = setScreen.getString("firmware", "");
        float sensitivity = setScreen.getFloat("sensitivity", 0);
        String addr = setScreen.getString("addr", "");
        
        // nameOnly is the text before the first space, so "AB 12" gives "AB"; a name without
        // spaces is used whole, and an empty name gives an empty summary.
        int firstSpace = name.indexOf(" ");
        if (firstSpace == -1)
        	firstSpace = name.length();
        String nameOnly = name != "" ? name.substring(0, firstSpace) : "";
        
        // An empty address disables the whole detector sub-screen and shows the not-linked message
        // in place of the name.
        if ("".equals(addr)) {
        	detectorScreen.setEnabled(false);
        	detectorScreen.setSummary(getString(R.string.detectorNotLinked));
        }
        else {
        	detectorScreen.setEnabled(true);
        	detectorScreen.setSummary(name);
        }
        
        detectorTypePref.setSummary(nameOnly);
        serialPref.setSummary(serial);
        firmwarePref.setSummary(firmware);
        // Formats to two decimals plus a trailing space, so 0.5 becomes "0.50 ".
        sensitivityPref.setSummary(String.format("%1.2f ", sensitivity));
        addrPref.setSummary(addr);
        
        // убираем остатки сессии
		if (AppState.calibrSession != null) {
			// A session left over from an earlier calibration is released and cleared whenever
			// settings resume.
			AppState.calibrSession.release();
			AppState.calibrSession = null;
		}
	}

	// когда меняется какая-то настройка
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
		
		// получаем глобальные настройки для записи изменений
		final SharedPreferences globalSettings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		// Only the keys handled below are written; for any other key, such as name or serial,
		// commit still runs but writes nothing.
		SharedPreferences.Editor ed = globalSettings.edit();

		// если поменяли "адрес"
		if (key.equals("addr")) {
			
			// если "адрес" не задан, то стираем все инфо о приборе
			if ("".equals(sharedPref.getString("addr", ""))) {
				ed.putString("name", "");
				ed.putString("serial", "");
				ed.putString("firmware", "");
				ed.putFloat("sensitivity", 0);
				ed.putString("addr", "");
				ed.putInt("shiftDirectionCs", 0);
				ed.putInt("shiftStepCs", 0);
				ed.putFloat("scaleFactorCs", (float) 1.025);
				ed.putInt("shiftDirectionNORM", 0);
				ed.putInt("shiftStepNORM", 0);
				ed.putFloat("scaleFactorNORM", (float) 1.025);
			}
		}
		
		// если изменили состояния какого-нибудь теста
		else if (key.equals("testCsSpec")) {
			// Each test flag is copied back under the same key and defaults to true if absent.
			ed.putBoolean("testCsSpec", sharedPref.getBoolean("testCsSpec", true));
		}
		else if (key.equals("testCsSurf")) {
			ed.putBoolean("testCsSurf", sharedPref.getBoolean("testCsSurf", true));
		}
		else if (key.equals("testCsDER")) {
			ed.putBoolean("testCsDER", sharedPref.getBoolean("testCsDER", true));
		}
		else if (key.equals("testCsLab")) {
			ed.putBoolean("testCsLab", sharedPref.getBoolean("testCsLab", true));
		}
		else if (key.equals("testNORMSpec")) {
			ed.putBoolean("testNORMSpec", sharedPref.getBoolean("testNORMSpec", true));
		}
		else if (key.equals("testNORMLab")) {
			ed.putBoolean("testNORMLab", sharedPref.getBoolean("testNORMLab", true));
		}
		
		// записываем глобальные настройки
		ed.commit();
	}
	
	@Override
	public void onStop() {
		super.onStop();
        getDelegate().d();
	}
}
