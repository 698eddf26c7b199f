/*
 * Lists stored tests, opens one on a tap, and from a contextual action bar lets the user show
 * checked tests on a map, export them as KMZ or as a report to a picked folder, or delete them
 * after a confirmation. There are two id helpers: getSelectedTestIds returns every checked test,
 * for delete and report, while getExportableTestIds keeps only tests with a location, for the map
 * and KMZ. Picker launches carry request codes 1 (KMZ) and 2 (report) and leave the ids in the
 * activity intent's "selectedItems" extra, where onActivityResult finds them. The report is
 * written by ExportTask, and ExportResultHandler reports its result.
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
import com.lordalin.apps.virtuoso.sqlite.Test;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import calrenix.ExportTask;
import app.data.OnTestResultsListener;
import multichoice.MultiChoiceListFragment;
import multichoice.MultiChoiceListener;

import java.util.ArrayList;

public class TestResultsFragment extends MultiChoiceListFragment implements MultiChoiceListener {

    // Tests Listener
    OnTestResultsListener listener;

    /**
     * Checked-item count for the current action mode; it is reset when the mode starts and decides
     * whether onPrepareActionMode rebuilds the menu.
     */
    private int selectedCount;

    /**
     * Non-null while selecting; it stops taps from opening details.
     */
    private ActionMode actionMode;

    public TestResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a message naming it.
            listener = (OnTestResultsListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity + " must implement OnTestResultsListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);

        // Details open only outside selection; during an action mode a tap just changes the check.
        if ( actionMode == null ) {

            // Viewholder
            TestResultViewHolder holder = (TestResultViewHolder)view.getTag();

            // call test details
            ((DataManageActivity) listener).showTestInfo( holder.testId, true );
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
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public final void onResume() {
        super.onResume();
         getActivity().setTitle(R.string.testResults );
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
        loadTests();

        // Make multiselectable
        setMultiChoiceListener(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Nothing is read unless the picker returned RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();

        // Read once for both branches; it holds only tests with a location for code 1 and all
        // checked tests for code 2, because the launching case chose which helper filled it.
        ArrayList selectedItems = (ArrayList<Long>) getActivity().getIntent().getSerializableExtra("selectedItems");

        // Export Kmz
        if ( requestCode == 1 ) {
            DataManageActivity activity = (DataManageActivity) listener;
            VirtuosoDbHelper db = new VirtuosoDbHelper(activity);
            // All selected tests are fetched in one call before the database is closed.
            ArrayList tests = db.getTestsByIds(selectedItems);
            db.closeDatabase();
            // Tests take the first data slot and the rest stay null.
            activity.showExportFileDialog(tests, null, null, null, activity.buildFileName(), uri);
        } else if (requestCode == 2 ) {
            // Export report
            DataManageActivity activity = (DataManageActivity) listener;
            VirtuosoDbHelper db = new VirtuosoDbHelper(activity);
            ArrayList tests = db.getTestsByIds(selectedItems);
            db.closeDatabase();
            // The report writer is given a handler of kind 0, so an arg1 of 1 counts as success
            // and anything else shows the error toast once the progress dialog is hidden.
            new ExportTask(tests, uri, activity).start(new ExportResultHandler(activity, 0));
        }
    }

    /**
     * Returns selected test's ids
     * @return ArrayList<Long> of ids
     */
    public final ArrayList getSelectedTestIds(){
        ArrayList result = new ArrayList<>();

        ListView lv = getListView();
        SparseBooleanArray checked = lv.getCheckedItemPositions();

        // Loop through selected items
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                Test test = (Test) getListView().getItemAtPosition(checked.keyAt(i));
                // No location filter here, so every checked test is included.
                result.add(test.params.getId());
            }
        }

        return result;
    }

    /**
     * Returns clickable test's ids to show on map/kmz
     * @return ArrayList<Long> of ids
     */
    public final ArrayList getExportableTestIds(){
        ArrayList result = new ArrayList<>();

        ListView lv = getListView();
        SparseBooleanArray checked = lv.getCheckedItemPositions();

        // Loop through selected items
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                Test test = (Test) getListView().getItemAtPosition(checked.keyAt(i));
                // Tests without a location are skipped, so the list can be shorter than the
                // selection or empty.
                if ( test.params.hasLocation() )
                    result.add(test.params.getId());
            }
        }

        return result;
    }

    // Load Tests
    final void loadTests(){
        VirtuosoDbHelper db = new VirtuosoDbHelper(getActivity());
        ArrayList tests = db.getAllTests();
        db.closeDatabase();

        // Set list
        DataListAdapter adapter = new DataListAdapter(getActivity(), tests, 1 );
        // Filled once per view creation from all stored tests.
        setListAdapter(adapter);
    }

    // MultiChoiceMode

    @Override
    public final void onItemCheckedStateChanged(ActionMode mode, boolean checked) {

        if ( mode == null ) return;

        // Update selectedCount count depending on checked/unchecked
        selectedCount = checked ? ++selectedCount : --selectedCount;
        // Rebuilds the menu only when the count reaches exactly 1, for example 0 to 1 or 2 back to
        // 1.
        if ( selectedCount == 1 ) mode.invalidate();
    }

    @Override
    public final void onPrepareActionMode(Menu menu) {
        // Four actions are built after clearing: 10 map, 8 KMZ, 11 report and 9 delete, matching
        // the cases in onActionItemClicked.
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

            // start activity to choose location to write the report
            MenuItem exportReport = menu.add(Menu.NONE, 11, Menu.NONE, R.string.exportReport);
            exportReport.setIcon(R.drawable.ic_menu_report);
            exportReport.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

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
        actionMode = mode;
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

                // Only tests with a location are put on the map, copied into a long[] of the same
                // length.
                ArrayList items = getExportableTestIds();
                long[] ids = new long[items.size()];
                int i=0; for ( Object obj : items ) { ids[i] = (Long) obj; i++; }

                ((DataManageActivity) listener).showTestMap( ids, true);

                break;

            case 9:

                DataManageActivity activity1 = (DataManageActivity )  listener;
                // Every checked test id goes to the delete confirmation through the "tests" extra,
                // and dialog id 0 tells the activity which request it answers.
                activity1.getIntent().putExtra( "tests", getSelectedTestIds() );
                activity1.showSimpleYesNoDialog( 0, "",
                        activity1.getString(R.string.deleteSelectedAsk) );
                break;

            case 8:

                // KMZ export stores only the ids of tests that have a location.
                getActivity().getIntent().putExtra("selectedItems", getExportableTestIds() );

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                getActivity().startActivityForResult( intent, 1 );

                break;

            case 11:

                // The report stores all checked ids, with or without a location, before the picker
                // returns to branch 2.
                getActivity().getIntent().putExtra("selectedItems", getSelectedTestIds() );

                Intent intent1 = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // As the last case it needs no break.
                getActivity().startActivityForResult( intent1, 2 );
        }

        // Any item ends the action mode, which restores the toolbar.
        mode.finish();

    }

}
