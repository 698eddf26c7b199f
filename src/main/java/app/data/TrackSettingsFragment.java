/*
 * Lists the settings rows of the track named by the "track" argument, in a multi-choice list, and
 * acts on the checked rows through an action mode. The activity toolbar is hidden while the action
 * mode is open. selectedCount tracks checked rows, and the menu is rebuilt with show-on-map and
 * KMZ export items whenever that count reaches one. Export stores the selected ids in the
 * activity's intent and opens the system folder picker. onActivityResult then loads those segments
 * and passes them to the host's export dialog. The host must implement TrackSettingsListener and
 * be a DataManageActivity.
 */
package app.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import multichoice.MultiChoiceListFragment;
import multichoice.MultiChoiceListener;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.dataManage.DataListAdapter;
import com.lordalin.apps.virtuoso.sqlite.TrackSettings;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import java.util.ArrayList;

public class TrackSettingsFragment extends MultiChoiceListFragment implements MultiChoiceListener{

	TrackSettingsListener listener;

	/**
	 * Reset to zero when the action mode opens, then raised or lowered by one on each check
	 * change.
	 */
	private int selectedCount;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			listener = (TrackSettingsListener) activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnTrackSettingsListener");
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
		getActivity().setTitle(R.string.tracksSettings);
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
        super.onViewCreated(view, savedInstanceState);

        VirtuosoDbHelper dbHelper = new VirtuosoDbHelper(getActivity());
		ArrayList<TrackSettings> tracks;
	
        Bundle bundle = getArguments();
        // Without a "track" argument, the list is shown empty.
        if(bundle.containsKey("track")) {
            long trackId = bundle.getLong("track");
            tracks = dbHelper.getTrackSettingsByTrackId(trackId);
        } else {
            tracks = new ArrayList<TrackSettings>();
        }

        dbHelper.closeDatabase();
        // The helper is already closed here; the rows are held in the in-memory list.
        setListAdapter(new DataListAdapter(getActivity(), tracks, 3));
		setMultiChoiceListener(this);
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

	@Override
	public void onDestroyActionMode() {
		// Restores the toolbar hidden in onCreateActionMode.
		getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
	}

	@Override
	public void onListItemClick(ListView listView, View itemView, int position, long id) {
		super.onListItemClick(listView, itemView, position, id);
	}

	@Override
	public void onPrepareActionMode(Menu menu) {

		// The menu is rebuilt only when exactly one row is checked; at any other count, it is left
		// as it was.
		if (selectedCount != 1) {
			return;
		}

		menu.clear();
		MenuItem item;
		// Item ids 10 and 8 must match the cases in onActionItemClicked.
		item = menu.add(Menu.NONE, 10, Menu.NONE, R.string.showOnMapTitle);
		item.setIcon(R.drawable.ic_menu_location);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.add(Menu.NONE, 8, Menu.NONE, R.string.exportKmz);
		item.setIcon(R.drawable.ic_menu_kmz);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onCreateActionMode(ActionMode mode) {
		selectedCount = 0;
		getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, boolean selected) {
		// Check changes that arrive without an action mode are not counted.
		if (mode == null) {
			return;
		}

		// For example, checking two rows and unchecking one gives counts 1, 2, 1; the menu is
		// invalidated at each 1.
		selectedCount = selected ? selectedCount + 1 : selectedCount - 1;
		if (selectedCount == 1) {
			mode.invalidate();
		}
	}

	@Override
	public void onActionItemClicked(ActionMode mode, MenuItem item) { // callback of ActionMode items selection
		final int itemId = item.getItemId();

		switch (itemId) {
		case 10:
			// Rows without a valid point are left out by getSelectedTrackIds, so the array can be
			// shorter than the selection.
			ArrayList<Long> trackIdsList = getSelectedTrackIds();
			long[] trackIdsArray = new long[trackIdsList.size()];
			int i = 0;
			for (Long id:trackIdsList) {
				trackIdsArray[i] = id;
				i++;
			}
			((DataManageActivity) this.listener).showTrackSettings(trackIdsArray);
			break;

		case 8:
			// The ids are kept on the activity's intent as a Serializable list, so
			// onActivityResult can read them back under the same key. Request code 4 must match
			// the case there.
			this.getActivity().getIntent().putExtra("selectedItems", getSelectedTrackIds());
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			this.getActivity().startActivityForResult(intent, 4);
			break;
		}
		// The action mode is closed after any item, whether or not the item matched a case.
		mode.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks return here, before data is read.
		if (resultCode != android.app.Activity.RESULT_OK) {
			return;
		}
		Uri targetTree = data.getData();

		switch (requestCode) {
		case 4:
			TrackSettingsListener listener = this.listener;
			ArrayList<Long> settingsIds = (ArrayList<Long>) getActivity().getIntent().getSerializableExtra("selectedItems");
			DataManageActivity activity = (DataManageActivity) listener;
			VirtuosoDbHelper dbHelper = new VirtuosoDbHelper(activity);
			ArrayList trackSegments = new ArrayList<>();

			// Everything loaded for the ids is added as a single element of trackSegments.
			trackSegments.add(dbHelper.loadTrackSegments(settingsIds));

			dbHelper.closeDatabase();

			// The picked folder URI is passed as the export target, along with a file name built
			// by the host.
			activity.showExportFileDialog(null, null, trackSegments, null, activity.buildFileName(), targetTree);
		}
	}

	public ArrayList<Long> getSelectedTrackIds() {
		// Walks the checked positions, skipping entries whose value is false and rows whose
		// settings report no valid point.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		ArrayList<Long> trackIds = new ArrayList<Long>();

		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				TrackSettings selectedItem = (TrackSettings)getListView().getItemAtPosition(checked.keyAt(i));
			
				if (selectedItem.hasValidPoint(getActivity())) {
					trackIds.add(selectedItem.getId());
				}
			}
		}

		return trackIds;
	}
}
