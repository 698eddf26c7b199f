/*
 * Click handler that asks the user for fine location permission on behalf of a
 * SaveTestResultActivity; request code 2 identifies the answer when the system reports it back to
 * that activity.
 */
package com.lordalin.apps.virtuoso.test;

import android.view.View;

import androidx.core.app.ActivityCompat;

final class LocationPermissionClickListener implements View.OnClickListener {
    final SaveTestResultActivity activity;

    LocationPermissionClickListener(SaveTestResultActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
        ActivityCompat.requestPermissions(this.activity, permissions, 2);
    }
}
