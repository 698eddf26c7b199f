/*
 * Shows three tappable rows and, on a tap, replaces the content of the host's data frame with the
 * matching list fragment. The change is pushed onto the back stack so Back returns to this menu.
 * onAttach stores the host as a DataTypeListener, and onClick later casts that same object to
 * DataManageActivity to reach its fragment manager, so the host must be both. The title is set in
 * onResume, so it is restored each time this fragment returns to the foreground.
 */
package app.data;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.dataManage.GammaResultsFragment;
import com.lordalin.apps.virtuoso.dataManage.TestResultsFragment;
import com.lordalin.apps.virtuoso.dataManage.TracksFragment;

public class DataTypesFragment extends Fragment implements View.OnClickListener{

	/**
	 * Host activity captured in onAttach; onClick uses it only through a DataManageActivity cast.
	 */
	DataTypeListener	listener;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Fails at attach time, with the host named in the message, instead of failing at the
		// first click.
		try {
			listener = (DataTypeListener) activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnDataTypeSelectListener");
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
		// onResume also runs when the fragment comes back from the back stack, so the title is
		// reapplied after a pushed fragment changed it.
		getActivity().setTitle(R.string.dataManagement);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.data_types, container, false);
			
		final TextView dataGammaResults = (TextView) view.findViewById(R.id.dataGammaResults);		
		final TextView dataTracks = (TextView) view.findViewById(R.id.dataTracks);
		final TextView dataTestResults = (TextView) view.findViewById(R.id.dataTestResults);
		
		// All three rows share this fragment as their click listener; onClick tells them apart by
		// view id.
		dataGammaResults.setOnClickListener(this);
		dataTracks.setOnClickListener(this);
		dataTestResults.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		FragmentTransaction			fTrans;
		// Each known row id builds a transaction that replaces whatever is shown in dataFrame; any
		// other id returns before anything is committed.
		switch(v.getId()) {
		
		case R.id.dataGammaResults:
			// In each case the same tag string is passed to replace and addToBackStack. Keep the two in step when
			// adding a row.
			fTrans = ((DataManageActivity)listener).getSupportFragmentManager().beginTransaction();
			fTrans.replace(R.id.dataFrame, new GammaResultsFragment(), "data_gamma_results");
			fTrans.addToBackStack("data_gamma_results");
			break;
		case R.id.dataTracks:
			fTrans = ((DataManageActivity)listener).getSupportFragmentManager().beginTransaction();
			fTrans.replace(R.id.dataFrame, new TracksFragment(), "data_tracks");
			fTrans.addToBackStack("data_tracks");
			break;
		case R.id.dataTestResults:
			fTrans = ((DataManageActivity)listener).getSupportFragmentManager().beginTransaction();
			fTrans.replace(R.id.dataFrame, new TestResultsFragment(), "data_test_results");
			fTrans.addToBackStack("data_test_results");
			break;
		default:
			return;
		}
		
		if (fTrans != null) {
			// commit schedules the replacement; it is reached only for the three row ids, because
			// the default case has already returned.
			fTrans.commit();
		}
	}
}
