/*
 * Lists the points of one track, whose id comes in the "track" argument, opens a point on a tap,
 * and lets the user check points to show them on a map or export them as KMZ. The action bar
 * offers only these two actions. Both use getSelectedTrackPointIds, which leaves out points
 * without coordinates. KMZ export stores the ids in the activity intent's "selectedItems" extra
 * and starts a folder picker with request code 3, and onActivityResult reads the ids back.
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
import android.widget.ListView;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import listeners.OnTrackPointsListener;
import multichoice.MultiChoiceListFragment;
import multichoice.MultiChoiceListener;

import java.util.ArrayList;

public class TrackPointsFragment extends MultiChoiceListFragment implements MultiChoiceListener {

    // Points details Listener
    OnTrackPointsListener listener;

    /**
     * Checked count for the running action mode; it decides when the menu is rebuilt.
     */
    private int selectedCount;

    /**
     * Non-null during selection, so that taps do not open point details.
     */
    private ActionMode actionMode;

    public TrackPointsFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnTrackPointsListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity + " must implement OnTrackPointsListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);

        // A tap opens point details only when no action mode is active.
        if ( actionMode == null ) {

            // Viewholder
            TrackPointViewHolder holder = (TrackPointViewHolder) view.getTag();

            // call Point details
            ((DataManageActivity) listener).showPointInfo( holder.pointId, true );
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
         getActivity().setTitle(R.string.pointsTitle );
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        VirtuosoDbHelper db = new VirtuosoDbHelper(getActivity());
        Bundle args = getArguments();
        // Points of the track passed in the arguments, none otherwise
        ArrayList list = args != null && args.containsKey("track")
                ? db.getTrackPointsByTrackId(args.getLong("track")) : null;
        // The database is closed before the adapter is built; without a "track" argument the
        // adapter is given a null list.
        db.closeDatabase();

        // Set list
        DataListAdapter adapter = new DataListAdapter(getActivity(), list, 2);
        setListAdapter(adapter);

        // Make multiselectable
        setMultiChoiceListener(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed picker ends the call here.
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();


        // Export Kmz
        if ( requestCode == 3 ) {
            // The ids were put in the activity intent by case 8 before the picker started.
            ArrayList<Long> selectedItems = (ArrayList<Long>) getActivity().getIntent().getSerializableExtra("selectedItems");
            DataManageActivity activity = (DataManageActivity) listener;

            VirtuosoDbHelper db = new VirtuosoDbHelper(activity);
            ArrayList points = new ArrayList<>();
            // Each point is loaded with its own getTrackPoint call, in selection order.
            for ( Long id : selectedItems ) points.add(db.getTrackPoint(id));
            db.closeDatabase();

            // Points take the second data slot, and tests and gamma results stay null.
            activity.showExportFileDialog(null, points, null, null, activity.buildFileName(), uri);
       }

    }

    // Returns selected items ids
    public final ArrayList getSelectedTrackPointIds(){

        ArrayList result = new ArrayList<>();

        ListView lv = getListView();
        SparseBooleanArray checked = lv.getCheckedItemPositions();

        // Loop through selected items
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {

                TrackPoint point = (TrackPoint) getListView().getItemAtPosition(checked.keyAt(i));
                // Points without coordinates are dropped, so both map and export can receive fewer
                // ids than were checked, or none.
                if ( point.hasCoordinates() ) result.add(point.getId());

            }
        }

        return result;

    }


    // MultiChoiceMode

    @Override
    public final void onItemCheckedStateChanged(ActionMode mode, boolean checked) {

        if ( mode == null ) return;

        // Update selectedCount count depending on checked/unchecked
        selectedCount = checked ?  ++selectedCount : --selectedCount;
        // A menu rebuild is triggered only when the count hits exactly 1.
        if ( selectedCount == 1 ) mode.invalidate();

    }


    @Override
    public final void onCreateActionMode(ActionMode mode) {
        // Hide toolbar
        selectedCount = 0;
        actionMode = mode;
        // The toolbar is hidden until onDestroyActionMode makes it visible again.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    public final void onDestroyActionMode(){
        actionMode = null;
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }


    @Override
    public final void onPrepareActionMode(Menu menu) {

        // clone different menu when one element
        if ( selectedCount == 1 ){

            // Clear
            menu.clear();

            // get to show
            MenuItem showMap = menu.add(Menu.NONE, 10, Menu.NONE, R.string.showOnMapTitle);
            showMap.setIcon(R.drawable.ic_menu_location);
            showMap.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // start activity to choose location to write kmz
            MenuItem export = menu.add(Menu.NONE, 8, Menu.NONE, R.string.exportKmz);
            export.setIcon(R.drawable.ic_menu_kmz);
            export.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }

    }

    @Override
    public final void onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {

            case 10:

                // Ids with coordinates are copied from the Long list into a long[] for the map.
                ArrayList items = getSelectedTrackPointIds();
                long[] ids = new long[items.size()];
                int i=0; for ( Object obj : items ) { ids[i] = (Long) obj; i++; }

                ((DataManageActivity) listener).showOnMap( ids, true);

                break;

            case 8:

                // Ids are stored before the picker starts so that onActivityResult can read them
                // back.
                getActivity().getIntent().putExtra("selectedItems", getSelectedTrackPointIds() );

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Request code 3 matches the KMZ branch in onActivityResult.
                getActivity().startActivityForResult( intent, 3 );

                break;

        }

        // Ending the mode after any item restores the toolbar through onDestroyActionMode.
        mode.finish();

    }

}
