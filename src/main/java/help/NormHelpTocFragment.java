/*
 * Builds a help table of contents with two section labels and shows each one only when its boolean
 * argument is true. The arguments are keyed by the text of string resources. A tap on a visible
 * label sends a byte code to the host through OnCsHelpTocSelectListener, the same interface
 * CsHelpTocFragment uses.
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

public class NormHelpTocFragment extends Fragment implements View.OnClickListener {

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
		View view = inflater.inflate(R.layout.norm_test_help_toc, container, false);

		// get the fragment arguments
		Bundle bundle = getArguments();
		
		// clear the action bar text
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(null);
		
		// configure the section buttons that the user is allowed to see
		TextView tv = (TextView)view.findViewById(R.id.normSpecHelpSection);
		// A missing key reads as false, which hides the label instead of wiring its click.
		if (bundle.getBoolean(getString(R.string.normSpec)))
			tv.setOnClickListener(this);
		else
			tv.setVisibility(View.GONE);

		tv = (TextView)view.findViewById(R.id.normLabHelpSection);
		if (bundle.getBoolean(getString(R.string.normLab)))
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
			// Codes 4 and 5 follow the 0 to 3 used by CsHelpTocFragment, so one host callback can
			// handle both tables without the codes clashing.
			case R.id.normSpecHelpSection: type = 4; break;
			case R.id.normLabHelpSection: type = 5; break;
			// Unknown view ids return without notifying the host.
			default: return;
		}
		
		listener.onSectionSelected(type);
	}
}
