/*
 * Lets the user pick an object group on one of three tabs and, from the picked kind and group,
 * sets the default density and level thresholds in the shared measurement settings before opening
 * the dimensions screen. Each tab's fragment reports its pick through selectFood, selectSoil or
 * selectWood. Each of these writes the device mode and group type into AppState and then calls
 * applyDensityAndOpenDims, which reads both back. onResume closes the screen unless AppState
 * validates and the device state is neither -1 nor 0. Otherwise it registers the group helper as
 * the device listener.
 */
package com.lordalin.apps.virtuoso;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.DeviceLink;
import com.lordalin.apps.virtuoso.core.MeasureSettings;

/**
 * Choice of object groups
 */
public class CsSpecGroupActivity extends CustomWindow implements 
	GroupPickListener, HelpProvider, ByteSelectListener {
		
	private final byte typeId = 1;
	private final GroupActivityHelper groupHelper;
	
	final String foodType = "food";
	final String soilType = "soil";
	final String woodType = "wood";
	
	/**
	 * Inflates the custom tab indicator and puts the label text in it, then returns the same spec
	 * so it can go straight into addTab.
	 */
	private static TabHost.TabSpec createTabView(Context context, 
			TabHost.TabSpec tabSpec, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		tabSpec.setIndicator(view);
		return tabSpec;
	}
	
	public CsSpecGroupActivity() {
		super();
		groupHelper = new GroupActivityHelper(this);
	}
	
	/**
	 * Reads the device mode and group type that the select methods have just stored, so it must
	 * run after them. The density starts at 0.4 and each switch overrides it, but a case with only
	 * break keeps 0.4: for example, mode 0 with group 5, or mode 2 with group 0.
	 */
	private void applyDensityAndOpenDims() {
		float density = 0.4f;	
		MeasureSettings settings = AppState.Measurement.DimsSettings;
		DeviceLink link = AppState.Device;
		byte mode = AppState.Measurement.DimsSettings.groupType;
		
		// default bulk density for the chosen group kind and group
		if (link.mode == 0) {
			switch (mode) {
			case 0:
				density = 1.0f;
				break;
			case 1:
				density = 0.7f;
				break;
			case 2:
				density = 0.92f;
				break;
			case 3:
				density = 1.16f;
				break;
			case 4:
				density = 1.4f;
				break;
			case 5:
				break;
			case 6:
				density = 0.2f;
				break;
			case 7:
				density = 0.7f;
				break;
			default:
				density = 1.0f;
				break;
			}			
		} else if (link.mode == 2) {
			switch (mode) {
			case 0:
				break;
			case 1:
				density = 0.5f;
				break;
			case 2:
				density = 0.6f;				
				break;
			default:
				density = 1.0f;
				break;
			}				
		} else {	
			switch (mode) {
			case 0:
				density = 1.5f;
				break;
			case 1:
				density = 1.5f;
				break;				
			case 2:
				density = 1.5f;
				break;				
			case 3:
				density = 2.2f;
				break;				
			case 4:
				density = 2.0f;
				break;
			default:
				density = 1.5f;
				break;
			}
		}
		// Thresholds follow the stored density. Below 1.0 uses 15/30/50/100, from 1.0 up to below
		// 2.0 uses 10/20/30/75, and 2.0 and above uses 5/10/15/60. For example, soil group 4
		// stores 2.0 and takes the last set.
		settings.density = density;
		
		// level thresholds depend on the density
		if (settings.density < 1.0f) {
			settings.levelTable.setThresholds(15, 30, 50, 100);
		} else if (settings.density < 2.0f) {
			settings.levelTable.setThresholds(10, 20, 30, 75);
		} else {
			settings.levelTable.setThresholds(5, 10, 15, 60);
		}
		// Copied only after setThresholds, so activeThresholds gets the set just chosen.
		settings.activeThresholds = settings.levelTable.thresholds;
		
		Intent openSelectIntent = new Intent();
		openSelectIntent.setClass(CsSpecGroupActivity.this, CsSpecDimsActivity.class);
		startActivity(openSelectIntent);
	}
	
	@Override
	public final void selectFood(byte gt) {
		// The mode is stored before the call below because applyDensityAndOpenDims picks its
		// density table from it.
		AppState.Device.mode = 0;
		AppState.Measurement.DimsSettings.groupType = gt;
		applyDensityAndOpenDims();
	}
	
	@Override
	public final void selectSoil(byte gt) {
		AppState.Device.mode = 1;
		AppState.Measurement.DimsSettings.groupType = gt;
		applyDensityAndOpenDims();
	}
	
	@Override
	public final void selectWood(byte gt) {
		AppState.Device.mode = 2;
		AppState.Measurement.DimsSettings.groupType = gt;
		applyDensityAndOpenDims();
	}
	
	@Override
	public final void showHelp() {
		showDialog(getString(R.string.titleHelp), getString(R.string.objGroupHint));
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed on every create, and it becomes the default handler for all threads of the
        // process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.cs_spec_group);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        e().a(true);
        antennaView = (ImageView)findViewById(R.id.antenna); 
        batteryView = (ImageView)findViewById(R.id.battery);  
        titleView = (TextView)findViewById(R.id.title);
        // The tags hold the resource id of each status icon's starting drawable.
        antennaView.setTag(R.drawable.antenna_none);
		batteryView.setTag(R.drawable.bat_charged);
        // A non-empty result from validate closes the screen before any tab is built.
        if (AppState.validate(false) != "") {
		    finish();
		} else {
		    // Marks this screen as step 1 of 6.
		    setSteps((byte) 1, (byte) 6);
			FragmentTabHost mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
	        // setup must run before addTab; the tag strings food, soil and wood identify the tabs
	        // inside the host.
	        mTabHost.setup(this, getSupportFragmentManager());

	        mTabHost.addTab(createTabView(this, mTabHost.newTabSpec(foodType), 
	        		getString(R.string.objTypeFood)), FoodFragment.class, null);
	        mTabHost.addTab(createTabView(this, mTabHost.newTabSpec(soilType), 
	        		getString(R.string.objTypeSoil)), SoilFragment.class, null);
	        mTabHost.addTab(createTabView(this, mTabHost.newTabSpec(woodType), 
	        		getString(R.string.objTypeWood)), WoodFragment.class, null);
		}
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
        if (AppState.validate(false) != "") {
		    finish();
		} else if (AppState.Device.getState() == -1) {
		    finish();
		} else if (AppState.Device.getState() == 0) {
            finish();
        } else {		
		    // The step is set to 1 and the group helper becomes the listener on every resume. The
		    // device is then started with phase 3 and target 1 unless its step reads 3.
		    AppState.Device.setStep((byte)1);
			AppState.Device.setListener(groupHelper);		
			if (AppState.Device.getStep() != 3) {
				AppState.Device.setPhase((byte)3);
				AppState.Device.setTarget((byte)1);
				AppState.Device.start();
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
