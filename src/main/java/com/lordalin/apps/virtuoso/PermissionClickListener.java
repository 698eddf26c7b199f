package com.lordalin.apps.virtuoso;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;


public final class PermissionClickListener implements View.OnClickListener {

	public final int mode;
	
	public final Object target;

	public PermissionClickListener(final int mode, final Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onClick(final View v) {

		String[] permissions;

		// The target must match the mode. Modes 0 to 3 cast it to StartupActivity; any other
		// mode does nothing. Each mode uses its own request code (4, 3, 2, 1) so the result
		// callback can tell requests apart. Modes 0 and 1 ask for the same permission under
		// different codes.
		switch (this.mode) {
		case 0:
			final StartupActivity activity0 = (StartupActivity) this.target;
			permissions = new String[] { Manifest.permission.BLUETOOTH_CONNECT };
			ActivityCompat.requestPermissions(activity0, permissions, 4);
			break;

		case 1:
			final StartupActivity activity1 = (StartupActivity) this.target;
			permissions = new String[] { Manifest.permission.BLUETOOTH_CONNECT };
			ActivityCompat.requestPermissions(activity1, permissions, 3);
			break;

		case 2:
			final StartupActivity activity2 = (StartupActivity) this.target;
			// Scan and connect are requested together, so one result reports both grants.
			permissions = new String[] { Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT };
			ActivityCompat.requestPermissions(activity2, permissions, 2);
			break;

		case 3:
			final StartupActivity activity3 = (StartupActivity) this.target;
			permissions = new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION };
			ActivityCompat.requestPermissions(activity3, permissions, 1);
			break;
			
		default:
			break;
		}
	}
}
