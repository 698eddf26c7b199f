/*
 * Asks for fine location permission when clicked, on behalf of the SaveGammaActivity the listener
 * holds.
 */
package com.lordalin.apps.virtuoso;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

final class LocationPermissionClickListener implements View.OnClickListener {

	final SaveGammaActivity activity;

	LocationPermissionClickListener(final SaveGammaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {

		String[] permissions;
		permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		// Request code 2 is the code the activity's permission-result callback receives for this
		// request.
		ActivityCompat.requestPermissions(this.activity, permissions, 2);
	}
}
