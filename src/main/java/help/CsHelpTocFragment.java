/*
 * Builds a help table of contents with four section labels and shows each one only when the
 * fragment arguments allow it. The arguments bundle holds one boolean per section, keyed by the
 * text of a string resource. A tap on a visible label becomes a byte code that is passed to the
 * host activity, which must implement OnCsHelpTocSelectListener.
 */
package help;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lordalin.apps.virtuoso.R;

public class CsHelpTocFragment extends Fragment implements View.OnClickListener {

	/**
	 * Host activity cast in onAttach; receives the chosen section code.
	 */
	OnCsHelpTocSelectListener listener; 
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnCsHelpTocSelectListener) activity;
		} catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnCsHelpTOCSelectListener");
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// inflate the help layout
		View view = inflater.inflate(R.layout.cs_test_help_toc, container, false);

		// get the fragment arguments
		Bundle bundle = getArguments();
		
		// clear the action bar text
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(null);

		// configure the section buttons that the user is allowed to see
		TextView tv = (TextView)view.findViewById(R.id.csSpecHelpSection);
		// getBoolean returns false for a missing key, so a section not named in the arguments is
		// hidden instead of made clickable.
		if (bundle.getBoolean(getString(R.string.csSpec)))
			tv.setOnClickListener(this);
		else
			tv.setVisibility(View.GONE);

		tv = (TextView)view.findViewById(R.id.csSurfHelpSection);
		if (bundle.getBoolean(getString(R.string.csSurf)))
			tv.setOnClickListener(this);
		else
			tv.setVisibility(View.GONE);

		tv = (TextView)view.findViewById(R.id.csDERHelpSection);
		if (bundle.getBoolean(getString(R.string.csDER)))
			tv.setOnClickListener(this);
		else
			tv.setVisibility(View.GONE);

		tv = (TextView)view.findViewById(R.id.csLabHelpSection);
		if (bundle.getBoolean(getString(R.string.csLab)))
			tv.setOnClickListener(this);
		else
			tv.setVisibility(View.GONE);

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
		byte type;
		
		switch (v.getId()) {
			// Codes 0 to 3 follow the label order, and NormHelpTocFragment uses 4 and 5, so one
			// host callback can tell the sections of both tables apart.
			case R.id.csSpecHelpSection: type = 0; break;
			case R.id.csSurfHelpSection: type = 1; break;
			case R.id.csDERHelpSection: type = 2; break;
			case R.id.csLabHelpSection: type = 3; break;
			// Any other view id ends here without calling the listener.
			default: return;
		}
		
		listener.onSectionSelected(type);
	}
}
