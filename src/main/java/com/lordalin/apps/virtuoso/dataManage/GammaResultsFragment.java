/*
 * Lists stored gamma results, opens one on a tap, and lets the user check several and act on them
 * from a contextual action bar: show them on a map, export them as KMZ to a chosen folder, or
 * delete them after a confirmation. The host activity must implement OnGammaResultsListener and is
 * also cast to DataManageActivity for every action. KMZ export crosses an activity round trip: the
 * chosen ids are put in the activity's intent as "selectedItems", a folder picker is started with
 * request code 6, and onActivityResult reads them back. selectedCount and actionMode carry the
 * selection state between the action-mode callbacks.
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
import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import java.util.ArrayList;

import app.data.OnGammaResultsListener;
import multichoice.MultiChoiceListFragment;
import multichoice.MultiChoiceListener;

public class GammaResultsFragment extends MultiChoiceListFragment implements MultiChoiceListener {

    // GammaResults Listener
    OnGammaResultsListener listener;

    /**
     * Number of items checked in the current action mode; reset to 0 when the mode starts and read
     * by onPrepareActionMode.
     */
    private int selectedCount;

    /**
     * Non-null only while the action mode is active, which lets taps be told apart from selection.
     */
    private ActionMode actionMode;

    public GammaResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host of the wrong type is rejected at attach time with a message naming it, rather
            // than failing later at a click.
            listener = (OnGammaResultsListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity + " must implement OnGammaResultsListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);

        // During selection a tap only toggles the check; details open only when no action mode is
        // running.
        if ( actionMode == null ) {

            // Viewholder
            GammaResultViewHolder holder = (GammaResultViewHolder) view.getTag();

            // call Gamma Result details
            ((DataManageActivity) listener).showGammaInfo( holder.resultId, true );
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
         getActivity().setTitle(R.string.gammaResultsTitle );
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

        // Load results
        loadGammaResults();

        // Make multiselectable
        setMultiChoiceListener(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker returns here before data is touched, so the export needs a RESULT_OK
        // with a folder Uri.
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();


        // Export Kmz
        if ( requestCode == 6 ) {
            // The ids come back from the activity's intent because case 8 stored them there before
            // starting the picker; the fragment keeps no copy of its own.
            ArrayList<Long> selectedItems = (ArrayList<Long>) getActivity().getIntent().getSerializableExtra("selectedItems");
            DataManageActivity activity = (DataManageActivity) listener;

            VirtuosoDbHelper db = new VirtuosoDbHelper(activity);
            ArrayList gammaResults = new ArrayList<>();
            // The ids are the row ids from getSelectedIds, and each one is looked up with
            // getGammaResult.
            for ( Long id : selectedItems ) gammaResults.add(db.getGammaResult(id));
            // All results are loaded before the database is closed and the dialog opens.
            db.closeDatabase();

            // Gamma results go in the fourth slot and the other data slots stay null, so only
            // gamma results are exported.
            activity.showExportFileDialog(null, null, null, gammaResults, activity.buildFileName(), uri);
       }

    }

    /**
     * Returns the row ids of checked results that have a location. Results without one are
     * dropped, so the list can be shorter than the selection, or empty.
     */
    public final ArrayList getSelectedIds() {

        ArrayList result = new ArrayList<>();

        ListView lv = getListView();
        // The sparse array can keep positions whose value is false, so each entry is checked; for
        // example {2:true, 5:false, 7:true} yields the results at positions 2 and 7.
        SparseBooleanArray checked = lv.getCheckedItemPositions();

        // Loop through selected items
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {

                GammaResult gammaResult = (GammaResult) getListView().getItemAtPosition(checked.keyAt(i));
                if ( gammaResult.hasLocation() ) result.add(gammaResult.getId());

            }
        }

        return result;

    }

    // Load gamma results
    final void loadGammaResults(){
        // The list is read once each time the view is created, in onViewCreated.
        VirtuosoDbHelper db = new VirtuosoDbHelper(getActivity());
        ArrayList gammaResults = db.getAllGammaResults();
        db.closeDatabase();

        // Set list
        DataListAdapter adapter = new DataListAdapter(getActivity(), gammaResults, 0);
        setListAdapter(adapter);
    }

    // MultiChoiceMode

    @Override
    public final void onItemCheckedStateChanged(ActionMode mode, boolean checked) {

        // Calls without an action mode leave the count unchanged.
        if ( mode == null ) return;

        // Update selectedCount count depending on checked/unchecked
        selectedCount = checked ?  ++selectedCount : --selectedCount;
        // Only reaching exactly 1 rebuilds the menu: checking a first item goes 0 to 1 and
        // invalidates, a second goes to 2 and does not, and unchecking back to 1 invalidates
        // again.
        if ( selectedCount == 1 ) mode.invalidate();

    }

    /**
     * Clears the menu before adding items so that repeated rebuilds do not duplicate them; item
     * ids 10 (map), 8 (KMZ) and 9 (delete) are the ones onActionItemClicked matches.
     */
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

            // acion delete
            MenuItem delete = menu.add(Menu.NONE, 9, Menu.NONE, R.string.delete);
            delete.setIcon(R.drawable.ic_menu_delete);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }

    }

    @Override
    public final void onCreateActionMode(ActionMode mode) {
        // Hide toolbar
        selectedCount = 0;
        // Kept so onListItemClick can tell that selection is active.
        actionMode = mode;
        // The toolbar stays hidden for the life of the action mode and onDestroyActionMode shows
        // it again.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    public final void onDestroyActionMode(){
        actionMode = null;
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public final void onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {
            case 10:

                // The map gets only results with a location, copied from the Long list into a
                // long[]; with 3 checked and 1 without a location, the array has length 2.
                ArrayList items = getSelectedIds();
                long[] ids = new long[items.size()];
                int i=0; for ( Object obj : items ) { ids[i] = (Long) obj; i++; }

                ((DataManageActivity) listener).showGammaMap( ids, true);

                break;

            case 9:

                // All checked results, with or without location
                ArrayList selected = new ArrayList<>();
                // Unlike map and export, delete takes every checked result, so results without a
                // location can be deleted too.
                SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
                for (int pos = 0; pos < checkedPositions.size(); pos++) {
                    if (checkedPositions.valueAt(pos))
                        selected.add(((GammaResult) getListView().getItemAtPosition(checkedPositions.keyAt(pos))).getId());
                }

                DataManageActivity activity = (DataManageActivity) listener;
                // Row ids go to the delete confirmation through the "gammaResults" extra.
                // Dialog id 3 tells the activity which request it is answering.
                activity.getIntent().putExtra( "gammaResults", selected );
                activity.showSimpleYesNoDialog( 3, "",
                        activity.getString(R.string.deleteSelectedAsk) );

                break;

            case 8:

                // The ids must be stored before the picker starts, since onActivityResult only
                // finds them in the activity's intent.
                getActivity().getIntent().putExtra("selectedItems", getSelectedIds() );

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Request code 6 is the value onActivityResult checks to run the KMZ export.
                getActivity().startActivityForResult( intent, 6 );

                break;

        }
        // Every click, including an unmatched id, ends the action mode, and onDestroyActionMode
        // then shows the toolbar again.
        mode.finish();

    }
}
