/*
 * Stand-in for the Google Maps Android API (play-services-maps), which needs Google Play services
 * and cannot draw here. Only the members the app calls; it keeps what the app adds so it can be
 * read back, and draws nothing.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private LatLng position;
    private final String title, snippet;
    private BitmapDescriptor icon;
    private final List<Marker> owner;

    /** Made by GoogleMap.addMarker, which passes its own list so that remove() takes it off. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        this.owner = owner;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void remove() { owner.remove(this); }
}
