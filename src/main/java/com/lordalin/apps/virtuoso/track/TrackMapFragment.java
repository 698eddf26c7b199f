/*
 * Shows the active track on a Google map, with the current dose rate and count rate above it. The
 * map is created as a child SupportMapFragment in onCreateView and arrives asynchronously in
 * onMapReady, which restores the camera and map type from the host intent extras that onPause
 * wrote, then draws the whole track. While started, the fragment listens on the EventBus: track
 * point events extend the line and add a marker, location events move the current-position marker,
 * gamma events refresh the readouts, and redraw events rebuild everything. Map operations wait
 * until googleMap is non-null.
 */
package com.lordalin.apps.virtuoso.track;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import app.comm.GammaReading;
import app.comm.ServiceHelper;

import app.data.TrackPointInfoFragment;

import events.GammaUpdateEvent;
import events.LocationUpdateEvent;
import events.RedrawEvent;
import events.TrackPointEvent;

import map.OnMapPointSelectListener;
import map.TrackInfoWindowAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TrackMapFragment extends Fragment implements View.OnClickListener,
                                                    OnMapReadyCallback,
                                                    GoogleMap.OnInfoWindowClickListener
{
	/**
	 * Set in onMapReady and cleared in onDestroyView; null means the map is not ready, and
	 * map-touching methods return early.
	 */
	private GoogleMap googleMap;
	/**
	 * Marker for the last known location, kept apart from the track point markers; reset to null
	 * whenever the map is cleared so it is recreated rather than moved.
	 */
	private Marker currentMarker;
	private SupportMapFragment mapFragment;

	TextView gammaValueView, gammaUnitsView, cpsView;
	/**
	 * Line through all located track points; onEvent(TrackPointEvent) creates it when this is
	 * null.
	 */
	Polyline trackPolyline;
	
	OnMapPointSelectListener mapPointListener;


    /**
     * The host activity must implement OnMapPointSelectListener, or attaching fails with a message
     * naming the activity. onInfoWindowClick later casts this listener to GammaTrackActivity, so in practice the
     * host must be that class.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mapPointListener = (OnMapPointSelectListener)activity;
        } catch (ClassCastException e) {
             throw new ClassCastException(activity + " must implement OnMapPointSelectListener");
        }
    }
    
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	

	/**
	 * Places, moves or removes the current-location marker from the session's lastPoint: a point
	 * with coordinates gets the marker, with the expired icon when the point is stale, and a point
	 * without coordinates removes any existing marker.
	 */
	final void updateCurrentMarker()
	{
		if (googleMap==null)
			return;
        
		TrackPoint lastPoint = ServiceHelper.service.tracker.lastPoint;
		if (lastPoint.hasCoordinates())
		{
			LatLng latLng = new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude());
			
			int iconRes = 
				(lastPoint.isStale() ? R.drawable.marker_current_expired : R.drawable.marker_current);
			
			if (currentMarker==null)
			{
				// Anchor 0.5,0.5 centres the icon on the position, while track point markers
				// anchor near their bottom tip at 0.95.
				MarkerOptions currentOptions = new MarkerOptions().position(latLng).anchor(0.5f, 0.5f);
				currentMarker = googleMap.addMarker(currentOptions);
			}
			else
				currentMarker.setPosition(latLng);

			currentMarker.setIcon(BitmapDescriptorFactory.fromResource(iconRes));
		}
		else
		if (currentMarker!=null)
		{
			currentMarker.remove();
			currentMarker = null;
		}
	}

	
	/**
	 * Rebuilds the map from the session's point list: clears every overlay, adds one marker per
	 * located point, draws one polyline through them, centres on the last such point and restores
	 * the current-location marker.
	 */
	final void redrawTrack()
	{
		if (googleMap==null)  // Map is not ready yet
			return;
		
		googleMap.clear();
		// clear() removed the old overlays, so these references are dropped and
		// updateCurrentMarker adds a fresh marker instead of moving a removed one.
		currentMarker = null;
		trackPolyline = null;

		if (ServiceHelper.service.tracker.points!=null)
		{
			LatLng gp = null;
			PolylineOptions trackOptions = new PolylineOptions();
			trackOptions.color(ContextCompat.getColor(getActivity(), R.color.track_color));
			trackOptions.width(getActivity().getResources().getDimension(R.dimen.track_width));
			
			for (TrackPoint point : (ArrayList<TrackPoint>) ServiceHelper.service.tracker.points)
			{
				if (!point.hasCoordinates())
					continue;
				
				gp = new LatLng(point.getLatitude(), point.getLongitude()); 
				trackOptions.add(gp);

				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(gp).anchor(0.5f, 0.95f);

				markerOptions.icon(point.getMarkerIcon());
		        markerOptions.title(point.getName());
		        // The snippet's first line is the point id, which onInfoWindowClick parses back,
		        // so it must stay first and numeric; id 42 gives a snippet starting "42\n".
		        markerOptions.snippet(point.getId() + "\n" +
						point.formatDoseRate(getActivity()) + "\n" +
						point.formatTime(getActivity()));
		        
                googleMap.addMarker(markerOptions);
			}

			// With no located points the polyline is still added, with no vertices, so
			// trackPolyline is non-null afterwards.
			trackPolyline = googleMap.addPolyline(trackOptions);
			
			// Center map on last point
			if (gp!=null)
			{
				CameraUpdate center = CameraUpdateFactory.newLatLng(gp);
				googleMap.moveCamera(center);
			}
		}

		updateCurrentMarker();
    }
	
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.gamma_track_map, container, false);

        this.gammaValueView = (TextView) view.findViewById(R.id.gammaVal);
        this.gammaUnitsView = (TextView) view.findViewById(R.id.gammaUnits);
        this.cpsView = (TextView)view.findViewById(R.id.cpsVal);
        
        ((ImageButton)view.findViewById(R.id.setMapType)).setOnClickListener(this);
        ((ImageButton)view.findViewById(R.id.showCurrentLocation)).setOnClickListener(this);
        
        
        FragmentActivity c = getActivity();
        
        float gammaValue;
        short gammaCPS;

        // Readouts start from the service's latest reading; later values arrive through
        // GammaUpdateEvent.
        GammaReading model = ServiceHelper.service.model;
        gammaValue = model.doseRate;
        gammaCPS = model.intensity;

        this.gammaValueView.setText(ServiceHelper.formatDoseRate(gammaValue, c));
        this.gammaUnitsView.setText(ServiceHelper.unitFor(gammaValue, c));
        this.cpsView.setText(Short.toString(gammaCPS));

        // The child map fragment is added once per view, because onDestroyView nulls this field.
        if (this.mapFragment==null)
		{
            this.mapFragment = new SupportMapFragment();
			FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
			ft.add(R.id.map, this.mapFragment);

			ft.commit();
			// onMapReady is called later, once the map is available.
			this.mapFragment.getMapAsync(this);
		}
        
        return view;
	}


    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

	
	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();

		// The child fragment is removed only if the map was delivered; commitAllowingStateLoss
		// lets the commit run after state may have been saved.
		if (this.googleMap!=null)
		{
			FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
			ft.remove(this.mapFragment);

	        ft.commitAllowingStateLoss();
	        this.googleMap = null;
        }

		this.mapFragment = null;
	}


	@Override
	public final void onPause()
	{
		super.onPause();

		// Saves map type, zoom and centre in the activity intent so onMapReady can restore them
		// when the map is recreated.
		if (this.googleMap!=null)
		{
			Intent intent = getActivity().getIntent();
			intent.putExtra("mapType", this.googleMap.getMapType());
			intent.putExtra("mapZoom", this.googleMap.getCameraPosition().zoom);
			LatLng target = this.googleMap.getCameraPosition().target;
			intent.putExtra("mapLat", target.latitude);
			intent.putExtra("mapLon", target.longitude);
		}
	}
	
    @Override
    public final void onResume()
    {
        super.onResume();

        // Before the map arrives, request it again; once it exists, redraw from the current point
        // list.
        if (this.googleMap==null)
        	this.mapFragment.getMapAsync(this);
        else
        	this.redrawTrack();
    }
    

	@Override
	public final void onStart()
	{
		super.onStart();
        // Events are received only between onStart and onStop.
        EventBus.getDefault().register(this);
	}

	
	@Override
	public final void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	
	@Override
	public final void onInfoWindowClick(final Marker clickedMarker)
	{
		// Reads the point id from the first snippet line; the snippet "42\n..." gives 42.
		long trackPoint = Long.parseLong(clickedMarker.getSnippet().split("\n")[0]);
		GammaTrackActivity activity = (GammaTrackActivity) mapPointListener;

		// Show details of the selected point
		Fragment infoFragment = new TrackPointInfoFragment();
		Bundle args = new Bundle();
		args.putLong("trackPoint", trackPoint);
		infoFragment.setArguments(args);

		// The info fragment replaces the data frame and goes on the back stack, so Back returns to
		// the previous content.
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.dataFrame, infoFragment, "point_info");
		ft.addToBackStack("point_info");
		ft.commit();

		activity.displayMode = 2;
		activity.updateLayout();
	}
	
	
	@Override
	public final void onMapReady(final GoogleMap nativeMap)
	{
		Intent intent = getActivity().getIntent();
		// Defaults apply when onPause has saved nothing: map type 1, zoom 0 and centre 0,0.
		int mapType = intent.getIntExtra("mapType", 1);
		float mapZoom = intent.getFloatExtra("mapZoom", 0);
		LatLng mapCenter = new LatLng(intent.getDoubleExtra("mapLat", 0),
				intent.getDoubleExtra("mapLon", 0));

		this.googleMap = nativeMap;
		this.googleMap.setMapType(mapType);
		this.googleMap.getUiSettings().setZoomControlsEnabled(true);
		this.googleMap.getUiSettings().setCompassEnabled(true);
		this.googleMap.getUiSettings().setMapToolbarEnabled(true);
		this.googleMap.setInfoWindowAdapter(new TrackInfoWindowAdapter(getActivity().getLayoutInflater()));
		this.googleMap.setOnInfoWindowClickListener(this);

		// Restore saved camera position
		CameraUpdate center = CameraUpdateFactory.newLatLngZoom(mapCenter, mapZoom);

        this.googleMap.moveCamera(center);
		// A new map has no markers, so the old marker reference is discarded before redrawing.
		this.currentMarker = null;

		this.redrawTrack();
	}	
	

	@Override
	public final void onClick(View view)
	{
		if (this.googleMap==null)
			return;

		GoogleMap wrapper = this.googleMap;
				
		switch(view.getId())
		{
		case R.id.setMapType:
			// Cycle through map types 1 -> 2 -> 3 -> 1
			switch (wrapper.getMapType())
			{					
			case 1:
				wrapper.setMapType(2);
				break;
			case 2:
				wrapper.setMapType(3);
				break;
			// Any type other than 1 or 2, including 3, goes back to 1.
			default:
				this.googleMap.setMapType(1);
				break;
			}
			break;

		case R.id.showCurrentLocation:
			// Centres at zoom 15 on the last known location only when it has coordinates;
			// otherwise the button does nothing.
			if (ServiceHelper.service.tracker.lastPoint.hasCoordinates())
			{
				LatLng p = new LatLng(ServiceHelper.service.tracker.lastPoint.getLatitude(), 
						ServiceHelper.service.tracker.lastPoint.getLongitude());
				CameraUpdate current = CameraUpdateFactory.newLatLngZoom(p, 15f);
				this.googleMap.moveCamera(current);
			}
			break;
		
		default:
			break;
		}
	}


	@Subscribe
	public void onEvent(LocationUpdateEvent event)
	{
		// Only the current-location marker changes; the track is left as it is.
		updateCurrentMarker();
	}
	
	
	@Subscribe
	public void onEvent(GammaUpdateEvent event)
	{
		FragmentActivity c = getActivity();
        
        float gammaValue =  event.doseRate;
        short gammaCPS = event.cps;

        this.gammaValueView.setText(ServiceHelper.formatDoseRate(gammaValue, c));
        this.gammaUnitsView.setText(ServiceHelper.unitFor(gammaValue, c));
        this.cpsView.setText(Short.toString(gammaCPS));
	}
	
	
	@Subscribe
	public void onEvent(TrackPointEvent event)
	{
		TrackPoint tp = event.point;
		// A point without coordinates changes nothing on the map, not even the current marker.
		if (!tp.hasCoordinates())
			return;

		if (this.googleMap!=null)
		{
			if (tp.hasCoordinates())
			{
				// Rebuild the track line from all points with coordinates
				ArrayList<LatLng> coordinates = new ArrayList<>();
				// The whole line is rebuilt from the session list rather than extended, so it
				// matches every located point in the list.
				for (TrackPoint point : (ArrayList<TrackPoint>) ServiceHelper.service.tracker.points)
				{
					if (point.hasCoordinates())
						coordinates.add(new LatLng(point.getLatitude(), point.getLongitude()));
				}
				// Created here when redrawTrack has not set one, as when the point list was null
				// during the last redraw.
				if (this.trackPolyline==null)
					this.trackPolyline = this.googleMap.addPolyline(new PolylineOptions()
							.color(ContextCompat.getColor(getActivity(), R.color.track_color))
							.width(getActivity().getResources().getDimension(R.dimen.track_width)));
				this.trackPolyline.setPoints(coordinates);

				LatLng gp = new LatLng(tp.getLatitude(), tp.getLongitude());
				
				// Add marker to map
				MarkerOptions lastPoint = new MarkerOptions();
				lastPoint.position(gp);
				lastPoint.anchor(0.5f, 0.95f);
				lastPoint.icon(tp.getMarkerIcon());
				lastPoint.title(tp.getName());
				lastPoint.snippet(tp.getId() + "\n" +
						tp.formatDoseRate(getActivity()) + "\n" +
						tp.formatTime(getActivity()));
				
	            // Only the new point gets a marker; earlier points keep the markers added by
	            // earlier events or redrawTrack.
	            this.googleMap.addMarker(lastPoint);
	            
				// Center map
				CameraUpdate center = CameraUpdateFactory.newLatLng(gp);

	            this.googleMap.moveCamera(center);
			}
			
			// Runs after the track marker is added, so the current marker shows the latest
			// position and stale state.
			updateCurrentMarker();
		}
	}

	
	@Subscribe
	public void onEvent(RedrawEvent e)
	{
		// Rebuilds all overlays from the session; does nothing until the map is ready.
		this.redrawTrack();
	}

}
