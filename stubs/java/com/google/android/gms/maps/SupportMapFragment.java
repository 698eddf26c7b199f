/*
 * Stand-in for the Google Maps Android API (play-services-maps), which needs Google Play services
 * and cannot draw here. Only the members the app calls; it keeps what the app adds so it can be
 * read back, and draws nothing.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns an empty FrameLayout, whereas the real fragment returns a view that shows the
        // map.
        return new FrameLayout(inflater.getContext());
    }

    /** The map is handed over on the main thread, after the caller returns. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
