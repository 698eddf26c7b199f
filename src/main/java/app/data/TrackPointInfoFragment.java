/*
 * Shows one stored track point. onViewCreated calls loadTrackPoint, which reads the point id from
 * the "trackPoint" argument and loads the point. It finds the recording device's serial through
 * two queries and fills the layout. With no argument, or an id of -1, it returns before touching
 * the view. When the point has coordinates, the location row calls the host's showOnMap or
 * openMapApp, depending on the "showOnMap" argument. The edit action passes the point's id and
 * comment to onEditTrackPoint.
 */
package app.data;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.view.DataElement2Text;
import com.lordalin.apps.virtuoso.view.DataElement4Text;

public class TrackPointInfoFragment extends Fragment implements View.OnClickListener{

	TrackPointSelectListener		listener;

	/**
	 * Null until loadTrackPoint succeeds; onOptionsItemSelected checks it before use.
	 */
	TrackPoint				trackPoint;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			listener = (TrackPointSelectListener) activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnTrackPointInfoSelectListener");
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
		getActivity().setTitle(R.string.point);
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
		// Runs after onCreateView, so getView() inside loadTrackPoint returns the inflated layout.
		loadTrackPoint();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.data_track_point_info, container, false);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
		// Item id 6 must match the id checked in onOptionsItemSelected below.
		MenuItem item = menu.add(Menu.NONE, 6, Menu.NONE, R.string.edit);
		item.setIcon(android.R.drawable.ic_menu_edit);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// When no point was loaded, the edit item does nothing but is still reported as handled.
		if (item.getItemId() == 6 && trackPoint != null) {
			listener.onEditTrackPoint(trackPoint.getId(), trackPoint.getComment());
		}
		
		return true;
	}
	
	public void loadTrackPoint() {
		long 			trackPointId;
		VirtuosoDbHelper	dbHelper;
		Bundle			bundle;

		String			deviceSerialNumber;
		
		// The default is empty, so the detector row shows just "#" when the lookup finds nothing.
		deviceSerialNumber = "";
		trackPoint = null;

		bundle = getArguments();
		if (bundle.containsKey("trackPoint")) {
			trackPointId = bundle.getLong("trackPoint");
			// An id of -1 means no point: nothing is queried, and trackPoint stays null.
			if (trackPointId != -1) {
				dbHelper = new VirtuosoDbHelper(getActivity());
				trackPoint = dbHelper.getTrackPoint(trackPointId);

				// The serial is found in two steps. The value from getSettingsId selects a
				// track_settings row, that row's track_id selects a track row, and device_sn is
				// read from it.
				long trackSettingsId = trackPoint.getSettingsId();

				deviceSerialNumber = "";
				SQLiteDatabase db = dbHelper.getReadableDatabase();			
				// Only IllegalArgumentException, which getColumnIndexOrThrow throws when a column
				// is absent, is caught; other database errors propagate.
				try {
					Cursor cursor = db.rawQuery("SELECT track_id FROM track_settings WHERE id = " + trackSettingsId, null);
					// When no settings row matches, trackId is -1 and the second query still runs
					// with that value.
					long trackId = (cursor != null && cursor.moveToFirst())
						? cursor.getLong(cursor.getColumnIndexOrThrow("track_id"))
						: -1;
					cursor = db.rawQuery("SELECT device_sn FROM track WHERE id = " + trackId, null);

					if (cursor != null && cursor.moveToFirst()) {
						deviceSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
					}
				} catch (IllegalArgumentException exception) {
					// serial number stays empty
				}

				// Closed after both the point load and the serial lookup have finished with the
				// helper.
				dbHelper.closeDatabase();
			}
		}
		
		// Without a point, the layout keeps its inflated defaults.
		if (trackPoint == null)
			return;

		View view =			getView();
		FragmentActivity activity =	getActivity();
		
		((TextView) view.findViewById(R.id.name)).setText(trackPoint.getName());
		((TextView) view.findViewById(R.id.comment)).setText(trackPoint.getComment());
		((TextView) view.findViewById(R.id.gamma)).setText(trackPoint.formatDoseRate(activity));
		((TextView) view.findViewById(R.id.cps)).setText(trackPoint.formatCps(activity));
		((DataElement2Text) view.findViewById(R.id.dt)).setValue(trackPoint.formatTime(activity));
		((DataElement2Text) view.findViewById(R.id.detector)).setValue("#" + deviceSerialNumber);
		
        DataElement2Text locationElement = ((DataElement2Text) view.findViewById(R.id.location));
		// Coordinates decide the layout: with them, lat, lon and accuracy are filled and the row
		// becomes tappable; without them, both the block and the row are removed.
		if (trackPoint.hasCoordinates()) {
            locationElement.setOnClickListener(this);
			((TextView) view.findViewById(R.id.lat)).setText(ServiceHelper.formatLatitude(trackPoint.getLatitude(), activity));
			((TextView) view.findViewById(R.id.lon)).setText(ServiceHelper.formatLongitude(trackPoint.getLongitude(), activity));
			((TextView) view.findViewById(R.id.accuracy)).setText(ServiceHelper.formatWholeMeters(trackPoint.getAccuracy(), activity));
			
		} else {
            view.findViewById(R.id.locationBlock).setVisibility(View.GONE);
            locationElement.setVisibility(View.GONE);
		}
		
		DataElement4Text datum = ((DataElement4Text) view.findViewById(R.id.recType));
		// The type label fills the first value. When a value label exists, the type label is also
		// reused as the second label.
		String datumName = trackPoint.getRecordTypeLabel(activity);
		datum.setFirstValue(datumName);
		
		String datumValue = trackPoint.getRecordValueLabel(activity);
		// An empty value label blanks the whole second pair; for example, "" gives an empty second
		// label and value.
		if (datumValue.equals("")) {
			datum.setSecondLabel("");
			datum.setSecondValue("");
		} else {
			datum.setSecondLabel(datumName);
			datum.setSecondValue(datumValue);
		}
	}

	@Override
	public void onClick(View v) {
        // Only the location row is handled; clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.location:
                long[] ids = new long[1];
                ids[0] = trackPoint.getId();
                // The setting defaults to true when the argument is absent. The map is then asked
                // to show the point without its info window (showInfo false).
                boolean showOnMap = getArguments().getBoolean("showOnMap", true);
                if (showOnMap) {
                    listener.showOnMap(ids, false);
                } else {
                    listener.openMapApp();
                }
        }
    }
}
