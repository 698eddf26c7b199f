/*
 * Shows one stored track. onViewCreated calls loadTrack, which reads the track id from the "track"
 * argument and rebuilds a Track from the database: its params, plus one segment per settings row
 * with that row's points. loadTrack then fills the layout. Tapping the location row asks the host
 * to show the track. Tapping the points or settings row pushes a fragment that receives the same
 * id. The edit action hands the id and description to the host's editComment. The host must
 * implement TrackActionListener and also be a DataManageActivity, since the handlers cast to it.
 */
package app.data;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.dataManage.TrackPointsFragment;
import com.lordalin.apps.virtuoso.sqlite.TrackSettings;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.track.Track;
import com.lordalin.apps.virtuoso.track.TrackSegment;
import com.lordalin.apps.virtuoso.view.DataElement2Text;
import com.lordalin.apps.virtuoso.view.DataElement4Text;

import java.util.ArrayList;

public class TrackInfoFragment extends Fragment implements View.OnClickListener{

	TrackActionListener		listener;

	/**
	 * Reset to null in onCreateView and filled by loadTrack; the menu and click handlers
	 * dereference it, so they depend on loadTrack having run.
	 */
	Track					track;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			listener = (TrackActionListener) activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnTrackInfoSelectListener");
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
		getActivity().setTitle(R.string.track);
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Loading happens here because loadTrack calls getView(), which returns null until
		// onCreateView has returned.
		loadTrack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.data_track_info, container, false);

		// Cleared on each new view, so a recreated view is filled only from a fresh load.
		track = null;
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 6 must match the id checked in onOptionsItemSelected below.
		MenuItem item = menu.add(Menu.NONE, 6, Menu.NONE, R.string.edit);
		item.setIcon(android.R.drawable.ic_menu_edit);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Hands the host the track's id and current description; the method returns true for every
		// item, so every selection counts as handled here.
		if (item.getItemId() == 6) {
			((DataManageActivity) listener).editComment(1, track.params.getId(), track.params.getDescription());
		}
		
		return true;
	}
	
	public void loadTrack() {
		long trackId;
		VirtuosoDbHelper dbHelper;
		Bundle bundle;
		
		// The code below reads track.params unconditionally, so a "track" argument is a
		// precondition of this method.
		bundle = getArguments();
		if (bundle.containsKey("track")) {
			dbHelper = new VirtuosoDbHelper(getActivity());
			trackId	= bundle.getLong("track");
			// Track is created empty and its fields are assigned directly from the helper's
			// results.
			track = new Track(null, null);
			track.params = dbHelper.getTrackParams(trackId);
			
			ArrayList<TrackSettings> trackSettings = dbHelper.getTrackSettingsByTrackId(trackId);
			
			ArrayList<TrackSegment> segments = new ArrayList<TrackSegment>();
			
			// One TrackSegment is built per settings row, in the helper's order, each holding the
			// points for that settings id.
			for (TrackSettings trackSetting: trackSettings) {
				TrackSegment segment = new TrackSegment(null, null);
				segment.settings = trackSetting;
				segment.points = dbHelper.getTrackPoints(trackSetting.getId());
				segments.add(segment);
			}
			track.segments = segments;
			// The helper is created for each load and closed once all reads are done.
			dbHelper.closeDatabase();
		}
	
		View view = getView();
		Activity activity = getActivity();
	
		((TextView) view.findViewById(R.id.name)).setText(track.params.getName());
		((TextView) view.findViewById(R.id.comment)).setText(track.params.getDescription());
		TextView gammaView = (TextView) view.findViewById(R.id.gamma);
		final DataElement4Text dtElement = ((DataElement4Text) view.findViewById(R.id.dt));
		dtElement.setFirstValue(track.params.formatStartTime(activity));
		dtElement.setSecondValue(track.params.formatEndTime(activity));
		((DataElement2Text) view.findViewById(R.id.detector)).setValue("#"+ track.params.getSerialNumber());
		((DataElement2Text) view.findViewById(R.id.pointsCount)).setValue(Integer.toString(track.params.getPointsCount()));
		((DataElement2Text) view.findViewById(R.id.maxGamma)).setValue(track.params.formatGammaMax(activity));
	
		final DataElement2Text locationElement = ((DataElement2Text) view.findViewById(R.id.location));
		// The location row is clickable only when the params report a valid point; otherwise it is
		// removed from the layout, so it cannot be tapped.
		if (track.params.hasValidPoint(activity)) {
			locationElement.setOnClickListener(this);
		} else {
			locationElement.setVisibility(View.GONE);
		}
		
		final DataElement2Text pointsListElement = ((DataElement2Text) view.findViewById(R.id.pointsList));
		pointsListElement.setOnClickListener(this);
		
		final DataElement2Text trackSettingsElement = ((DataElement2Text) view.findViewById(R.id.settings));
		trackSettingsElement.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction			fTrans;
		Fragment					fragment;
		Bundle						arguments;
		
		switch (v.getId()) {
		case R.id.location:
			DataManageActivity activity = (DataManageActivity) listener;
			// showTrackInfo takes an array of ids, so the single id is wrapped in a one-element
			// array.
			long[] trackIds = {track.params.getId()};
			activity.showTrackInfo(trackIds);
			break;
		case R.id.pointsList:
			activity = (DataManageActivity) listener;
			fragment = new TrackPointsFragment();
			arguments = new Bundle();
			// The same "track" key is read back by TrackSettingsFragment.onViewCreated.
			arguments.putLong("track", track.params.getId());
			fragment.setArguments(arguments);
			fTrans = activity.getSupportFragmentManager().beginTransaction();
			// The fragment tag and the back stack name are the same string. When Back pops this,
			// the view is recreated and loadTrack runs again.
			fTrans.replace(R.id.dataFrame, fragment, "data_points");
			fTrans.addToBackStack("data_points");
			fTrans.commit();
			break;
			
		case R.id.settings:
			activity = (DataManageActivity) listener;
			fragment = new TrackSettingsFragment();
			arguments = new Bundle();
			arguments.putLong("track", track.params.getId());
			fragment.setArguments(arguments);
			fTrans = activity.getSupportFragmentManager().beginTransaction();
			fTrans.replace(R.id.dataFrame, fragment, "data_settings");
			fTrans.addToBackStack("data_settings");
			fTrans.commit();
			break;
		}
	}
}
