/*
 * Shows one help page in a scroll view and lets two underlined link labels jump to their matching
 * sections. onAttach stores the host activity as the listener, onCreateView inflates the page and
 * keeps the scroll view in a field, and onClick later scrolls that view. On resume it may call the
 * host's onHelpSelected, depending on the result of ServiceHelper.checkServiceState(false).
 */
package help;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lordalin.apps.virtuoso.R;

import app.comm.ServiceHelper;
import app.help2.OnHelpSelectListener;

public class CsDerHelpFragment extends Fragment implements View.OnClickListener {

	OnHelpSelectListener listener;
	/**
	 * Set in onCreateView and read in onClick; clicks can only come from labels wired there, so it
	 * is set by then.
	 */
	ScrollView scrollView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time if the host lacks the callback, rather than later in onResume.
			listener = (OnHelpSelectListener) activity;
		} catch (ClassCastException e) {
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
		View view = inflater.inflate(R.layout.cs_test_help_der, container, false);

		// set the action bar title
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.derCs);
		
		scrollView = (ScrollView)view.findViewById(R.id.helpScroll);
		
		// underline the section links and make them clickable
		TextView tv;
		tv = (TextView)view.findViewById(R.id.l1);
		// Concatenation turns the label text into a plain string, so any earlier styling is
		// dropped and only the underline applies.
		tv.setText(Html.fromHtml("<u>" + tv.getText() + "</u>"));
		tv.setOnClickListener(this);

		tv = (TextView)view.findViewById(R.id.l2);
		tv.setText(Html.fromHtml("<u>" + tv.getText() + "</u>"));
		tv.setOnClickListener(this);
		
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
	public void onClick(View v) {
				
		View parent;
		TextView tv;
		
		// scroll to the section that belongs to the clicked link
		switch (v.getId()) {
			case R.id.l1: 	parent = getView();
							tv = (TextView)parent.findViewById(R.id.c1);
							break;
			case R.id.l2: 	parent = getView();
							tv = (TextView)parent.findViewById(R.id.c2);
							break;
			default: return;
		}
		
		// getTop is the section's offset inside its parent layout and becomes the vertical scroll
		// position, with x held at 0.
		int y = tv.getTop();
		scrollView.scrollTo(0, y);
	}
}
