/*
 * Shows the details of one stored test: title, comment, dates, detector, location, duration and
 * results, loaded by the id in the "test" argument. onCreateView clears the test, onViewCreated
 * calls populateViews, and populateViews reloads the test from VirtuosoDbHelper and fills the
 * layout. It hides the parameter and result blocks that do not apply to the test's type. Tapping
 * the location row either opens the test on the map or goes back, and the options menu's edit item
 * asks the host to edit the test's comment. The host is cast to DataManageActivity for these
 * actions.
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

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.sqlite.Test;
import com.lordalin.apps.virtuoso.sqlite.TestResult;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.view.DataElement2Text;
import com.lordalin.apps.virtuoso.view.DataElement4Text;

import java.util.Iterator;

import app.comm.ServiceHelper;

public class TestInfoFragment extends Fragment
	implements View.OnClickListener {
	/**
	 * Null from onCreateView until populateViews loads it; onClick and onOptionsItemSelected read
	 * it afterwards.
	 */
	Test test;

	/**
	 * The host activity, cast to DataManageActivity wherever it is used.
	 */
	OnTestInfoSelectListener listener;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement OnTestInfoSelectListener; any other host fails here with a
		// ClassCastException.
		try {
			listener = (OnTestInfoSelectListener)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTestInfoSelectListener");
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this call, onCreateOptionsMenu is not called and the edit item never appears.
		setHasOptionsMenu(true);
	}
	

	/**
	 * Needs the "test" argument, holding the test id: onCreateView has just set test to null, and
	 * only that branch fills it again.
	 */
	public void populateViews() {
		View view = getView();
		Bundle args = getArguments();
		
		if(args.containsKey("test")) {
			VirtuosoDbHelper dbHelper = new VirtuosoDbHelper(getActivity());
									
			long testId = args.getLong("test");

			test = new Test(null, null);
			test.params = dbHelper.getTestParams(testId);
			test.results = dbHelper.getTestResults(testId);
			
			dbHelper.close();
		}

		final Activity activity = getActivity();
		
		TextView tv = (TextView)view.findViewById(R.id.name);
		tv.setText(test.params.getTitle());

		tv = (TextView)view.findViewById(R.id.comment);
		tv.setText(test.params.getComment());

		DataElement4Text element4 = (DataElement4Text)view.findViewById(R.id.dt);
		element4.setFirstValue(test.params.getStartDateText(activity));
		element4.setSecondValue(test.params.getStopDateText(activity));

		DataElement2Text element2 = (DataElement2Text)view.findViewById(R.id.detector);
		element2.setValue("#" + test.params.getSerialNumber());

		element2 = (DataElement2Text)view.findViewById(R.id.location);
		// The row is clickable only when a location exists; otherwise the row and its block are
		// hidden, so onClick sees R.id.location only for tests that have a location.
		if(test.params.hasLocation() == true) {
			element2.setOnClickListener(this);

			tv = (TextView)view.findViewById(R.id.lat);
			tv.setText(ServiceHelper.formatLatitude(test.params.getLatitude(), activity));

			tv = (TextView)view.findViewById(R.id.lon);
			tv.setText(ServiceHelper.formatLongitude(test.params.getLongitude(), activity));

			tv = (TextView)view.findViewById(R.id.accuracy);
			tv.setText(ServiceHelper.formatWholeMeters(test.params.getAccuracy(), activity));
		}
		else {
			View block = view.findViewById(R.id.locationBlock);
			block.setVisibility(View.GONE);
			element2.setVisibility(View.GONE);
		}

		view.findViewById(R.id.rightProgress).setVisibility(View.GONE);
		tv = (TextView)view.findViewById(R.id.rightPercent);
		// The percent text is built from the completed flag with 100 passed as the maximum.
		tv.setText(ServiceHelper.formatPercent(activity, test.params.isCompleted(), (short)100));

		tv = (TextView)view.findViewById(R.id.mesTime);
		tv.setText(ServiceHelper.formatSeconds(activity, test.params.getElapsedSeconds()));

		view.findViewById(R.id.intensityBlock).setVisibility(View.GONE);

		element2 = (DataElement2Text)view.findViewById(R.id.testType);

		View paramsSpec = view.findViewById(R.id.testParamsSpec);
		View paramsSurf = view.findViewById(R.id.testParamsSurf);
		View paramsLab = view.findViewById(R.id.testParamsLab);
		
		TextView tr1 = (TextView)view.findViewById(R.id.testResult1);
		TextView tr2 = (TextView)view.findViewById(R.id.testResult2);
		View tr3lay = view.findViewById(R.id.testResult3);
		String type;
		
		type = test.params.getType();
		// Each type hides the parameter blocks and result rows that do not apply to it. For
		// example, "csSurf" keeps only the surface parameters and the first result row. A type not
		// listed here matches no case, so every block stays visible and the type row keeps only
		// the detector-free defaults.
		switch(type) {
			case "csSpec":
				element2.setIcon(activity,
					R.drawable.ic_food);
				element2.setTitle(activity.getString(R.string.nuclideCs));
				element2.setValue(activity.getString(R.string.specVolAct));
				
				paramsSurf.setVisibility(View.GONE);
				paramsLab.setVisibility(View.GONE);
				tr3lay.setVisibility(View.GONE);

				// The spec views are shared: "normSpec" fills the same three ids below.
				DataElement2Text tr_spec = (DataElement2Text)view
					.findViewById(R.id.specGroup);
				tr_spec.setValue(test.params.getGeometryText(activity));

				tr_spec = (DataElement2Text)view.findViewById(R.id.specThickness);
				tr_spec.setValue(test.params.getVolumeText(activity));

				tr_spec = (DataElement2Text)view.findViewById(R.id.specPosition);
				tr_spec.setValue(test.params.getDetectorDescription(activity));

				break;
				
			case "csSurf":
				element2.setIcon(activity,
					R.drawable.ic_surf);
				element2.setTitle(activity.getString(R.string.nuclideCs));
				element2.setValue(activity.getString(R.string.surfAct));

				paramsSpec.setVisibility(View.GONE);
				paramsLab.setVisibility(View.GONE);
				tr2.setVisibility(View.GONE);
				tr3lay.setVisibility(View.GONE);

				tr_spec = (DataElement2Text)view.findViewById(R.id.surfGroup);
				tr_spec.setValue(test.params.getGeometryText(activity));

				tr_spec = (DataElement2Text)view.findViewById(R.id.surfHeight);
				tr_spec.setValue(test.params.getDetectorDescription(activity));

				break;

			case "csDER":
				element2.setIcon(activity,
					R.drawable.ic_dercs);
				element2.setTitle(activity.getString(R.string.nuclideCs));
				element2.setValue(activity.getString(R.string.derCs));

				paramsSpec.setVisibility(View.GONE);
				paramsSurf.setVisibility(View.GONE);
				paramsLab.setVisibility(View.GONE);

				tr2.setVisibility(View.GONE);
				tr3lay.setVisibility(View.GONE);

				break;
				
			case "csLab":
				element2.setIcon(activity,
					R.drawable.ic_lab);
				element2.setTitle(activity.getString(R.string.nuclideCs));
				element2.setValue(activity.getString(R.string.metroOperations));

				paramsSpec.setVisibility(View.GONE);
				paramsSurf.setVisibility(View.GONE);

				tr3lay.setVisibility(View.GONE);
				
				tr_spec = (DataElement2Text)view.findViewById(R.id.labWeight);
				tr_spec.setValue(test.params.getWeightText(activity));
				
				break;
				
			case "normSpec":
				element2.setIcon(activity,
					R.drawable.ic_norm);
				element2.setTitle(activity.getString(R.string.nuclidesNORM));
				element2.setValue(activity.getString(R.string.specVolAct));

				paramsSurf.setVisibility(View.GONE);
				paramsLab.setVisibility(View.GONE);
				
				tr_spec = (DataElement2Text)view.findViewById(R.id.specGroup);
				tr_spec.setValue(test.params.getGeometryText(activity));

				tr_spec = (DataElement2Text)view.findViewById(R.id.specThickness);
				tr_spec.setValue(test.params.getVolumeText(activity));

				tr_spec = (DataElement2Text)view.findViewById(R.id.specPosition);
				tr_spec.setValue(test.params.getDetectorDescription(activity));

				break;

			case "normLab":
				element2.setIcon(activity,
					R.drawable.ic_lab);
				element2.setTitle(activity.getString(R.string.nuclidesNORM));
				element2.setValue(activity.getString(R.string.metroOperations));

				paramsSpec.setVisibility(View.GONE);
				paramsSurf.setVisibility(View.GONE);
				
				tr_spec = (DataElement2Text)view.findViewById(R.id.labWeight);
				tr_spec.setValue(test.params.getWeightText(activity));
				
				break;
		}

		// Each result is routed by its own type to one text view; a later result of the same type
		// overwrites an earlier one, and results of unlisted types are not shown.
		Iterator it = test.results.iterator();
		
		while(it.hasNext()) {
			TestResult res = (TestResult)it.next();
			String res_str = res.formatValue(activity);
			
			type = res.getType();

			switch(type) {
				case "csSpec":
				case "csSurf":
				case "csDER":
				case "normSpec":
					// The main activity result of every type except the lab ones goes to the first
					// row.
					tr1.setText(res_str);
					break;

				case "csVol":
				case "normVol":
					tr2.setText(res_str);
					break;
					
				case "normSpecTh":
					tv = (TextView)view.findViewById(R.id.testResultTh);
					tv.setText(activity.getString(R.string.nuclideTh) + " " + res_str);
					break;
					
				case "normSpecRa":
					tv = (TextView)view.findViewById(R.id.testResultRa);
					tv.setText(activity.getString(R.string.nuclideRa) + " " + res_str);
					break;
					
				case "normSpecK":
					tv = (TextView)view.findViewById(R.id.testResultK);
					tv.setText(activity.getString(R.string.nuclideK) + " " + res_str);
					break;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.data_test_info, container, false);

		// Cleared so that each new view reloads the test from the database instead of showing an
		// object loaded earlier.
		test = null;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		populateViews();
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
		
		getActivity().setTitle(R.string.testResult);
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
		if(v.getId() == R.id.location) {
			// Passed as a one-element array because showTestMap takes a list of ids.
			long[] testId = new long[]{test.params.getId()};
			
			Bundle args = getArguments();
			// The "showOnMap" argument defaults to true; when false, the tap returns to the
			// previous screen instead of opening a map.
			boolean showOnMap = args.getBoolean("showOnMap", true);
			
			if(showOnMap == true)
				((DataManageActivity)listener).showTestMap(testId, false);
			else
				((DataManageActivity)listener).onBackPressed();
		}
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 6 is the id onOptionsItemSelected checks for.
		MenuItem item = menu.add(Menu.NONE, 6, Menu.NONE, R.string.edit);
		item.setIcon(android.R.drawable.ic_menu_edit);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 6)
			((DataManageActivity)listener).editComment(0,
				test.params.getId(), test.params.getComment());
		
		// Returns true for every item, including ones this fragment did not add, so no other
		// handler receives them.
		return true;
	}
}
