/*
 * Stand-in for the Google Maps Android API (play-services-maps), which needs Google Play services
 * and cannot draw here. Only the members the app calls; it keeps what the app adds so it can be
 * read back, and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
