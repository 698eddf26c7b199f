/*
 * Stand-in for the Google Maps Android API (play-services-maps), which needs Google Play services
 * and cannot draw here. Only the members the app calls; it keeps what the app adds so it can be
 * read back, and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the drawable this icon was made from. */
    public int getResourceId() { return resourceId; }
}
