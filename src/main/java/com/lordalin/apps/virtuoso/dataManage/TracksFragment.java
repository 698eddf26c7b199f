/*
 * Lists every stored track and opens a TrackInfoFragment when a row is tapped outside action mode.
 * In action mode the checked rows feed three menu actions: show on map, KMZ export and delete.
 * Export and delete pass the selected ids through extras on the host activity's intent, because
 * the answer arrives later. For export it comes in onActivityResult after the folder picker; for
 * delete it comes through the activity's yes/no dialog. The host must implement OnTracksListener
 * and is also cast to DataManageActivity throughout.
 */
package com.lordalin.apps.virtuoso.dataManage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.data.OnTracksListener;
import app.data.TrackInfoFragment;
import multichoice.MultiChoiceListFragment;
import multichoice.MultiChoiceListener;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TrackParams;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import java.util.ArrayList;

public class TracksFragment extends MultiChoiceListFragment implements MultiChoiceListener {

    OnTracksListener listener;
    /**
     * Counts the rows checked since action mode began, adding or subtracting one per change;
     * onPrepareActionMode builds the menu only while it equals 1.
     */
    private int selectionCount;
    /**
     * Non-null only while action mode is active; plain row taps are ignored while it is set.
     */
    private ActionMode actionMode;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker returns before data is read.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri treeUri = data.getData();

        // folder picked for the KMZ export of the selected tracks
        if (requestCode == 5) {
            OnTracksListener listener = this.listener;
            // These are the ids stored by the export action before the picker opened; they already
            // exclude tracks without a valid point.
            ArrayList itemIds = (ArrayList)this.getActivity().getIntent().getSerializableExtra("selectedItems");
            DataManageActivity activity = ((DataManageActivity)listener);
            VirtuosoDbHelper db = new VirtuosoDbHelper(activity);
            ArrayList trackList = db.getTracksByIds(itemIds);
            db.closeDatabase();
            // The database is closed before the dialog opens, since the track list is already
            // loaded.
            activity.showExportFileDialog(null, null, trackList, null, activity.buildFileName(), treeUri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement OnTracksListener fails here, with a message naming
            // the activity.
            this.listener = (OnTracksListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnTracksListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (actionMode==null) {
            // The row's tag is the TrackViewHolder set by DataListAdapter's track branch, which
            // holds the id.
            TrackViewHolder holder = (TrackViewHolder) v.getTag();
            long trackId = holder.trackId;

            OnTracksListener listener = this.listener;
            DataManageActivity activity = ((DataManageActivity)listener);

            Fragment fragment = new TrackInfoFragment();

            Bundle itemParams = new Bundle();
            itemParams.putLong("track", trackId);
            fragment.setArguments(itemParams);

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.dataFrame, fragment, "data_track_info");
            // Added to the back stack so Back returns to this list.
            ft.addToBackStack("data_track_info");
            ft.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Walks the checked positions, skips entries whose value is false and drops tracks without a
     * valid point. For example, checked rows 0 and 2, where row 2 has no valid point, give only
     * row 0's id, and no checks give an empty list.
     */
    public ArrayList getSelectedTrackIds()
    {
        ArrayList itemIds=new ArrayList();
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                TrackParams track = (TrackParams) getListView().getItemAtPosition(checked.keyAt(i));
                if (track.hasValidPoint(getActivity())) {
                    itemIds.add(track.getId());
                }
            }
        }

        return itemIds;
    }

    /**
     * Reads all tracks, closes the database, then installs a fresh track adapter; each call
     * replaces the previous adapter.
     */
    final void loadTracks() {
        VirtuosoDbHelper db = new VirtuosoDbHelper(getActivity());

        ArrayList trackList = db.getAllTracks();

        db.closeDatabase();

        // 4 selects the track list layout
        DataListAdapter adapter = new DataListAdapter(getActivity(), trackList, 4);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.tracks);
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
    public void onItemCheckedStateChanged(ActionMode actionMode, boolean checked)
    {if (actionMode == null) {
        return;
    }
        selectionCount += checked ? 1 : -1;

        if (selectionCount == 1) {
            actionMode.invalidate();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadTracks();

        setMultiChoiceListener(this);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onDestroyActionMode()
    {
        // Clearing the field lets onListItemClick open track info again.
        actionMode = null;

        // Brings back the toolbar that onCreateActionMode hid.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepareActionMode(Menu menu)
    {
        if (selectionCount == 1) {
            // The menu is rebuilt from scratch; ids 10, 8 and 9 are the ones onActionItemClicked
            // switches on.
            menu.clear();

            {
                final MenuItem mi = menu.add(Menu.NONE, 10, Menu.NONE, R.string.showOnMapTitle);
                mi.setIcon(R.drawable.ic_menu_location);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            {
                final MenuItem mi = menu.add(Menu.NONE, 8, Menu.NONE, R.string.exportKmz);
                mi.setIcon(R.drawable.ic_menu_kmz);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            {
                final MenuItem mi = menu.add(Menu.NONE, 9, Menu.NONE, R.string.delete);
                mi.setIcon(R.drawable.ic_menu_delete);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public void onCreateActionMode(ActionMode actionMode)
    {
        // Starts the count from zero for each new action mode.
        selectionCount = 0;

        this.actionMode = actionMode;

        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onActionItemClicked(ActionMode actionMode, MenuItem item)
    {
        switch (item.getItemId()) {
            case 10:
            {
                ArrayList<Long> ids = getSelectedTrackIds();
                // Copies the boxed ids into a long array for showTrackInfo; only tracks with a
                // valid point are included.
                long[] itemIds = new long[ids.size()];
                int i=0;
                for(Long id : ids ){
                    itemIds[i++]=id;
                }
                ((DataManageActivity) listener).showTrackInfo(itemIds);
            }
            break;

            case 9: {
                OnTracksListener listener = this.listener;
                // Delete collects every checked track, without the valid-point filter that
                // getSelectedTrackIds applies.
                ArrayList<Long> itemIds = new ArrayList();
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        TrackParams track = (TrackParams) getListView().getItemAtPosition(checked.keyAt(i));
                        itemIds.add(track.getId());
                    }
                }
                DataManageActivity activity = ((DataManageActivity)listener);
                // The ids wait in the activity's intent until the activity handles the answer to
                // dialog 1.
                activity.getIntent().putExtra("tracks", itemIds);
                activity.showSimpleYesNoDialog(1, "", activity.getString(R.string.deleteSelectedAsk));
            }
            break;

            case 8: {
                this.getActivity().getIntent().putExtra("selectedItems", getSelectedTrackIds());

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Started from the activity with request code 5, which onActivityResult matches.
                this.getActivity().startActivityForResult(intent, 5);
            }
            break;

        }

        // Action mode ends after any item, including ids not matched above.
        actionMode.finish();
    }



}
