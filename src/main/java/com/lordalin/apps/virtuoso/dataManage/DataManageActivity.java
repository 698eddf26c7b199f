/*
 * Hosts the data-management screens in the single container R.id.dataFrame and swaps fragments in
 * by tag, putting each onto the back stack. Fragments call back through the listener methods to
 * open detail or map views, edit comments, confirm deletions and export. The edit and delete flows
 * pass state through the activity's own Intent: editComment stores the row id and old comment
 * there, and onTextEntered reads them back. onConfirm reads id lists from the Intent extras
 * "tests", "tracks" or "gammaResults", which must be set before it runs. Activity results are
 * forwarded to whichever fragment owns the request code.
 */
package com.lordalin.apps.virtuoso.dataManage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lordalin.apps.virtuoso.MyAppCompatActivity;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TestResult;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import java.util.ArrayList;
import java.util.Date;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;

import app.data.OnTracksListener;
import app.data.DataMapFragment;
import app.data.DataTypeListener;
import app.data.DataTypesFragment;
import app.data.ExportListener;
import app.data.OnTestInfoSelectListener;
import app.data.GammaInfoFragment;
import app.data.GammaResultsListener;
import app.data.ItemActionListener;
import app.data.OnGammaResultsListener;
import map.OnMapPointSelectListener;
import app.data.OnTestResultsListener;
import app.data.TestInfoFragment;
import app.data.TrackActionListener;
import app.data.TrackInfoFragment;
import app.data.TrackPointInfoFragment;
import app.data.TrackPointSelectListener;
import app.data.TrackSettingsFragment;
import app.data.TrackSettingsListener;
import listeners.OnTrackPointsListener;

import dialogs.ConfirmCallback;
import dialogs.ShareListener;
import dialogs.TextInputListener;

import calrenix.CalreNixTask;

public class DataManageActivity extends MyAppCompatActivity implements DataTypeListener,
		OnTestInfoSelectListener, TrackPointSelectListener, TrackActionListener, GammaResultsListener,
		OnMapPointSelectListener, OnTestResultsListener, OnTracksListener, ItemActionListener,
		ExportListener, OnGammaResultsListener, ShareListener, ConfirmCallback, TextInputListener,
		TrackSettingsListener, OnTrackPointsListener

{
	final String TAG = DataManageActivity.class.getName();

	/**
	 * Builds device model, app name and formatted current date joined by dashes. Every space is
	 * then removed, including any in the date. For example, a model "AB 1" and app name "X Y"
	 * become "AB1-XY-" followed by the date.
	 */
	public final String buildFileName() {
		StringBuilder filename = new StringBuilder();
		filename.append(Build.MODEL);
		filename.append("-");
		filename.append(getString(R.string.app_name));
		filename.append("-");
		filename.append(ServiceHelper.formatFileDate(this, new Date().getTime()));
		return filename.toString().replace(" ","");
	}

	/**
	 * Saves the row id and current comment on the activity's Intent for onTextEntered, then opens
	 * the edit dialog pre-filled with the comment. type uses the same codes onTextEntered switches
	 * on: 0 tests, 1 tracks, 2 points, 3 gamma results.
	 */
	public final void editComment(int type, long id, String comment) {
		Intent intent = getIntent();
		intent.putExtra("id", id);
		intent.putExtra("comment", comment);
		showEditDialog(getString(R.string.empty), getString(R.string.textCommentTitle),
				(byte) 0, comment, type);
	}

	/**
	 * Passes all four lists, the target name, the description and the folder to CalreNixTask. The
	 * result is delivered to an ExportResultHandler bound to this activity.
	 */
	public final void exportFile(ArrayList tests, ArrayList trackPoints, ArrayList tracks, ArrayList gammaResults, String fileName, String description, Uri folderUri) {
		CalreNixTask exporter = new CalreNixTask(tests, trackPoints, tracks, gammaResults, fileName, description, folderUri, this);
		ExportResultHandler handler = new ExportResultHandler(this, 1);
		exporter.export(handler);
	}

	@Override
	public final void showOnMap(long[] trackPointsIds, boolean showInfo) {
		// An empty id array shows the no-data toast instead of opening an empty map.
		if (trackPointsIds.length == 0) {
			Toast.makeText(this, getResources().getString(R.string.exportErrorNoData), Toast.LENGTH_LONG).show();
			return;
		}
		Fragment df = new DataMapFragment();
		Bundle args = new Bundle();
		args.putLongArray("trackPoint", trackPointsIds);
		args.putBoolean("showInfo", showInfo);
		df.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace plus addToBackStack means Back returns to the fragment that opened the map.
		// Every map view shares the tag "data_map".
		transaction.replace(R.id.dataFrame, df, "data_map");
		transaction.addToBackStack("data_map");
		transaction.commit();
	}

	/**
	 * A point opened from the map goes back to it, as TestInfoFragment does.
	 */
	@Override
	public final void openMapApp() {
		onBackPressed();
	}

	/**
	 * Called before an export result is shown. No screen shows a progress dialog while exporting,
	 * so there is nothing to dismiss.
	 */
	static void hideProgressDialog(DataManageActivity activity) {
	}

	@Override
	public final void onEditTrackPoint(long pointId, String curString) {
		// Code 2 is the points case in onTextEntered, which saves through updatePointComment.
		editComment(2, pointId, curString);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Fragment frag;
		// Request codes 1 to 6 are forwarded by tag to the fragment that started the request, and
		// codes 1 and 2 both go to the test results list. If that fragment is not in the manager,
		// the result is dropped.
		switch(requestCode) {
			case 1:
			case 2:
				frag = getSupportFragmentManager().findFragmentByTag("data_test_results");
				if (frag != null) ((TestResultsFragment) frag).onActivityResult(requestCode, resultCode, intent);
				break;
			case 3:
				frag = getSupportFragmentManager().findFragmentByTag("data_points");
				if (frag != null) ((TrackPointsFragment) frag).onActivityResult(requestCode, resultCode, intent);
				break;
			case 4:
				frag = getSupportFragmentManager().findFragmentByTag("data_settings");
				if (frag != null) ((TrackSettingsFragment) frag).onActivityResult(requestCode, resultCode, intent);
				break;
			case 5:
				frag = getSupportFragmentManager().findFragmentByTag("data_tracks");
				if (frag != null) ((TracksFragment) frag).onActivityResult(requestCode, resultCode, intent);
				break;
			case 6:
				frag = getSupportFragmentManager().findFragmentByTag("data_gamma_results");
				if (frag != null) ((GammaResultsFragment) frag).onActivityResult(requestCode, resultCode, intent);
				break;
			default:
				break;
		}
	}

	@Override
	public final void onBackPressed() {
		// Back pops one fragment first. The activity only closes once the back stack is empty.
		if(getSupportFragmentManager().getBackStackEntryCount()==0)super.onBackPressed();
		else getSupportFragmentManager().popBackStack();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes CrashHandler the default handler for uncaught exceptions on every thread of the
		// process, not just this screen.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		this.setContentView(R.layout.data_manage);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The first fragment is added only on a fresh start. After recreation the fragment manager
		// restores the existing stack, and adding again would stack a second list.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.dataFrame, new DataTypesFragment(), "data_types");
			transaction.commit();
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow acts like Back. Other items return false, so they are left to other
		// handlers.
		if (item.getItemId()==android.R.id.home) {
			onBackPressed();
			return true;
		}
		else return false;
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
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
	public final void onTextEntered(String text, int msgId) {
		// Reads back the id and comment stored by editComment. editComment must have run first,
		// because the old comment is dereferenced below.
		Intent intent = getIntent();
		long id = intent.getLongExtra("id", 0);
		String oldComment = intent.getStringExtra("comment");
		// If the text is unchanged, nothing is written and no toast is shown.
		if (oldComment.equals(text)) return;

		VirtuosoDbHelper db = new VirtuosoDbHelper(this);

		switch (msgId) {
			case 0: //tests
				SQLiteDatabase localdb = db.getWritableDatabase();
				ContentValues testValues = new ContentValues();
				testValues.put("comment", text);
				// id is a long, so the where clause is plain text such as "id=42".
				localdb.update("test_params", testValues, "id=" + id, null);
				Fragment testsFragment = getSupportFragmentManager().findFragmentByTag("data_test_info");
				// The open detail fragment, if any, reloads so the new comment is visible at once.
				if (testsFragment != null) ((TestInfoFragment) testsFragment).populateViews();
				break;
			case 1: //tracks
				localdb = db.getWritableDatabase();
				ContentValues trackValues = new ContentValues();
				trackValues.put("comment", text);
				localdb.update("track", trackValues, "id=" + id, null);
				Fragment tracksFragment = getSupportFragmentManager().findFragmentByTag("data_track_info");
				if (tracksFragment != null) ((TrackInfoFragment) tracksFragment).loadTrack();
				break;
			case 2: //points
				// Points are saved through the helper method, not a direct update on a table.
				db.updatePointComment(id, text);
				tracksFragment = getSupportFragmentManager().findFragmentByTag("data_point_info");
				if (tracksFragment != null) ((TrackPointInfoFragment) tracksFragment).loadTrackPoint();
				break;
			case 3: //gammaresults
				localdb = db.getWritableDatabase();
				ContentValues resultsValues = new ContentValues();
				resultsValues.put("comment", text);
				localdb.update("gamma_result", resultsValues, "id=" + id, null);
				Fragment resultsFragment = getSupportFragmentManager().findFragmentByTag("data_gamma_info");
				if (resultsFragment != null) ((GammaInfoFragment) resultsFragment).refresh();
				break;
		}
		// The helper is closed, and the toast is shown, after any msgId, including one outside 0
		// to 3.
		db.closeDatabase();
		Toast.makeText(this, getString(R.string.commentUpdated), Toast.LENGTH_LONG).show();
	}

	@Override
	public final void onCancel() {}

	@Override
	public final void onConfirm(int which) {
		// which selects the table, and the ids to remove come from the matching Intent extra.
		VirtuosoDbHelper db = new VirtuosoDbHelper(this);
		switch (which) {
			case 0: //tests
				Intent intent = getIntent();
				ArrayList<Long> tests = (ArrayList) intent.getSerializableExtra("tests");
				for (long test_id : tests) {
					SQLiteDatabase localdb = db.getWritableDatabase();
					// Rows in test_result with this params_id are deleted before the test_params
					// row itself.
					for (TestResult result : db.getTestResults(test_id)) {
						String whereClause = "params_id = ?";
						String[] whereArgs = {String.valueOf(test_id)};
						localdb.delete("test_result", whereClause, whereArgs);
					}
					localdb.delete("test_params", "id = ?", new String[] {String.valueOf(test_id)});
					Fragment frag = getSupportFragmentManager().findFragmentByTag("data_test_results");
					// The list fragment reloads after each id, so it reflects each deletion in
					// turn.
					if (frag != null) ((TestResultsFragment) frag).loadTests();
				}
				break;
			case 1: //tracks
				intent = getIntent();
				ArrayList<Long> tracks = (ArrayList) intent.getSerializableExtra("tracks");
				for (long id: tracks) {
					db.getWritableDatabase().delete("track", "id="+id, null);
					Fragment frag = getSupportFragmentManager().findFragmentByTag("data_tracks");
					if (frag != null) ((TracksFragment) frag).loadTracks();
				}
				break;
			case 2: //points
				// Code 2 makes no database change here.
				break;
			case 3: //gammaresults
				intent =  getIntent();
				ArrayList<Long> gammaResults = (ArrayList) intent.getSerializableExtra("gammaResults");
				for (long id: gammaResults) {
					// A deleted id is dropped from the gamma results list on its reload below.
					db.getWritableDatabase().delete("gamma_result", "id="+id, null);
					Fragment frag = getSupportFragmentManager().findFragmentByTag("data_gamma_results");
					if (frag != null) ((GammaResultsFragment) frag).loadGammaResults();
				}
				break;
		}
		db.closeDatabase();
		Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens the detail view for one gamma result. isMap is passed as "showOnMap".
	 */
	public final void showGammaInfo(long id, boolean isMap) {
		Fragment df = new GammaInfoFragment();
		Bundle args = new Bundle();
		args.putLong("gammaResult", id);
		args.putBoolean("showOnMap", isMap);
		df.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.dataFrame, df, "data_gamma_info");
		transaction.addToBackStack("data_gamma_info");
		transaction.commit();
	}

	/**
	 * Uses the key "gammaResult" as showGammaInfo does, but here it holds a long array rather than
	 * a single long.
	 */
	public final void showGammaMap(long[] gammaIds, boolean isMap) {

		if (gammaIds.length == 0) {
			Toast.makeText(this, getResources().getString(R.string.exportErrorNoData), Toast.LENGTH_LONG).show();
			return;
		}
		Fragment df = new DataMapFragment();
		Bundle args = new Bundle();
		args.putLongArray("gammaResult", gammaIds);
		args.putBoolean("showInfo", isMap);
		df.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.dataFrame, df, "data_map");
		transaction.addToBackStack("data_map");
		transaction.commit();
	}

	/**
	 * Opens the detail view for one track point under the tag "data_point_info". onTextEntered
	 * looks up that tag to refresh it after an edit.
	 */
	public final void showPointInfo(long pointId, boolean isMap) {
		Fragment df = new TrackPointInfoFragment();
		Bundle args = new Bundle();
		args.putLong("trackPoint", pointId);
		args.putBoolean("showOnMap", isMap);
		df.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.dataFrame, df, "data_point_info");
		transaction.addToBackStack("data_point_info");
		transaction.commit();
	}

	/**
	 * Opens the detail view for one test under the tag "data_test_info". onTextEntered looks up
	 * that tag to refresh it after an edit.
	 */
	public final void showTestInfo(long testId, boolean showOnMap) {
		Fragment df = new TestInfoFragment();
		Bundle args = new Bundle();
		args.putLong("test", testId);
		args.putBoolean("showOnMap", showOnMap);
		df.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.dataFrame, df, "data_test_info");
		transaction.addToBackStack("data_test_info");
		transaction.commit();
	}

	/**
	 * Opens the map for the given test parameter ids. An empty array shows the no-data toast
	 * instead.
	 */
	public final void showTestMap(long[] testParamIds, boolean isMap) {
		if (testParamIds.length == 0) {
			Toast.makeText(this, getResources().getString(R.string.exportErrorNoData), Toast.LENGTH_LONG).show();
			return;
		}
		Fragment df = new DataMapFragment();
		Bundle args = new Bundle();
		args.putLongArray("testParams", testParamIds);
		args.putBoolean("showInfo", isMap);
		df.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.dataFrame, df, "data_map");
		transaction.addToBackStack("data_map");
		transaction.commit();
	}

	/**
	 * Opens DataMapFragment with the ids under "track". No "showInfo" flag is set, unlike the
	 * other map views.
	 */
	public final void showTrackInfo(long[] trackIds) {
		if (trackIds.length == 0) {
			Toast.makeText(this, getResources().getString(R.string.exportErrorNoData), Toast.LENGTH_LONG).show();
			return;
		}
		Fragment df = new DataMapFragment();
		Bundle args = new Bundle();
		args.putLongArray("track", trackIds);
		df.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.dataFrame, df, "data_map");
		transaction.addToBackStack("data_map");
		transaction.commit();
	}

	/**
	 * Also opens DataMapFragment under "data_map", with the ids under the key "trackSettings".
	 * Nothing here opens a TrackSettingsFragment.
	 */
	public final void showTrackSettings(long[] trackIds) {
		if (trackIds.length == 0) {
			Toast.makeText(this, getResources().getString(R.string.exportErrorNoData), Toast.LENGTH_LONG).show();
			return;
		}
		Fragment df = new DataMapFragment();
		Bundle args = new Bundle();
		args.putLongArray("trackSettings", trackIds);
		df.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.dataFrame, df, "data_map");
		transaction.addToBackStack("data_map");
		transaction.commit();
	}

}
