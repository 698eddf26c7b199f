/*
 * Shows on a Google map the stored records whose database ids arrive in the fragment arguments,
 * under one of five keys. onCreate loads those records through VirtuosoDbHelper into one of five
 * lists, and drawOverlays turns that list into markers, and into polylines for tracks, once
 * onMapReady or onResume finds the map. onPause writes the camera state into the activity intent,
 * and onMapReady reads it back. A tap on a marker's info window reads the record id from its
 * snippet and asks the host activity, which must be a DataManageActivity, to show that record.
 */
package app.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.sqlite.Test;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.TrackSettings;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.track.Track;
import com.lordalin.apps.virtuoso.track.TrackSegment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;

import app.comm.ServiceHelper;
import map.OnMapPointSelectListener;
import map.TrackInfoWindowAdapter;

public class DataMapFragment extends Fragment
	implements View.OnClickListener, OnMapReadyCallback,
		GoogleMap.OnInfoWindowClickListener {
	/**
	 * Child map fragment, created in onCreateView and removed and reset to null in onDestroyView.
	 */
	private SupportMapFragment mapFragment;
	/**
	 * Null until onMapReady delivers the map, and null again after onDestroyView; onClick, onPause
	 * and onResume test it before use.
	 */
	private GoogleMap map;

	/**
	 * Kind of record shown: 0 tests, 1 track points, 2 tracks, 3 track segments, 4 gamma results.
	 * onInfoWindowClick() uses it to pick the info screen.
	 */
	byte dataType;
	/**
	 * Taken from the "showInfo" argument, default true; when false, an info window tap goes back
	 * instead of opening details.
	 */
	boolean showInfo;

	/**
	 * Only the list that matches the argument key is filled and the others stay null, so
	 * drawOverlays draws exactly one kind of record.
	 */
	ArrayList tests = null;
	ArrayList trackPoints = null;
	ArrayList tracks = null;
	ArrayList trackSegments = null;
	ArrayList gammaResults = null;

	/**
	 * The host activity; onInfoWindowClick casts it further to DataManageActivity.
	 */
	OnMapPointSelectListener pointListener;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Rethrows with a message naming the activity, so a wrong host fails at attach time rather
		// than on the first marker tap.
		try {
			pointListener = (OnMapPointSelectListener)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMapPointSelectListener");
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are required: with none, the first containsKey call throws a
		// NullPointerException.
		Bundle params = getArguments();

		long[] paramsId;
		VirtuosoDbHelper dbHelper = new VirtuosoDbHelper(getActivity());
		
		// Keys are tested in this order and only the first one present is used, so a bundle
		// holding both "testParams" and "track" shows only tests.
		if(params.containsKey("testParams")) {
			dataType = 0;

			paramsId = params.getLongArray("testParams");

			tests = new ArrayList();

			// One Test per id, built from its stored parameters and its list of results.
			for(int p = 0; p < paramsId.length; p++) {
				Test t = new Test(dbHelper.getTestParams(paramsId[p]),
					dbHelper.getTestResults(paramsId[p]));
				tests.add(t);
			}
		}
		else if(params.containsKey("trackPoint")) {
			dataType = 1;

			paramsId = params.getLongArray("trackPoint");

			trackPoints = new ArrayList();

			for(int p = 0; p < paramsId.length; p++) {
				TrackPoint t = dbHelper.getTrackPoint(paramsId[p]);
				trackPoints.add(t);
			}
		}
		else if(params.containsKey("track")) {
			dataType = 2;

			paramsId = params.getLongArray("track");

			tracks = new ArrayList();

			// Each id is a track id: the track's params are loaded, then one TrackSegment per
			// settings row, each filled with the points stored under that settings id.
			for(int p = 0; p < paramsId.length; p++) {
				Track t = new Track(null, null);
				t.params = dbHelper.getTrackParams(paramsId[p]);
				t.segments = new ArrayList();
				ArrayList set = dbHelper.getTrackSettingsByTrackId(paramsId[p]);
				Iterator it = set.iterator();

				while(it.hasNext()) {
					TrackSegment ts = new TrackSegment(null, null);
					ts.settings = (TrackSettings)it.next();
					ts.points = dbHelper.getTrackPoints(ts.settings.getId());
					t.segments.add(ts);
				}
				
				tracks.add(t);
			}
		}
		else if(params.containsKey("trackSettings")) {
			dataType = 3;

			paramsId = params.getLongArray("trackSettings");

			trackSegments = new ArrayList();

			// Here each id is a settings id, used both for the segment's settings and for its
			// points.
			for(int p = 0; p < paramsId.length; p++) {
				TrackSegment ts = new TrackSegment(null, null);
				ts.settings = dbHelper.getTrackSettings(paramsId[p]);
				ts.points = dbHelper.getTrackPoints(paramsId[p]);
				trackSegments.add(ts);
			}
		}
		else if(params.containsKey("gammaResult")) {
			dataType = 4;

			paramsId = params.getLongArray("gammaResult");

			gammaResults = new ArrayList();

			for(int p = 0; p < paramsId.length; p++) {
				GammaResult res = dbHelper.getGammaResult(paramsId[p]);
				gammaResults.add(res);
			}
		}
		else {
			// An unknown key still sets dataType 1 but fills no list, so the map shows no overlays
			// and keeps the restored camera position.
			dataType = 1;
		}
		
		// The helper is closed only after every record is loaded; from here on, drawing works from
		// the lists alone.
		dbHelper.close();
		showInfo = params.getBoolean("showInfo", true);
	}
	

	/**
	 * Adds one marker per record that has a location; records without one get no marker and no
	 * place in mapBoundsBuilder. Each snippet must start with the record id and a newline, because
	 * onInfoWindowClick() parses the first snippet line back into an id.
	 */
	void drawOverlays() {
		// onMapReady and onResume both draw, so what an earlier call drew goes first
		map.clear();
		// Collects every drawn position, so the camera can later frame all records at once.
		LatLngBounds.Builder mapBoundsBuilder = new LatLngBounds.Builder();
		
		if(tests != null) {
			MarkerOptions options;
			
			// Each branch installs its own info window adapter; only tests use
			// MarkerTestInfoAdapter, and the other kinds use TrackInfoWindowAdapter.
			map.setInfoWindowAdapter(new MarkerTestInfoAdapter(getActivity().getLayoutInflater()));
			
			Iterator it = tests.iterator();

			Test t;
			LatLng latLng;

			while(it.hasNext()) {
				t = (Test)it.next();

				if(t.params.hasLocation() == true) {
					latLng = new LatLng(t.params.getLatitude(),
						t.params.getLongitude());
					
					options = new MarkerOptions();
					options.position(latLng);
					options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_orange));
					options.title(t.params.getTitle());
					// For a test with id 42 the snippet is "42", a newline, then the start date,
					// type label and results, each on its own line.
					options.snippet(t.params.getId() + "\n" + t.params.getStartDateText(getActivity()) + "\n" +
						t.params.getTypeLabel(getActivity()) + "\n" + ServiceHelper.describeResults(getActivity(), t.results));
					
					map.addMarker(options);
					mapBoundsBuilder.include(latLng);
				}
			}		
		}

		if(trackPoints != null) {
			MarkerOptions options;
			
			map.setInfoWindowAdapter(new TrackInfoWindowAdapter(getActivity().getLayoutInflater()));
			
			Iterator it = trackPoints.iterator();

			TrackPoint p;
			LatLng latLng;

			while(it.hasNext()) {
				p = (TrackPoint)it.next();

				if(p.hasCoordinates() == true) {
					latLng = new LatLng(p.getLatitude(),
						p.getLongitude());
					
					options = new MarkerOptions();
					options.position(latLng);
					options.icon(p.getMarkerIcon());
					options.title(p.getName());
					options.snippet(p.getId() + "\n" + p.formatTime(getActivity()) + "\n" +
						p.formatDoseRate(getActivity()));
					
					map.addMarker(options);
					mapBoundsBuilder.include(latLng);
				}
			}		
		}

		if(tracks != null) {
			MarkerOptions mrk_options;

			map.setInfoWindowAdapter(new TrackInfoWindowAdapter(getActivity().getLayoutInflater()));
			
			Iterator it = tracks.iterator();

			Track t;
			PolylineOptions track_options;
			
			while(it.hasNext()) {
				t = (Track)it.next();

				// One polyline per track, and the points of all its segments are appended in
				// order, so the last point of one segment connects to the first point of the next.
				track_options = new PolylineOptions();
				track_options.color(ContextCompat.getColor(getActivity(),
					R.color.track_color));
				track_options.width(getActivity().getResources().getDimension(R.dimen.track_width));

				Iterator it_seg = t.segments.iterator();

				while(it_seg.hasNext()) {
					TrackSegment ts = (TrackSegment)it_seg.next();

					Iterator it_pnt = ts.points.iterator();

					TrackPoint p;
					LatLng latLng;

					while(it_pnt.hasNext()) {
						p = (TrackPoint)it_pnt.next();

						if(p.hasCoordinates() == true) {
							latLng = new LatLng(p.getLatitude(),
								p.getLongitude());
							
							// Only points with coordinates join the line, so a point without them
							// is skipped and its neighbours are joined directly.
							track_options.add(latLng);
							
							mrk_options = new MarkerOptions();
							mrk_options.position(latLng);
							mrk_options.icon(p.getMarkerIcon());
							mrk_options.title(p.getName());
							mrk_options.snippet(p.getId() + "\n" + p.formatTime(getActivity()) + "\n" +
								p.formatDoseRate(getActivity()));
							
							map.addMarker(mrk_options);
							mapBoundsBuilder.include(latLng);
						}
					}

				}

				map.addPolyline(track_options);
			}		
		}

		if(trackSegments != null) {
			MarkerOptions mrk_options;

			map.setInfoWindowAdapter(new TrackInfoWindowAdapter(getActivity().getLayoutInflater()));
			
			Iterator it = trackSegments.iterator();

			TrackSegment ts;
			PolylineOptions track_options;
			
			while(it.hasNext()) {
				ts = (TrackSegment)it.next();

				// Unlike the track branch, each segment here gets its own polyline.
				track_options = new PolylineOptions();
				track_options.color(ContextCompat.getColor(getActivity(),
					R.color.track_color));
				track_options.width(getActivity().getResources().getDimension(R.dimen.track_width));

				Iterator it_seg = ts.points.iterator();

				TrackPoint p;
				LatLng latLng;

				while(it_seg.hasNext()) {
					p = (TrackPoint)it_seg.next();

					if(p.hasCoordinates() == true) {
						latLng = new LatLng(p.getLatitude(),
							p.getLongitude());
						
						track_options.add(latLng);
						
						mrk_options = new MarkerOptions();
						mrk_options.position(latLng);
						mrk_options.icon(p.getMarkerIcon());
						mrk_options.title(p.getName());
						mrk_options.snippet(p.getId() + "\n" + p.formatTime(getActivity()) + "\n" +
							p.formatDoseRate(getActivity()));
						
						map.addMarker(mrk_options);
						mapBoundsBuilder.include(latLng);
					}
				}

				map.addPolyline(track_options);
			}		
		}

		// Gamma results get markers only, with the same id-first snippet layout as the other
		// kinds.
		if(gammaResults != null) {
			MarkerOptions options;
			
			map.setInfoWindowAdapter(new TrackInfoWindowAdapter(getActivity().getLayoutInflater()));
			
			Iterator it = gammaResults.iterator();

			GammaResult res;
			LatLng latLng;

			while(it.hasNext()) {
				res = (GammaResult)it.next();

				if(res.hasLocation() == true) {
					latLng = new LatLng(res.getLatitude(),
						res.getLongitude());
					
					options = new MarkerOptions();
					options.position(latLng);
					options.icon(res.getMarkerIcon());
					options.title(res.getTitle());
					options.snippet(res.getId() + "\n" + res.getEndTimeText(getActivity()) + "\n" +
						res.getDoseRateText(getActivity()));
					
					map.addMarker(options);
					mapBoundsBuilder.include(latLng);
				}
			}		
		}
		
		CameraUpdate upd;
		try {
			// Padding 0 fits the bounds exactly to the map edges. build() throws
			// IllegalStateException when nothing was included, and the Maps library also throws
			// that exception type if the map view has not been laid out yet; the catch absorbs
			// both cases.
			upd = CameraUpdateFactory.newLatLngBounds(mapBoundsBuilder.build(), 0);
			map.animateCamera(upd);
		} catch(IllegalStateException e) {
			// no record has a location, so the camera stays where it is
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.data_map, container, false);

		// The button cycles the map type through onClick.
		ImageButton setType = (ImageButton)view.findViewById(R.id.setMapType);
		setType.setOnClickListener(this);

		// The map fragment is made only while mapFragment is null; onDestroyView resets it, so each new
		// view gets a fresh one.
		if(mapFragment == null) {
			mapFragment = new SupportMapFragment();

			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.map,	mapFragment);
			ft.commit();

			// onMapReady runs later, when the map is available, and does the first draw.
			mapFragment.getMapAsync(this);
		}

		return view;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();	
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The child fragment is removed only once a map has been delivered.
		// commitAllowingStateLoss avoids the IllegalStateException that a plain commit throws
		// after the state has been saved.
		if(map != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(mapFragment);
			ft.commitAllowingStateLoss();
			map = null;
		}
		
		// Reset so the next onCreateView attaches a fresh map fragment.
		mapFragment = null;
	}
	

	@Override
	public void onPause() {
		super.onPause();

		// Map type, zoom and centre are stored in the activity intent under the keys onMapReady() reads
		// back. A recreated fragment in the same activity therefore reopens at the same place.
		if(map != null) {
			Intent intent = getActivity().getIntent();
			intent.putExtra("mapType", map.getMapType());
			intent.putExtra("mapZoom", map.getCameraPosition().zoom);
			LatLng latLng = map.getCameraPosition().target;
			intent.putExtra("mapLat", latLng.latitude);
			intent.putExtra("mapLon", latLng.longitude);
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.map);
		
		// Until onMapReady() has supplied the map, getMapAsync is called again; once the map exists, the
		// overlays are drawn right away.
		if(map == null) {
			mapFragment.getMapAsync(this);
		}
		else {
			// drawOverlays clears and redraws, so returning to this screen refits the camera to
			// the records.
			drawOverlays();
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}
	

	@Override
	public void onStop() {
		super.onStop();
	}
	

	@Override
	public void onClick(View v) {
		// Taps are ignored until onMapReady has supplied the map.
		if(map == null)
			return;

		if(v.getId() == R.id.setMapType) {
			// cycle the map type 1 -> 2 -> 3 -> 1
			int type = map.getMapType();
			if(type == 1)
				map.setMapType(2);
			else if(type == 2)
				map.setMapType(3);
			else
				map.setMapType(1);
		}
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		Intent intent = getActivity().getIntent();
		// Defaults on first open: type 1, zoom 15, position 0,0, unless onPause saved values
		// earlier in this activity.
		int mapType = intent.getIntExtra("mapType", 1);
		float mapZoom = intent.getFloatExtra("mapZoom", 15);
		double mapLat = intent.getDoubleExtra("mapLat", 0);
		double mapLon = intent.getDoubleExtra("mapLon", 0);
		LatLng latLng = new LatLng(mapLat, mapLon);
		
		map = googleMap;

		map.setMapType(mapType);

		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setMapToolbarEnabled(true);
		
		// Placeholder adapter; drawOverlays replaces it for the record kind being shown.
		map.setInfoWindowAdapter(new TrackInfoWindowAdapter(getActivity().getLayoutInflater()));			
		map.setOnInfoWindowClickListener(this);

		CameraUpdate update;

		// moveCamera jumps without animation to the saved view, and drawOverlays then animates to
		// the records' bounds when any of them has a location.
		update = CameraUpdateFactory.newLatLngZoom(latLng, mapZoom);
		map.moveCamera(update);

		drawOverlays();
	}
	
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		if(showInfo == true) {
			// the first snippet line holds the record id
			long paramsId = Long.parseLong(marker.getSnippet().split("\n")[0]);

			// Kinds 1 to 3 all draw track point markers, so they all open point info by id.
			if(dataType == 0)
				((DataManageActivity)pointListener).showTestInfo(paramsId, false);
			else if(dataType == 4)
				((DataManageActivity)pointListener).showGammaInfo(paramsId, false);
			else
				((DataManageActivity)pointListener).showPointInfo(paramsId, false);

		}
		else
			((DataManageActivity)pointListener).onBackPressed();
	}
}
