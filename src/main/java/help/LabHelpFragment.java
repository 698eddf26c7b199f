/*
 * Displays a help page from the test_help_lab layout under the metroOperations title. The host
 * activity must implement OnHelpSelectListener: onAttach stores it, and onResume may call its
 * onHelpSelected, depending on ServiceHelper.checkServiceState(false). The click handler has no
 * cases, so every click returns without effect.
 */
package help;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lordalin.apps.virtuoso.R;

import app.comm.ServiceHelper;
import app.help2.OnHelpSelectListener;

public class LabHelpFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach, which runs before onResume reads it.
	 */
	OnHelpSelectListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnHelpSelectListener) activity;
		} catch (ClassCastException e) {
	        // Rethrown with the host's description so the crash names the activity that lacks the
	        // interface.
	        throw new ClassCastException(activity.toString()+ " must implement OnHelpSelectListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// inflate the help layout
		View view = inflater.inflate(R.layout.test_help_lab, container, false);

		// set the action bar title
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.metroOperations);
		
		ScrollView scrollView = (ScrollView)view.findViewById(R.id.helpScroll);
		
		return view;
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

		// notify the host activity when the service state is not empty
		if (ServiceHelper.checkServiceState(false) != "") listener.onHelpSelected();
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
	public void onClick(View view) {
		
		// Only the default branch exists, so any view id returns at once.
		switch (view.getId()) {
			default: return;
		}
	}
}
