/*
 * Shared base of the app's screens. Subclasses assign the three status views after setContentView.
 * This class turns device battery codes into drawables and shows test steps in the title view. Its
 * options menu shows the help and info items only for subclasses that override showHelp or
 * showMeasInfo. onOptionsItemSelected routes the menu ids back to those methods, to Back and to
 * the settings screen.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.preferences.SettingsActivity;

/**
 * Base of the app's screens: the status views of the toolbar (antenna, battery, step title), the
 * battery icon for a device code, and the options menu with help, measurement info and settings.
 */
public class CustomWindow extends MyAppCompatActivity {

	/** Value of no use of its own; the calibration handler passes it on. */
	public static final int INITIAL_STATE_LOST = -1;

	public ImageView antennaView;
	public ImageView batteryView;
	public TextView titleView;

	/**
	 * Battery icon for a device code: -1 unknown, 0..4 charge level, 5 charging (callers switch
	 * between bat_charging1 and bat_charging2 themselves).
	 */
	public static int getBatteryIcon(byte code) {
		// For example, code 3 gives bat_level3, and code 7, like any unlisted code, gives
		// bat_unknown.
		switch (code) {
			case 0: return R.drawable.bat_level0;
			case 1: return R.drawable.bat_level1;
			case 2: return R.drawable.bat_level2;
			case 3: return R.drawable.bat_level3;
			case 4: return R.drawable.bat_charged;
			case 5: return R.drawable.bat_charging1;
			default: return R.drawable.bat_unknown;
		}
	}

	/**
	 * These four names all return exactly what getBatteryIcon returns for the same code.
	 */
	public static int toImageId(byte code) { return getBatteryIcon(code); }
	public static int surfaceIcon(byte code) { return getBatteryIcon(code); }
	public static int batteryDrawable(byte code) { return getBatteryIcon(code); }
	public static int getBatteryDrawable(byte code) { return getBatteryIcon(code); }

	/** The screen's hint; screens that have one override it and get the menu item. */
	public void showHelp() {
	}

	/** Measurement information; screens that have it override it and get the menu item. */
	public void showMeasInfo() {
	}

	/** Shows where the screen stands in its test as "step/total". */
	public void showSteps(byte step, byte total) {
		// Screens that never set titleView skip this. Step 2 of 5 reads "2/5".
		if (titleView != null)
			titleView.setText(step + "/" + total);
	}

	/** Whether this screen has its own showHelp or showMeasInfo: only then does it get the menu item. */
	private boolean overrides(String method) {
		try {
			// getMethod also finds inherited public methods, so the declaring class stays
			// CustomWindow unless some subclass on the way declares its own. ConnectingActivity's
			// final showHelp counts as an override.
			return getClass().getMethod(method).getDeclaringClass() != CustomWindow.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// If the help item is already in the menu, it is not added again.
		if (overrides("showHelp") && menu.findItem(Menu.FIRST) == null)
			menu.add(0, Menu.FIRST, 0, R.string.titleHelp).setIcon(android.R.drawable.ic_menu_help)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (overrides("showMeasInfo"))
			menu.add(0, Menu.FIRST + 1, 0, R.string.measInfo).setIcon(android.R.drawable.ic_menu_info_details)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Settings is offered only on the start screen and the gamma screen.
		if (this instanceof StartupActivity || this instanceof GammaActivity)
			menu.add(0, Menu.FIRST + 2, 0, R.string.titlePrefs).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case Menu.FIRST:
				showHelp();
				return true;
			case Menu.FIRST + 1:
				showMeasInfo();
				return true;
			case Menu.FIRST + 2:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			default:
				// Returning false leaves unknown items to the default handling.
				return false;
		}
	}
}
