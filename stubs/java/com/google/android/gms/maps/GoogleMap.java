/*
 * Stand-in for the Google Maps Android API (play-services-maps), which needs Google Play services
 * and cannot draw here. Only the members the app calls; it keeps what the app adds so it can be
 * read back, and draws nothing.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new com.google.android.gms.maps.model.LatLng(0, 0), 0);
    private int mapType = 1;
    /**
     * These are only stored and never called here, whereas the real map uses them to draw info
     * windows and to report taps on them.
     */
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
    }

    /**
     * The camera moves at once, whereas the real map animates over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() { return camera; }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    /** Stand-in only: what the app has drawn. */
    public List<Marker> getMarkers() { return markers; }

    /** Stand-in only: what the app has drawn. */
    public List<Polyline> getPolylines() { return polylines; }
}
