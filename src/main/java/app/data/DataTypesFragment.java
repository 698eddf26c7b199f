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

/**
 * Entry screen for data management. Each of the three rows replaces the dataFrame content with its
 * own list fragment.
 */
public class DataTypesFragment extends Fragment implements View.OnClickListener{

	DataTypeSelectListener	listener;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			listener = (DataTypeSelectListener) activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnDataTypeSelectListener");
		}
	}

    @Override
    public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
    }

    @Override
    public void O() {
        super.O();
    }

    @Override
    public void V() {
        super.V();
    }

    @Override
    public void X() {
        super.X();
		o().setTitle(R.string.dataManagement);
    }

    @Override
    public void Z() {
        super.Z();
    }

    @Override
    public void a0() {
        super.a0();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.data_types, container, false);
			
		final TextView dataGammaResults = (TextView) view.findViewById(R.id.dataGammaResults);		
		final TextView dataTracks = (TextView) view.findViewById(R.id.dataTracks);
		final TextView dataTestResults = (TextView) view.findViewById(R.id.dataTestResults);
		
		dataGammaResults.setOnClickListener(this);
		dataTracks.setOnClickListener(this);
		dataTestResults.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		FragmentTransaction			fTrans;
		switch(v.getId()) {
		
		case R.id.dataGammaResults:
			// In each case the same tag string is passed to m and f. Keep the two in step when
			// adding a row.
			fTrans = ((DataManageActivity)listener).F().h();
			fTrans.m(R.id.dataFrame, new GammaResultsFragment(), "data_gamma_results");
			fTrans.f("data_gamma_results");
			break;
		case R.id.dataTracks:
			fTrans = ((DataManageActivity)listener).F().h();
			fTrans.m(R.id.dataFrame, new TracksFragment(), "data_tracks");
			fTrans.f("data_tracks");
			break;
		case R.id.dataTestResults:
			fTrans = ((DataManageActivity)listener).F().h();
			fTrans.m(R.id.dataFrame, new TestResultsFragment(), "data_test_results");
			fTrans.f("data_test_results");
			break;
		// Clicks from any other view return before a transaction is created.
		default:
			return;
		}
		
		// Every case that reaches this line has set fTrans, so the check always passes.
		if (fTrans != null) {
			fTrans.g();
		}
	}
}
